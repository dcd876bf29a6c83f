/*
 * Runs a screen that reads an action code, platform type, SnsInfo and flags from its intent
 * extras, gets a platform handler from SnsSsoFactory and runs authorization, sharing or friend
 * invitation through it. Handler callbacks are passed on to the static mSNSnsSsoListener, and the
 * activity finishes once a flow ends or fails. onActivityResult hands results to the same handler,
 * which processAction sets. onResume treats a later return to a "tqq" flow without passed
 * authorization as a cancel.
 */
package com.talvirex.mobile.socialengine.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.common.utils.Logger;
import com.talvirex.mobile.socialengine.common.utils.ResourceUtil;
import com.talvirex.mobile.socialengine.controller.SnsSsoFactory;
import com.talvirex.mobile.socialengine.controller.handler.QweiboHandler;
import com.talvirex.mobile.socialengine.controller.handler.SnsSsoHandler;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners.SnsSsoListener;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;

@SuppressLint("InlinedApi")
public class SnsBridgeActivity extends Activity {

	/**
	 * Values of the SHARE_ACTION extra; any other value, including the default 0 when the extra is
	 * absent, reaches the default branch and does nothing.
	 */
	public final static int SNS_OAUTH_ACTION = 1;
	public final static int SNS_SHARE_ACTION = 2;
	public final static int SNS_INVITE_ACTION = 3;

	public final static String SHARE_PLATFORM = "snsplatform";

	public final static String SHARE_SNSINFO = "snsinfo";

	public final static String SHARE_ACTION = "action";
	public final static String SHARE_TYPE = "type";
	public final static String SHARE_DIRECTLY = "directly";
	public final static String SHARE_BIND = "bind";
	public final static String SHARE_BUNDLE = "bundle";

	public final static String INVITE = "invite";
	public final static String INVITE_TYPE = "invite_type";

	private int mAction = 0;
	private String mType;
	private SnsInfo mSnsInfo;
	private SnsSsoHandler mHandler;
	private Bundle mBundle = null;
	/**
	 * Static, so the value read in onCreate is shared by all instances and passed on to
	 * SnsShareActivity.
	 */
	private static boolean mDirectly = false;
	public static boolean mBind;
	/**
	 * Receives the forwarded callbacks; nothing in this class assigns it, so it must be stored
	 * before the activity starts.
	 */
	public static SnsSsoListener mSNSnsSsoListener;

	/**
	 * onResume also runs right after onCreate, so the first call only clears this flag and any
	 * later call means the user came back from another screen.
	 */
	private boolean mIsFirstTimeIn = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getResource("R.layout.se_activity_bridge"));
		mBundle = this.getIntent().getExtras();
		// Without extras nothing is processed and the activity stays open with its empty layout.
		if (mBundle != null) {
			mAction = mBundle.getInt(SHARE_ACTION);
			mType = mBundle.getString(SHARE_TYPE);
			mSnsInfo = (SnsInfo) mBundle.get(SHARE_SNSINFO);
			mDirectly = mBundle.getBoolean(SHARE_DIRECTLY);
			mBind = mBundle.getBoolean(SHARE_BIND);
			processAction();
		} else {
			Logger.error("SnsBridgeActivity", "Wrong parameters");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		/**
		 * Coming back from Tencent Weibo authorization without success counts as a cancel
		 */
		if (mIsFirstTimeIn) {
			mIsFirstTimeIn = false;
		} else if ("tqq".equals(mType)) {
			if (QweiboHandler.mOnAuthListener != null) {
				AuthHelper.unregister(this);
				// A cancel is reported as a failure with code 0.
				if (!QweiboHandler.mIsAuthPassed) {
					QweiboHandler.mOnAuthListener.onAuthFail(0,
							"cancel oauth");
					finish();
				}
			}
		} else if ("qzone".equals(mType)) {
			/** nothing to do for QZone **/
		} else if ("qq".equals(mType)) {
			/** nothing to do for QQ **/
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Jump to share activity
	 */
	private void goToShareActivity(SnsInfo snsInfo) {
		Intent intent = new Intent(this, SnsShareActivity.class);
		intent.putExtra("KEY_SNS_INFO", snsInfo);
		intent.putExtra("KEY_TYPE", mType);
		intent.putExtra(SHARE_DIRECTLY, mDirectly);
		// Finishing right away removes the bridge from the back stack.
		startActivityForResult(intent, 10);
		finish();
	}

	/**
	 * process action
	 */
	private void processAction() {
		// An unknown type gives a null handler, so nothing runs and mHandler stays null for
		// onActivityResult.
		mHandler = SnsSsoFactory.getSNSSsoHandler(mType);
		if (mHandler == null) {
			Logger.error("SnsShareActivity", "parameters error: " + mType);
			return;
		}
		switch (mAction) {
		case SNS_OAUTH_ACTION:
			mHandler.authorize(this, mBind, new SnsSsoListener() {

				@Override
				public void onStart() {
					// A missing listener is reported through onError, which passes the message to
					// SnsError.onErrorCallback and closes the activity.
					if (mSNSnsSsoListener == null) {
						this.onError("mSNSnsSsoListener is null");
					} else {
						mSNSnsSsoListener.onStart();
					}
				}

				@Override
				public void onProgress() {
					if (mSNSnsSsoListener == null) {
						this.onError("mSNSnsSsoListener is null");
					} else {
						mSNSnsSsoListener.onProgress();
					}
				}

				@Override
				public void onFinish(Object result) {
					if (mSNSnsSsoListener == null) {
						this.onError("mSNSnsSsoListener is null");
					} else {
						mSNSnsSsoListener.onFinish(result);
					}
					// The activity closes after every result, whether or not a listener received
					// it.
					SnsBridgeActivity.this.finish();
				}

				@Override
				public void onError(Object error) {
					SnsError.onErrorCallback(mSNSnsSsoListener, error);
					SnsBridgeActivity.this.finish();
				}
			});
			break;
		case SNS_SHARE_ACTION:
			mHandler.share(this, mSnsInfo, new SnsSsoListener() {

				@Override
				public void onStart() {
					mSNSnsSsoListener.onStart();
				}

				@Override
				public void onProgress() {
					mSNSnsSsoListener.onProgress();
				}

				@Override
				public void onFinish(Object result) {
					// A successful share opens SnsShareActivity with the same info instead of
					// passing onFinish to the listener.
					goToShareActivity(mSnsInfo);
				}

				@Override
				public void onError(Object error) {
					SnsError.onErrorCallback(mSNSnsSsoListener, error);
					SnsBridgeActivity.this.finish();
				}
			});
			break;
		case SNS_INVITE_ACTION:
			// Only "weibo" is handled; for other types the switch breaks and the activity stays
			// open.
			if ("weibo".equals(mType))	{
				if(mHandler.isAuthorised()) {
					Intent intent = new Intent(this, FriendListActivity.class);
					intent.putExtra(SnsBridgeActivity.SHARE_SNSINFO, mSnsInfo);
					intent.putExtra(FriendListActivity.EXTRA_PLATFORM, "weibo");
					intent.putExtra(FriendListActivity.EXTRA_ISINVITING_FRIENDS,true);
					startActivity(intent);
					finish();
				} else {
					// Authorizes with bind set to false; on success the friend list opens, and on
					// error the activity just closes without notifying any listener.
					mHandler.authorize(SnsBridgeActivity.this, false, new SnsSsoListener() {

						@Override
						public void onStart() {

						}

						@Override
						public void onProgress() {

						}

						@Override
						public void onFinish(Object result) {
							Intent intent = new Intent(SnsBridgeActivity.this, FriendListActivity.class);
							intent.putExtra(SnsBridgeActivity.SHARE_SNSINFO, mSnsInfo);
							intent.putExtra(FriendListActivity.EXTRA_PLATFORM, "weibo");
							intent.putExtra(FriendListActivity.EXTRA_ISINVITING_FRIENDS,true);
							startActivity(intent);
							finish();
						}

						@Override
						public void onError(Object error) {
							finish();
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the platform handler finish flows that return through an activity result.
		if (mHandler != null) {
			mHandler.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
