/*
 * Tests a push message's path from the stub server to the screen. setUp starts the server and runs
 * the started services, so the app registers and a token is known. receive queues a message for
 * that token and runs services until it shows as notification id 1. click sends the notification's
 * PendingIntent, runs the services it starts and returns the activity intent they start. Other
 * tests cover rich media, network loss and return, location fixes and heartbeats; tearDown
 * destroys the push service and stops the server.
 */
package com.pelvavia.android;

import static com.pelvavia.android.PushDriver.app;
import static com.pelvavia.android.PushDriver.device;
import static com.pelvavia.android.PushDriver.runServices;
import static com.pelvavia.android.PushDriver.waitForServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorsarel.zlq.AppDriver;
import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.register.RegisterManager;
import com.pelvavia.android.richmedia.RichMediaActivity;
import com.pelvavia.android.xgcm.NetPollingManager;
import com.pelvavia.android.xgcm.XgcmManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import server.StubServer;

/** Push: messages polled and shown, their click, rich media, location. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	private StubServer server;
	private String token;

	@Before
	public void setUp() throws Exception {
		server = PushDriver.startServer();
		runServices();
		token = RegisterManager.getToken();
	}

	@After
	public void tearDown() {
		PushDriver.stopPushService();
		server.stop();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Queues the message at the server, then lets the app poll it and show it. */
	private Notification receive(String content) throws Exception {
		PushDriver.send(token, content);
		assertTrue(waitForServices());
		// This is null when the message was dropped or silent, since nothing was posted under id
		// 1.
		return shadowOf(notifications()).getNotification(1);
	}

	/**
	 * Sending the PendingIntent starts services, and those services ask Android for the activity
	 * returned here.
	 */
	private Intent click(Notification notification) throws Exception {
		notification.contentIntent.send();
		runServices();
		return AppDriver.nextStarted();
	}

	@Test
	public void queuedMessageShowsWithItsVariablesFilled() throws Exception {
		// The stored name variable overrides td's default of "you", while team falls back to td's
		// value, giving "Hi Yao of Sharks".
		PushManager.registerUserVar(Collections.singletonMap("name", "Yao"));
		Notification shown = receive("{\"com_pushyun_nid\":\"n1\",\"body\":\"Hi %%name%% of %%team%%\","
				+ "\"td\":\"{\\\"name\\\":\\\"you\\\",\\\"team\\\":\\\"Sharks\\\"}\",\"ts\":\"11\"}");
		// Title, vibrate default and the ongoing flag are not in the message, so they come from
		// the app's own notification setup.
		assertEquals("ZLQ", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hi Yao of Sharks", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.DEFAULT_VIBRATE, shown.defaults);
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	@Test
	public void repeatedNidAndSilentMessageShowNothing() throws Exception {
		// After clearing, the repeated n1 shows nothing. The silent n2 is received so the services
		// run after both, and id 1 stays empty.
		assertNotNull(receive("{\"com_pushyun_nid\":\"n1\",\"body\":\"first\"}"));
		notifications().cancelAll();
		PushDriver.send(token, "{\"com_pushyun_nid\":\"n1\",\"body\":\"again\"}");
		receive("{\"com_pushyun_nid\":\"n2\",\"body\":\"quiet\",\"com_pushyun_silence\":\"1\"}");
		assertNull(shadowOf(notifications()).getNotification(1));
	}

	@Test
	public void clickIsReportedAndOpensTheApp() throws Exception {
		Intent opened = click(receive("{\"com_pushyun_nid\":\"n1\",\"body\":\"Game tonight\"}"));
		// The server records the click under the message's nid.
		assertEquals("[\"n1\"]", device().getJSONArray("clicks").toString());
		assertEquals("com.dorsarel.autoupgrade.VersionActivity", opened.getComponent().getClassName());
	}

	@Test
	public void aLoneTypeCodeShowsAndItsClickOpensTheApp() throws Exception {
		// A tc of 1 with nothing after it opens the app, just like a message without tc.
		Intent opened = click(receive("{\"com_pushyun_nid\":\"n1\",\"body\":\"Game tonight\",\"tc\":\"1\"}"));
		assertEquals("com.dorsarel.autoupgrade.VersionActivity", opened.getComponent().getClassName());
	}

	@Test
	public void aMessageWithoutNidLeavesTheRestOfTheBatch() throws Exception {
		// The polling manager's private listener is fed a batch of two directly. The second
		// message has no nid, and the first must still show.
		NetPollingManager.NotificationListener service = ReflectionHelpers.getField(NetPollingManager.instance(), "mListener");
		assertTrue(service.receiveMessage(new JSONObject("{\"msgs\":[{\"appKey\":\"zlq-push-key\",\"content\":"
				+ "{\"com_pushyun_nid\":\"n1\",\"body\":\"kept\"}},{\"appKey\":\"zlq-push-key\",\"content\":{\"body\":\"no nid\"}}]}")));
		assertTrue(waitForServices());
		assertEquals("kept", shadowOf(notifications()).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void clickOpensTheUrl() throws Exception {
		Intent opened = click(receive("{\"com_pushyun_nid\":\"n1\",\"body\":\"News\",\"tc\":\"2|localhost:18080/news\"}"));
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost:18080/news", opened.getDataString());
	}

	@Test
	public void clickShowsTheRichMediaPage() throws Exception {
		// tr names a rich media page at the server, and the click starts RichMediaActivity with
		// it.
		Intent opened = click(receive("{\"com_pushyun_nid\":\"n7\",\"body\":\"Finals replay\","
				+ "\"tr\":\"http://127.0.0.1:18080/push/richmedia/n7\"}"));
		Activity page = AppDriver.launch(opened);
		assertTrue(page instanceof RichMediaActivity);
		// The WebView is the first child of the activity's content view.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(AppDriver.waitFor(() -> shadowOf(web).getLastLoadData() != null));
		// The page is loaded as Base64 data, so it is decoded before searching for the message
		// body as HTML.
		String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
		assertTrue(html, html.contains("<p>Finals replay</p>"));
	}

	@Test
	public void richMediaPageLeftEarlyClosesItsDialog() throws Exception {
		// The activity is created but never resumed. The progress dialog shows while loading, and
		// destroying the activity must dismiss it.
		ActivityController<RichMediaActivity> page = Robolectric.buildActivity(RichMediaActivity.class,
				new Intent().putExtra("push-rich-media", "http://127.0.0.1:18080/push/richmedia/n7")).create();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		page.destroy();
		assertFalse(progress.isShowing());
	}

	@Test
	public void networkLossStopsPollingAndReconnectionResumesIt() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network plus the connectivity broadcast is what stops polling.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(AppDriver.waitFor(() -> !com.pelvavia.android.xgcm.XgcmManager.instance().isPolling()));

		// This error is logged while offline and must reach the server's errorlogs after
		// reconnection.
		LogUtil.error("com.pelvavia.android.push", "stored error");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so WIFI is set by reflection.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(waitForServices());
		assertNotNull(receive("{\"com_pushyun_nid\":\"n1\",\"body\":\"back\"}"));
		assertTrue(AppDriver.waitFor(() -> get("errorlogs").contains("stored error")));
	}

	/**
	 * Returns -1 when the device or its heartbeats field is missing, so waitFor can poll before
	 * the server has them.
	 */
	private static int heartbeats() {
		try {
			return device().getInt("heartbeats");
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns empty text on any failure, so waitFor keeps polling instead of throwing.
	 */
	private static String get(String what) {
		try {
			return PushDriver.get("http://localhost:18080/push/" + what);
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void locationFixIsGeocodedAndUploaded() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		fix.setTime(System.currentTimeMillis());
		// The simulated fix reaches the location listeners the app registered, which start the
		// services run next.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		assertTrue(waitForServices());
		assertTrue(AppDriver.waitFor(() -> PushManager.getLatestLocation().optInt("status", -1) == 0));
		JSONObject latest = PushManager.getLatestLocation().getJSONObject("result");
		assertEquals("31.230°N 121.470°E, grid 312-1214", latest.getString("address"));

		// Tries up to 12 alarm ticks; each fires the next alarm, runs services and pauses 200 ms,
		// until the server holds a location.
		for (int tick = 0; tick < 12 && device().getJSONArray("locations").length() == 0; tick++) {
			assertTrue(PushDriver.fireAlarm());
			runServices();
			Thread.sleep(200);
		}
		assertEquals(121.47, device().getJSONArray("locations").getJSONObject(0).getDouble("lng"), 1e-9);
		assertTrue(device().getInt("heartbeats") > 0);

		PushResponse[] answer = new PushResponse[1];
		// Longitude comes first and latitude second, so 48.85 is the lat of the second stored
		// location.
		assertTrue(PushManager.sendLocationToServerInBackground("2.35", "48.85", r -> answer[0] = r));
		assertTrue(AppDriver.waitFor(() -> answer[0] != null));
		assertEquals(0, answer[0].getAckCode());
		assertEquals(48.85, device().getJSONArray("locations").getJSONObject(1).getDouble("lat"), 1e-9);
	}

	@Test
	public void eachAlarmSendsOneHeartbeatAndTheServiceEndsItsLocationUpdates() throws Exception {
		// Waiting for the connection first makes the count read next a settled base.
		assertTrue(AppDriver.waitFor(() -> XgcmManager.instance().connected()));
		int before = heartbeats();
		assertTrue(PushDriver.fireAlarm());
		runServices();
		assertTrue(AppDriver.waitFor(() -> heartbeats() > before));
		// The pause leaves time for any extra heartbeat to arrive, and the count must still have
		// grown by exactly one.
		Thread.sleep(500);
		assertEquals(before + 1, heartbeats());

		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The running push service holds location listeners, and destroying it must remove all of
		// them.
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		PushDriver.stopPushService();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void locationOffIsReportedAndTheGpsDialogShows() throws Exception {
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off, location counts as disabled, and the latest location is status
		// 2 with an empty result, also saved as the last location.
		assertFalse(PushManager.isLocationEnabled(app()));
		JSONObject off = PushManager.getLatestLocation();
		assertEquals(2, off.getInt("status"));
		assertEquals("", off.getString("result"));
		assertEquals(off.toString(), PushPreference.instance().getLastLocation());
		Activity activity = Robolectric.setupActivity(Activity.class);
		PushManager.enableGpsProvider(activity);
		// The dialog title is compared with the app's exact text.
		assertEquals("GPS未开启", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
