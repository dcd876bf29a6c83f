package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

/**
 * Stand-in for the Tencent Weibo SDK's client sign-in: no Tencent Weibo client is installed here, so auth
 * answers onWeiBoNotInstalled and the caller falls back to the web sign-in ({@code Authorize}).
 */
public class AuthHelper {
	private static OnAuthListener sListener;

	public static void register(Context context, long appId, String appSecret, OnAuthListener listener) {
		sListener = listener;
	}

	public static void auth(Context context, String extra) {
		sListener.onWeiBoNotInstalled();
	}

	public static void unregister(Context context) {
		sListener = null;
	}
}
