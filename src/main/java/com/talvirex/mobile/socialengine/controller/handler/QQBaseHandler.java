/*
 * Runs QQ/Qzone login through the Tencent SDK and records the result. A single static Tencent
 * instance is created lazily and seeded from the stored "qzone" account. authorize clears the SDK
 * session and starts login, and the completion callback registers the token with
 * APIConnectionManager before saving the account under both "qzone" and "qq". Subclasses use the
 * same mTencent, so init must run before any use of it.
 */
package com.talvirex.mobile.socialengine.controller.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.talvirex.mobile.socialengine.common.MKEY;
import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.common.utils.Logger;
import com.talvirex.mobile.socialengine.common.utils.WaitingDialogUtil;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager.ConnectionHandler;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager.ConnectionResult;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners.SnsSsoListener;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.model.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQBaseHandler extends SnsSsoHandler {
	private static final String TAG = "QQBaseHandler";

	private static final String SCOPE = "all";
	/**
	 * Static, so every handler instance and subclass shares one SDK instance.
	 */
	protected static Tencent mTencent;

	protected void init(Context context) {
		// Only the first call creates the instance; later calls with another context keep the
		// original one and do not reload the stored account.
		if (mTencent == null) {
			mTencent = Tencent.createInstance(MKEY.SNS_QQ_APP_ID,context);
			SnsAccount account = SnsAccount.getAccount("qzone");
			if (null != account) {
				mTencent.setAccessToken(account.getAccessToken(),
						account.getExpriedIn() + "");
				mTencent.setOpenId(account.getOpenId());
			}
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void authorize(final Activity activity, final boolean bind, final SnsSsoListener listener) {
		listener.onStart();
		init(activity);
		mTencent.logout(AugSnsSDK.getAppContext());
		IUiListener listenerQQ = new BaseUiListener() {
			public void onComplete(Object values) {
				super.onComplete(values);
				if (mTencent == null) {
					Log.d(TAG, "*******mTencent == null******");
					SnsError.onErrorCallback(listener,
							OAUTH_ERROR_CODE,
							"*******mTencent == null******");
				} else if (mTencent.getOpenId() == null) {
					Log.d(TAG, "*******mTencent.getOpenId() == null******");
					SnsError.onErrorCallback(listener,
							OAUTH_ERROR_CODE,
							"*******mTencent.getOpenId() == null******");
				} else {
					Log.d(TAG, "*******else******");
					ConnectionHandler handler = new ConnectionHandler() {

						@Override
						public void onStart() {
						}

						@Override
						public void onFinish(ConnectionResult result,
								Object responseObj) {
							// The waiting dialog started just before the server call is closed
							// here on both success and failure.
							WaitingDialogUtil.stopWaitingDialog(activity);
							if (result == ConnectionResult.OK) {
								// The open id is stored upper-cased, so "ab12" becomes "AB12",
								// while connectWithToken and saveAccessToken receive it as the SDK
								// returned it.
								SnsAccount account = new SnsAccount(
										mTencent.getAccessToken(),
										mTencent.getExpiresIn(),
										mTencent.getOpenId().toUpperCase());
								account.setUserInfo((UserInfo) responseObj);
								account.saveAccount("qzone");
								account.saveAccount("qq");
								listener.onFinish(responseObj);
							} else {
								SnsError.onErrorCallback(listener, responseObj);
							}
						}
					};

					WaitingDialogUtil.startWaitingDialog(activity);
					if (bind) {
						APIConnectionManager.connectWithToken(
								"qzone", mTencent.getOpenId(),
								mTencent.getAccessToken(), mTencent
										.getExpiresIn() + "", null, false,
								handler);
					} else {
						APIConnectionManager.saveAccessToken(
								"qzone", mTencent.getOpenId(),
								mTencent.getAccessToken(), mTencent
										.getExpiresIn() + "", null, false,
								handler);
					}
				}

			};

			// SDK errors reach the caller with the SDK's own code and message; a user cancel also
			// arrives here through BaseUiListener.onCancel.
			@Override
			public void onError(UiError e) {
				super.onError(e);
				SnsError.onErrorCallback(listener,
						e.errorCode, e.errorMessage);
			}

		};
		mTencent.login(activity, SCOPE, listenerQQ);

	}

	@Override
	public void share(Activity activity, SnsInfo snsInfo, SnsSsoListener listener) {
		if (isAuthorised()) {
			listener.onFinish(SnsAccount.getAccount("qzone")
					.getUserInfo());
		} else {
			authorize(activity, false, listener);
		}
	}

	/**
	 * Activity results are ignored by this handler.
	 */
	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {

	}

	public boolean ready(Context context) {
		init(context);
		// Authorised means the shared SDK session is valid and has an open id; stored accounts
		// matter only through the seeding done in init.
		return mTencent.isSessionValid() && mTencent.getOpenId() != null;
	}

	@Override
	public boolean isAuthorised() {
		return ready(AugSnsSDK.getAppContext());
	}

	@Override
	public void logout() {
		// Only the "qzone" stored account is removed here.
		init(AugSnsSDK.getAppContext());
		mTencent.logout(AugSnsSDK.getAppContext());
		SnsAccount.removeAccount("qzone");
	}

	/**
	 * Base SDK callback that logs errors and turns a user cancel into onError with
	 * OAUTH_CANCEL_CODE, so an override of onError handles both cases.
	 */
	class BaseUiListener implements IUiListener {

		public void onComplete(Object values) {
		}

		@Override
		public void onError(UiError e) {
			Logger.debug(TAG, e.errorMessage);
		}

		@Override
		public void onCancel() {
			onError(new UiError(OAUTH_CANCEL_CODE,
					OAUTH_CANCEL_MSG, ""));
		}
	}
}
