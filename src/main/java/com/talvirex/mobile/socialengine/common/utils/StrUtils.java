/*
 * String helpers: an emptiness check, in-order placeholder filling and a half-width/full-width
 * length count.
 */
package com.talvirex.mobile.socialengine.common.utils;

public class StrUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 按顺序填入模板中的 {xxx}，如 urlFormat("friends/{provider}/{accountId}", "weibo", "12") 为 friends/weibo/12
	 */
	public static String urlFormat(String template, String... values) {
		String url = template;
		for (String value : values) {
			int start = url.indexOf('{');
			int end = url.indexOf('}', start);
			// Placeholder names are ignored, extra values are dropped once no braces remain, and
			// with too few values the rest stay unfilled.
			if (start < 0 || end < 0) {
				break;
			}
			url = url.substring(0, start) + value + url.substring(end + 1);
		}
		return url;
	}

	/**
	 * 微博字数：汉字等全角字符算 1 个，两个半角字符算 1 个（向上取整）
	 */
	public static int countCharacter(String str) {
		int half = 0;
		int full = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) < 128) {
				half++;
			} else {
				full++;
			}
		}
		// Only ASCII counts as half-width: for "abc中", half is 3 and full is 1, giving 1 + (3+1)/2
		// = 3.
		return full + (half + 1) / 2;
	}
}
