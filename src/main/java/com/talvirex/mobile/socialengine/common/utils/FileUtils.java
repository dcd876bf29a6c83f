/*
 * Finds the library's folder on external storage and writes bitmaps to files, returning false on
 * any write failure instead of throwing.
 */
package com.talvirex.mobile.socialengine.common.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

	/**
	 * 外部存储上的 ShareLib 目录，以分隔符结尾
	 */
	public static String getBasePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "ShareLib");
		// The result of mkdirs is not checked; it is false both when the folder exists and when
		// creation fails.
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	public static boolean saveFile(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			// PNG is lossless, so the quality value 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return true;
		} catch (Exception e) {
			Logger.error("FileUtils", e);
			return false;
		}
	}
}
