/*
 * Builds push-server URLs and request bodies. Each device URL is the configured server address,
 * then v2/sdk/devices/, then the token. The tag and user-variable URLs append a path to that.
 * getLoginParams takes the application context from PushManager and app settings from PushConfig.
 */
package com.pelvavia.android.util;

import android.content.Context;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.register.RegisterManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送服务器的地址和请求参数
 */
public final class HttpUtil {
	private HttpUtil() {
	}

	/** 登录参数：原有token、服务类型、设备号和应用信息 */
	public static String getLoginParams(String regId, String service) {
		Context context = PushManager.getApplicationContext();
		JSONObject params = new JSONObject();
		try {
			// A null regId is sent as an empty token.
			params.put("token", regId == null ? "" : regId);
			params.put("service", service);
			params.put("udid", RegisterManager.generateUDID(context));
			params.put("appKey", PushConfig.instance().getAppKey());
			params.put("appVersion", PushConfig.instance().getAppVersion(context));
			params.put("packageName", context.getPackageName());
		} catch (JSONException e) {
			// 不会发生
		}
		return params.toString();
	}

	public static JSONObject getMessageClicksParams(String nid, String token) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("nid", nid);
		params.put("token", token);
		return params;
	}

	public static String getDeviceUrl(String token) {
		// No slash is added after the server address, e.g. token abc gives server address +
		// "v2/sdk/devices/abc".
		return PushConfig.instance().getServer() + "v2/sdk/devices/" + token;
	}

	public static String getTagsUrl(String token) {
		return getDeviceUrl(token) + "/tags";
	}

	public static String getUserVarUrl(String token) {
		return getDeviceUrl(token) + "/uservars";
	}
}
