/*
 * Runs each platform's login and share through the stubbed sign-in SDKs. Static fields on those
 * SDK classes say who is signed in or whether an app is installed, and the test plays the
 * activities the SDK starts. After a login, the account is stored and, outside local mode, bound
 * at the stub server under the session token. After switching to local mode, Weibo takes its
 * profile from the Weibo API instead.
 */
package com.talvirex.mobile.socialengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.dorsarel.zlq.AppDriver;
import com.renn.rennsdk.RennClient;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.model.UserInfo;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import server.SocialServices;

/** Login and share with each platform's sign-in SDK, as the bridge activity and the handlers join them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformsTest extends SocialDriver {
	@Test
	public void eachPlatformsLoginStoresTheAccountAndBindsIt() throws Exception {
		// The QQ stub answers with open id ABCD01; logging in as qzone stores the account under qq
		// but binds it as qzone:ABCD01.
		Tencent.signedIn = new String[] { "ABCD01", "qq-token", "3600" };
		assertEquals("赵敏", ((UserInfo) login(activity, "qzone", true).result).nickName);
		assertTrue(AugSnsSDK.isAuthorised("qq"));
		assertEquals("ABCD01", SnsAccount.getAccount("qq").getOpenId());

		Authorize.signedIn = new WeiboToken();
		Authorize.signedIn.accessToken = "tqq-token";
		Authorize.signedIn.expiresIn = 3600;
		Authorize.signedIn.openID = "ef0102";
		Authorize.signedInName = "sunli";
		Listener tqq = new Listener();
		AugSnsSDK.doSnsOauthVerify(activity, "tqq", true, tqq);
		// The bridge activity starts the Tencent Weibo page for a result; the test builds that
		// page from the same intent and hands its result code and intent back to the bridge.
		Activity bridge = AppDriver.launch(AppDriver.nextStarted());
		ShadowActivity.IntentForResult web = shadowOf(bridge).getNextStartedActivityForResult();
		Activity page = Robolectric.buildActivity(Authorize.class, web.intent).setup().get();
		shadowOf(bridge).receiveResult(web.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals("孙丽", ((UserInfo) tqq.await().result).nickName);
		assertTrue(AugSnsSDK.isAuthorised("tqq"));
		// The open id ef0102 is bound upper-cased, as EF0102.
		assertEquals(Arrays.asList("qzone:ABCD01", "tqq:EF0102"),
				SocialServices.last.bindings.get(AugSnsSDK.getTalviRexScToken()));

		// local mode (Unity): the Weibo profile comes from the Weibo API, no binding at the server
		AugSnsSDK.switchToLocal();
		signInWeibo();
		login(activity, "weibo", true);
		UserInfo weibo = SnsAccount.getAccount("weibo").getUserInfo();
		assertEquals("王小明", weibo.nickName);
		assertEquals("海淀", weibo.city);
		// Still the two bindings from before, qzone and tqq.
		assertEquals(2, SocialServices.last.bindings.get(AugSnsSDK.getTalviRexScToken()).size());
	}

	@Test
	public void waitingDialogsCloseWhenLoginsEnd() throws Exception {
		signInRenren();
		AugSnsSDK.switchToLocal();
		signInWeibo();
		for (String platform : new String[] { "renren", "weibo" }) {
			Listener listener = new Listener();
			synchronized (SocialServices.last) {
				// the server (the Weibo API in local mode) answers once the waiting dialog shows
				AugSnsSDK.doSnsOauthVerify(activity, platform, true, listener);
				AppDriver.launch(AppDriver.nextStarted());
			}
			listener.await();
		}
		// Each login shows one waiting dialog, so exactly two exist at the end, and none may still
		// be showing.
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
	}

	@Test
	public void cancelledLoginsAnswer2001() throws Exception {
		for (String platform : new String[] { "weibo", "qq", "renren" }) {
			// No stub user is signed in, so every login ends cancelled with 2001, and Renren keeps
			// no access token.
			assertEquals(platform, 2001, login(activity, platform, true).error.errorCode);
		}
		assertEquals(null, RennClient.getInstance(activity).getAccessToken());
	}

	@Test
	public void qqAndWeChatSharesGoToTheirAppsAndTheResultReachesTheListener() throws Exception {
		SnsInfo info = new SnsInfo("绝杀", "最后一秒的三分", "http://localhost:18080/replay", "");
		Listener noWeChat = new Listener();
		AugSnsSDK.shareToSns(activity, "wechat_friend_circle", info, noWeChat);
		// WeChat is not installed yet, so the share answers 2004.
		assertEquals(2004, noWeChat.error.errorCode);

		WXAPIFactory.installed = true;
		Listener moments = new Listener();
		AugSnsSDK.shareToSns(activity, "wechat_friend_circle", info, moments);
		// For wechat_friend_circle, the request goes to the timeline scene, with the SnsInfo's
		// third field as the web page address.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.sent.scene);
		assertEquals("http://localhost:18080/replay", ((WXWebpageObject) WXAPIFactory.sent.message.mediaObject).webpageUrl);
		Intent wechat = AppDriver.nextStarted();
		assertEquals("com.dorsarel.zlq.wxapi.WXEntryActivity", wechat.getComponent().getClassName());
		AppDriver.launch(wechat);
		// Launching the WeChat entry activity delivers the response, and the listener's result is
		// the transaction of the sent request.
		assertEquals(WXAPIFactory.sent.transaction, moments.await().result);

		Tencent.signedIn = new String[] { "ABCD01", "qq-token", "3600" };
		Listener qq = new Listener();
		AugSnsSDK.inviteToSns(activity, "qq", info, qq);
		qq.await();
		// The QQ invite maps the SnsInfo's link to targetUrl and its text to summary.
		assertEquals("http://localhost:18080/replay", Tencent.shared.getString("targetUrl"));
		assertEquals("最后一秒的三分", Tencent.shared.getString("summary"));
	}
}
