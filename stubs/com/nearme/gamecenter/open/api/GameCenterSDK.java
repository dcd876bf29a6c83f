package com.nearme.gamecenter.open.api;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Nearme game center SDK: login and the user lookup answer onFailure (not signed in), the Kebi
 * payment onFailure (not paid). Only tests set {@link #account} (a signed-in user, the SDK's user JSON with id and
 * username) with its {@link #accessToken}, or {@link #paid}, or switch the account from the shown sprite
 * ({@link #switchAccount}). No instance before init.
 */
public class GameCenterSDK {
	public static String account;
	public static String accessToken;
	public static boolean paid;
	private static GameCenterSDK instance;
	private ApiCallback sprite;

	public static void switchAccount(String user) {
		account = user;
		if (instance != null && instance.sprite != null) {
			instance.sprite.onSuccess("switched", 0);
		}
	}

	public static void init(GameCenterSettings settings, Activity activity) {
		instance = new GameCenterSDK();
	}

	public static GameCenterSDK getInstance() {
		return instance;
	}

	public static void setmCurrentContext(Context context) {
	}

	public void doShowSprite(ApiCallback callback, Activity activity) {
		sprite = callback;
	}

	public void doDismissSprite(Activity activity) {
		sprite = null;
	}

	public void doLogin(ApiCallback callback, Activity activity) {
		if (account != null) {
			callback.onSuccess("login ok", 0);
		} else {
			callback.onFailure("not signed in", -1);
		}
	}

	public void doGetUserInfo(ApiCallback callback, Activity activity) {
		if (account != null) {
			callback.onSuccess(account, 0);
		} else {
			callback.onFailure("not signed in", -1);
		}
	}

	public String doGetAccessToken() {
		return account != null ? accessToken : null;
	}

	public void doFixedKebiPayment(ApiCallback callback, FixedPayInfo payInfo, Activity activity) {
		if (paid) {
			callback.onSuccess("paid " + payInfo.getOrderId(), 0);
		} else {
			callback.onFailure("not paid", -1);
		}
	}
}
