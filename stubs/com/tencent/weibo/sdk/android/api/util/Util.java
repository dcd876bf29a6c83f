package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

/** Stand-in for the Tencent Weibo SDK's helper: clears what the SDK keeps (its sign-in state). */
public class Util {
	public static void clearSharePersistent(Context context) {
		context.getSharedPreferences("tencent_weibo_sdk", Context.MODE_PRIVATE).edit().clear().commit();
	}
}
