package com.ralmevel.simognawi;

/**
 * One URI of an AudioCacheMap: its download state, whether its file is cached, and the progress
 * and temporary path of its download.
 */
public class CacheItem {

	public enum State {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	State state = State.READY;
	boolean cached;
	int progress;
	String tempPath;

	/**
	 * A new item that belongs to no map, as returned for an unknown key.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}

}
