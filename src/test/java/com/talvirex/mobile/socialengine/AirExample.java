/*
 * Runs the AIR bridge end to end against the stub server: unbind, bind, then the user id, the
 * account list, friends and two posts, each sent through the context's call function with the
 * operation name as the first argument. Binding only starts a sign-in activity, and authorisation
 * comes later, so the calls after it first wait until Renren is authorised.
 */
package com.talvirex.mobile.socialengine;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dorsarel.zlq.AppDriver;
import com.talvirex.mobile.socialengine.air.SeExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * Plays AIR's part for SeExtension: creates the context, calls its function as ActionScript's
 * ExtensionContext.call does, and prints each dispatchStatusEventAsync. The Renren user 2001 is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class AirExample {

	@Test
	public void run() throws Exception {
		StubServer server = SocialDriver.start();
		Activity app = SocialDriver.host();
		SocialDriver.signInRenren();
		FREContext.activity = app;
		FREContext context = new SeExtension().createContext("");
		FREFunction function = context.getFunctions().get("call");
		AppDriver.printed(() -> function.call(context, SocialDriver.args("unbindPlatform", "renren")), "unbindPlatform");
		AppDriver.printed(() -> {
			function.call(context, SocialDriver.args("bindPlatform", "renren"));
			// The bind call starts the sign-in activity and returns; launching that activity is
			// what lets the Renren login finish and dispatch its event.
			return AppDriver.launch(AppDriver.nextStarted());
		}, "bindPlatform");
		AppDriver.waitFor(() -> AugSnsSDK.isAuthorised("renren"));
		System.out.println("getUserId: " + function.call(context, SocialDriver.args("getUserId")).getAsString());
		AppDriver.printed(() -> function.call(context, SocialDriver.args("listSocialAccountWithCompletion")), "listSocial");
		AppDriver.printed(() -> function.call(context, SocialDriver.args("requestSnsFriends", "renren")), "requestSnsFriends");
		AppDriver.printed(() -> function.call(context, SocialDriver.args("postSNSWithTypes", "renren", "今晚总决赛", "", "")),
				"postSNSWithTypes");
		AppDriver.printed(() -> function.call(context, SocialDriver.args("postSNSWithTypes", "facebook", "hi", "", "")),
				"postSNSWithTypes");
		server.stop();
	}
}
