/*
 * Wraps android.util.Log and also keeps error entries in a static JSON array capped at 50; entries
 * past the cap are logged but not kept. sendErrorLogToServer swaps the array for a new one under
 * the class lock and posts the old batch on a new thread. Errors logged meanwhile go to the fresh
 * array. The swapped-out batch is not put back if the post fails.
 */
package com.pelvavia.android.log;

import android.util.Log;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.http.request.BaseRequest;
import com.pelvavia.android.http.response.BaseResponse;

import org.json.JSONArray;

/**
 * 推送SDK的日志，tag为分类名。错误日志同时保存，由sendErrorLogToServer上传到推送服务器。
 */
public final class LogUtil {
	private static final int MAX_ERROR_LOGS = 50;
	private static JSONArray mErrorLogs = new JSONArray();

	private LogUtil() {
	}

	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void warn(String tag, Throwable tr) {
		Log.w(tag, tr);
	}

	public static void warn(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
	}

	public static void error(String tag, String msg) {
		error(tag, msg, null);
	}

	public static void error(String tag, Throwable tr) {
		// The message is the throwable's toString, e.g. "java.io.IOException: x".
		error(tag, String.valueOf(tr), tr);
	}

	public static void error(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
		synchronized (LogUtil.class) {
			if (mErrorLogs.length() < MAX_ERROR_LOGS) {
				// Each entry is "tag: msg", followed by a space and the stack trace when a
				// throwable is given.
				mErrorLogs.put(tag + ": " + msg + (tr == null ? "" : " " + Log.getStackTraceString(tr)));
			}
		}
	}

	/**
	 * 在后台线程上传保存的错误日志，成功后清空
	 */
	public static void sendErrorLogToServer() {
		final JSONArray logs;
		synchronized (LogUtil.class) {
			if (mErrorLogs.length() == 0) {
				return;
			}
			logs = mErrorLogs;
			mErrorLogs = new JSONArray();
		}
		new Thread(new Runnable() {
			public void run() {
				BaseResponse response = new BaseRequest("POST", PushConfig.instance().getServer() + "v2/sdk/errorlogs",
						logs.toString()).execute();
				if (response == null || !response.isStatusOk()) {
					// Log is called directly rather than error(), so a failed upload does not add
					// an entry to the next batch.
					Log.w("com.pelvavia.android.http", "Failed to send error logs");
				}
			}
		}).start();
	}
}
