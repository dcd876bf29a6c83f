package com.duoku.platform;

import android.app.Activity;
import android.content.Context;

import com.duoku.platform.entry.DkBaseUserInfo;

/**
 * Stand-in for the Duoku SDK: login answers an action other than 1021 (not signed in), the charge center closes with
 * no order to check (not paid). Only tests set {@link #account} (a signed-in user: 1021) or {@link #paid} (the order
 * needs checking).
 */
public class DkPlatform {
	public static DkBaseUserInfo account;
	public static boolean paid;
	private static final DkPlatform instance = new DkPlatform();

	public static DkPlatform getInstance() {
		return instance;
	}

	public void init(Context context, DkPlatformSettings settings) {
	}

	public void dkSetScreenOrientation(int orientation) {
	}

	public void dkLogin(Activity activity, DkProCallbackListener.OnLoginProcessListener listener) {
		listener.onLoginProcess(account != null ? 1021 : -1);
	}

	public boolean dkIsLogined() {
		return account != null;
	}

	public DkBaseUserInfo dkGetMyBaseInfo(Activity activity) {
		return account;
	}

	public void dkSetOnUserLogoutListener(DkProCallbackListener.OnUserLogoutLister listener) {
	}

	public void dkLogout(Activity activity) {
	}

	public void dkUniPayForCoin(Activity activity, int ratio, String coinName, String orderId, int amount, String description,
			DkProCallbackListener.OnExitChargeCenterListener listener) {
		listener.doOrderCheck(paid, orderId);
	}

	public void dkReleaseResource(Activity activity) {
	}
}
