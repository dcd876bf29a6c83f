/*
 * Loads images from URLs into ImageViews with two cache levels: a static LruCache keyed by URL and
 * shared by all instances, and a disk directory for each instance. displayImage serves a memory
 * hit at once. Otherwise it sets the placeholder and, on a new thread, downloads the file or reads
 * it from disk. It then caches the bitmap in memory and posts it to the main looper, where the
 * optional listener is also called.
 */
package com.talvirex.mobile.socialengine.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.talvirex.mobile.socialengine.common.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 网络图片加载：内存缓存、磁盘缓存，在后台线程下载后设到 ImageView 上
 */
public class BitmapManager {

	public interface OnImageLoadCompleteListener {
		void OnImageLoadComplete(ImageView imageView, Bitmap bitmap);
	}

	/**
	 * LruCache counts entries by default because sizeOf is not overridden, so it holds up to 32
	 * bitmaps whatever their byte size.
	 */
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(32);

	private final File mDiskCacheDir;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private BitmapManager(File diskCacheDir) {
		mDiskCacheDir = diskCacheDir;
		// Created eagerly so that load can write files without checking for the directory.
		mDiskCacheDir.mkdirs();
	}

	public static BitmapManager from(Context context) {
		return new BitmapManager(new File(context.getCacheDir(), "images"));
	}

	public static BitmapManager from(Context context, String diskCacheDir) {
		return new BitmapManager(new File(diskCacheDir));
	}

	public void displayImage(ImageView imageView, String url, int defaultResId) {
		displayImage(imageView, url, defaultResId, null);
	}

	public void displayImage(final ImageView imageView, final String url, int defaultResId,
			final OnImageLoadCompleteListener listener) {
		Bitmap cached = sMemoryCache.get(url);
		if (cached != null) {
			show(imageView, cached, listener);
			return;
		}
		// 0 means no placeholder, and the view keeps whatever it was showing.
		if (defaultResId != 0) {
			imageView.setImageResource(defaultResId);
		}
		new Thread() {
			public void run() {
				final Bitmap bitmap = load(url);
				// On failure the placeholder stays and the listener is not called.
				if (bitmap != null) {
					sMemoryCache.put(url, bitmap);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							show(imageView, bitmap, listener);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Runs on the caller's thread for a memory hit and on the main looper after a download.
	 */
	private void show(ImageView imageView, Bitmap bitmap, OnImageLoadCompleteListener listener) {
		imageView.setImageBitmap(bitmap);
		if (listener != null) {
			listener.OnImageLoadComplete(imageView, bitmap);
		}
	}

	private Bitmap load(String url) {
		// Disk entries are named by url.hashCode(), so a URL hashing to -123 is stored as "-123";
		// an existing file is decoded without any network request.
		File file = new File(mDiskCacheDir, String.valueOf(url.hashCode()));
		try {
			if (!file.exists()) {
				InputStream in = new URL(url).openStream();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			}
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (Exception e) {
			Logger.error("BitmapManager", e);
			// Removes a file left by a failed download, so the next call goes back to the network.
			file.delete();
			return null;
		}
	}
}
