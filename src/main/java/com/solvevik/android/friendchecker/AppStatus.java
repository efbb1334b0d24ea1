/*
 * Keeps one shared AppStatus, which getInstance returns whatever Context it is given. isOnline
 * asks the ConnectivityManager anew on each call and gives false when there is no active network
 * or that network is not connected.
 */
package com.solvevik.android.friendchecker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class AppStatus {

	private static AppStatus instance = new AppStatus();

	public static AppStatus getInstance(Context context) {
		return instance;
	}

	public boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
