package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for the Sina Weibo SDK's sign-in: no Weibo client here. The user is not signed in (the sign-in
 * answers cancelled) unless a test sets {@link #signedIn}: then it answers that account's values
 * (uid, access_token, expires_in).
 */
public class SsoHandler {
	public static Bundle signedIn;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(WeiboAuthListener listener) {
		if (signedIn == null) {
			listener.onCancel();
		} else {
			listener.onComplete(new Bundle(signedIn));
		}
	}

	/**
	 * Empty in this stub, because authorize has already answered; in the Weibo SDK this passes on
	 * the client sign-in's result.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
