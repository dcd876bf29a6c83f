/*
 * Blocking GET that returns the body decoded as UTF-8 only for status 200. Any other status gives
 * null, and connection or I/O errors propagate as exceptions.
 */
package com.talvirex.mobile.pay.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET请求, 返回200的内容, 否则返回null
 */
public class HttpUtil {

	public static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads 1 KB at a time until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs in finally, so it also covers the early return for a non-200 status.
			conn.disconnect();
		}
	}
}
