/*
 * Asks the app server's "refresh" service for new tokens, given a refresh token plus app key and
 * secret, and passes the parsed TokenInfo, or null on failure, to the listener.
 */
package com.talvirex.mobile.pay.agent.qihoo;

import android.content.Context;

import org.json.JSONObject;

/**
 * 请应用服务器用 refresh_token 刷新 token
 */
public class RefreshTokenInfoTask extends ServerTask {
	private RefreshTokenInfoListener listener;

	public static RefreshTokenInfoTask newInstance() {
		return new RefreshTokenInfoTask();
	}

	public void doRequest(Context context, String refreshToken, String appKey, String appSecret, RefreshTokenInfoListener listener) {
		this.listener = listener;
		// Arguments after the service name are name/value pairs in order, giving
		// refresh?refresh_token=...&app_key=...&app_secret=...
		request(context, "refresh", "refresh_token", refreshToken, "app_key", appKey, "app_secret", appSecret);
	}

	@Override
	protected void onAnswer(JSONObject json) {
		listener.onRefreshTokenInfo(json == null ? null : TokenInfo.parseJson(json));
	}
}
