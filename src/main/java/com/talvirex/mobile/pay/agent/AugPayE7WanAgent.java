/*
 * Adapts the 7wan SDK to the AugPayBaseAgent calls. init reads appId and appKey from an assets
 * properties file. login, logout and startPay forward to the SDK and report back through send,
 * using JSON built by JsonUtil. Each action replies to its own game object and callback method
 * fields, inherited from the base class.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;
import android.os.Bundle;

import com.e7wan.sdk.E7wanSDK;
import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

/**
 * 7wan: 通过7wan SDK登录和支付, 配置在 e7wan_pay.properties
 */
public class AugPayE7WanAgent extends AugPayBaseAgent {

	@Override
	public void init(Activity activity) {
		Properties properties = ReadFileUtil.readProperties("e7wan_pay.properties", activity);
		E7wanSDK.getInstance().init(activity, properties.getProperty("appId"), properties.getProperty("appKey"));
	}

	@Override
	public void login(Activity activity) {
		E7wanSDK.getInstance().login(activity, new E7wanSDK.Callback() {
			@Override
			public void onResult(int result, Bundle data) {
				// Any result other than E7wanSDK.SUCCESS is reported as failed, with empty uid,
				// name and token.
				send(loginGameObj, loginCallbackMethod, result == E7wanSDK.SUCCESS
						? JsonUtil.generateJsonLogin("ok", data.getString("uid"), data.getString("userName"), data.getString("token"))
						: JsonUtil.generateJsonLogin("failed", "", "", ""));
			}
		});
	}

	@Override
	public void logout(Activity activity) {
		E7wanSDK.getInstance().logout(activity);
		// Logout is reported as ok right after the SDK call, without waiting for any SDK result.
		send(logoutGameObj, logoutCallbackMethod, JsonUtil.generateJsonStatus("ok"));
	}

	@Override
	public void startPay(Activity activity, HashMap<String, String> payInfo) {
		Bundle order = new Bundle();
		order.putString("orderId", payInfo.get("orderId"));
		// price must be a decimal integer string; Integer.valueOf throws NumberFormatException
		// otherwise, before the SDK is called.
		order.putInt("price", Integer.valueOf(payInfo.get("price")));
		order.putString("productName", payInfo.get("productName"));
		E7wanSDK.getInstance().pay(activity, order, new E7wanSDK.Callback() {
			@Override
			public void onResult(int result, Bundle data) {
				// The order id sent back is the one in the SDK's result bundle, wrapped as
				// {"orderId": ...} under the pay JSON's body key.
				send(payGameObj, payCallbackMethod, JsonUtil.generateJsonPay(result == E7wanSDK.SUCCESS ? "ok" : "failed",
						new JSONObject(Collections.singletonMap("orderId", data.getString("orderId")))));
			}
		});
	}

	@Override
	public void exit(Activity activity) {
		E7wanSDK.getInstance().exit(activity);
		// The SDK's exit runs first, then the base class's exit.
		super.exit(activity);
	}
}
