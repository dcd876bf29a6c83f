package com.talvirex.mobile.socialengine;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorsarel.zlq.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StubServer;

/**
 * Unity's calls in the frame of init, on the engine's thread, before the posted init has run. A sandbox of its own
 * (the config differs), so that the engine's classes load here first, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talvirex.mobile.socialengine.connection")
public class EarlyCallsTest {
	@Test
	public void callsBeforeThePostedInitLeaveTheEngineWorking() throws Exception {
		StubServer server = SocialDriver.start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// The test thread, blocked in join, cannot run the posted init meanwhile, so the calls
			// after init find it not yet run.
			Thread unity = new Thread(() -> {
				try {
					SocialDriver.call(AugSnsSDKUnity.class, "init", activity);
					SocialDriver.call(AugSnsSDKUnity.class, "getUserAccounts", "Sns", "OnAccounts");
					SocialDriver.call(AugSnsSDKUnity.class, "isAuthorised", "douban");
				} catch (Exception e) {
					e.printStackTrace(); // an early call may fail alone
				}
			});
			unity.start();
			unity.join();
			assertTrue(AppDriver.waitFor(() -> AugSnsSDK.getAppContext() != null)); // the posted init has run
			SocialDriver.signInRenren();
			SocialDriver.login(activity, "renren", true);
			// Waits for code 200, not the method name, so an answer left from the early call is
			// not taken for this one.
			String accounts = AppDriver.printed(() -> SocialDriver.call(AugSnsSDKUnity.class, "getUserAccounts",
					"Sns", "OnAccounts"), "\"code\":\"200\"");
			assertTrue(accounts, accounts.contains("Sns.OnAccounts: {\"data\":[{\"userId\":\"user-1\""));
			AugSnsSDK.doSnsOauthVerify(activity, "douban", true, new SocialDriver.Listener());
			AppDriver.launch(AppDriver.nextStarted());
			// The early isAuthorised("douban") must not keep the Douban sign-in from opening its
			// page.
			assertTrue(AppDriver.nextStarted().getComponent().getClassName().endsWith("DoubanActivity"));
		} finally {
			server.stop();
		}
	}
}
