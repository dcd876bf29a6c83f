/*
 * Shares a link, title, text and image to WeChat Moments. It checks that WeChat is installed and
 * supports Moments, and reports a failure through SnsError if not. Otherwise it parks the caller's
 * listener in WXEntryActivity for the result and picks an image source before handing off to
 * WeChatUtils. There is no login: authorize only builds the helper, and isAuthorised and logout do
 * nothing useful.
 */
package com.talvirex.mobile.socialengine.controller.handler;

import android.app.Activity;
import android.graphics.Bitmap;

import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.common.utils.BitmapUtils;
import com.talvirex.mobile.socialengine.common.utils.WeChatUtils;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.wxapi.WXEntryActivity;

/**
 * 微信朋友圈分享Handler
 * 
 */
public class WechatFriendCircleHandler extends SnsSsoHandler {

    private WeChatUtils mWechatUtils;

    /**
     * The helper is created once per handler instance, with whichever activity arrives first.
     */
    private void init(Activity activity) {
        if (mWechatUtils == null) {
            mWechatUtils = new WeChatUtils(activity);
        }
    }

    @Override
    public void authorize(Activity activity, boolean bind, SnsListeners.SnsSsoListener listener) {
        // Only prepares the helper. The listener is never called, so callers get no completion
        // from authorize.
        init(activity);
    }

    @Override
    public void share(Activity activity, final SnsInfo info, final SnsListeners.SnsSsoListener listener) {
        init(activity);
        if (!mWechatUtils.isWXAppInstalled()) {
            // Codes 2004 (not installed) and 2005 (Moments unsupported) are reported without
            // calling onStart.
            SnsError.onErrorCallback(listener, 2004, "Wechat not installed");
        } else if (!mWechatUtils.isWXAppSupportMoment()) {
            SnsError.onErrorCallback(listener, 2005,
                    "Your current wechat version doesn't support wechat moment");
        } else {
            listener.onStart();
            // Static hand-off so WXEntryActivity can report the share result. Each share
            // overwrites it.
            WXEntryActivity.mSnsListener = listener;
            if (info.mBitmap != null) {
                // The final true marks the share as a Moments post; the friend handler passes
                // false.
                mWechatUtils.share(info.mBitmap, info.mLink, info.mTitle, info.mContent, true);
            } else if (info.mImage.startsWith("http://") || info.mImage.startsWith("https://")) {
                // Asynchronous: the share starts only when the download callback delivers the
                // bitmap.
                BitmapUtils.loadBitmapFromNetwork(info.mImage, new BitmapUtils.Callback() {

                    @Override
                    public void onFinish(Bitmap bitmap) {
                        mWechatUtils.share(bitmap, info.mLink, info.mTitle, info.mContent, true);
                    }
                });
            } else {
                Bitmap bitmap = BitmapUtils.loadBitmapFromLocal(info.mImage);
                mWechatUtils.share(bitmap, info.mLink, info.mTitle, info.mContent, true);
            }
        }
    }

    @Override
    public boolean isAuthorised() {
        // Always false, so nothing here depends on a stored account.
        return false;
    }

    @Override
    public void logout() {

    }

}
