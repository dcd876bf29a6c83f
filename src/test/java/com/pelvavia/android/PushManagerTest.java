package com.pelvavia.android;

import static com.pelvavia.android.PushDriver.device;
import static com.pelvavia.android.PushDriver.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsarel.zlq.AppDriver;
import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.register.RegisterManager;
import com.pelvavia.android.unity.PushYunProxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

import server.StubServer;

/** Push, part 1: start-up and registration, tags, user variables, the app version, the answers before registration. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
	private StubServer server;

	@After
	public void tearDown() {
		PushDriver.stopPushService();
		if (server != null) {
			server.stop();
		}
	}

	private String register() throws Exception {
		server = PushDriver.startServer();
		runServices();
		return RegisterManager.getToken();
	}

	@Test
	public void startUpRegistersTheDeviceAndStartsThePushService() throws Exception {
		String token = register();
		assertFalse(token.isEmpty());
		assertEquals(token, device().getString("token"));
		assertEquals("zlq-push-key", device().getString("appKey"));
		assertNotNull(PushDriver.pushService());
	}

	@Test
	public void failedLoginRetriesUntilTheServerIsBack() throws Exception {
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
		assertEquals(0, PushManager.registerTag("guard").getAckCode());
		assertEquals(0, PushManager.registerTags(Arrays.asList("center", "中锋")).getAckCode());
		assertEquals("[\"guard\",\"center\",\"中锋\"]", device().getJSONArray("tags").toString());
		assertEquals(0, PushManager.unregisterTags(Arrays.asList("guard", "中锋")).getAckCode());
		assertEquals(0, PushManager.unregisterTag("center").getAckCode());
		assertEquals(0, device().getJSONArray("tags").length());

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
		assertEquals(402, PushManager.unregisterTags(Arrays.asList("keep", "no space")).getAckCode());
		assertEquals("[\"keep\"]", device().getJSONArray("tags").toString());
	}

	@Test
	public void userVariablesReachTheServerAndAreKept() throws Exception {
		register();
		assertEquals(0, PushManager.registerUserVar(Collections.singletonMap("name", "Yao")).getAckCode());
		assertEquals(0, PushManager.registerUserVar(new JSONObject("{\"team\":\"Sharks\"}")).getAckCode());
		PushResponse[] answer = new PushResponse[1];
		PushManager.registerUserVarInBackground(Collections.singletonMap("level", "7"), r -> answer[0] = r);
		assertTrue(AppDriver.waitFor(() -> answer[0] != null));
		assertEquals(0, answer[0].getAckCode());
		String expected = "{\"name\":\"Yao\",\"team\":\"Sharks\",\"level\":\"7\"}";
		assertEquals(expected, device().getJSONObject("userVars").toString());
		assertEquals(new JSONObject(expected).toString(), PushPreference.instance().getUserVars().toString());
	}

	@Test
	public void callsBeforeRegistrationAnswer300AndEmptyInput401() throws Exception {
		assertEquals(300, PushManager.registerTag("guard").getAckCode());
		assertEquals(300, PushManager.unregisterTag("guard").getAckCode());
		assertEquals(300, PushManager.registerUserVar(Collections.singletonMap("name", "Yao")).getAckCode());
		assertEquals(401, PushManager.registerUserVar(new JSONObject()).getAckCode());
		assertEquals(401, PushManager.registerUserVar((java.util.Map<String, String>) null).getAckCode());
	}

	@Test
	public void appVersionIsCheckedAndSentWithANewLogin() throws Exception {
		register();
		assertFalse(PushManager.setPushAppVersion("5"));
		assertTrue(PushManager.setPushAppVersion("2.1.3"));
		runServices();
		assertEquals("2.1.3", device().getString("appVersion"));
	}

	@Test
	public void unityGetsTheAnswersThroughUnitySendMessage() throws Exception {
		register();
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true));
		try {
			PushYunProxy.instance().registerTags("guard,center", "Push", "OnTags");
			PushYunProxy.instance().geoLocation("31.23,121.47", "Push", "OnGeo");
			assertTrue(AppDriver.waitFor(() -> seen.toString().contains("OnGeo")));
		} finally {
			System.setOut(out);
		}
		assertTrue(seen.toString().contains("UnitySendMessage Push.OnTags: {\"ackCode\":0"));
		assertTrue(seen.toString().contains("\"address\":\"31.230°N 121.470°E, grid 312-1214\""));
		assertEquals("[\"guard\",\"center\"]", device().getJSONArray("tags").toString());
	}

	@Test
	public void restartedPushServiceStartsAgainFromTheAlarm() throws Exception {
		register();
		PushDriver.stopPushService();
		PushManager.restartPushServiceAfter(PushDriver.app(), 30);
		assertNull(PushDriver.pushService());
		assertTrue(PushDriver.fireAlarm());
		runServices();
		assertNotNull(PushDriver.pushService());
	}
}
