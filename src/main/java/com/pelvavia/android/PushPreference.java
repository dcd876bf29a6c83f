/*
 * Stores the push SDK's state in one private SharedPreferences file through a singleton. init must
 * run before any getter or setter, since until then mPreferences is null. Each setter commits
 * synchronously. Each getter has its own default: "" for strings, false for flags, 0 for
 * registration chances, Integer.MIN_VALUE for the app code, 6000 ms for backoff and an empty
 * object for user variables.
 */
package com.pelvavia.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvavia.android.log.LogUtil;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * 推送SDK保存在SharedPreferences中的数据
 */
public final class PushPreference {
	private static final String PREFERENCE_NAME = "com.pelvavia.android.push";
	private static final int DEFAULT_BACKOFF_MS = 6000;

	private static final PushPreference mInstance = new PushPreference();

	private SharedPreferences mPreferences;

	private PushPreference() {
	}

	public static PushPreference instance() {
		return mInstance;
	}

	public void init(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public String getAppToken() {
		return mPreferences.getString("app_token", "");
	}

	public void setAppToken(String token, boolean fromGCM) {
		// The token and its origin flag are written in one edit, so they are committed together.
		mPreferences.edit().putString("app_token", token).putBoolean("token_from_gcm", fromGCM).commit();
	}

	public boolean isTokenFromGCM() {
		return mPreferences.getBoolean("token_from_gcm", false);
	}

	public int getCachedAppCode() {
		// Integer.MIN_VALUE marks an app code that was never stored.
		return mPreferences.getInt("app_code", Integer.MIN_VALUE);
	}

	public void setCachedAppCode(int code) {
		mPreferences.edit().putInt("app_code", code).commit();
	}

	/** 合并用户变量 */
	public void updateUserVars(JSONObject vars) {
		// Reads the stored object, overwrites the keys present in vars and keeps the rest. E.g.
		// stored {"a":"1","b":"2"} merged with {"b":"3"} becomes {"a":"1","b":"3"}. On any failure
		// the error is logged and the stored value is left as it was.
		try {
			JSONObject userVars = getUserVars();
			Iterator<String> keys = vars.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				userVars.put(key, vars.get(key));
			}
			mPreferences.edit().putString("user_vars", userVars.toString()).commit();
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push", e);
		}
	}

	public JSONObject getUserVars() {
		try {
			// Stored text that is not a JSON object reads as an empty object, so the next merge
			// replaces it.
			return new JSONObject(mPreferences.getString("user_vars", "{}"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public String getLastLocation() {
		return mPreferences.getString("last_location", "");
	}

	public void setLastLocation(String location) {
		mPreferences.edit().putString("last_location", location).commit();
	}

	public void setNewUser(boolean isNew) {
		mPreferences.edit().putBoolean("new_user", isNew).commit();
	}

	public int getGCMRequestBackoff() {
		return mPreferences.getInt("backoff", DEFAULT_BACKOFF_MS);
	}

	public void setGCMRequestBackoff(int backoff) {
		mPreferences.edit().putInt("backoff", backoff).commit();
	}

	/**
	 * Puts the backoff back to the 6000 ms default.
	 */
	public void resetGCMRequestBackoff() {
		setGCMRequestBackoff(DEFAULT_BACKOFF_MS);
	}

	public int getRegisterationChances() {
		return mPreferences.getInt("registeration_chances", 0);
	}

	public void setRegisterationChances(int chances) {
		mPreferences.edit().putInt("registeration_chances", chances).commit();
	}

	public String getUdid() {
		return mPreferences.getString("udid", "");
	}

	public void setUdid(String udid) {
		mPreferences.edit().putString("udid", udid).commit();
	}

	public String getLastNotificationNid() {
		return mPreferences.getString("last_nid", "");
	}

	public void setLastNotificationNid(String nid) {
		mPreferences.edit().putString("last_nid", nid).commit();
	}
}
