/*
 * Starts Tencent Weibo login, registers the resulting token with the server, and caches the
 * account under the key "tqq". authorize builds one shared OnAuthListener and hands it to the
 * SDK's AuthHelper. The SDK calls onAuthPassed directly after a client login. If the Weibo client
 * is missing or too old, the listener opens the SDK's Authorize web activity instead, and
 * onActivityResult feeds that result back into the same listener. On success a waiting dialog
 * covers the server call, whose handler saves the account and reports to the caller's listener.
 */
package com.talvirex.mobile.socialengine.controller.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.talvirex.mobile.socialengine.common.MKEY;
import com.talvirex.mobile.socialengine.common.utils.StrUtils;
import com.talvirex.mobile.socialengine.common.utils.WaitingDialogUtil;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.model.UserInfo;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

public class QweiboHandler extends SnsSsoHandler {

    /**
     * Static flag: authorize clears it and onAuthPassed sets it, so it stays true only after the
     * latest attempt succeeds.
     */
    public static boolean mIsAuthPassed;

    /**
     * Static, so it holds the listener from the most recent authorize call for every instance.
     * onActivityResult does nothing while it is still null.
     */
    public static OnAuthListener mOnAuthListener;

    @Override
    public void authorize(final Activity activity, final boolean bind, final SnsListeners.SnsSsoListener listener) {
        // Start is reported before the SDK is touched, so every authorize attempt reports a start,
        // even one that later fails.
        listener.onStart();
        mIsAuthPassed = false;
        mOnAuthListener = new OnAuthListener() {

            @Override
            public void onWeiBoNotInstalled() {
                // Fallback to the SDK's web login page; its outcome comes back through
                // onActivityResult below under TENCENT_WEIBO_REQUEST_CODE.
                Intent intent = new Intent(activity, Authorize.class);
                intent.putExtra("APP_KEY", MKEY.SNS_QWEIBO_APP_ID);
                intent.putExtra("REDIRECT_URI", MKEY.SNS_QWEIBO_REDIRECT_URL);
                activity.startActivityForResult(intent, TENCENT_WEIBO_REQUEST_CODE);
            }

            @Override
            public void onWeiboVersionMisMatch() {
                // A client that is too old gets the same web-login fallback as a missing client.
                Intent intent = new Intent(activity, Authorize.class);
                intent.putExtra("APP_KEY", MKEY.SNS_QWEIBO_APP_ID);
                intent.putExtra("REDIRECT_URI", MKEY.SNS_QWEIBO_REDIRECT_URL);
                activity.startActivityForResult(intent, TENCENT_WEIBO_REQUEST_CODE);
            }

            @Override
            public void onAuthFail(int result, String err) {
                listener.onError(err);
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onAuthPassed(final String name, final WeiboToken token) {
                mIsAuthPassed = true;
                // Turns the token lifetime in seconds into an absolute expiry in milliseconds, the
                // form isAuthorised compares against. For example, 7200 s at time T gives T +
                // 7,200,000. The 1000L keeps the product in long.
                final long expires_in = token.expiresIn * 1000L + System.currentTimeMillis();
                APIConnectionManager.ConnectionHandler handler = new APIConnectionManager.ConnectionHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish(APIConnectionManager.ConnectionResult result, Object responseObj) {
                        WaitingDialogUtil.stopWaitingDialog(activity);
                        if (result == APIConnectionManager.ConnectionResult.OK) {
                            // The openID is upper-cased here and in both server calls, so the
                            // stored id matches the one sent.
                            SnsAccount account = new SnsAccount(token.accessToken, expires_in,
                                    token.openID.toUpperCase());
                            account.setUserInfo((UserInfo)responseObj);
                            // "tqq" is the same key that share, isAuthorised and logout read or
                            // remove.
                            account.saveAccount("tqq");
                            listener.onFinish(responseObj);
                        } else {
                            listener.onError(responseObj);
                        }
                    }

                };

                WaitingDialogUtil.startWaitingDialog(activity);
                // bind selects connectWithToken, otherwise saveAccessToken. Both get the same
                // arguments, with no refresh token, and report to the handler above.
                if (bind) {
                    APIConnectionManager.connectWithToken("tqq", token.openID.toUpperCase(),
                            token.accessToken, String.valueOf(expires_in), null, false, handler);
                } else {
                    APIConnectionManager.saveAccessToken("tqq", token.openID.toUpperCase(),
                            token.accessToken, String.valueOf(expires_in), null, false, handler);
                }
            }

        };
        AuthHelper.register(activity, Long.valueOf(MKEY.SNS_QWEIBO_APP_ID), MKEY.SNS_QWEIBO_APP_SECRET, mOnAuthListener);
        AuthHelper.auth(activity, "");
    }

    @Override
    public void share(final Activity activity, SnsInfo shareInfo, final SnsListeners.SnsSsoListener listener) {
        // shareInfo is not used. When authorised, the cached profile is returned at once;
        // otherwise a non-binding login runs.
        if (isAuthorised()) {
            listener.onFinish(SnsAccount.getAccount("tqq").getUserInfo());
        } else {
            authorize(activity, false, listener);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any result is forwarded. A RESULT_OK with an empty name
        // or a null token produces no callback at all. Any other resultCode reports a failure with
        // that code and an empty message.
        if (mOnAuthListener != null) {
            if (resultCode == Activity.RESULT_OK) {
                String name = data.getStringExtra("name");
                WeiboToken token = (WeiboToken)data.getExtras().get("token");
                if (!StrUtils.isEmpty(name) && token != null) {
                    mOnAuthListener.onAuthPassed(name, token);
                }
            } else {
                mOnAuthListener.onAuthFail(resultCode, "");
            }
        }
    }

    @Override
    public boolean isAuthorised() {
        SnsAccount account = SnsAccount.getAccount("tqq");
        // Authorised means the stored millisecond expiry is still later than the current time.
        return account.getExpriedIn() > System.currentTimeMillis();
    }

    @Override
    public void logout() {
        SnsAccount.removeAccount("tqq");
        // Also calls the Tencent SDK's clearSharePersistent with the application context, on top
        // of removing the cached "tqq" account.
        Util.clearSharePersistent(AugSnsSDK.getAppContext());
    }

}
