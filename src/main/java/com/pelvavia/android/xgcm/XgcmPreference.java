/*
 * Stores push-service state in a private SharedPreferences file: app keys mapped to package names
 * under an "app_" prefix, the current token, the received message nids and a capped list of
 * locations. setServiceContext must run before any other call, because every accessor reads
 * mPreferences. Each write is committed synchronously with commit.
 */
package com.pelvavia.android.xgcm;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * PushService保存的数据：应用key对应的包名、使用中的token、已收到消息的nid列表、位置记录。
 */
public final class XgcmPreference {
	private static final String PREFERENCE_NAME = "com.pelvavia.android.xgcm";
	private static final String APP_PREFIX = "app_";
	private static final int MAX_LOCATIONS = 10;

	private static final XgcmPreference mInstance = new XgcmPreference();

	/**
	 * Null until setServiceContext is called; every other method dereferences it.
	 */
	private SharedPreferences mPreferences;

	private XgcmPreference() {
	}

	public static XgcmPreference instance() {
		return mInstance;
	}

	public void setServiceContext(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public void addAppInfo(String appKey, String packageName) {
		mPreferences.edit().putString(APP_PREFIX + appKey, packageName).commit();
	}

	/** 应用key对应的包名，未知时为null */
	public String getPackageName(String appKey) {
		return mPreferences.getString(APP_PREFIX + appKey, null);
	}

	/** 删除已卸载应用的记录 */
	public void removeAppInfo(String packageName) {
		SharedPreferences.Editor editor = mPreferences.edit();
		// Scans every entry because the keys are app keys, not packages; a package stored under
		// several app keys loses all of them in one commit.
		for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
			if (entry.getKey().startsWith(APP_PREFIX) && packageName.equals(entry.getValue())) {
				editor.remove(entry.getKey());
			}
		}
		editor.commit();
	}

	public void tokenInUseNow(String token) {
		mPreferences.edit().putString("token", token).commit();
	}

	public String getToken() {
		return mPreferences.getString("token", "");
	}

	/** 已收到消息的nid，形如"&nid1&nid2&" */
	public String getMsgNids() {
		// The default "&" is the delimited form with no nids in it.
		return mPreferences.getString("msg_nids", "&");
	}

	public void updateMsgNids(String nids) {
		mPreferences.edit().putString("msg_nids", nids).commit();
	}

	public JSONArray getLocations() {
		try {
			// Stored text that cannot be parsed yields an empty array instead of an exception.
			return new JSONArray(mPreferences.getString("locations", "[]"));
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	/** 记录一个位置，只保留最近的MAX_LOCATIONS个 */
	public synchronized void addLocation(JSONObject location) {
		JSONArray locations = getLocations();
		JSONArray kept = new JSONArray();
		// Copies only the newest MAX_LOCATIONS - 1 entries so the appended one keeps the total at
		// MAX_LOCATIONS; with 12 stored, i starts at 12 - 10 + 1 = 3, keeping indexes 3 to 11 (9
		// entries) plus the new one.
		for (int i = Math.max(0, locations.length() - MAX_LOCATIONS + 1); i < locations.length(); i++) {
			kept.put(locations.opt(i));
		}
		kept.put(location);
		mPreferences.edit().putString("locations", kept.toString()).commit();
	}
}
