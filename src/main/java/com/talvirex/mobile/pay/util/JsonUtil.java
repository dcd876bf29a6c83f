/*
 * Builds the JSON objects sent back to the game. Each one starts from {"status": status}; login
 * adds uid, userName and token, and pay adds a nested body. put swallows JSONException, so every
 * builder still returns its object.
 */
package com.talvirex.mobile.pay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发给Unity的JSON: status, 登录加 uid/userName/token, 支付加 body.
 */
public class JsonUtil {

	public static JSONObject generateJsonStatus(String status) {
		return put(new JSONObject(), "status", status);
	}

	/**
	 * Gives the same result as generateJsonStatus.
	 */
	public static JSONObject generateJsonString(String status) {
		return generateJsonStatus(status);
	}

	public static JSONObject generateJsonLogin(String status, String uid, String userName, String token) {
		JSONObject json = generateJsonStatus(status);
		put(json, "uid", uid);
		put(json, "userName", userName);
		return put(json, "token", token);
	}

	public static JSONObject generateJsonPay(String status, JSONObject body) {
		return put(generateJsonStatus(status), "body", body);
	}

	/**
	 * Puts orderId at the top level rather than inside a body object.
	 */
	public static JSONObject generateJsonJiuYao(String status, String orderId) {
		return put(generateJsonStatus(status), "orderId", orderId);
	}

	private static JSONObject put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
