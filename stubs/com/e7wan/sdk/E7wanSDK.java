package com.e7wan.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the 7wan (Eqiwan) SDK: login and pay answer FAILED (not signed in, not paid). Only tests set
 * {@link #uid}, {@link #userName} and {@link #token} (a signed-in account: SUCCESS with them) or {@link #paid} (SUCCESS).
 */
public class E7wanSDK {
	public static final int SUCCESS = 1;
	public static final int FAILED = 0;
	public static String uid;
	public static String userName;
	public static String token;
	public static boolean paid;
	private static final E7wanSDK instance = new E7wanSDK();

	public interface Callback {
		void onResult(int result, Bundle data);
	}

	public static E7wanSDK getInstance() {
		return instance;
	}

	public void init(Activity activity, String appId, String appKey) {
	}

	public void login(Activity activity, Callback callback) {
		Bundle data = new Bundle();
		data.putString("uid", uid);
		data.putString("userName", userName);
		data.putString("token", token);
		callback.onResult(uid != null ? SUCCESS : FAILED, data);
	}

	public void logout(Activity activity) {
	}

	public void pay(Activity activity, Bundle order, Callback callback) {
		callback.onResult(paid ? SUCCESS : FAILED, order);
	}

	public void exit(Activity activity) {
	}
}
