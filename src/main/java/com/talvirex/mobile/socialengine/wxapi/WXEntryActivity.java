/*
 * Receives WeChat's callback intent: handleIntent dispatches it to onReq or onResp, and both close
 * the screen. The static listener must be set before a share starts, and it stays set after a
 * response.
 */
package com.talvirex.mobile.socialengine.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.talvirex.mobile.socialengine.common.MKEY;
import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.controller.handler.SnsSsoHandler;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调页面：微信打开应用包下的 wxapi.WXEntryActivity，把分享结果交给监听
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	public static SnsListeners.SnsSsoListener mSnsListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, MKEY.SNS_WECHAT_APP_ID, false).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// With no listener the result is dropped, but the screen still closes.
		if (mSnsListener != null) {
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				mSnsListener.onFinish(resp.transaction);
			} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				// A user cancel reaches the listener with the library's own cancel code and
				// message, not WeChat's code.
				SnsError.onErrorCallback(mSnsListener, SnsSsoHandler.OAUTH_CANCEL_CODE, SnsSsoHandler.OAUTH_CANCEL_MSG);
			} else {
				// Any other error passes WeChat's code and message through unchanged.
				SnsError.onErrorCallback(mSnsListener, resp.errCode, resp.errStr);
			}
		}
		finish();
	}
}
