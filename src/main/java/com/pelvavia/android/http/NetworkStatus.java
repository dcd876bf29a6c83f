/*
 * Reads the active network from ConnectivityManager on every call. With no active network, the
 * type name is "" and the connection test is false.
 */
package com.pelvavia.android.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前网络状态
 */
public final class NetworkStatus {
	private NetworkStatus() {
	}

	private static NetworkInfo info(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/** 网络类型名，如"WIFI"、"MOBILE"，无网络时为"" */
	public static String typeName(Context context) {
		NetworkInfo info = info(context);
		return info == null ? "" : info.getTypeName();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = info(context);
		// An active network may still be connecting, hence the isConnected check.
		return info != null && info.isConnected();
	}
}
