/*
 * Helpers for the push SDK's strings. Tag lists travel as one comma-separated string, joined here
 * from a list and split here into a JSON array. Timestamps are written as UTC ISO-8601.
 */
package com.pelvavia.android.util;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具。多个标签以逗号连接。
 */
public final class StrUtil {
	private static final String SEPARATOR = ",";

	private StrUtil() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * E.g. [a, b] gives "a,b" and an empty list gives "". Items that already contain commas are
	 * not escaped.
	 */
	public static String getStringFromList(List<String> list) {
		StringBuilder builder = new StringBuilder();
		for (String item : list) {
			if (builder.length() > 0) {
				builder.append(SEPARATOR);
			}
			builder.append(item);
		}
		return builder.toString();
	}

	/** 只含字母、数字、汉字和逗号(LNCC) */
	public static boolean valideStringOnlyHasLNCC(String str) {
		// The pattern must match the whole string, and + rejects an empty string: "a,b" passes, "a
		// b" fails.
		return str != null && str.matches("[A-Za-z0-9\\u4e00-\\u9fa5,]+");
	}

	public static JSONArray getJsonArrayFromString(String str) {
		JSONArray array = new JSONArray();
		// Empty pieces are dropped, e.g. ",a,,b" gives ["a","b"].
		for (String item : str.split(SEPARATOR)) {
			if (item.length() > 0) {
				array.put(item);
			}
		}
		return array;
	}

	public static String getTimeStringISO8601(Date date) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; the
		// literal Z is correct only because the zone is UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/** 第一个匹配，没有时为"" */
	public static String invokeRegxFindString(String src, String regex) {
		// The pattern is compiled anew on every call.
		Matcher matcher = Pattern.compile(regex).matcher(src);
		return matcher.find() ? matcher.group() : "";
	}

	public static String invokeRegxReplace(String src, String regex, String replacement) {
		// quoteReplacement makes $ and \ literal, so a replacement of "$1" is inserted as text.
		return src.replaceAll(regex, Matcher.quoteReplacement(replacement));
	}
}
