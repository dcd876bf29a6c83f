/*
 * Wraps the WeChat SDK API for the app id: it reports whether WeChat is installed and supports
 * Moments, and sends a webpage or an image to a chat or to Moments.
 */
package com.talvirex.mobile.socialengine.common.utils;

import android.app.Activity;
import android.graphics.Bitmap;

import com.talvirex.mobile.socialengine.common.MKEY;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * 微信分享：有链接时发网页，否则发图片；结果由微信回到 wxapi.WXEntryActivity
 */
public class WeChatUtils {

	/** 支持朋友圈的最低微信 API 版本 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	private IWXAPI mApi;

	public WeChatUtils(Activity activity) {
		// The API checks signatures and is registered with the app id before any request is sent.
		mApi = WXAPIFactory.createWXAPI(activity, MKEY.SNS_WECHAT_APP_ID, true);
		mApi.registerApp(MKEY.SNS_WECHAT_APP_ID);
	}

	public boolean isWXAppInstalled() {
		return mApi.isWXAppInstalled();
	}

	public boolean isWXAppSupportMoment() {
		// Moments support means the API level WeChat reports is at least the constant above.
		return mApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
	}

	public void share(Bitmap bmp, String link, String title, String content, boolean toMoments) {
		WXMediaMessage msg = new WXMediaMessage();
		if (!StrUtils.isEmpty(link)) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = link;
			msg.mediaObject = webpage;
		} else {
			msg.mediaObject = new WXImageObject(bmp);
		}
		msg.title = title;
		msg.description = content;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The time in milliseconds tags the request, and WeChat returns it as the response's
		// transaction, which WXEntryActivity passes to onFinish.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// When toMoments is false, the message goes to a one-to-one chat.
		req.scene = toMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mApi.sendReq(req);
	}
}
