package com.snailgame.mobilesdk;

import android.app.Activity;

import com.snailgame.mobilesdk.entry.SnailAppInfo;
import com.snailgame.mobilesdk.entry.SnailBuyInfo;

/**
 * Stand-in for the Snail (Woniu) SDK: login answers -2 (cancelled, not signed in), pay -2002 (cancelled, not paid).
 * Only tests set {@link #account} (the signed-in account's uin: login 0) or {@link #paid} (pay 0).
 */
public class SnailCommplatform {
	public static String account;
	public static boolean paid;
	private static final SnailCommplatform instance = new SnailCommplatform();

	public static SnailCommplatform getInstance() {
		return instance;
	}

	public void snailSetScreenOrientation(int orientation) {
	}

	public void snailInit(Activity activity, SnailAppInfo appInfo, OnInitCompleteListener listener) {
		listener.onComplete(0);
	}

	public void snailLogin(Activity activity, OnLoginProcessListener listener) {
		listener.finishLoginProcess(account != null ? 0 : -2);
	}

	public String getLoginUin() {
		return account;
	}

	public void snailUniPay(SnailBuyInfo buyInfo, Activity activity, OnPayProcessListener listener) {
		listener.finishPayProcess(paid ? 0 : -2002);
	}

	public void snailLogout(Activity activity) {
	}
}
