package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

/**
 * Stand-in for the Xiaomi game center SDK: login answers -12 (cancelled, not signed in), pay -18004 (cancelled, not
 * paid), logout -104 (logged out). Only tests set {@link #account} (a signed-in account: login 0) or {@link #paid}
 * (pay 0).
 */
public class MiCommplatform {
	public static MiAccountInfo account;
	public static boolean paid;
	private static final MiCommplatform instance = new MiCommplatform();

	public static void Init(Activity activity, MiAppInfo appInfo) {
	}

	public static MiCommplatform getInstance() {
		return instance;
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		// Answers before returning; the SDK answers after its login screen.
		listener.finishLoginProcess(account != null ? 0 : -12, account);
	}

	public void miUniPayOffline(Activity activity, MiBuyInfoOffline bill, OnPayProcessListener listener) {
		listener.finishPayProcess(paid ? 0 : -18004);
	}

	public void miLogout(OnLoginProcessListener listener) {
		listener.finishLoginProcess(-104, null);
	}
}
