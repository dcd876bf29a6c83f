/*
 * Parses the app server's token JSON into an access token, a refresh token and a lifetime in
 * seconds.
 */
package com.talvirex.mobile.pay.agent.qihoo;

import org.json.JSONObject;

/**
 * 应用服务器返回的 token: access_token, refresh_token, expires_in(秒)
 */
public class TokenInfo {
	private String accessToken;
	private String refreshToken;
	private long expiresIn;

	public static TokenInfo parseJson(JSONObject json) {
		TokenInfo info = new TokenInfo();
		info.setAccessToken(json.optString("access_token"));
		info.setRefreshToken(json.optString("refresh_token"));
		// optLong gives 0 when expires_in is missing or not a number, and optString gives empty
		// strings for missing tokens.
		info.setExpiresIn(json.optLong("expires_in"));
		return info;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}
}
