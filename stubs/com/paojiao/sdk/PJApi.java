package com.paojiao.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Paojiao SDK: the login dialog answers onLoginError (not signed in), the pay page onPaymentCancel
 * (not paid). Only tests set {@link #uid}, {@link #userName} and {@link #token} (a signed-in account) or
 * {@link #paid}.
 */
public class PJApi {
	public static String uid;
	public static String userName;
	public static String token;
	public static boolean paid;

	public static PJApi newInstance(Context context, int gameId, String privateKey, boolean debug) {
		return new PJApi();
	}

	public void openLoginDialog(CallbackListener listener) {
		if (uid == null) {
			listener.onLoginError(new PJError(-1, "not signed in"));
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("com.paojiao.sdk.UID", uid);
		bundle.putString("com.paojiao.sdk.userName", userName);
		bundle.putString("com.paojiao.sdk.niceName", userName);
		bundle.putString("com.paojiao.sdk.TOKEN", token);
		listener.onLoginSuccess(bundle);
	}

	public void logout(CallbackListener listener) {
		listener.onLogoutSuccess();
	}

	public void openPayActivity(Bundle args, CallbackListener listener) {
		if (paid) {
			listener.onPaymentSuccess("paid " + args.getString("ext"));
		} else {
			listener.onPaymentCancel(args);
		}
	}

	public void showFloat(Activity activity) {
	}

	public void showSimpleDialog(Activity activity, String text) {
	}

	public void onDestroy() {
	}
}
