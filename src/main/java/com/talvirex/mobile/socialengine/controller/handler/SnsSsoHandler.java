/*
 * Defines the contract every platform handler follows: authorize with an optional bind, share,
 * report authorisation, and log out. It also holds the request and error codes they share.
 * onActivityResult is the one hook with a default that does nothing, so only handlers that depend
 * on an activity result override it.
 */
package com.talvirex.mobile.socialengine.controller.handler;

import android.app.Activity;
import android.content.Intent;

import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.SnsInfo;

/**
 * SSO对应的授权处理基类
 * 
 */
public abstract class SnsSsoHandler {

    /**
     * One request code per platform, kept distinct so activity results can be told apart. Of
     * these, the handlers here pass only TENCENT_WEIBO_REQUEST_CODE.
     */
    public static final int DEFAULT_AUTH_ACTIVITY_CODE = 0;

    public static final int SINA_WEIBO_REQUEST_CODE = 1000;

    public static final int TENCENT_WEIBO_REQUEST_CODE = 1001;

    public static final int QZONE_REQUEST_CODE = 1002;

    public static final int WECHAT_REQUEST_CODE = 1003;

    public static final int WECHAT_MOMENTS_REQUEST_CODE = 1004;

    public static final int QQ_REQUEST_CODE = 1005;

    public static final int RENREN_REQUEST_CODE = 1006;

    public static final int DOUBAN_REQUEST_CODE = 1007;

    public static final int EMAIL_REQUEST_CODE = 1008;

    public static final int SHORT_MSG_REQUEST_CODE = 1009;

    /**
     * Error codes sent through SnsError.onErrorCallback. The WeChat handlers use the literal codes
     * 2004 and 2005 in the same range.
     */
    public static final int OAUTH_CANCEL_CODE = 2001;

    /**
     * Sent together with OAUTH_CANCEL_CODE when a user cancels login.
     */
    public static final String OAUTH_CANCEL_MSG = "Oauth Canceled";

    /**
     * Sent when a login fails or returns an invalid token.
     */
    public static final int OAUTH_ERROR_CODE = 2002;

    /**
     * 授权
     * 
     * @param activity Activity对象
     * @param bind 授权成功后是否需要绑定
     * @param listener 回调接口
     */
    public abstract void authorize(final Activity activity, final boolean bind,
            final SnsListeners.SnsSsoListener listener);

    /**
     * 分享
     * 
     * @param activity 分享的Activity
     * @param shareInfo 分享内容详情
     * @param listener 回调接口
     */
    public abstract void share(Activity activity, SnsInfo shareInfo, final SnsListeners.SnsSsoListener listener);

    /**
     * Activity回调方法， 腾讯微博分享有时候需要在Activity上面引导用户进行授权，授权完成之后会回到原始的Activity
     * 
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data data
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * 当前账户是否已经授权
     * 
     * @return 是否已授权
     */
    public abstract boolean isAuthorised();

    /**
     * 登出
     */
    public abstract void logout();

}
