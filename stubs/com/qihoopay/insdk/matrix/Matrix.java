package com.qihoopay.insdk.matrix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the 360 SDK's entry point. By function_code: login (1) and switch account (14) answer errno -1 (not
 * signed in), pay (2) error_code -1 (cancelled, not paid), exit (9) which 2 (exit). Only tests set {@link #userId} and
 * {@link #userName} (a signed-in account: the 360 server, serverurl in qihoo_pay.properties, issues its authorization
 * code) or {@link #paid} (error_code 0). The app key is appkey in qihoo_pay.properties.
 */
public class Matrix {
	public static String userId;
	public static String userName;
	public static boolean paid;

	public static void init(Context context, boolean landscape, IDispatcherCallback callback) {
		callback.onFinished("{\"errno\":0}");
	}

	public static String getAppKey(Context context) {
		return settings(context).getProperty("appkey");
	}

	public static void destroy(Context context) {
	}

	public static void invokeActivity(final Context context, Intent intent, final IDispatcherCallback callback) {
		int function = intent.getIntExtra("function_code", 0);
		if (function == 2) {
			callback.onFinished(paid ? "{\"error_code\":0,\"error_msg\":\"paid\"}" : "{\"error_code\":-1,\"error_msg\":\"cancel\"}");
		} else if (function == 9) {
			callback.onFinished("{\"which\":2}");
		} else if (userId == null) {
			callback.onFinished("{\"errno\":-1,\"errmsg\":\"not signed in\"}");
		} else {
			final Handler main = new Handler(Looper.getMainLooper());
			new Thread(new Runnable() {
				public void run() {
					String answer = "{\"errno\":-1}";
					try {
						InputStream in = new URL(settings(context).getProperty("serverurl") + "authorize?user_id="
								+ URLEncoder.encode(userId, "UTF-8") + "&user_name=" + URLEncoder.encode(userName, "UTF-8")).openStream();
						answer = "{\"errno\":0,\"data\":" + new String(in.readAllBytes(), StandardCharsets.UTF_8) + "}";
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					final String data = answer;
					main.post(new Runnable() {
						public void run() {
							callback.onFinished(data);
						}
					});
				}
			}).start();
		}
	}

	private static Properties settings(Context context) {
		Properties settings = new Properties();
		try {
			InputStream in = context.getAssets().open("qihoo_pay.properties");
			settings.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return settings;
	}
}
