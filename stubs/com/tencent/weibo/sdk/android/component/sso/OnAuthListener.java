package com.tencent.weibo.sdk.android.component.sso;

/** Stand-in for the Tencent Weibo SDK's sign-in callback. */
public interface OnAuthListener {
	void onWeiBoNotInstalled();

	void onWeiboVersionMisMatch();

	void onAuthFail(int result, String err);

	void onAuthPassed(String name, WeiboToken token);
}
