package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

/** Stand-in for the Xiaomi push SDK's Logger: keeps the app's logger and hands it the stand-in's log lines. */
public class Logger {
	private static LoggerInterface sLogger;

	public static void setLogger(Context context, LoggerInterface logger) {
		sLogger = logger;
	}

	static void log(String content) {
		if (sLogger != null) {
			sLogger.log(content);
		}
	}
}
