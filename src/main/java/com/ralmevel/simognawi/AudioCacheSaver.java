package com.ralmevel.simognawi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name, then broadcasts SAVED,
 * or ERROR, with FILENAME. It is started with startForegroundService, so it enters the
 * foreground as it is created.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	AudioCacheSaver(String name) {
		super(name);
	}

	/**
	 * Sends a local broadcast with this action and the extras of the given intent.
	 */
	static void broadcast(Context context, String action, Intent extras) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(extras);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The channel "audio_cache" is created by AudioCacheService, which starts this service
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_saving))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setShowWhen(false)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ralmevel.simognawi.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if(map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch(IOException e) {
			}
		}
		broadcast(this, "com.ralmevel.simognawi.AudioCacheSaver.broadcast." + result, intent);
	}

}
