/*
 * Robolectric tests of the AeAgent analytics agent against a local stub collector. setUp resets
 * static state as for a fresh process, starts the collector in a temporary folder, starts the
 * location service and an activity, then initialises the agent with that activity. Each test
 * drives agent calls, waits with AppDriver.waitFor until the pending-record file, the agent's
 * shared preferences or the collector's uploads change, and then checks the records the collector
 * received, by type.
 */
package com.briralix.analytics;

import static com.briralix.analytics.AnalyticsDriver.records;
import static com.briralix.analytics.AnalyticsDriver.uploads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorsarel.zlq.AppDriver;
import com.dorsarel.zlq.UnityPlayerNativeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AeAgentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StubServer server;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		// Static state is reset first so values from an earlier test, such as a shortened session
		// timeout, do not carry over.
		AnalyticsDriver.newProcess();
		server = StubServer.start(StubServer.PORT, folder.getRoot());
		AnalyticsDriver.startLocationService();
		game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		AeAgent.init(game);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Begins the page "Court" and waits for the session's launch upload; returns the session id. */
	private String beginCourt() throws Exception {
		// Counting launches first lets the helper return the sid of the launch this call added,
		// even when earlier sessions have already uploaded launches.
		int launches = records("launch").size();
		AeAgent.trackPageBegin(game, "Court");
		assertTrue(AppDriver.waitFor(() -> count("launch") > launches));
		return records("launch").get(launches).getString("sid");
	}

	private JSONObject event(String action) throws Exception {
		for (JSONObject event : records("event")) {
			if (action.equals(event.getString("action"))) {
				return event;
			}
		}
		// Fails the test when no uploaded event has the action.
		throw new AssertionError("no event " + action);
	}

	private int count(String type) {
		return records(type).size();
	}

	/**
	 * Pending records in the files dir, one JSON object per line; this is the empty string when
	 * the file does not exist.
	 */
	private String queue() {
		return file("agent_state.com.briralix.analytics");
	}

	private String file(String name) {
		File file = new File(game.getFilesDir(), name);
		try {
			return file.exists() ? Files.readString(file.toPath()) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String state(String key) {
		// A missing key becomes the text "null" through + "", and the tests compare against that
		// text.
		return game.getSharedPreferences("agent_state.com.briralix.analytics", 0).getAll().get(key) + "";
	}

	@Test
	public void oneRunUploadsEveryRecordWithItsValues() throws Exception {
		String sid = beginCourt();
		AeAgent.setUserId(game, "player7");
		AeAgent.setLevel(game, 3);
		AeAgent.onEvent(game, "shop", "open");
		AeAgent.onEvent(game, "shop", "buy", "item", "ball");
		AeAgent.onEventDuration(game, "match", "play", 90);
		Map<String, Object> kv = new HashMap<String, Object>();
		kv.put("points", 24);
		AeAgent.onKVEvent(game, "match", "score", kv);
		AeAgent.onKVEventDuration(game, "match", "quarter", kv, 720);
		AeAgent.onEventBegin(game, "tutorial", "step", "lesson", "2");
		AeAgent.onKVEventBegin(game, "match", "overtime", kv);
		AeAgent.onKVEventBegin(game, "match", "timeout", null);
		// The pause gives the step and overtime events, ended below, the duration of at least one
		// second asserted later.
		Thread.sleep(1100);
		AeAgent.onEventEnd(game, "tutorial", "step", "lesson", "2");
		AeAgent.onKVEventEnd(game, "match", "overtime");
		AeAgent.onKVEventEnd(game, "match", "timeout");
		AeAgent.onChargeRequest(game, "order1", "Gold pack", 6, 1, 60, 1);
		AeAgent.onVCReward(game, 100, "daily", "login");
		AeAgent.onPurchase(game, "sneakers", 2, 40, "order1");
		AeAgent.onItemUse(game, "sneakers", 1);
		AeAgent.onMissionBegin(game, "final");
		AeAgent.onMissionSuccess(game, "final");
		AeAgent.onMissionFailed(game, "semi", "fouled out");
		AeAgent.reportError(game, "texture missing", "render");
		AeAgent.reportError(game, new IllegalStateException("no ball"));
		// Eighteen queued lines: one level-up, eight events (open, buy, play, score, quarter, and
		// the three begin/end pairs step, overtime and timeout), then one each of charge request,
		// VC reward, purchase and item use, three mission records and two errors; setUserId and
		// the begin calls add none.
		assertTrue(AppDriver.waitFor(() -> queue().split("\n").length == 18));
		AeAgent.onChargeSuccess(game, "order1");
		AeAgent.trackPageEnd(game, "Court");
		// a charge success starts a flush of its own, which may run before its record is written
		assertTrue(AppDriver.waitFor(() -> queue().contains("charge_success") || count("charge_success") == 1));
		AeAgent.flush(game);
		assertTrue(AppDriver.waitFor(() -> count("charge_success") == 1 && count("event") == 8 && count("error") == 2));

		// after the launch's upload, one upload holds every record; charge_success may come in the next
		JSONObject body = uploads().get(1).getJSONObject("body");
		for (String type : "level_up charge_request vc_reward purchase item_use mission_start mission_success mission_failed".split(" ")) {
			assertEquals(type, 1, body.getJSONArray(type).length());
		}
		assertEquals(8, body.getJSONArray("event").length());
		assertEquals(2, body.getJSONArray("error").length());
		// Every upload carries the app id and the session's info keyed by sid.
		for (JSONObject upload : uploads()) {
			assertEquals("zlq-app", upload.getJSONObject("client_info").getString("app_id"));
			assertTrue(upload.getJSONObject("session_info").has(sid));
		}
		assertEquals("shop", event("open").getString("category"));
		assertEquals("ball", event("buy").getJSONObject("kv").getString("item"));
		assertEquals(90, event("play").getInt("duration"));
		assertEquals(24, event("score").getJSONObject("kv").getInt("points"));
		assertEquals(720, event("quarter").getInt("duration"));
		assertEquals("2", event("step").getJSONObject("kv").getString("lesson"));
		assertTrue(event("step").getInt("duration") >= 1);
		assertEquals(24, event("overtime").getJSONObject("kv").getInt("points"));
		assertTrue(event("overtime").getInt("duration") >= 1);
		assertEquals(sid, event("overtime").getString("sid"));
		assertFalse(event("timeout").has("kv"));
		// overtime carries level 3 because setLevel ran before the event.
		assertEquals(3, event("overtime").getInt("level"));
		assertEquals(3, records("level_up").get(0).getInt("level"));
		JSONObject charge = records("charge_request").get(0);
		assertEquals("player7", charge.getString("user_id"));
		assertEquals("USD", charge.getString("currency_type"));
		assertEquals("ALIPAY", charge.getString("payment_type"));
		assertEquals(60, charge.getInt("vc_amount"));
		assertEquals("order1", records("charge_success").get(0).getString("order_id"));
		assertEquals("login", records("vc_reward").get(0).getString("type"));
		assertEquals(40, records("purchase").get(0).getInt("total_vc_amount"));
		assertEquals("sneakers", records("item_use").get(0).getString("item"));
		assertEquals("final", records("mission_start").get(0).getString("mission"));
		assertEquals("final", records("mission_success").get(0).getString("mission"));
		assertEquals("fouled out", records("mission_failed").get(0).getString("reason"));
		String errors = records("error").toString();
		assertTrue(errors.contains("\"error\":\"texture missing\",\"type\":\"render\""));
		// A reported throwable is recorded as its string form followed by its stack trace lines.
		assertTrue(errors.contains("\"error\":\"java.lang.IllegalStateException: no ball\\n\\tat "));
		// Ending the page stores the activity list with the page name first.
		assertTrue(AppDriver.waitFor(() -> state("activities").startsWith("[[\"Court\",")));
	}

	@Test
	public void withTheCollectorStoppedTheNextFlushDeliversAll() throws Exception {
		// With the collector down from the start, the launch and the event stay queued and every
		// flush fails.
		server.stop();
		AeAgent.trackPageBegin(game, "Court");
		AeAgent.onEvent(game, "shop", "open");
		assertTrue(AppDriver.waitFor(() -> queue().contains("{\"launch\"") && queue().contains("\"shop\"")));
		AeAgent.flush(game);
		// each failed flush keeps the session's info for the retry
		assertTrue(AppDriver.waitFor(() -> file("session.agent_state.com.briralix.analytics").split("\n").length == 2));

		// Restarting on the same port and folder lets the retry get through: one upload then holds
		// both queued records and the stored sid's session info.
		server = StubServer.start(StubServer.PORT, folder.getRoot());
		AeAgent.flush(game);
		assertTrue(AppDriver.waitFor(() -> uploads().size() == 1));
		assertEquals(state("sid"), records("launch").get(0).getString("sid"));
		assertEquals("open", records("event").get(0).getString("action"));
		assertTrue(uploads().get(0).getJSONObject("session_info").has(state("sid")));
		// Successful delivery empties both the queue and the kept session file.
		assertTrue(AppDriver.waitFor(() -> queue().isEmpty() && file("session.agent_state.com.briralix.analytics").isEmpty()));
	}

	@Test
	public void theSessionsTimezoneIsTheOffsetInForce() throws Exception {
		TimeZone before = TimeZone.getDefault();
		// a zone with summer time that is not in force today
		TimeZone zone = TimeZone.getTimeZone("Europe/Berlin");
		// When Berlin is on summer time, Sydney, in the other hemisphere, is on standard time, so
		// the raw offset is the one in force.
		if (zone.inDaylightTime(new Date())) {
			zone = TimeZone.getTimeZone("Australia/Sydney");
		}
		TimeZone.setDefault(zone);
		try {
			String sid = beginCourt();
			String timezone = uploads().get(0).getJSONObject("session_info").getJSONObject(sid).getString("timezone");
			// Berlin in winter gives +01 and Sydney in its winter gives +10; both offsets are
			// positive, so a format with a fixed plus sign fits.
			assertEquals(String.format("+%02d", zone.getRawOffset() / 3600000), timezone);
		} finally {
			// Restored in finally so later tests run in the original zone.
			TimeZone.setDefault(before);
		}
	}

	@Test
	public void anEmptyUserIdIsIgnoredAndAnIllegalTimeoutRefused() throws Exception {
		String sid = beginCourt();
		AeAgent.setUserId(game, "player7");
		AeAgent.setUserId(game, "");
		AeAgent.setUserId(game, null);
		// Zero and negative timeouts are refused, so the 30 second timeout set by newProcess
		// stays, and the quick re-begin below keeps the same session.
		AeAgent.setSessionTimeout(0);
		AeAgent.setSessionTimeout(-5);
		AeAgent.trackPageEnd(game, "Court");
		// Waiting for the activities to be stored makes sure trackPageEnd has run before
		// start_time is read.
		assertTrue(AppDriver.waitFor(() -> !"null".equals(state("activities"))));
		String start = state("start_time");
		AeAgent.trackPageBegin(game, "Court");
		// A new start_time shows the second begin was processed.
		assertTrue(AppDriver.waitFor(() -> !start.equals(state("start_time"))));
		assertEquals(sid, state("sid"));
		// Empty and null ids leave the earlier id in place.
		assertEquals("player7", state("user_id"));
	}

	@Test
	public void aPauseLongerThanTheTimeoutStartsANewSessionAndTerminatesTheOld() throws Exception {
		// A one second timeout lets the 1.1 second sleep below exceed it.
		AeAgent.setSessionTimeout(1);
		String first = beginCourt();
		AeAgent.onKillProcess(game);
		// onKillProcess stores when the app stopped, and the next begin compares that pause with
		// the timeout.
		assertTrue(AppDriver.waitFor(() -> !"null".equals(state("terminate_time"))));
		Thread.sleep(1100);
		String second = beginCourt();

		assertFalse(first.equals(second));
		JSONObject terminate = records("terminate").get(0);
		assertEquals(first, terminate.getString("sid"));
		// The terminate record lists activities starting with the activity's class name rather
		// than the page name.
		assertTrue(terminate.getString("activities").startsWith("[[\"com.dorsarel.zlq.UnityPlayerNativeActivity\","));
		// Only the first launch, in a fresh process with no stored state, carries new_user.
		assertEquals(1, records("launch").get(0).getInt("new_user"));
		assertFalse(records("launch").get(1).has("new_user"));
	}

	@Test
	public void levelUpsFollowTheStoredLevelAndANewUserDropsTheOldInfo() throws Exception {
		beginCourt();
		AeAgent.setUserId(game, "player7");
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("name", "Kai");
		info.put("level", "3");
		AeAgent.setUserInfo(game, info);
		// setUserInfo with level "3" adds a level-up that holds the info and no old level,
		// setLevel(5) adds one from 3 to 5, and setLevel(4), lower than the stored 5, adds none.
		AeAgent.setLevel(game, 5);
		AeAgent.setLevel(game, 4);
		// A different user id drops the stored info and level, so the item use has an empty uif
		// and no level.
		AeAgent.setUserId(game, "player8");
		AeAgent.onItemUse(game, "sneakers");
		// Three lines: two level-ups and the item use.
		assertTrue(AppDriver.waitFor(() -> queue().split("\n").length == 3));
		AeAgent.flush(game);
		assertTrue(AppDriver.waitFor(() -> count("item_use") == 1));

		List<JSONObject> levelUps = records("level_up");
		assertEquals(2, levelUps.size());
		assertEquals("Kai", levelUps.get(0).getJSONObject("uif").getString("name"));
		assertFalse(levelUps.get(0).has("old_level"));
		assertEquals(5, levelUps.get(1).getInt("level"));
		assertEquals(3, levelUps.get(1).getInt("old_level"));
		JSONObject use = records("item_use").get(0);
		assertEquals("player8", use.getString("user_id"));
		assertEquals(0, use.getJSONObject("uif").length());
		assertFalse(use.has("level"));
	}

	@Test
	public void theCrashHandlerReportsTheCrashEndsThePageAndHandsItOn() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] handedOn = new Throwable[1];
		// The default handler keeps whatever reaches it, so the test can check that the agent
		// hands the crash on.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try {
			AeAgent.enableAutoCatchException();
			beginCourt();
			IllegalStateException crash = new IllegalStateException("shot clock");
			// The agent's handler is called directly on the current thread, where
			// enableAutoCatchException installed it.
			Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, handedOn[0]);
			assertTrue(AppDriver.waitFor(() -> queue().contains("shot clock") && !"null".equals(state("activities"))));
			// The queue holds only the crash's error record, as a single JSON object.
			JSONObject error = new JSONObject(queue().trim()).getJSONObject("error");
			assertEquals("Unknown", error.getString("type"));
			assertNotNull(state("terminate_time"));
		} finally {
			// Both handlers are restored so later tests do not run through the agent's handler.
			Thread.currentThread().setUncaughtExceptionHandler(null);
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
