package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

/** Stand-in for the Tencent Weibo SDK's helper. The stand-in keeps no sign-in state, so there is nothing to clear. */
public class Util {
	public static void clearSharePersistent(Context context) {
	}
}
