package com.iapppay.mpay;

import android.app.Activity;

/**
 * Stand-in for the IAppPay SDK (Coolpad's pay): answers PAY_CANCEL (not paid). Only tests set {@link #paid}
 * (PAY_SUCCESS with the signed request as the sign value).
 */
public class SDKApi {
	public static final int PAY_SUCCESS = 1001;
	public static final int PAY_CANCEL = 1003;
	public static boolean paid;

	public static void init(Activity activity, int orientation, String appId) {
	}

	public static void startPay(Activity activity, String signedParams, IPayResultCallback callback) {
		if (paid) {
			callback.onPayResult(PAY_SUCCESS, signedParams, "paid");
		} else {
			callback.onPayResult(PAY_CANCEL, null, "cancel");
		}
	}
}
