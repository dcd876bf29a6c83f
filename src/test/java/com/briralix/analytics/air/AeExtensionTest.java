/*
 * Checks that a call from AIR through the extension's function starts an analytics session. The
 * test resets analytics, starts a stub server on an empty temporary folder, starts the location
 * service and creates an activity, in that order. It then calls the function with "startSession",
 * asserts the reply text, and waits for exactly one launch record.
 */
package com.briralix.analytics.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.briralix.analytics.AnalyticsDriver;
import com.dorsarel.zlq.AppDriver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AeExtensionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StubServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void airStartsASessionThroughTheExtension() throws Exception {
		AnalyticsDriver.newProcess();
		server = StubServer.start(StubServer.PORT, folder.getRoot());
		AnalyticsDriver.startLocationService();
		FREContext.activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Unlike AeExample, the context is created without calling initialize() first, and with an
		// empty argument.
		FREContext context = new AeExtension().createContext("");
		FREFunction function = context.getFunctions().get("AeFunction");

		FREObject result = function.call(context, new FREObject[] { FREObject.newObject("startSession") });
		assertEquals("hello startSession", result.getAsString());
		// The reply comes back before the record does, so waitFor runs the main loop and checks
		// every 50 ms, for up to ten seconds.
		assertTrue(AppDriver.waitFor(() -> AnalyticsDriver.records("launch").size() == 1));
	}
}
