package com.android.huawei.pay.util;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the Huawei pay SDK's helper: the text that is signed, the parameters sorted by name as k=v joined by &. */
public class HuaweiPayUtil {
	public static String getSignData(Map<String, String> params) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (e.getValue() != null && !"sign".equals(e.getKey())) {
				text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return text.toString();
	}
}
