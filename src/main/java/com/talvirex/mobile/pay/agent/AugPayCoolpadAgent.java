package com.talvirex.mobile.pay.agent;

import android.app.Activity;

import com.talvirex.mobile.pay.agent.coolpad.CoolpadLoginWebView;

import java.util.HashMap;

/**
 * Every method of this class throws an Error, including the constructor. Nothing here talks to a
 * platform SDK, so the fields are never assigned.
 */
public class AugPayCoolpadAgent extends AugPayBaseAgent {

	private String appkey;
	private String appid;
	private String loginUrl;
	private CoolpadLoginWebView helper;

	public AugPayCoolpadAgent() {
		throw new Error("Unresolved compilation problems: \n\tThe import com.iapppay.mpay cannot be resolved\n\tThe import com.iapppay.mpay cannot be resolved\n\tThe import com.iapppay.mpay cannot be resolved\n\tSDKApi cannot be resolved\n\tPayRequest cannot be resolved to a type\n\tPayRequest cannot be resolved to a type\n\tSDKApi cannot be resolved\n\tIPayResultCallback cannot be resolved to a type\n\tThe method onPayResult(int, String, String) of type new IPayResultCallback(){} must override or implement a supertype method\n\tSDKApi cannot be resolved to a variable\n\tPayRequest cannot be resolved\n\tSDKApi cannot be resolved to a variable\n");
	}

	@Override
	public void init(final Activity activity){
		throw new Error("Unresolved compilation problem: \n\tSDKApi cannot be resolved\n");
	}

	@Override
	public void login(final Activity activity) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void logout(final Activity activity) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void startPay(final Activity activity, final HashMap<String, String> payInfo) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void startPayCoolpad(final int payChannel ,final String payLoadsV2,final Activity activity){
		throw new Error("Unresolved compilation problems: \n\tPayRequest cannot be resolved to a type\n\tPayRequest cannot be resolved to a type\n\tSDKApi cannot be resolved\n\tIPayResultCallback cannot be resolved to a type\n\tThe method onPayResult(int, String, String) of type new IPayResultCallback(){} must override or implement a supertype method\n\tSDKApi cannot be resolved to a variable\n\tPayRequest cannot be resolved\n\tSDKApi cannot be resolved to a variable\n");
	}
}
