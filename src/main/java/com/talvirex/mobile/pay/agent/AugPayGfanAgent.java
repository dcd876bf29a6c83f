/*
 * Adapts the Gfan SDK's static API to AugPayBaseAgent, configured by the appKey in
 * gfan_pay.properties. Login and pay results arrive on SDK listeners and are forwarded through
 * send as JsonUtil JSON; logout reports ok at once.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;

import com.gfan.sdk.GfanSDK;
import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 机锋市场: 通过机锋SDK登录和支付, 配置在 gfan_pay.properties
 */
public class AugPayGfanAgent extends AugPayBaseAgent {

	@Override
	public void init(Activity activity) {
		GfanSDK.init(activity, ReadFileUtil.readProperties("gfan_pay.properties", activity).getProperty("appKey"));
	}

	@Override
	public void login(Activity activity) {
		GfanSDK.login(activity, new GfanSDK.LoginListener() {
			@Override
			public void onLogin(int code, String uid, String userName, String token) {
				// Only GfanSDK.OK counts as success; every other code sends failed with empty
				// fields.
				send(loginGameObj, loginCallbackMethod, code == GfanSDK.OK ? JsonUtil.generateJsonLogin("ok", uid, userName, token)
						: JsonUtil.generateJsonLogin("failed", "", "", ""));
			}
		});
	}

	@Override
	public void logout(Activity activity) {
		GfanSDK.logout(activity);
		send(logoutGameObj, logoutCallbackMethod, JsonUtil.generateJsonStatus("ok"));
	}

	@Override
	public void startPay(Activity activity, HashMap<String, String> payInfo) {
		// price is parsed with Integer.valueOf, so a missing or non-numeric price throws before
		// the SDK sees the order.
		GfanSDK.pay(activity, payInfo.get("orderId"), Integer.valueOf(payInfo.get("price")), payInfo.get("productName"), new GfanSDK.PayListener() {
			@Override
			public void onPay(int code, String orderId) {
				// The orderId sent back comes from the listener, not from payInfo.
				send(payGameObj, payCallbackMethod, JsonUtil.generateJsonPay(code == GfanSDK.OK ? "ok" : "failed",
						new JSONObject(Collections.singletonMap("orderId", orderId))));
			}
		});
	}

	@Override
	public void exit(Activity activity) {
		GfanSDK.exit(activity);
		super.exit(activity);
	}
}
