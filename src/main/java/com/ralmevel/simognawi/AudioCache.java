package com.ralmevel.simognawi;

import android.app.PendingIntent;

/**
 * The audio cache as bound callers see it: the items of the current cache file, keyed by URI, and
 * the downloads that fill it.
 */
public interface AudioCache {

	interface ItemListener {
		void onItemStateChanged(String key, CacheItem.State state);
	}

	boolean isCached(String from);

	/**
	 * Deletes the cached file of this URI and marks its item READY and not cached.
	 */
	boolean deleteCachedFile(String from);

	/**
	 * Makes the named cache file the current one; its items are loaded when not in memory.
	 */
	void switchFile(String filename);

	void setItemFlag(String key, boolean flag);

	CacheItem getItem(String key);

	boolean containsItem(String key);

	void setItemState(String key, CacheItem.State state);

	void setItemProgress(String key, int progress);

	void setItemProgressState(String key, int progress, CacheItem.State state);

	/**
	 * Merges the items of an older cache file into the current one and deletes that file.
	 */
	void preloadFile(String key);

	/**
	 * Returns whether the URI is downloading, already cached or now queued for download.
	 */
	boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String from);

	boolean download(String from);

	String getCacheDirectory();

	String getTempPath(String path);

	/**
	 * Where the audio of this URI is stored once downloaded.
	 */
	String getFilePath(String path);

}
