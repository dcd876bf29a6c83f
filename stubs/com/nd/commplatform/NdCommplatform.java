package com.nd.commplatform;

import android.app.Activity;
import android.content.Context;

import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.entry.NdMyUserInfoDetail;
import com.nd.commplatform.entry.NdUserInfo;

/**
 * Stand-in for the 91 Commplatform SDK: login answers -12 (cancelled, not signed in), pay -18004 (cancelled, not
 * paid). Only tests set {@link #account} (a signed-in user: login 0, then its details) or {@link #paid} (pay 0).
 */
public class NdCommplatform {
	public static NdUserInfo account;
	public static boolean paid;
	private static final NdCommplatform instance = new NdCommplatform();

	public static NdCommplatform getInstance() {
		return instance;
	}

	public void ndSetScreenOrientation(int orientation) {
	}

	public void ndInit(Context ctx, NdAppInfo appInfo, OnInitCompleteListener listener) {
		listener.onComplete(0);
	}

	public void ndLogin(Context ctx, NdMiscCallbackListener.OnLoginProcessListener listener) {
		listener.finishLoginProcess(account != null ? 0 : -12);
	}

	public void ndGetMyInfoDetail(Context ctx, NdCallbackListener<NdMyUserInfoDetail> callback) {
		callback.callback(account != null ? 0 : -10011, new NdMyUserInfoDetail(account));
	}

	public int ndUniPay(NdBuyInfo buyInfo, Activity activity, NdMiscCallbackListener.OnPayProcessListener listener) {
		listener.finishPayProcess(paid ? 0 : -18004);
		return 0;
	}

	public void ndLogout(int flag, Context ctx) {
	}

	public void ndExit(NdPageCallbackListener.OnExitCompleteListener listener) {
		listener.onComplete();
	}

	public void ndPause(NdPageCallbackListener.OnPauseCompleteListener listener) {
		listener.onComplete();
	}
}
