package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Xiaomi push SDK's client: no Xiaomi service runs here. registerPush keeps the app id and key
 * and, like the SDK, finishes later on the main thread, logging the result through Logger; setAlias keeps the alias.
 */
public class MiPushClient {
	public static String registeredAppId;
	public static String alias;

	public static void registerPush(Context context, final String appId, final String appKey) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				registeredAppId = appId;
				Logger.log("registerPush: registered app " + appId + " with key " + appKey);
			}
		});
	}

	public static void setAlias(Context context, String alias, String category) {
		MiPushClient.alias = alias;
		Logger.log("setAlias: " + alias);
	}
}
