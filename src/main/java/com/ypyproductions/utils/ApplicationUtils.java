/*
 * Checks connectivity through ConnectivityManager: with no active network, getActiveNetworkInfo
 * returns null and isOnline gives false, which is the state the offline tests set up.
 */
package com.ypyproductions.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ApplicationUtils {

	/**
	 * True when there is an active network and it is connected.
	 */
	public static boolean isOnline(Context mContext) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		return mNetworkInfo != null && mNetworkInfo.isConnected();
	}
}
