package com.nearme.oauth.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Nearme SDK's user, read from the user JSON that the SDK answers. */
public class UserInfo {
	public String id;
	public String username;

	public UserInfo(String json) {
		try {
			JSONObject user = new JSONObject(json);
			id = user.optString("id");
			username = user.optString("username");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
