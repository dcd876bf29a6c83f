package com.talvirex.mobile.socialengine;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dorsarel.zlq.AppDriver;
import com.renn.rennsdk.AccessToken;
import com.renn.rennsdk.RennClient;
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
		RennClient.signedIn = new AccessToken();
		RennClient.signedIn.accessToken = "renren-token";
		RennClient.signedIn.expiresIn = 3600;
		RennClient.signedInUid = 2001L;
		FREContext.activity = app;
		FREContext context = new SeExtension().createContext("");
		FREFunction function = context.getFunctions().get("call");
		SocialDriver.printed(() -> function.call(context, args("unbindPlatform", "renren")), "unbindPlatform");
		SocialDriver.printed(() -> {
			function.call(context, args("bindPlatform", "renren"));
			return AppDriver.launch(AppDriver.nextStarted());
		}, "bindPlatform");
		AppDriver.waitFor(() -> AugSnsSDK.isAuthorised("renren"));
		System.out.println("getUserId: " + function.call(context, args("getUserId")).getAsString());
		SocialDriver.printed(() -> function.call(context, args("listSocialAccountWithCompletion")), "listSocial");
		SocialDriver.printed(() -> function.call(context, args("requestSnsFriends", "renren")), "requestSnsFriends");
		SocialDriver.printed(() -> function.call(context, args("postSNSWithTypes", "renren", "今晚总决赛", "", "")),
				"postSNSWithTypes");
		SocialDriver.printed(() -> function.call(context, args("postSNSWithTypes", "facebook", "hi", "", "")),
				"postSNSWithTypes");
		server.stop();
	}

	private static FREObject[] args(String... values) {
		FREObject[] args = new FREObject[values.length];
		for (int i = 0; i < values.length; i++) {
			args[i] = FREObject.newObject(values[i]);
		}
		return args;
	}
}
