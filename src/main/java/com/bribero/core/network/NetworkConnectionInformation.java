/*
 * Asks the system connectivity service about the active network. It reports whether that network
 * is connected, and whether it suits a download: connected, not roaming, and not type 0, which
 * ConnectivityManager defines as mobile.
 */
package com.bribero.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectionInformation {
	
	public static boolean isNetworkConnected(Context Context) {
		ConnectivityManager cm = (ConnectivityManager) Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// There is no active network info when no network is up, so the result is then false.
		if (cm.getActiveNetworkInfo() != null)
			return cm.getActiveNetworkInfo().isConnected();
		return false;
	}
	
	public static boolean isConnectionSuitableForDownload(Context Context) {
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) Context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (activeNetworkInfo != null) {
			// If the connection is roaming, don't use it.
			if (activeNetworkInfo.isRoaming()) {
				return false;
			}
			// If not connected, don't use it.
			else if (!activeNetworkInfo.isConnected()) {
				return false;
			}
			// If it's mobile, don't use it.
			else if (activeNetworkInfo.getType() == 0) {
				return false;
			}
			else {
				return true;
			}
		}
		else {
			return false;
		}

	}
	
}
