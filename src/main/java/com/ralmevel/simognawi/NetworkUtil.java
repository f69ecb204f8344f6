package com.ralmevel.simognawi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {

	/**
	 * The application context, set by AudioCacheService.onCreate.
	 */
	static Context context;

	/**
	 * Whether the device has a connected network now.
	 */
	static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

}
