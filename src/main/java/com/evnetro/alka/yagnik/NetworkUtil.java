package com.evnetro.alka.yagnik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class NetworkUtil{
	private static Context context;

	private NetworkUtil(){
	}

	/**
	 * Keeps the application context that isAvailable asks.
	 */
	static void init(Context applicationContext){
		// This must run before isAvailable, which otherwise dereferences a null context.
		context = applicationContext;
	}

	static boolean isAvailable(){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, and that counts as
		// unavailable.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
