/*
 * Loads a properties file from the app's assets as UTF-8, returning null instead of throwing when
 * opening or parsing fails.
 */
package com.talvirex.mobile.pay.util;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 读取assets下的配置文件, 读不到时返回null.
 */
public class ReadFileUtil {

	public static Properties readProperties(String fileName, Context ctx) {
		try {
			InputStream in = ctx.getAssets().open(fileName);
			try {
				Properties properties = new Properties();
				properties.load(new InputStreamReader(in, "UTF-8"));
				return properties;
			} finally {
				// Closes the stream in finally, even when load throws.
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
