package com.briralix.analytics.air;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.briralix.analytics.AnalyticsDriver;
import com.dorsarel.zlq.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.AnalyticsServices;
import server.StubServer;

/**
 * Plays AIR's part for the analytics extension: creates the extension and its context, calls its function as
 * ActionScript's ExtensionContext.call would, and prints what comes back and what the collector got.
 * Run: mvn -q test -Dtest=AeExample
 */
@RunWith(RobolectricTestRunner.class)
public class AeExample {

	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start(StubServer.PORT, new File("stubs/server/data"));
		AnalyticsDriver.startLocationService();
		// The activity is set before the extension and its context are created below.
		FREContext.activity = Robolectric.buildActivity(Activity.class).setup().get();

		FREExtension extension = new AeExtension();
		extension.initialize();
		FREContext context = extension.createContext("");
		FREFunction function = context.getFunctions().get("AeFunction");
		call(context, function, "startSession");
		// Waits up to ten seconds for the startSession upload to reach the collector. The result
		// is ignored, so a slow upload only means trackPageBegin runs before it arrives.
		AppDriver.waitFor(() -> !AnalyticsServices.uploads.isEmpty());
		call(context, function, "trackPageBegin", "Lobby");
		// The context is disposed before the extension, and the collector stops last so it
		// outlives both.
		context.dispose();
		extension.dispose();
		server.stop();
	}

	/**
	 * Each string becomes one FREObject, in order; the first argument is the command name.
	 */
	private static void call(FREContext context, FREFunction function, String... args) {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			objects[i] = FREObject.newObject(args[i]);
		}
		FREObject result = function.call(context, objects);
		System.out.println("call " + String.join(", ", args) + " returned: " + result.getAsString());
	}
}
