package com.talvirex.mobile.pay.agent;

import android.app.Activity;

import com.talvirex.mobile.pay.util.JsonUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 机锋市场: 没有接入SDK, 登录回复未登录, 支付回复未支付, 注销回复ok
 */
public class AugPayGfanAgent extends AugPayBaseAgent {

	@Override
	public void init(Activity activity) {
	}

	@Override
	public void login(Activity activity) {
		send(loginGameObj, loginCallbackMethod, JsonUtil.generateJsonLogin("failed", "", "", ""));
	}

	@Override
	public void logout(Activity activity) {
		send(logoutGameObj, logoutCallbackMethod, JsonUtil.generateJsonStatus("ok"));
	}

	@Override
	public void startPay(Activity activity, HashMap<String, String> payInfo) {
		send(payGameObj, payCallbackMethod, JsonUtil.generateJsonPay("failed", new JSONObject(payInfo)));
	}
}
