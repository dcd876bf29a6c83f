package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Renren SDK's client: login answers cancelled unless a test sets {@link #signedIn} and
 * {@link #signedInUid}; then it answers that account.
 */
public class RennClient {
	public static AccessToken signedIn;
	public static Long signedInUid;

	private static RennClient sInstance;

	private AccessToken mAccessToken;
	private Long mUid;
	private LoginListener mLoginListener;

	public interface LoginListener {
		void onLoginSuccess();

		void onLoginCanceled();
	}

	public static synchronized RennClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RennClient();
		}
		return sInstance;
	}

	public void init(String appId, String apiKey, String secretKey) {
	}

	public void setScope(String scope) {
	}

	public void setLoginListener(LoginListener listener) {
		mLoginListener = listener;
	}

	/**
	 * Answers at once from the test fields without showing the Renren sign-in page that the real
	 * client opens.
	 */
	public void login(Activity activity) {
		if (signedIn == null) {
			mLoginListener.onLoginCanceled();
		} else {
			mAccessToken = signedIn;
			mUid = signedInUid;
			mLoginListener.onLoginSuccess();
		}
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	public Long getUid() {
		return mUid;
	}

	public boolean isAuthorizeValid() {
		return mAccessToken != null;
	}

	public void logout() {
		mAccessToken = null;
		mUid = null;
	}
}
