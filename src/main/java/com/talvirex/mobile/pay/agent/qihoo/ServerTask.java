/*
 * Base class for the app-server requests. request builds a GET URL from serverurl in
 * qihoo_pay.properties, the service name and URL-encoded name/value pairs. It fetches the URL on a
 * new thread and posts the parsed JSON, or null on any failure, back to the main looper. onAnswer
 * runs there unless doCancel was called first.
 */
package com.talvirex.mobile.pay.agent.qihoo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talvirex.mobile.pay.util.HttpUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;

import java.net.URLEncoder;
import java.util.Properties;

import org.json.JSONObject;

/**
 * 在后台线程请求应用服务器(qihoo_pay.properties 的 serverurl), 在主线程交回JSON(失败为null), 取消后不再回调
 */
abstract class ServerTask {
	/**
	 * volatile because the main-thread delivery reads it, possibly after doCancel was called on
	 * another thread.
	 */
	private volatile boolean cancelled;

	public void doCancel() {
		cancelled = true;
	}

	protected void request(Context context, String service, String... params) {
		Properties properties = ReadFileUtil.readProperties("qihoo_pay.properties", context);
		// A missing file or key leaves the base empty, so the URL is only the service name and its
		// query.
		StringBuilder url = new StringBuilder(properties == null ? "" : properties.getProperty("serverurl", "")).append(service);
		try {
			// params must alternate name and value; for example ("token", "code", "x", "app_key",
			// "k") gives token?code=x&app_key=k, with '?' before the first pair and '&' before the
			// rest.
			for (int i = 0; i < params.length; i += 2) {
				url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
		} catch (Exception e) {
			Log.e("ServerTask", e.toString());
		}
		final String address = url.toString();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				JSONObject json = null;
				try {
					String answer = HttpUtil.get(address);
					json = answer == null ? null : new JSONObject(answer);
				} catch (Exception e) {
					Log.e("ServerTask", e.toString());
				}
				final JSONObject answer = json;
				main.post(new Runnable() {
					public void run() {
						// Checked on the main thread just before delivery, so a cancel made while
						// the request is in flight suppresses the callback.
						if (!cancelled) {
							onAnswer(answer);
						}
					}
				});
			}
		}).start();
	}

	protected abstract void onAnswer(JSONObject json);
}
