/*
 * Tests Sharedlib: properties read by key, a device id of 32 uppercase hex chars, location updates
 * and one-off answers through a bound location service, and geocoding against a local server.
 * Before each test, AnalyticsDriver.newProcess runs and then Sharedlib.init with the application,
 * and the id test repeats that pair to check what survives it. Location tests start the service,
 * wait until LocationUtils holds it, and feed fixes through the location manager's shadow.
 */
package com.talvirex.mobile.sharedlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.briralix.analytics.AnalyticsDriver;
import com.dorsarel.zlq.AppDriver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SharedlibTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() throws Exception {
		AnalyticsDriver.newProcess();
		app = RuntimeEnvironment.getApplication();
		Sharedlib.init(app);
	}

	/**
	 * Builds a GPS fix at the given coordinates with 20 m accuracy, stamped with the current time.
	 */
	private static Location at(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void propertiesComeFromTheAssetsFile() {
		assertEquals("http://localhost:18080/ae/collect", Sharedlib.getInstance().getProperty("AEDomain"));
		// A missing key gives an empty string, not null.
		assertEquals("", Sharedlib.getInstance().getProperty("NoSuchKey"));
		assertEquals("zlq-app", Sharedlib.getInstance().getAppId());
	}

	@Test
	public void theDeviceIdAndTheUserIdOutliveTheProcess() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		String id = Sharedlib.getInstance().getDeviceIdentifier();
		Sharedlib.getInstance().setUserId("player7");
		assertTrue(id.matches("[0-9A-F]{32}"));

		// A fresh process with a different ANDROID_ID still gets the first id, so the id is kept
		// rather than worked out again. The user id is kept too.
		AnalyticsDriver.newProcess();
		Sharedlib.init(app);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another");
		assertEquals(id, Sharedlib.getInstance().getDeviceIdentifier());
		assertEquals("player7", Sharedlib.getInstance().getUserId());
	}

	@Test
	public void aDeviceWithoutTelephonyGetsAnIdToo() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertTrue(Sharedlib.getInstance().getDeviceIdentifier().matches("[0-9A-F]{32}"));
	}

	@Test
	public void updatesRestartForAWatcherAfterTheLastLeftAndAOneOffAnswerComesOnce() throws Exception {
		AnalyticsDriver.startLocationService();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Sharedlib.getInstance().setLocationInterval(100);
		// One-element arrays let the lambdas record answers the test can read.
		int[] answers = new int[1];
		Location[] got = new Location[2];
		LocationWatcher first = location -> got[0] = location;
		Sharedlib.getInstance().setLocationUpdatedListener(first);
		// Listeners and one-off requests need the bound service, so the fix is simulated only once
		// it is set.
		AppDriver.waitFor(() -> LocationUtils.mILocationService != null);
		Sharedlib.getInstance().getRealLocation(location -> answers[0]++);
		shadowOf(manager).simulateLocation(at(31.2304, 121.4737));
		assertTrue(AppDriver.waitFor(() -> got[0] != null));
		assertTrue(AppDriver.waitFor(() -> answers[0] == 1));
		Sharedlib.getInstance().removeLocationUpdatedListener(first);
		// A second removal of the same watcher must not throw.
		Sharedlib.getInstance().removeLocationUpdatedListener(first);

		Sharedlib.getInstance().setLocationUpdatedListener(location -> got[1] = location);
		// The new watcher gets a location before any new fix is simulated, so updates restart once
		// a watcher is added again.
		assertTrue(AppDriver.waitFor(() -> got[1] != null));
		shadowOf(manager).simulateLocation(at(22.5431, 114.0579));
		assertTrue(AppDriver.waitFor(() -> got[1].getLatitude() == 22.5431));
		// The one-off answer was counted once, even after the second fix.
		assertEquals(1, answers[0]);
	}

	@Test
	public void theBoundServiceHandsOnWhatTheLocationManagerGave() throws Exception {
		AnalyticsDriver.startLocationService();
		Location[] got = new Location[2];
		Sharedlib.getInstance().getRealLocation(location -> got[0] = location);
		Sharedlib.getInstance().setLocationUpdatedListener(location -> got[1] = location);
		Sharedlib.getInstance().setLocationInterval(5000);
		AppDriver.waitFor(() -> LocationUtils.mILocationService != null);
		Location fix = at(31.2304, 121.4737);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		assertTrue(AppDriver.waitFor(() -> got[0] != null && got[1] != null));
		assertEquals(31.2304, got[0].getLatitude(), 1e-9);
		assertEquals(121.4737, got[1].getLongitude(), 1e-9);
		// The cached location is the same object the watcher received.
		assertSame(Sharedlib.getInstance().getCachedLocation(), got[1]);
		List<android.location.LocationRequest> requests = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.getLocationRequests(LocationManager.GPS_PROVIDER);
		// The last GPS request uses the interval set after the listeners, 5000 ms.
		assertEquals(5000, requests.get(requests.size() - 1).getIntervalMillis());
	}

	@Test
	public void theGeocoderAnswersAnAddressForALocation() throws Exception {
		// The server runs on an empty temporary folder.
		StubServer server = StubServer.start(StubServer.PORT, folder.getRoot());
		try {
			List<Address> addresses = Sharedlib.getInstance().getAddressViaGoogleMapApi(app, at(-33.8688, 151.2093), Locale.ENGLISH);
			assertEquals(1, addresses.size());
			assertEquals("33.8688 S, 151.2093 E", addresses.get(0).getAddressLine(0));
		} finally {
			server.stop();
		}
	}
}
