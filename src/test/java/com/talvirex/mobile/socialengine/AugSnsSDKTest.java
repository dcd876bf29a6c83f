/*
 * Checks the SDK facade against the stub social server: login and binding, direct sharing, friends
 * and invitations, unbinding and logout, the system mail and SMS composers, and the error codes
 * for bad or early calls. Tests sign in stub users where they need them, drive a call with a
 * Listener, await it, and then read what the server recorded in SocialServices.last. There,
 * bindings are keyed by the session token and written as provider:userId.
 */
package com.talvirex.mobile.socialengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Intent;

import com.dorsarel.zlq.AppDriver;
import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.talvirex.mobile.socialengine.model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import server.SocialServices;

@RunWith(RobolectricTestRunner.class)
public class AugSnsSDKTest extends SocialDriver {
	/**
	 * Leaves Weibo user 1001 and Renren user 2001 bound to one session, and waits for the Renren
	 * authorisation so callers see both accounts.
	 */
	private void bindWeiboAndRenren() throws Exception {
		signInWeibo();
		login(activity, "weibo", true);
		signInRenren();
		login(activity, "renren", true);
		assertTrue(AppDriver.waitFor(() -> AugSnsSDK.isAuthorised("renren")));
	}

	@Test
	public void boundAccountShowsInUserAccountsAndTheCloudTokenIsKept() throws Exception {
		signInWeibo();
		UserInfo user = (UserInfo) login(activity, "weibo", true).result;
		assertEquals("王小明", user.nickName);
		assertTrue(AugSnsSDK.isAuthorised("weibo"));
		assertEquals("1001", AugSnsSDK.getSnsAccount("weibo").getUserInfo().id);
		String token = AugSnsSDK.getTalviRexScToken();
		// After one Weibo login, the token's binding list is exactly weibo:1001, and the server's
		// user id for that token is the one the SDK reports.
		assertEquals(Arrays.asList("weibo:1001"), SocialServices.last.bindings.get(token));
		assertEquals(SocialServices.last.userIds.get(token), AugSnsSDK.getTalviRexUserId());

		Listener accounts = new Listener();
		AugSnsSDK.getUserAccounts(accounts);
		List<?> list = (List<?>) accounts.await().result;
		assertEquals("1001", ((UserInfo) list.get(0)).id);
	}

	@Test
	public void shareDirectlyPublishesOnEachAuthorisedPlatformAtTheServer() throws Exception {
		bindWeiboAndRenren();
		Listener shared = new Listener();
		// tqq is requested but was never signed in, so only two posts reach the server, in the
		// order given: weibo, then renren.
		AugSnsSDK.shareToSnsDirectly(activity, Arrays.asList("weibo", "renren", "tqq"),
				new SnsInfo("", "投篮大赛", "", "http://localhost:18080/shot.png"), shared);
		assertEquals("200", ((JSONObject) shared.await().result).getString("code"));
		List<Map<String, String>> posts = SocialServices.last.posts;
		assertEquals(2, posts.size());
		assertEquals("weibo", posts.get(0).get("provider"));
		assertEquals("renren", posts.get(1).get("provider"));
		assertEquals("投篮大赛", posts.get(1).get("content"));
		assertEquals("http://localhost:18080/shot.png", posts.get(1).get("imageURL"));
	}

	@Test
	public void friendsComeFromTheServerAndTheInviteReachesIt() throws Exception {
		signInWeibo();
		login(activity, "weibo", true);
		Listener friends = new Listener();
		AugSnsSDK.getFriendsList("weibo", "all", friends);
		List<?> list = (List<?>) friends.await().result;
		assertEquals(4, list.size());
		assertEquals("张伟", ((UserInfo) list.get(0)).nickName);
		Listener bilateral = new Listener();
		// The direct API call for the same Weibo account, given the listener's handler, sees the
		// same four friends.
		APIConnectionManager.get3RdPartyBilateralFriends("weibo", "1001", null, 0, 500, bilateral.handler());
		assertEquals(4, ((List<?>) bilateral.await().result).size());

		Listener invited = new Listener();
		AugSnsSDK.inviteFriend("weibo", "1002", "一起来打球", null, "http://localhost:18080/game", invited);
		invited.await();
		Map<String, String> invitation = SocialServices.last.invitations.get(0);
		assertEquals("1001", invitation.get("accountId"));
		assertEquals("1002", invitation.get("recipientId"));
		assertEquals("一起来打球", invitation.get("content"));
	}

	@Test
	public void unbindRemovesTheBindingAtTheServerAndLogoutClearsTheAccounts() throws Exception {
		bindWeiboAndRenren();
		String token = AugSnsSDK.getTalviRexScToken();
		Listener unbound = new Listener();
		AugSnsSDK.disconnectWithSns("weibo", unbound);
		unbound.await();
		// Unbinding Weibo removes only its entry, so the token's list goes from weibo and renren
		// to renren:2001 alone.
		assertEquals(Arrays.asList("renren:2001"), SocialServices.last.bindings.get(token));
		assertFalse(AugSnsSDK.isAuthorised("weibo"));
		// the phone's accounts go along as one query value (JSON, a name with a space)
		Listener renren = new Listener();
		APIConnectionManager.disconnectWithSns("renren", "2001", Arrays.asList(new Account("陈晨 的手机", "com.renren")),
				renren.handler());
		assertEquals(null, renren.await().error);
		// With Renren unbound too, the token still maps to a list, now empty, rather than to
		// nothing.
		assertEquals(Arrays.asList(), SocialServices.last.bindings.get(token));

		// Logout drops the Renren authorisation and the session token together.
		AugSnsSDK.logoutSnsAccount();
		assertFalse(AugSnsSDK.isAuthorised("renren"));
		assertEquals("", AugSnsSDK.getTalviRexScToken());
	}

	@Test
	public void emailAndSmsOpenTheSystemComposers() {
		SnsInfo info = new SnsInfo("新赛季", "快来看", "", "");
		// A null listener is accepted; the first SnsInfo field becomes the mail subject and the
		// second the SMS body, both in started intents with bare mailto and smsto addresses.
		AugSnsSDK.shareToSns(activity, "email", info, null);
		Intent mail = AppDriver.nextStarted();
		assertEquals("mailto:", mail.getDataString());
		assertEquals("新赛季", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		AugSnsSDK.shareToSns(activity, "short_message", info, null);
		Intent sms = AppDriver.nextStarted();
		assertEquals("smsto:", sms.getDataString());
		assertEquals("快来看", sms.getStringExtra("sms_body"));
	}

	@Test
	public void badParametersAnswer2006AndCallsBeforeSignInAnswer2007() throws Exception {
		// The errors are read without await, so each of these answers is given before the call
		// returns: 2006 for the email and WeChat list and for the unknown platform, 2007 for
		// friends before sign-in.
		Listener bad = new Listener();
		AugSnsSDK.shareToSnsDirectly(activity, Arrays.asList("email", "wechat_friend"), new SnsInfo(), bad);
		assertEquals(2006, bad.error.errorCode);
		Listener unknown = new Listener();
		AugSnsSDK.doSnsOauthVerify(activity, "myspace", true, unknown);
		assertEquals(2006, unknown.error.errorCode);
		Listener early = new Listener();
		AugSnsSDK.getFriendsList("weibo", "all", early);
		assertEquals(2007, early.error.errorCode);
		Listener unbind = new Listener();
		AugSnsSDK.disconnectWithSns("qq", unbind);
		assertEquals("Please oauth first!", unbind.error.errorMsg);
	}

	@Test
	public void errorsOfEveryShapeBecomeCodeAndMessage() throws Exception {
		Listener listener = new Listener();
		// errorCode keeps the type it arrives in, here the string 401 from the JSON, and a message
		// array is reduced to its first entry.
		SnsError.onErrorCallback(listener, new JSONObject("{\"code\":\"401\",\"message\":[\"invalid token\"]}"));
		assertEquals("401", listener.error.errorCode);
		assertEquals("invalid token", listener.error.errorMsg);
		// A JSON string is parsed the same way, with the message given as an object.
		SnsError.onErrorCallback(listener, "{\"message\":{\"error\":\"expired\"},\"code\":\"450\"}");
		assertEquals("450", listener.error.errorCode);
		// A bare number becomes the code itself; an IOException becomes 2003 and carries the
		// exception's message.
		SnsError.onErrorCallback(listener, 502);
		assertEquals(502, listener.error.errorCode);
		SnsError.onErrorCallback(listener, new IOException("refused"));
		assertEquals(2003, listener.error.errorCode);
		assertEquals("refused", listener.error.errorMsg);

		Object[] plain = new Object[1];
		// A plain SnsSsoListener also receives an SnsError through onError, and a null listener at
		// the end must not throw.
		SnsError.onErrorCallback(new SnsListeners.SnsSsoListener() {
			public void onStart() {
			}

			public void onProgress() {
			}

			public void onFinish(Object data) {
			}

			public void onError(Object data) {
				plain[0] = data;
			}
		}, 2001, "Oauth Canceled");
		assertEquals(2001, ((SnsError) plain[0]).errorCode);
		SnsError.onErrorCallback(null, 2006, "no listener");
	}
}
