/*
 * Requests "user?access_token=..." from the app server through ServerTask and hands the parsed
 * user, or null on failure, to the listener on the main thread.
 */
package com.talvirex.mobile.pay.agent.qihoo;

import android.content.Context;

import org.json.JSONObject;

/**
 * 请应用服务器查询 access_token 对应的360用户
 */
public class QihooUserInfoTask extends ServerTask {
	private QihooUserInfoListener listener;

	public static QihooUserInfoTask newInstance() {
		return new QihooUserInfoTask();
	}

	public void doRequest(Context context, String accessToken, QihooUserInfoListener listener) {
		// Set before request starts, so the answer posted later finds it.
		this.listener = listener;
		request(context, "user", "access_token", accessToken);
	}

	@Override
	protected void onAnswer(JSONObject json) {
		listener.onGotUserInfo(json == null ? null : QihooUserInfo.parseJson(json));
	}
}
