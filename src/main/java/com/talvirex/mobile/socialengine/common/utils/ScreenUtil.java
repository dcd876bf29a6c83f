/*
 * Estimates the screen diagonal in inches from pixel counts and physical dpi.
 */
package com.talvirex.mobile.socialengine.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

	/**
	 * 屏幕对角线长度，单位英寸
	 */
	public static double getSreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		double width = dm.widthPixels / dm.xdpi;
		double height = dm.heightPixels / dm.ydpi;
		// 1080 by 1920 px at 480 dpi gives 2.25 and 4 inches, so a diagonal of about 4.59.
		return Math.sqrt(width * width + height * height);
	}
}
