/*
 * Logs in through the Renren SDK with a fixed permission scope, registers the token with the
 * server, and caches the account under the key "renren". authorize configures the singleton
 * RennClient, sets a login listener and starts the login. On success the listener computes a
 * millisecond expiry and makes the server call behind a waiting dialog, and the connection handler
 * reports the result. isAuthorised and logout fetch the client again from the application context,
 * so they work without a prior authorize.
 */
package com.talvirex.mobile.socialengine.controller.handler;

import android.app.Activity;
import android.content.Context;

import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.talvirex.mobile.socialengine.common.MKEY;
import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.common.utils.Logger;
import com.talvirex.mobile.socialengine.common.utils.StrUtils;
import com.talvirex.mobile.socialengine.common.utils.WaitingDialogUtil;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.model.UserInfo;
import com.renn.rennsdk.AccessToken;
import com.renn.rennsdk.RennClient;

public class RenrenSsoHandler extends SnsSsoHandler {
    public static final String TAG = "RenrenSsoHandler";

    /**
     * Set in authorize and set again in isAuthorised and logout from the application context.
     */
    private RennClient mRennClient;

    /**
     * The login activity, held so the waiting dialog can be shown and dismissed from the SDK
     * callbacks.
     */
    private Context mContext;

    @Override
    public void authorize(final Activity activity, final boolean bind, final SnsListeners.SnsSsoListener listener) {
        mRennClient = RennClient.getInstance(activity);
        mContext = activity;
        // init, scope and listener are all set before login(), which starts the flow and later
        // calls the listener.
        mRennClient.init(MKEY.SNS_RENREN_APP_ID, MKEY.SNS_RENREN_API_KEY, MKEY.SNS_RENREN_SECRET_KEY);
        mRennClient.setScope("read_user_blog read_user_photo read_user_status read_user_album read_user_comment"
                + " read_user_share publish_blog publish_share send_notification photo_upload status_update"
                + " create_album publish_comment publish_feed operate_like");
        mRennClient.setLoginListener(new RennClient.LoginListener() {

            @Override
            public void onLoginSuccess() {
                final AccessToken accessToken = mRennClient.getAccessToken();
                final String accessTokens = accessToken.accessToken;
                // Converts seconds to an absolute millisecond expiry string. For example,
                // 2,592,000 s becomes now + 2,592,000,000.
                final String expiresIn = String.valueOf(accessToken.expiresIn * 1000L + System.currentTimeMillis());
                final String refreshToken = accessToken.refreshToken;

                WaitingDialogUtil.startWaitingDialog(mContext);
                APIConnectionManager.ConnectionHandler handler = new APIConnectionManager.ConnectionHandler() {

                    @Override
                    public void onStart() {
                        // The caller's onStart is reported only here, once login has succeeded and
                        // the server call begins, so a cancelled login never reports a start.
                        listener.onStart();
                    }

                    @Override
                    public void onFinish(APIConnectionManager.ConnectionResult result, Object responseObj) {
                        WaitingDialogUtil.stopWaitingDialog(mContext);
                        if (result == APIConnectionManager.ConnectionResult.OK) {
                            // The caller is notified before the account is saved to the "renren"
                            // key.
                            listener.onFinish(responseObj);
                            SnsAccount snsAccount = new SnsAccount(accessToken.accessToken, accessToken.expiresIn, ""
                                    + mRennClient.getUid());
                            snsAccount.setUserInfo((UserInfo)responseObj);
                            snsAccount.saveAccount("renren");
                        } else {
                            // Failures go to the caller through SnsError with the raw response and
                            // are also logged under this class's tag.
                            SnsError.onErrorCallback(listener, responseObj);
                            Logger.debug(TAG + "connectWithToken", "error code : " + responseObj);
                        }
                    }
                };

                // Unlike the Tencent Weibo handler, the refresh token is passed to the server as
                // well.
                if (bind) {
                    APIConnectionManager.connectWithToken("renren", mRennClient.getUid()
                            .toString(), accessTokens, expiresIn, refreshToken, false, handler);
                } else {
                    APIConnectionManager.saveAccessToken("renren", mRennClient.getUid()
                            .toString(), accessTokens, expiresIn, refreshToken, false, handler);
                }
            }

            @Override
            public void onLoginCanceled() {
                // A cancelled login is reported as OAUTH_CANCEL_CODE (2001) with OAUTH_CANCEL_MSG.
                SnsError.onErrorCallback(listener, OAUTH_CANCEL_CODE, OAUTH_CANCEL_MSG);
            }
        });
        mRennClient.login(activity);
    }

    @Override
    public void share(Activity activity, SnsInfo shareInfo, SnsListeners.SnsSsoListener listener) {
        if (isAuthorised()) {
            listener.onFinish(SnsAccount.getAccount("renren").getUserInfo());
        } else {
            authorize(activity, false, listener);
        }
    }


    @Override
    public boolean isAuthorised() {
        SnsAccount account = SnsAccount.getAccount("renren");
        mRennClient = RennClient.getInstance(AugSnsSDK.getAppContext());
        // Both checks must pass. For example, a valid SDK session with a removed or empty cached
        // token still returns false.
        return mRennClient != null && mRennClient.isAuthorizeValid()
                && !StrUtils.isEmpty(account.getAccessToken());
    }

    @Override
    public void logout() {
        mRennClient = RennClient.getInstance(AugSnsSDK.getAppContext());
        if (mRennClient != null) {
            // The SDK session is ended only when a client instance exists, but the cached account
            // is removed in every case.
            mRennClient.logout();
        }
        SnsAccount.removeAccount("renren");
    }
}
