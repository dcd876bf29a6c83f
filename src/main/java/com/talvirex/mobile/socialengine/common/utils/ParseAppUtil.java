/*
 * Reads platform settings from an XML file in assets into a flat name-to-text map, then splits the
 * multi-line apps value into one key-value map per line.
 */
package com.talvirex.mobile.socialengine.common.utils;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 读取 assets 中的平台配置：根元素下每个元素的文本为一项；apps 中每行一个平台，如
 * sortId=1;appId=1000;enable=1;appKey=...
 */
public class ParseAppUtil {

	public static Map<String, String> parseAppConfig(Context context, String fileName) {
		Map<String, String> root = new HashMap<String, String>();
		try {
			InputStream in = context.getAssets().open(fileName);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Depth 2 is a direct child of the root; nextText throws on a child holding nested
				// elements, which ends parsing and returns the entries read so far, and a missing
				// file gives an empty map.
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					root.put(parser.getName(), parser.nextText().trim());
				}
			}
			in.close();
		} catch (Exception e) {
			Logger.error("parse", e);
		}
		return root;
	}

	public static List<Map<String, String>> splitStrConfigToList(String appsValue) {
		List<Map<String, String>> apps = new ArrayList<Map<String, String>>();
		if (StrUtils.isEmpty(appsValue)) {
			return apps;
		}
		for (String line : appsValue.split("\n")) {
			if (line.trim().length() == 0) {
				continue;
			}
			Map<String, String> app = new HashMap<String, String>();
			for (String pair : line.trim().split(";")) {
				int eq = pair.indexOf('=');
				// eq > 0 drops pairs with no '=' or an empty key, and the value keeps everything
				// after the first '=', so appKey=a=b stores a=b.
				if (eq > 0) {
					app.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
			// A repeated key keeps its last value, and a line with no valid pair still adds an
			// empty map.
			apps.add(app);
		}
		return apps;
	}
}
