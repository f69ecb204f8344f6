package com.ralmevel.simognawi;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new AudioCacheMap, registers it under FILENAME, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ralmevel.simognawi.extra.FILENAME");
		String result;
		try {
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		} catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch(IOException e) {
			result = "ERROR";
		}
		AudioCacheSaver.broadcast(this, "com.ralmevel.simognawi.AudioCacheLoader.broadcast." + result, intent);
	}

}
