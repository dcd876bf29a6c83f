/*
 * Keeps the application context of the given context in a static field, so no Activity passed in
 * is retained.
 */
package com.talvirex.mobile.socialengine.common.utils;

import android.content.Context;

public class ToastUtil {

	private static Context mContext;

	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}
}
