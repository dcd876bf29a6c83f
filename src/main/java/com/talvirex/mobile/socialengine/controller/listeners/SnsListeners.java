/*
 * Callback contracts for the share and sign-in flows. One family reports the start, progress,
 * finish and error stages of an auth or share call, and a subtype also receives an SnsError. The
 * others hand share content to a caller for a named platform, or signal a button press.
 */
package com.talvirex.mobile.socialengine.controller.listeners;

import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.model.SnsInfo;

/**
 * 各种分享程序回调接口
 * 
 */
public interface SnsListeners {

    /**
     * 认证和分享回调
     */
    public interface SnsSsoListener
    {

        /**
         * 认证和分享开始回调
         */
        void onStart();

        /**
         * 认证和分享进度回调
         */
        void onProgress();

        /**
         * 认证和分享完成回调
         * @param data
         */
        void onFinish(Object data);

        /**
         * 认证和分享出错回调
         * @param data
         */
        void onError(Object data);
    }

    /**
     * 认证和分享回调
     */
    public interface SnsListener extends SnsSsoListener
    {

        /**
         * 几乎所有调用错误都会回调这里，可以从SnsError获得的具体错误
         * @param snsError
         */
        void onErrorDetail(SnsError snsError);
    }

    /**
     * ChoosePlatformDialog calls this with the picked platform name and its own SnsInfo just
     * before sharing. Any fields set on that object are what gets sent.
     */
    public interface SnsInfoListener
    {

        /**
         * 设置微博信息接口
         * @param snsName
         * @param snsInfo
         */
        void setSnsInfo(String snsName, SnsInfo snsInfo);
    }

    /**
     * 按键反馈回调
     * 
     */
    public interface Feedback
    {

        /**
         * FeedBack 回调
         */
        void onFeedback();
    }

}
