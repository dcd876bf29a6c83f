package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

/**
 * Stand-in for the Tencent Weibo SDK's web sign-in page: answers cancelled unless a test sets
 * {@link #signedIn}; then it answers RESULT_OK with that account's "name" and "token".
 */
public class Authorize extends Activity {
	public static WeiboToken signedIn;
	public static String signedInName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (signedIn == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("name", signedInName).putExtra("token", signedIn));
		}
		finish();
	}
}
