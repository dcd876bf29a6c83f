/*
 * Tests the push client's registration and requests against the stub push server, reading the
 * device record back through PushDriver. Most tests register first: they start the server and run
 * the services the app had started, which leaves a token. tearDown puts the service type back to
 * tps, destroys the push service and stops any server. The push service controller in PushDriver
 * is static and PushConfig is reached through a shared instance, so without this both would carry
 * into the next test. Other tests cover the Xiaomi and hybrid GCM modes, retry and restart alarms,
 * and what Unity is sent on standard output.
 */
package com.pelvavia.android;

import static com.pelvavia.android.PushDriver.app;
import static com.pelvavia.android.PushDriver.device;
import static com.pelvavia.android.PushDriver.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.dorsarel.zlq.AppDriver;
import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.register.RegisterAssistant;
import com.pelvavia.android.register.RegisterManager;
import com.pelvavia.android.service.NotificationIntentService;
import com.pelvavia.android.unity.PushYunProxy;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import server.StubServer;

/**
 * Push: start-up and registration (also in the Xiaomi and GCM modes), tags, user variables, the app version,
 * the answers before registration, Unity's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
	/**
	 * Stays null in tests that never start a server, which is why tearDown checks it.
	 */
	private StubServer server;

	@After
	public void tearDown() {
		PushConfig.instance().setServiceType(PushConfig.ServiceType.tps);
		PushDriver.stopPushService();
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * The server must be up before the queued services run, because running them is what registers
	 * with the server. The token is read only after they finish.
	 */
	private String register() throws Exception {
		server = PushDriver.startServer();
		runServices();
		return RegisterManager.getToken();
	}

	/**
	 * Messages in these tests are looked up as notification id 1, and the shown body is its
	 * EXTRA_TEXT.
	 */
	private static String shownText() {
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void startUpRegistersTheDeviceAndStartsThePushService() throws Exception {
		String token = register();
		// A non-empty token that equals the one the server stored shows that the registration
		// reached the server.
		assertFalse(token.isEmpty());
		assertEquals(token, device().getString("token"));
		assertEquals("zlq-push-key", device().getString("appKey"));
		assertNotNull(PushDriver.pushService());
	}

	@Test
	public void failedLoginRetriesUntilTheServerIsBack() throws Exception {
		// No server is up yet, so registration leaves an empty token. Firing the pending alarm
		// once the server runs, and running the services it starts, completes the login.
		runServices();
		assertEquals("", RegisterManager.getToken());
		server = PushDriver.startServer();
		assertTrue(PushDriver.fireAlarm());
		runServices();
		assertEquals(device().getString("token"), RegisterManager.getToken());
	}

	@Test
	public void tagsAreAddedAndRemovedAtTheServer() throws Exception {
		register();
		// Ack code 0 means success. The server keeps tags in the order added, including non-ASCII
		// ones, and removes single tags and lists alike.
		assertEquals(0, PushManager.registerTag("guard").getAckCode());
		assertEquals(0, PushManager.registerTags(Arrays.asList("center", "中锋")).getAckCode());
		assertEquals("[\"guard\",\"center\",\"中锋\"]", device().getJSONArray("tags").toString());
		assertEquals(0, PushManager.unregisterTags(Arrays.asList("guard", "中锋")).getAckCode());
		assertEquals(0, PushManager.unregisterTag("center").getAckCode());
		assertEquals(0, device().getJSONArray("tags").length());

		// Callbacks store into arrays because lambdas cannot assign locals. The final list holding
		// only b2 shows the register ran before the unregister.
		PushResponse[] answers = new PushResponse[2];
		PushManager.registerTagsInBackground(Arrays.asList("a1", "b2"), r -> answers[0] = r);
		PushManager.unregisterTagInBackground("a1", r -> answers[1] = r);
		assertTrue(AppDriver.waitFor(() -> answers[1] != null));
		assertEquals(0, answers[0].getAckCode());
		assertEquals(0, answers[1].getAckCode());
		assertEquals("[\"b2\"]", device().getJSONArray("tags").toString());
	}

	@Test
	public void aTagListWithOtherCharactersIsRefused() throws Exception {
		register();
		PushManager.registerTag("keep");
		// A list where one tag contains a space is refused whole with 402, so "keep" stays even
		// though it is valid and listed.
		assertEquals(402, PushManager.unregisterTags(Arrays.asList("keep", "no space")).getAckCode());
		assertEquals("[\"keep\"]", device().getJSONArray("tags").toString());
	}

	@Test
	public void userVariablesReachTheServerAndAreKept() throws Exception {
		register();
		// Variables sent as a Map and as a JSONObject merge at the server in arrival order: name,
		// then team, then level.
		assertEquals(0, PushManager.registerUserVar(Collections.singletonMap("name", "Yao")).getAckCode());
		assertEquals(0, PushManager.registerUserVar(new JSONObject("{\"team\":\"Sharks\"}")).getAckCode());
		PushResponse[] answer = new PushResponse[1];
		PushManager.registerUserVarInBackground(Collections.singletonMap("level", "7"), r -> answer[0] = r);
		assertTrue(AppDriver.waitFor(() -> answer[0] != null));
		assertEquals(0, answer[0].getAckCode());
		String expected = "{\"name\":\"Yao\",\"team\":\"Sharks\",\"level\":\"7\"}";
		assertEquals(expected, device().getJSONObject("userVars").toString());
		// expected is parsed and re-serialized so both sides go through the same JSONObject
		// formatting before comparing.
		assertEquals(new JSONObject(expected).toString(), PushPreference.instance().getUserVars().toString());
	}

	@Test
	public void callsBeforeRegistrationAnswer300AndEmptyInput401() throws Exception {
		// Without a token, requests answer 300. An empty or null variable set answers 401 even
		// then, so input is checked before registration.
		assertEquals(300, PushManager.registerTag("guard").getAckCode());
		assertEquals(300, PushManager.unregisterTag("guard").getAckCode());
		assertEquals(300, PushManager.registerUserVar(Collections.singletonMap("name", "Yao")).getAckCode());
		assertEquals(401, PushManager.registerUserVar(new JSONObject()).getAckCode());
		assertEquals(401, PushManager.registerUserVar((java.util.Map<String, String>) null).getAckCode());
	}

	@Test
	public void aFailedBackgroundRequestStillAnswers() throws Exception {
		PushResponse[] answer = new PushResponse[1];
		// No server is running, so the request fails, yet the callback is still called, with ack
		// code -1.
		RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.REGISTER_USER_VAR, "{\"name\":\"Yao\"}",
				r -> answer[0] = r);
		assertTrue(AppDriver.waitFor(() -> answer[0] != null));
		assertEquals(-1, answer[0].getAckCode());
	}

	@Test
	public void aMissingPermissionFailsTheManifestCheckAndTheStoredUdidOutlivesARestart() throws Exception {
		// The manifest check passes with the full permission list; removing only VIBRATE from the
		// package info is enough to fail it.
		assertTrue(RegisterManager.xgcmEnabled(app()));
		PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
		info.requestedPermissions = Arrays.stream(info.requestedPermissions)
				.filter(p -> !"android.permission.VIBRATE".equals(p)).toArray(String[]::new);
		assertFalse(RegisterManager.xgcmEnabled(app()));

		// The same udid must come back after the cached static is cleared, so it is read from
		// where it was stored, not made anew.
		String udid = RegisterManager.generateUDID(app());
		ReflectionHelpers.setStaticField(RegisterManager.class, "XGCM_UDID", ""); // as in a new process
		assertEquals(udid, RegisterManager.generateUDID(app()));
		assertEquals(udid, RegisterManager.getUdid());
	}

	@Test
	public void appVersionIsCheckedAndSentWithANewLogin() throws Exception {
		register();
		// "5" is refused and "2.1.3" accepted. Running the services afterward sends a new login
		// that carries the accepted version to the server.
		assertFalse(PushManager.setPushAppVersion("5"));
		assertTrue(PushManager.setPushAppVersion("2.1.3"));
		runServices();
		assertEquals("2.1.3", device().getString("appVersion"));
	}

	@Test
	public void unityGetsTheAnswersThroughUnitySendMessage() throws Exception {
		register();
		// printed captures standard output, where UnitySendMessage calls appear, until OnGeo shows
		// up. OnTags, asked first, is checked in the same text.
		String seen = AppDriver.printed(() -> {
			PushYunProxy.instance().registerTags("guard,center", "Push", "OnTags");
			PushYunProxy.instance().geoLocation("31.23,121.47", "Push", "OnGeo");
			return null;
		}, "OnGeo");
		assertTrue(seen.contains("UnitySendMessage Push.OnTags: {\"ackCode\":0"));
		// This is the same address PushMessageTest expects for these coordinates.
		assertTrue(seen.contains("\"address\":\"31.230°N 121.470°E, grid 312-1214\""));
		assertEquals("[\"guard\",\"center\"]", device().getJSONArray("tags").toString());
	}

	@Test
	@Config(instrumentedPackages = "com.pelvavia.android.unity") // its own sandbox: RegisterAssistant first loads here
	public void unityOnItsOwnThreadIsAnsweredAfterALocationFix() throws Exception {
		server = PushDriver.startServer();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		// as Android runs the service: on its own worker thread, which ends with the service
		ServiceController<NotificationIntentService> service = Robolectric.buildService(NotificationIntentService.class,
				new Intent(PushManager.ACTION_LOCATION).putExtra("push-location", fix)).create().startCommand(0, 1);
		// Status 0 marks a finished location. The service is destroyed only after that, so its
		// worker thread has ended before Unity calls.
		assertTrue(AppDriver.waitFor(() -> PushManager.getLatestLocation().optInt("status", -1) == 0));
		service.destroy();
		String seen = AppDriver.printed(() -> {
			// The call comes from a new plain thread rather than the main loop, and its answer
			// must still reach Unity.
			new Thread(() -> PushYunProxy.instance().geoLocation("31.23,121.47", "Push", "OnGeo")).start();
			return null;
		}, "OnGeo");
		assertTrue(seen.contains("UnitySendMessage Push.OnGeo: {\"ackCode\":0"));
	}

	@Test
	public void xiaomiModeRegistersThroughTheAppsReceiver() throws Exception {
		server = PushDriver.startServer();
		// The mode is set before init so init starts the Xiaomi registration; tearDown sets tps
		// back.
		PushConfig.instance().setServiceType(PushConfig.ServiceType.mipush);
		PushManager.init(app());
		assertTrue(PushDriver.waitForServices());
		assertTrue(ShadowLog.getLogsForTag("com.pelvavia.android.xiaomi").get(0).msg.contains("registerPush"));
		assertEquals("mipush", device().getString("service"));
		// The alias set on MiPushClient must be the token the server issued for this device.
		assertEquals(device().getString("token"), MiPushClient.alias);
		String seen = AppDriver.printed(() -> {
			PushYunProxy.instance().registerTags("guard", "Push", "OnTags");
			return null;
		}, "OnTags");
		assertTrue(seen.contains("UnitySendMessage Push.OnTags: {\"ackCode\":0"));
		// A message delivered through MiPushClient starts services that show it as notification 1,
		// like a polled one.
		MiPushClient.send(app(), new MiPushMessage(Collections.singletonMap("body", "From Xiaomi")));
		assertTrue(PushDriver.waitForServices());
		assertEquals("From Xiaomi", shownText());
	}

	/** Plays GCM's part (its package installed, its permission for the broadcasts sent here); starts in hybrid mode. */
	private static Intent startWithGcm() {
		// A package named com.google.android.gsf is installed and the c2dm SEND permission
		// granted, as the GCM side needs.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app().getPackageManager()).installPackage(gsf);
		shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
		// Earlier started services are cleared, so the intent returned below is the first one that
		// init starts.
		shadowOf(app()).clearStartedServices();
		PushConfig.instance().setServiceType(PushConfig.ServiceType.hybrid);
		PushManager.init(app());
		return shadowOf(app()).getNextStartedService();
	}

	/** GCM's broadcast to the app, then the services that it starts. */
	private static void gcm(String action, String extra, String value) throws Exception {
		// The broadcast is limited to the app's package, and the services it starts are run before
		// returning.
		app().sendBroadcast(new Intent(action).setPackage(app().getPackageName()).putExtra(extra, value));
		assertTrue(PushDriver.waitForServices());
	}

	@Test
	public void hybridModeRegistersWithGcmAndShowsItsMessages() throws Exception {
		Intent request = startWithGcm();
		// Hybrid init first asks GCM to register, with the configured project id as sender.
		assertEquals(PushManager.ACTION_GOOGLE_REGISTRATION, request.getAction());
		assertEquals(PushConfig.instance().getGCMProjectID(), request.getStringExtra("sender"));
		gcm(PushManager.ACTION_GOOGLE_REGISTRATION, "registration_id", "gcm-7");
		assertEquals("gcm-7", RegisterManager.getToken());
		// The GCM registration id becomes the token as is, and the preference records that it came
		// from GCM.
		assertTrue(PushPreference.instance().isTokenFromGCM());
		gcm(PushManager.ACTION_GOOGLE_MESSAGE_RECEIVED, "body", "From GCM");
		assertEquals("From GCM", shownText());
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(notifications).getNotification(1).contentIntent.send(); // its click, the message having no nid
		runServices();
		// The click leads to the autoupgrade launcher activity.
		assertEquals("com.dorsarel.autoupgrade.VersionActivity", AppDriver.nextStarted().getComponent().getClassName());
	}

	@Test
	public void gcmRetriesWhenUnavailableAndFallsBackToTpsOnAnotherError() throws Exception {
		server = PushDriver.startServer();
		startWithGcm();
		// SERVICE_NOT_AVAILABLE leaves a retry alarm and no device at the server. A different
		// error, AUTHENTICATION_FAILED, then registers through tps and gets the server's token.
		gcm(PushManager.ACTION_GOOGLE_REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The alarm is only peeked, so it stays scheduled; its PendingIntent's saved intent shows
		// the retry action.
		Intent retry = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(PushManager.ACTION_REGISTER_RETRY, retry.getAction());
		assertNull(device());
		gcm(PushManager.ACTION_GOOGLE_REGISTRATION, "error", "AUTHENTICATION_FAILED");
		assertEquals("tps", device().getString("service"));
		assertEquals(device().getString("token"), RegisterManager.getToken());
	}

	@Test
	public void restartedPushServiceStartsAgainFromTheAlarm() throws Exception {
		register();
		PushDriver.stopPushService();
		// The push service is destroyed first, so only the alarm set here can bring it back;
		// firing it and running services creates a new one.
		PushManager.restartPushServiceAfter(PushDriver.app(), 30);
		assertNull(PushDriver.pushService());
		assertTrue(PushDriver.fireAlarm());
		runServices();
		assertNotNull(PushDriver.pushService());
	}
}
