/*
 * Sends one HTTP request and reads the whole reply as status plus UTF-8 body, with the API key and
 * version from RegisterManager on every request. Any exception, including a timeout after 30
 * seconds for connecting or reading, is logged and turned into null. PushResponse treats that null
 * as a network error with code 2.
 */
package com.pelvavia.android.http.request;

import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.register.RegisterManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步HTTP请求，GET、POST、DELETE、PATCH均可带JSON内容。网络错误时execute()返回null。
 */
public class BaseRequest {
	private static final int TIMEOUT_MS = 30000;

	private final String mMethod;
	private final String mUrl;
	private final String mBody;

	public BaseRequest(String method, String url) {
		this(method, url, null);
	}

	public BaseRequest(String method, String url, String body) {
		mMethod = method;
		mUrl = url;
		mBody = body;
	}

	public BaseResponse execute() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// HttpURLConnection不支持PATCH，以POST发送并注明原方法
			if ("PATCH".equals(mMethod)) {
				connection.setRequestMethod("POST");
				connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
			} else {
				connection.setRequestMethod(mMethod);
			}
			connection.setRequestProperty("X-Api-Key", RegisterManager.getApiKey());
			connection.setRequestProperty("X-Api-Version", RegisterManager.getApiVersion());
			// Only a non-null body opens the output stream and sets the JSON content type; without
			// one, nothing is written.
			if (mBody != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(mBody.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// For status 400 and above, getInputStream throws, so the error stream is read
			// instead. It can be null, which yields an empty body.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				// Reading stops at end of stream (-1) or a zero-length read.
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			return new BaseResponse(status, body.toString("UTF-8"));
		} catch (Exception e) {
			LogUtil.warn("com.pelvavia.android.http", mMethod + " " + mUrl + " failed: " + e);
			return null;
		} finally {
			// Runs on success and on failure, so the connection is always released.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
