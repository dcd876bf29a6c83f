package com.talvirex.mobile.socialengine;

import android.app.Activity;

import com.dorsarel.zlq.AppDriver;
import com.talvirex.mobile.socialengine.model.SnsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * Plays Unity's part for AugSnsSDKUnity: the calls the game's scripts make, each answer printed as the
 * UnitySendMessage it becomes. The Renren user 2001 of stubs/server/data is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		StubServer server = SocialDriver.start();
		Activity game = SocialDriver.host();
		SocialDriver.signInRenren();
		Class<?> sns = AugSnsSDKUnity.class;
		// The bridge gets the game's activity before any other call is made to it.
		SocialDriver.call(sns, "init", game);
		// Asks for the friends list before any login, so this answer comes while the SDK holds no
		// Renren authorisation; the same call is repeated after the login for comparison.
		AppDriver.printed(() -> SocialDriver.call(sns, "getFriendsList", "renren", "all", "Sns", "OnFriends"), "OnFriends");
		AppDriver.printed(() -> {
			SocialDriver.call(sns, "doSnsOauthVerify", game, "renren", true, "Sns", "OnLogin");
			// The login opens another activity, and running that next started activity lets the
			// login go on to its answer.
			return AppDriver.launch(AppDriver.nextStarted());
		}, "OnLogin");
		// Holds the run until the SDK reports Renren authorised, so that the account calls below
		// see the new login.
		AppDriver.waitFor(() -> AugSnsSDK.isAuthorised("renren"));
		System.out.println("getSnsAccountInfo: " + SocialDriver.call(sns, "getSnsAccountInfo", "renren"));
		AppDriver.printed(() -> SocialDriver.call(sns, "getUserAccounts", "Sns", "OnAccounts"), "OnAccounts");
		AppDriver.printed(() -> SocialDriver.call(sns, "getFriendsList", "renren", "all", "Sns", "OnFriends"), "OnFriends");
		AppDriver.printed(() -> SocialDriver.call(sns, "shareToSnsDirectly", game, "renren-#-!-weibo",
				new SnsInfo("", "今晚总决赛", "", ""), "Sns", "OnShare"), "OnShare");
		AppDriver.printed(() -> SocialDriver.call(sns, "inviteFriend", "renren", "2002", "来一场", "", "", null, "Sns",
				"OnInvite"), "OnInvite");
		AppDriver.printed(() -> SocialDriver.call(sns, "disconnectWithSns", "renren", "Sns", "OnUnbind"), "OnUnbind");
		AppDriver.printed(() -> SocialDriver.call(sns, "shareToSns", game, "myspace", new SnsInfo(), "Sns", "OnShare"),
				"OnShare");
		// This class does not extend SocialDriver and so has no @After tearDown, which means the
		// server it started has to be stopped here.
		server.stop();
	}
}
