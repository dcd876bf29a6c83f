/*
 * Exercises the Unity and AIR bridges as each engine calls them, with Renren user 2001 signed in
 * before every test. Unity calls go by reflection through SocialDriver.call and answer with
 * printed lines of the form object.method: JSON. AIR calls go through the context's function and
 * answer with status events named after the call. Both tests check an early 2007, a rejected
 * platform list with 2006, a completed Renren binding, and the success envelope of data plus code
 * 200.
 */
package com.talvirex.mobile.socialengine;

import static com.dorsarel.zlq.AppDriver.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dorsarel.zlq.AppDriver;
import com.talvirex.mobile.socialengine.air.SeExtension;
import com.talvirex.mobile.socialengine.air.SeFunction;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.SnsInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

/** The Unity and AIR bridges, called as the engines call them; answers come back as they print. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest extends SocialDriver {
	@Before
	public void signIn() {
		signInRenren();
	}

	private Object unity(String method, Object... args) throws Exception {
		return call(AugSnsSDKUnity.class, method, args);
	}

	@Test
	public void unityGetsAnswersAndErrorsThroughUnitySendMessage() throws Exception {
		unity("init", activity);
		// Before any login, the listener's game object and method receive the 2007 envelope, with
		// the code as a string.
		String early = printed(() -> unity("getFriendsList", "weibo", "all", "Sns", "OnFriends"), "OnFriends");
		assertTrue(early, early.contains("Sns.OnFriends: {\"code\":\"2007\",\"message\":\"Please oauth first!\"}"));
		String bad = printed(() -> unity("shareToSnsDirectly", activity, "facebook-#-!-douban",
				new SnsInfo("", "hi", "", ""), "Sns", "OnShare"), "OnShare");
		assertTrue(bad, bad.contains("Sns.OnShare: {\"code\":\"2006\""));

		// The Unity login starts the sign-in activity and returns; launching it completes the
		// Renren login.
		printed(() -> {
			unity("doSnsOauthVerify", activity, "renren", true, "Sns", "OnLogin");
			return AppDriver.launch(AppDriver.nextStarted());
		}, "OnLogin");
		assertTrue(AppDriver.waitFor(() -> AugSnsSDK.isAuthorised("renren")));
		String accounts = printed(() -> unity("getUserAccounts", "Sns", "OnAccounts"), "OnAccounts");
		assertTrue(accounts, accounts.contains("Sns.OnAccounts: {\"data\":[{\"userId\":\"user-1\""));
		assertTrue(accounts, accounts.contains("\"code\":\"200\""));
		// getSnsAccountInfo returns its JSON directly instead of through a listener.
		assertTrue(((String) unity("getSnsAccountInfo", "renren")).contains("\"nickName\":\"陈晨\""));
		String text = printed(() -> {
			// A listener built by hand wraps any finished result as data next to code 200.
			new AugSnsSDKUnity.UnitySnsListener("Sns", "OnShare").onFinish("shared to Weibo");
			return null;
		}, "OnShare");
		assertTrue(text, text.contains("Sns.OnShare: {\"data\":\"shared to Weibo\",\"code\":\"200\""));
	}

	@Test
	public void airGetsAnswersAndErrorsThroughStatusEvents() throws Exception {
		FREContext.activity = activity;
		FREContext context = new SeExtension().createContext("");
		// The function taken is the first in the context's map, and each call names its operation
		// in the first argument.
		FREFunction function = context.getFunctions().values().iterator().next();
		String early = printed(() -> function.call(context, args("requestSnsFriends", "weibo")), "requestSnsFriends");
		assertTrue(early, early.contains("requestSnsFriends: {\"code\":\"2007\""));
		String bad = printed(() -> function.call(context,
				args("postSNSWithTypes", "facebook,douban", "hi", "", "")), "postSNSWithTypes");
		assertTrue(bad, bad.contains("postSNSWithTypes: {\"code\":\"2006\""));

		printed(() -> {
			function.call(context, args("bindPlatform", "renren"));
			return AppDriver.launch(AppDriver.nextStarted());
		}, "bindPlatform");
		assertTrue(AppDriver.waitFor(() -> AugSnsSDK.isAuthorised("renren")));
		String accounts = printed(() -> function.call(context, args("listSocialAccountWithCompletion")),
				"listSocialAccountWithCompletion");
		assertTrue(accounts, accounts.contains("\"provider\":\"renren\",\"nickName\":\"陈晨\",\"id\":\"2001\""));
		assertEquals(AugSnsSDK.getTalviRexScToken(), function.call(context, args("getUserToken")).getAsString());
		// The AIR listener class is nested in SeFunction and not accessible from here, so it is
		// built by reflection from the event name and the context.
		Constructor<?> air = Class.forName(SeFunction.class.getName() + "$AirSnsListener")
				.getDeclaredConstructor(String.class, FREContext.class);
		air.setAccessible(true);
		String text = printed(() -> {
			((SnsListeners.SnsListener) air.newInstance("shareText", context)).onFinish("shared to Weibo");
			return null;
		}, "shareText");
		assertTrue(text, text.contains("shareText: {\"data\":\"shared to Weibo\",\"code\":\"200\""));
	}
}
