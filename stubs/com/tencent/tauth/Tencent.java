package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Stand-in for the Tencent Open SDK (QQ and QZone): no QQ client here. Login answers cancelled unless a
 * test sets {@link #signedIn} (open id, access token, expires in seconds); then it answers that account.
 * shareToQQ keeps what it is given in {@link #shared} and answers done for a signed-in user, else cancelled.
 */
public class Tencent {
	public static String[] signedIn;
	public static Bundle shared;

	private String mOpenId;
	private String mAccessToken;
	private long mExpiresIn;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		mExpiresIn = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getExpiresIn() {
		return mExpiresIn;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mAccessToken.length() > 0 && System.currentTimeMillis() < mExpiresIn;
	}

	public void logout(Context context) {
		mAccessToken = null;
		mOpenId = null;
		mExpiresIn = 0;
	}

	/**
	 * Answers before login returns, whereas the Tencent SDK answers later, after its sign-in page.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		if (signedIn == null) {
			listener.onCancel();
			return;
		}
		setOpenId(signedIn[0]);
		setAccessToken(signedIn[1], signedIn[2]);
		JSONObject values = new JSONObject();
		try {
			values.put("openid", signedIn[0]).put("access_token", signedIn[1]).put("expires_in", signedIn[2]);
		} catch (Exception e) {
		}
		listener.onComplete(values);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		if (signedIn == null) {
			listener.onCancel();
		} else {
			shared = params;
			listener.onComplete(new JSONObject());
		}
	}
}
