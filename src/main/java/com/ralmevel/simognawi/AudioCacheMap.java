package com.ralmevel.simognawi;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by URI, least recently used first. Holding more than its
 * size, it drops the least recently used item and deletes that item's cached file. Its methods
 * are synchronized, because the saver writes it on its own thread while the main thread changes
 * it.
 */
public class AudioCacheMap {

	interface MapListener {
		/**
		 * Called on the main thread with the result of deleting the cached file of an item that
		 * the map dropped.
		 */
		void onFileDeleted(String from, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	MapListener mapListener;
	AudioCache.ItemListener itemListener;

	private final int maxSize;

	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if(size() <= maxSize)
				return false;
			if(eldest.getValue().cached)
				deleteFile(eldest.getKey());
			return true;
		}
	};

	AudioCacheMap(int size, MapListener mapListener) {
		this.maxSize = size;
		this.mapListener = mapListener;
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.State getState(String key) {
		return getItem(key).state;
	}

	/**
	 * Tells itemListener only when the state really changes.
	 */
	synchronized void setState(String key, CacheItem.State state) {
		CacheItem item = item(key);
		if(item.state != state) {
			item.state = state;
			if(itemListener != null)
				itemListener.onItemStateChanged(key, state);
		}
	}

	/**
	 * Sets whether the URI's file is cached.
	 */
	synchronized void setFlag(String key, boolean flag) {
		item(key).cached = flag;
	}

	synchronized boolean isCached(String key) {
		return getItem(key).cached;
	}

	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	synchronized void setProgressState(String key, int progress, CacheItem.State state) {
		setProgress(key, progress);
		setState(key, state);
	}

	/**
	 * The cache directory. Android sets java.io.tmpdir to the app's cache directory.
	 */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * Where the audio of this URI is stored: the hex hash of the URI, "_" and the URI's last path
	 * segment, so the name shown while downloading is the track's.
	 */
	String getFilePath(String uri) {
		String name = Integer.toHexString(uri.hashCode());
		String segment = Uri.parse(uri).getLastPathSegment();
		if(segment != null)
			name = name + "_" + segment;
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * The path that FileDownloader writes the URI's file to until it is complete.
	 */
	String createTempPath(String uri) {
		return FileDownloader.getTempPath(getFilePath(uri));
	}

	synchronized void setTempPath(String key, String path) {
		item(key).tempPath = path;
	}

	synchronized String getTempPath(String key) {
		return getItem(key).tempPath;
	}

	/**
	 * Takes in the other map's items; for a key in both, the other map's item wins.
	 */
	synchronized void merge(AudioCacheMap other) {
		synchronized(other) {
			items.putAll(other.items);
		}
	}

	/**
	 * Writes the items to the app's file of this name, one line each:
	 * key TAB state TAB cached TAB progress.
	 */
	synchronized void write(Context context, String filename) throws IOException {
		try(Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
			for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.cached + "\t" + item.progress + "\n");
			}
		}
	}

	/**
	 * Reads the app's file of this name, as written by write, into a new map. A missing file
	 * throws FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
			String line;
			while((line = reader.readLine()) != null) {
				String[] fields = line.split("\t");
				CacheItem item = new CacheItem();
				item.state = CacheItem.State.valueOf(fields[1]);
				item.cached = Boolean.parseBoolean(fields[2]);
				item.progress = Integer.parseInt(fields[3]);
				map.items.put(fields[0], item);
			}
		}
		return map;
	}

	/**
	 * Gets the item of this key, creating it when absent.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void deleteFile(final String key) {
		final String path = getFilePath(key);
		if(new File(path).exists()) {
			new FileDeleteTask(new FileDeleteTask.Listener() {
				@Override
				public void onResult(boolean success) {
					if(mapListener != null)
						mapListener.onFileDeleted(key, path, success);
				}
			}).execute(path);
		}
	}

}
