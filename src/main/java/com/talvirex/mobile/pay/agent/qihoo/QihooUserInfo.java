/*
 * Parses the app server's user JSON into an id and a name.
 */
package com.talvirex.mobile.pay.agent.qihoo;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 应用服务器返回的360用户: id, name
 */
public class QihooUserInfo {
	private String id;
	private String name;

	public static QihooUserInfo parseJson(JSONObject json) {
		QihooUserInfo info = new QihooUserInfo();
		// optString gives an empty string for a missing key, so an absent id makes isValid return
		// false.
		info.setId(json.optString("id"));
		info.setName(json.optString("name"));
		return info;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(id);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
