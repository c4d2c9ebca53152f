/*
 * Answers connectivity questions through ConnectivityManager. The platform's NetworkInfo is
 * written out in full because this class shares its simple name.
 */
package com.calremex.torrent.downloader;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkInfo {

	public static boolean haveInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the device is connected through Wi-Fi.
	 */
	public static boolean isWifiEnabled(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo returns null on a device without Wi-Fi, which counts as not connected.
		android.net.NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}
