/*
 * Bitmap helpers: one downloads and decodes a URL on a new thread, and the other decodes a local
 * file on the calling thread.
 */
package com.talvirex.mobile.socialengine.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {

	public interface Callback {
		void onFinish(Bitmap bitmap);
	}

	/**
	 * 在后台线程下载图片，完成后回调（失败时为 null）
	 */
	public static void loadBitmapFromNetwork(final String url, final Callback cb) {
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					Logger.error("BitmapUtils", e);
				}
				// The callback runs on the download thread, not the main thread, and gets null
				// when the download or decoding failed.
				cb.onFinish(bitmap);
			}
		}.start();
	}

	public static Bitmap loadBitmapFromLocal(String path) {
		// Returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(path);
	}
}
