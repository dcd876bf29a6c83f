/*
 * Exchanges an authorization code, app key and secret for tokens through the server's "token"
 * service.
 */
package com.talvirex.mobile.pay.agent.qihoo;

import android.content.Context;

import org.json.JSONObject;

/**
 * 请应用服务器用 Authorization Code 换取 token
 */
public class TokenInfoTask extends ServerTask {
	private TokenInfoListener listener;

	public static TokenInfoTask newInstance() {
		return new TokenInfoTask();
	}

	public void doRequest(Context context, String authCode, String appKey, String appSecret, TokenInfoListener listener) {
		this.listener = listener;
		request(context, "token", "code", authCode, "app_key", appKey, "app_secret", appSecret);
	}

	@Override
	protected void onAnswer(JSONObject json) {
		// Unlike the other tasks, a failure goes to onGotError with -1 instead of delivering null.
		if (json == null) {
			listener.onGotError(-1);
		} else {
			listener.onGotTokenInfo(TokenInfo.parseJson(json));
		}
	}
}
