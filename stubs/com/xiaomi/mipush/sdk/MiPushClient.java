package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.Collections;

/**
 * Stand-in for the Xiaomi push SDK's client: no Xiaomi service runs here. registerPush, like the SDK, finishes later
 * on the main thread: it logs through Logger and hands the app's receiver a registration id made from the app id and
 * the package; setAlias keeps the alias; send hands the app's receiver a message (a test's own call).
 */
public class MiPushClient {
	public static String alias;

	public static void registerPush(final Context context, final String appId, final String appKey) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Logger.log("registerPush: registered app " + appId + " with key " + appKey);
				send(context, new MiPushCommandMessage(Collections.singletonList(appId + "@" + context.getPackageName())));
			}
		});
	}

	/**
	 * Only kept here; the SDK also sends the alias to the push service.
	 */
	public static void setAlias(Context context, String alias, String category) {
		MiPushClient.alias = alias;
		Logger.log("setAlias: " + alias);
	}

	public static void send(Context context, Serializable message) {
		context.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(context.getPackageName())
				.putExtra("message", message));
	}
}
