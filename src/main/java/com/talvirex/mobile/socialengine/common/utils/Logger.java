/*
 * Thin wrappers over android.util.Log; String.valueOf logs a null message as the text "null".
 */
package com.talvirex.mobile.socialengine.common.utils;

import android.util.Log;

public class Logger {

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, Throwable t) {
		// Passing the throwable makes Log append its stack trace.
		Log.e(tag, String.valueOf(t), t);
	}
}
