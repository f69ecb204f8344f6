package com.ralmevel.simognawi;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in the cache file it belongs to when that file is no longer the current
 * one: SET_DOWNLOADED marks KEY as cached and DOWNLOADED in the cache file AUDIO_CACHE_FILENAME,
 * saves that file and broadcasts SAVED, or ERROR, with all the incoming extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(!"com.ralmevel.simognawi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.ralmevel.simognawi.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ralmevel.simognawi.extra.KEY");
		String result = "ERROR";
		try {
			// The map in memory when there is one, else the file's items
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if(map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch(FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setFlag(key, true);
			map.setState(key, CacheItem.State.DOWNLOADED);
			map.write(this, filename);
			result = "SAVED";
		} catch(IOException e) {
		}
		broadcast(this, "com.ralmevel.simognawi.AudioCacheUpdater.broadcast." + result, intent);
	}

}
