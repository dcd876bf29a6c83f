/*
 * Reports whether the device has a connected active network by asking the system
 * ConnectivityManager, obtained from the SDK's application context; a missing manager is logged
 * and treated the same as having no active network.
 */
package com.talvirex.mobile.socialengine.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.talvirex.mobile.socialengine.common.utils.Logger;

// 网络状态信息(跟网络连接有关的辅助类)
public class NetWorkInfo {
	
	private static ConnectivityManager connMan() {
		return (ConnectivityManager) AugSnsSDK.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Returns null when the manager is unavailable or when no network is currently active, so
	 * callers must check for null.
	 */
	private static NetworkInfo info() {
		final ConnectivityManager connMan = connMan();
		NetworkInfo info = null;
		if (connMan != null) {
			info = connMan.getActiveNetworkInfo();
		} else {
			Logger.error("http", "Error fetching network info.");
		}
		return info;
	}

	public static boolean isAvailable() {
		final NetworkInfo info = info();
		if (info == null) {
			return false;
		} else {
			return info.isConnected();
		}
	}

}
