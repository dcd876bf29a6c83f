/*
 * Returns the path of an upright copy of a photo, writing a rotated JPEG only when the EXIF
 * orientation is one of the three rotations.
 */
package com.talvirex.mobile.socialengine.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;

/**
 * 按照片的 EXIF 方向转正后压缩，返回要上传的文件路径
 */
public class CompressBitmapUtil {

	public static String rotate(String path) throws Exception {
		int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		// Any other orientation, including mirrored ones and a missing tag, maps to 0, and the
		// original path is returned as is.
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
						: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0) {
			return path;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// For /x/a.jpg the output is /x/a.jpg.upload.jpg; an earlier output is overwritten, and it
		// is JPEG at quality 80 whatever the source format.
		String out = path + ".upload.jpg";
		FileOutputStream stream = new FileOutputStream(out);
		rotated.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		stream.close();
		return out;
	}
}
