/*
 * Logs in to Sina Weibo through the SDK's SSO flow and caches the account under the key "weibo".
 * authorize records the activity, listener and bind flag, then starts SSO with an AuthListener.
 * The host's result must pass through onActivityResult so the SDK can finish and call
 * AuthListener. With a valid token, AuthListener either fetches the profile straight from Weibo's
 * users API (local mode) or registers the token with the server. Both paths end in saveUserInfo,
 * which stores the account built from mAccessToken and then notifies the caller.
 */
package com.talvirex.mobile.socialengine.controller.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.talvirex.mobile.socialengine.common.MKEY;
import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.common.utils.WaitingDialogUtil;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager;
import com.talvirex.mobile.socialengine.connection.sina.UsersAPI;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.model.UserInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class SinaWeiboSsoHandler extends SnsSsoHandler {

    /**
     * Static, set by each authorize call. AuthListener's callbacks use it to show and dismiss the
     * waiting dialog.
     */
    private static Activity mActivity;

    private SsoHandler mSsoHandler; // 微博 SSO handler
    private WeiboAuth mWeiboAuth;
    private UsersAPI mUsersAPI;
    private Oauth2AccessToken mAccessToken;
    /**
     * Listener from the most recent authorize on this instance; every success or error callback
     * goes to it.
     */
    private SnsListeners.SnsSsoListener mListener;
    public static Handler mHandler;

    /**
     * Static copy of the last authorize call's bind flag, read when the token arrives.
     */
    public static boolean mBind = false;

    @Override
    public void authorize(Activity activity, boolean bind, final SnsListeners.SnsSsoListener listener) {
        listener.onStart();
        mActivity = activity;
        mListener = listener;
        mBind = bind;
        mWeiboAuth = new WeiboAuth(activity, MKEY.SNS_SINA_WEIBO_APP_KEY, MKEY.SNS_SINA_REDIRECT_URL,
                MKEY.SNS_SINA_WEIBO_SCOPE);
        // The SsoHandler is tied to this activity and finishes only when onActivityResult forwards
        // the result to it.
        mSsoHandler = new SsoHandler(activity, mWeiboAuth);
        mSsoHandler.authorize(new AuthListener());
    }

    @Override
    public void share(Activity activity, SnsInfo shareInfo, SnsListeners.SnsSsoListener listener) {
        if (isAuthorised()) {
            listener.onFinish(SnsAccount.getAccount("weibo").getUserInfo());
        } else {
            authorize(activity, false, listener);
        }
    }

    /**
     * Uses mAccessToken, which onComplete sets to the fresh login token. The account is saved
     * before the caller is notified, so the caller can already read it.
     */
    private void saveUserInfo(UserInfo info) {
        SnsAccount account = new SnsAccount(mAccessToken.getToken(), mAccessToken.getExpiresTime(),
                mAccessToken.getUid());
        account.setUserInfo(info);
        account.saveAccount("weibo");
        mListener.onFinish(info);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mSsoHandler != null) {
            // Forwarding the result lets the SDK finish SSO and call AuthListener. Before the
            // first authorize, mSsoHandler is null and nothing is forwarded.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        // The base implementation does nothing.
        super.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public boolean isAuthorised() {
        boolean result = false;
        SnsAccount account = SnsAccount.getAccount("weibo");
        // Rebuilds an SDK token from the cached account and also replaces mAccessToken with it.
        // Validity is decided by the SDK's isSessionValid.
        if (account != null) {
            Oauth2AccessToken token = new Oauth2AccessToken();
            token.setToken(account.getAccessToken());
            token.setExpiresTime(account.getExpriedIn());
            token.setUid(account.getOpenId());
            mAccessToken = token;
            result = token.isSessionValid();
        }
        return result;
    }

    /**
     * Builds a new SDK token from the cached "weibo" account on every call.
     */
    public static Oauth2AccessToken getWeiboAccessToken() {
        SnsAccount account = SnsAccount.getAccount("weibo");
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setToken(account.getAccessToken());
        token.setExpiresTime(account.getExpriedIn());
        token.setUid(account.getOpenId());
        return token;
    }

    @Override
    public void logout() {
        SnsAccount.removeAccount("weibo");
    }

    /**
     * 微博认证授权回调类。
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // A token the SDK considers invalid is reported as OAUTH_ERROR_CODE with "invalid
            // accessToken".
            if (mAccessToken.isSessionValid()) {
                APIConnectionManager.ConnectionHandler handler = new APIConnectionManager.ConnectionHandler() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinish(APIConnectionManager.ConnectionResult result, Object responseObj) {
                        // The dialog is dismissed before branching, so it closes on both success
                        // and failure.
                        WaitingDialogUtil.stopWaitingDialog(mActivity);
                        if (result == APIConnectionManager.ConnectionResult.OK) {
                            saveUserInfo((UserInfo)responseObj);
                        } else {
                            SnsError.onErrorCallback(mListener, responseObj);
                        }
                    }
                };

                // Used only in local mode. It parses Weibo's raw profile response into UserInfo.
                RequestListener mWeiboListener = new RequestListener() {

                    @Override
                    public void onComplete(String response) {
                        WaitingDialogUtil.stopWaitingDialog(mActivity);
                        // An empty response produces no callback.
                        if (!TextUtils.isEmpty(response)) {
                            UserInfo userInfo = UserInfo.parseUserInfoWithLocalMode(response,
                                    "weibo");
                            if (userInfo != null) {
                                saveUserInfo(userInfo);
                            } else {
                                // A non-empty response that cannot be parsed is passed to the
                                // caller as the error.
                                SnsError.onErrorCallback(mListener, response);
                            }
                        }

                    }

                    @Override
                    public void onWeiboException(WeiboException e) {
                        WaitingDialogUtil.stopWaitingDialog(mActivity);
                        SnsError.onErrorCallback(mListener, e);
                    }

                };

                // Every path below dismisses this dialog in its own callback.
                WaitingDialogUtil.startWaitingDialog(mActivity);
                // In local mode the server is skipped and the profile is requested from Weibo
                // directly. A uid that is not numeric makes parseLong throw NumberFormatException.
                if (AugSnsSDK.getLocalSwitch()) {
                    mUsersAPI = new UsersAPI(mAccessToken);
                    long uid = Long.parseLong(mAccessToken.getUid());
                    mUsersAPI.show(uid, mWeiboListener);
                } else {
                    // Server path: the expiry goes as the SDK's getExpiresTime value, converted to
                    // a string, together with the refresh token.
                    if (mBind) {
                        APIConnectionManager.connectWithToken("weibo", mAccessToken.getUid(),
                                mAccessToken.getToken(), String.valueOf(mAccessToken.getExpiresTime()),
                                mAccessToken.getRefreshToken(), false, handler);
                    } else {
                        APIConnectionManager.saveAccessToken("weibo", mAccessToken.getUid(),
                                mAccessToken.getToken(), String.valueOf(mAccessToken.getExpiresTime()),
                                mAccessToken.getRefreshToken(), false, handler);
                    }
                }
            } else {
                SnsError.onErrorCallback(mListener, OAUTH_ERROR_CODE, "invalid accessToken");
            }
        }

        @Override
        public void onCancel() {
            // A cancelled SSO login is reported as OAUTH_CANCEL_CODE (2001).
            SnsError.onErrorCallback(mListener, OAUTH_CANCEL_CODE, OAUTH_CANCEL_MSG);
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // SDK errors are reported as OAUTH_ERROR_CODE (2002) with the exception message.
            SnsError.onErrorCallback(mListener, OAUTH_ERROR_CODE, e.getMessage());
        }
    }

}
