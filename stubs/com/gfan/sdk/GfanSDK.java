package com.gfan.sdk;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Gfan SDK: login and pay answer CANCEL (not signed in, not paid). Only tests set {@link #uid},
 * {@link #userName} and {@link #token} (a signed-in account: OK) or {@link #paid} (OK).
 */
public class GfanSDK {
	public static final int OK = 0;
	public static final int CANCEL = -1;
	public static String uid;
	public static String userName;
	public static String token;
	public static boolean paid;

	public interface LoginListener {
		void onLogin(int code, String uid, String userName, String token);
	}

	public interface PayListener {
		void onPay(int code, String orderId);
	}

	public static void init(Context context, String appKey) {
	}

	public static void login(Activity activity, LoginListener listener) {
		listener.onLogin(uid != null ? OK : CANCEL, uid, userName, token);
	}

	public static void logout(Context context) {
	}

	public static void pay(Activity activity, String orderId, int price, String productName, PayListener listener) {
		listener.onPay(paid ? OK : CANCEL, orderId);
	}

	public static void exit(Context context) {
	}
}
