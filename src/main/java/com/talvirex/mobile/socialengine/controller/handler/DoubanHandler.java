/*
 * Handles Douban sign-in. When a stored refresh token is still usable, authorize exchanges it for
 * new tokens over HTTP and then passes them to APIConnectionManager; otherwise it opens
 * DoubanActivity for the web flow. The validity checks reload the stored "douban" account into
 * mSnsAccount, and authorize relies on isRefreshAccessTokenValid having just set that field before
 * it reads the refresh token. share only returns the saved user info, authorizing first when
 * needed.
 */
package com.talvirex.mobile.socialengine.controller.handler;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.talvirex.mobile.socialengine.common.MKEY;
import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager.ConnectionHandler;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager.ConnectionResult;
import com.talvirex.mobile.socialengine.connection.AugSnsClient;
import com.talvirex.mobile.socialengine.connection.JSONObjectAsyncHandle;
import com.talvirex.mobile.socialengine.connection.Param;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners.SnsSsoListener;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.model.UserInfo;
import com.talvirex.mobile.socialengine.view.DoubanActivity;

import org.json.JSONObject;

public class DoubanHandler extends SnsSsoHandler  {

	/**
	 * Relative path of the OAuth authorize request, built from the configured key and redirect URL
	 * and asking for an authorization code.
	 */
	public static final String AUTH_URL = "service/auth2/auth?client_id="
			+ MKEY.SNS_DOUBAN_API_KEY
			+ "&redirect_uri="
			+ MKEY.SNS_DOUBAN_REDIRECT_URL
			+ "&response_type=code";

	/**
	 * Cached copy of the stored account, overwritten by each validity check and by a successful
	 * refresh.
	 */
	private SnsAccount mSnsAccount = null;

	@Override
	public void authorize(final Activity activity, final boolean bind, final SnsSsoListener listener) {
		if (isRefreshAccessTokenValid()) {
			Param[] params = { new Param("client_id", MKEY.SNS_DOUBAN_API_KEY),
					new Param("client_secret", MKEY.SNS_DOUBAN_SECRET_KEY),
					new Param("redirect_uri", MKEY.SNS_DOUBAN_REDIRECT_URL),
					new Param("grant_type", "refresh_token"),
					new Param("refresh_token", mSnsAccount.getRefreshToken())};
			AugSnsClient.postDoubanAsync(new JSONObjectAsyncHandle() {

				@Override
				public void onSuccessCallBack(JSONObject response) {
					// Expiry times are absolute milliseconds. For expires_in of 3600 seconds, the
					// access token gets now + 3,600,000 and the refresh token now + 7,200,000. A
					// missing or non-numeric expires_in makes Long.parseLong throw
					// NumberFormatException.
					mSnsAccount = new SnsAccount(
							response.optString("access_token"),
							System.currentTimeMillis()
									+ Long.parseLong(response.optString("expires_in")) * 1000,
							response.optString("douban_user_id"),
							response.optString("refresh_token"),
							System.currentTimeMillis()
									+ Long.parseLong(response.optString("expires_in")) * 2000);

					ConnectionHandler handler = new ConnectionHandler() {

						@Override
						public void onStart() {
							listener.onStart();
						}

						@Override
						public void onFinish(ConnectionResult result, Object responseObj) {
							// The account is written to storage only after the server call
							// succeeds, so a failed registration leaves the previously stored
							// account in place.
							if (ConnectionResult.OK == result) {
								mSnsAccount.setUserInfo((UserInfo)responseObj);
								mSnsAccount.saveAccount("douban");
								listener.onFinish(responseObj);
							} else {
								SnsError.onErrorCallback(listener, responseObj);
							}
						}
					};
					// bind chooses connectWithToken and otherwise saveAccessToken; both receive
					// the same token fields and the same handler.
					if (bind) {
						APIConnectionManager.connectWithToken("douban",
								mSnsAccount.getOpenId(), mSnsAccount.getAccessToken(),
								String.valueOf(mSnsAccount.getExpriedIn()),
								mSnsAccount.getRefreshToken(), false, handler);
					} else {
						APIConnectionManager.saveAccessToken("douban",
								mSnsAccount.getOpenId(), mSnsAccount.getAccessToken(),
								String.valueOf(mSnsAccount.getExpriedIn()),
								mSnsAccount.getRefreshToken(), false, handler);
					}
				}

				@Override
				public void onFailure(int responseCode) {
					SnsError.onErrorCallback(listener, OAUTH_ERROR_CODE,
							String.valueOf(responseCode));
				}

				@Override
				public void onFailure(JSONObject response) {
					SnsError.onErrorCallback(listener, OAUTH_ERROR_CODE, response.toString());
				}

				@Override
				public void onException(Exception e) {
					SnsError.onErrorCallback(listener, OAUTH_ERROR_CODE,
							e.getMessage());
				}
			}, params);

		} else {
			// The listener reaches the activity through a static field, so starting a second flow
			// before the first ends replaces the earlier listener.
			DoubanActivity.mListener = listener;
			Intent intent = new Intent(activity, DoubanActivity.class);
			intent.putExtra("bind", bind);
			activity.startActivity(intent);
		}
	}

	@Override
	public void share(Activity activity, SnsInfo snsInfo, final SnsSsoListener listener) {
		// Nothing is posted here; a valid refresh token makes share report the saved user info
		// directly.
		if (isAuthorised()) {
			listener.onFinish(SnsAccount.getAccount("douban").getUserInfo());
		} else {
			authorize(activity, false, listener);
		}
	}

	@Override
	public boolean isAuthorised() {
		return isRefreshAccessTokenValid();
	}

	@Override
	public void logout() {
		SnsAccount.removeAccount("douban");
	}

	public boolean isAccessTokenValid() {
		mSnsAccount = SnsAccount.getAccount("douban");
		// An expiry of 0 is treated as never expiring; otherwise the stored absolute time must
		// still lie in the future.
		return mSnsAccount != null
				&& !TextUtils.isEmpty(mSnsAccount.getAccessToken())
				&& (mSnsAccount.getExpriedIn() == 0 || System.currentTimeMillis() < mSnsAccount
						.getExpriedIn());
	}

	public boolean isRefreshAccessTokenValid() {
		mSnsAccount = SnsAccount.getAccount("douban");
		return mSnsAccount != null
				&& !TextUtils.isEmpty(mSnsAccount.getRefreshToken())
				&& (mSnsAccount.getRefreshTokenExpiresIn() == 0 || System.currentTimeMillis() < mSnsAccount
						.getRefreshTokenExpiresIn());
	}
}
