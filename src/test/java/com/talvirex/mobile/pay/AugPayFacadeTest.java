/*
 * Tests AugPayFacade by replaying Unity's calls for each store key and reading the JSON that comes
 * back for each listener method on the object PayBridge. Every test starts a local server on the
 * test data and a Unity activity, then clears all accounts and paid flags on the SDK classes
 * through their static fields. A test can then set those fields, swap plugins or agent fields by
 * reflection, and check the status, uid, userName, token or order fields it gets back. Because the
 * SDK state and the factory's agent are static, each key's run first drops the agent.
 */
package com.talvirex.mobile.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Button;

import cn.uc.gamesdk.UCGameSDK;

import com.android.huawei.pay.plugin.IHuaweiPay;
import com.briralix.basketball.MyWebView;
import com.dorsarel.zlq.R;
import com.dorsarel.zlq.UnityPlayerNativeActivity;
import com.duoku.platform.DkPlatform;
import com.duoku.platform.entry.DkBaseUserInfo;
import com.e7wan.sdk.E7wanSDK;
import com.gfan.sdk.GfanSDK;
import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.lenovo.lsf.gamesdk.LenovoGameApi;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdUserInfo;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.paojiao.sdk.CallbackListener;
import com.paojiao.sdk.PJApi;
import com.qihoopay.insdk.matrix.Matrix;
import com.snailgame.mobilesdk.SnailCommplatform;
import com.talvirex.mobile.pay.agent.AugPayHuaweiAgent;
import com.talvirex.mobile.pay.agent.AugPayJiuYaoAgent;
import com.talvirex.mobile.pay.agent.AugPayOppoAgent;
import com.talvirex.mobile.pay.agent.AugPayPaoJiaoAgent;
import com.talvirex.mobile.pay.util.HttpUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AugPayFacadeTest {
	static final String[] KEYS = { "Huawei", "Lenovo", "Xiaomi", "Nearme", "Jiuyao", "Anzsc", "Paojiao", "Woniu", "Duoku", "Gameuc", "Sanll", "Gfan", "Eqiwan" };
	private StubServer server;
	Activity unity;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.PORT, new File("stubs/server/data"));
		unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		// SDK accounts and paid flags are static, so this clears whatever an earlier test left and
		// each test starts signed out and unpaid.
		signIn(false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Sets (or clears) a signed-in account, id 42 named Li Lei, and a paid result on every store stand-in. */
	void signIn(boolean on) {
		String id = on ? "42" : null;
		MicroKernelFramework.account = on ? new HashMap<String, String>(Map.of("userName", "Li Lei", "userID", "42", "accesstoken", "tok")) : null;
		// The Huawei signing key is read from huawei_pay.properties under RSA_PRIVATE, and is
		// cleared again when signing out.
		MicroKernelFramework.paySignKey = on ? ReadFileUtil.readProperties("huawei_pay.properties", unity).getProperty("RSA_PRIVATE") : null;
		LenovoGameApi.accountId = id;
		LenovoGameApi.userName = "Li Lei";
		MiCommplatform.account = on ? new MiAccountInfo(42, "Li Lei") : null;
		GameCenterSDK.account = on ? "{\"id\":\"42\",\"username\":\"Li Lei\"}" : null;
		GameCenterSDK.accessToken = "tok";
		NdCommplatform.account = on ? new NdUserInfo("42", "Li Lei") : null;
		PJApi.uid = id;
		PJApi.userName = "Li Lei";
		PJApi.token = "tok";
		SnailCommplatform.account = id;
		DkPlatform.account = on ? new DkBaseUserInfo("42", "Li Lei") : null;
		UCGameSDK.sid = id;
		Matrix.userId = id;
		Matrix.userName = "Li Lei";
		// Chained assignments give the Gfan and E7wan classes the same uid, name and token.
		GfanSDK.uid = E7wanSDK.uid = id;
		GfanSDK.userName = E7wanSDK.userName = "Li Lei";
		GfanSDK.token = E7wanSDK.token = "tok";
		// Every paid flag follows the sign-in state, so a signed-out run also means an unpaid run.
		LenovoGameApi.paid = MiCommplatform.paid = GameCenterSDK.paid = NdCommplatform.paid = PJApi.paid = SnailCommplatform.paid = on;
		DkPlatform.paid = UCGameSDK.paid = Matrix.paid = GfanSDK.paid = E7wanSDK.paid = on;
	}

	/** Unity's calls for a key, as the program's first choice of store (the factory keeps one agent a process). */
	List<String> play(String key, long waitMs) throws Exception {
		// Clearing the private static agent by reflection makes the next facade call build an
		// agent for this key instead of reusing the previous key's agent.
		field(AugPayFactory.class, "agent").set(null, null);
		return PayExample.play(unity, key, waitMs);
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The last JSON that Unity got at the method. */
	static JSONObject answer(List<String> messages, String method) throws Exception {
		String last = null;
		for (String m : messages) {
			// The prefix is "PayBridge." (10 chars) plus the method plus ": " (2 chars), so for
			// OnPay it cuts 5 + 12 = 17 chars. Later matches replace earlier ones, so the last
			// answer wins.
			last = m.startsWith("PayBridge." + method + ": ") ? m.substring(method.length() + 12) : last;
		}
		// Fails with the whole message list when the method never got an answer.
		assertTrue(method + " not answered in " + messages, last != null);
		return new JSONObject(last);
	}

	@Test
	public void everyKeyAnswersNotSignedInAndNotPaid() throws Exception {
		for (String key : KEYS) {
			List<String> got = play(key, 3000);
			// Without an account, Xiaomi and Woniu answer "cancel" to login, and every other key
			// answers "failed".
			String login = key.equals("Xiaomi") || key.equals("Woniu") ? "cancel" : "failed";
			assertEquals(key + " " + got, login, answer(got, "OnLogin").getString("status"));
			assertEquals(key + " " + got, "failed", answer(got, "OnPay").getString("status"));
			// Logout, resume and exit answer ok whether or not an account is signed in.
			for (String method : new String[] { "OnLogout", "OnResume", "OnExit" }) {
				assertEquals(key + " " + got, "ok", answer(got, method).getString("status"));
			}
		}
	}

	@Test
	public void withSignedInAccountAndPaidResultEveryKeyAnswersOk() throws Exception {
		signIn(true);
		for (String key : KEYS) {
			List<String> got = play(key, 3000);
			JSONObject login = answer(got, "OnLogin");
			assertEquals(key + " " + got, "ok", login.getString("status"));
			assertEquals(key + " " + got, "42", login.getString("uid"));
			// userName is not checked for Woniu and Gameuc.
			if (!key.equals("Woniu") && !key.equals("Gameuc")) {
				assertEquals(key + " " + got, "Li Lei", login.getString("userName"));
			}
			// Huawei's answer must carry the pay service's signature, which nothing here can make
			JSONObject pay = answer(got, "OnPay");
			assertEquals(key + " " + got, key.equals("Huawei") ? "failed" : "ok", pay.getString("status"));
			if (key.equals("Huawei")) {
				// The Huawei result still carries the order id "order-1" that PayExample.play
				// sent, as its requestId.
				assertEquals("order-1", new JSONObject(pay.getJSONObject("body").getString("result")).getString("requestId"));
			}
			if (key.equals("Gameuc")) {
				// PayExample.play sends price "650", and Gameuc reports it as orderAmount 6.5,
				// that is 650 / 100.
				assertEquals(6.5, pay.getJSONObject("body").getDouble("orderAmount"), 0);
			}
			if (key.equals("Gfan") || key.equals("Eqiwan")) {
				// For Gfan and Eqiwan, the login carries the "tok" token that signIn set, and the
				// pay body carries the order id.
				assertEquals(key + " " + got, "tok", login.getString("token"));
				assertEquals(key + " " + got, "order-1", pay.getJSONObject("body").getString("orderId"));
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void huaweiAnswersFailedWithoutItsAccountPluginAndForAPayResultThatIsNotPaid() throws Exception {
		// Reads the framework instance's private plugin map, keyed by plugin name, so this test
		// can add or replace plugins.
		Map<String, List<Object>> plugins = (Map<String, List<Object>>) field(MicroKernelFramework.class, "services").get(MicroKernelFramework.getInstance(unity));
		try {
			// An empty list under hwIDOpenSDK means no account plugin is found. The agent's cached
			// instance is cleared next so that it looks the plugin up again.
			plugins.put("hwIDOpenSDK", new ArrayList<Object>());
			field(AugPayHuaweiAgent.class, "hwIDOpenSDKInstance").set(null, null);
			List<String> got = play("Huawei", 3000);
			assertEquals("failed", answer(got, "OnLogin").getString("status"));
			assertEquals("ok", answer(got, "OnLogout").getString("status"));
			// the pay plugin answers: cancelled by the user; a result without its fields
			for (final String result : new String[] { "{\"returnCode\":\"30000\",\"errMsg\":\"cancel\"}", "{\"returnCode\":\"0\"}" }) {
				// Each pass puts a pay plugin that posts the given result string to the handler
				// under the requested message code, and the agent must answer failed for both
				// results.
				plugins.put("HuaweiPayApk", List.<Object>of((IHuaweiPay) (activity, info, handler, what) -> handler.obtainMessage(what, result).sendToTarget()));
				assertEquals(result, "failed", answer(play("Huawei", 3000), "OnPay").getString("status"));
			}
		} finally {
			// Drops both entries this test put, so the shared map does not carry them into other
			// tests.
			plugins.remove("hwIDOpenSDK");
			plugins.remove("HuaweiPayApk");
		}
	}

	@Test
	public void jiuyaoPayWithAnotherCodeAndPaojiaoLoginWithAnErrorAnswerFailed() throws Exception {
		play("Jiuyao", 3000);
		// tipsCodePay is private, and it is called with a code of -1 on the agent that the Jiuyao
		// run above left in the factory.
		final Method pay = AugPayJiuYaoAgent.class.getDeclaredMethod("tipsCodePay", int.class, Context.class, String.class, String.class);
		pay.setAccessible(true);
		List<String> got = PayExample.capture(m -> pay.invoke(AugPayFactory.getPayAgent(), -1, unity, "PayBridge", "OnPay"));
		assertEquals("failed", answer(got, "OnPay").getString("status"));
		// A failed pay also shows this toast text.
		assertEquals("购买失败", ShadowToast.getTextOfLatestToast());
		play("Paojiao", 3000);
		// Replaces the agent's static PJApi with one whose login dialog reports an error, so login
		// must answer failed.
		field(AugPayPaoJiaoAgent.class, "pjApi").set(null, new PJApi() {
			@Override
			public void openLoginDialog(CallbackListener listener) {
				listener.onError(new IOException("network down"));
			}
		});
		got = PayExample.capture(m -> {
			AugPayFacade.login(unity, "Paojiao");
			PayExample.await(m, "OnLogin", 3000);
		});
		assertEquals("failed", answer(got, "OnLogin").getString("status"));
	}

	@Test
	public void lenovoLoginAnswersTheAccountThatTheAccountServiceFindsForTheToken() throws Exception {
		// The account service should answer the id and name set here, not the defaults from
		// signIn.
		LenovoGameApi.accountId = "7";
		LenovoGameApi.userName = "Han Meimei";
		JSONObject login = answer(play("Lenovo", 3000), "OnLogin");
		assertEquals("7", login.getString("uid"));
		assertEquals("Han Meimei", login.getString("userName"));
		// Only the token's prefix is fixed. Its rest is not checked.
		assertTrue(login.getString("token").startsWith("lpsust-"));
	}

	@Test
	public void nearmeSpriteSwitchingAccountAnswersLogoutThenTheNewLogin() throws Exception {
		play("Nearme", 3000);
		final AugPayOppoAgent agent = (AugPayOppoAgent) AugPayFactory.getPayAgent();
		// The switch made while the sprite is shown gives a logout and then a login for id 7. The
		// switch made after dismissing gives nothing, hence exactly two messages.
		List<String> got = PayExample.capture(m -> {
			agent.doShowSprite();
			GameCenterSDK.switchAccount("{\"id\":\"7\",\"username\":\"Han Meimei\"}");
			agent.doDismissSprite();
			GameCenterSDK.switchAccount("{\"id\":\"8\",\"username\":\"Lucy\"}");
		});
		assertEquals(2, got.size());
		assertEquals("ok", answer(got, "OnLogout").getString("status"));
		assertEquals("7", answer(got, "OnLogin").getString("uid"));
	}

	@Test
	public void sanllLoginGoesCodeTokenUserAndAPayAfterTheTokenExpiredRefreshesItFirst() throws Exception {
		// Login goes through the local server, which answers with this account. The returned token
		// is then checked against the user endpoint.
		Matrix.userId = "7";
		Matrix.userName = "Han Meimei";
		Matrix.paid = true;
		JSONObject login = answer(play("Sanll", 3000), "OnLogin");
		assertEquals("7", login.getString("uid"));
		assertEquals("Han Meimei", login.getString("userName"));
		String token = login.getString("token");
		assertEquals("7", new JSONObject(HttpUtil.get("http://localhost:18080/qihoo/user?access_token=" + token)).getString("id"));
		SharedPreferences prefs = unity.getSharedPreferences("360Qihoo", 0);
		// An expiry of 1 ms after the epoch is long past, so the next pay must refresh the token
		// first.
		prefs.edit().putLong("expires", 1).commit();
		List<String> got = PayExample.capture(m -> {
			AugPayFacade.startPay(unity, "Sanll", new HashMap<String, String>(Map.of("orderId", "order-2", "price", "100")));
			PayExample.await(m, "OnPay", 3000);
		});
		assertEquals("ok", answer(got, "OnPay").getString("status"));
		// After the refresh, the stored expiry lies in the future, the old token no longer
		// resolves (HttpUtil.get gives null), and the new token under accessToken resolves to id
		// 7.
		assertTrue(prefs.getLong("expires", 0) > System.currentTimeMillis());
		assertNull(HttpUtil.get("http://localhost:18080/qihoo/user?access_token=" + token));
		assertEquals("7", new JSONObject(HttpUtil.get("http://localhost:18080/qihoo/user?access_token="
				+ prefs.getString("accessToken", ""))).getString("id"));
	}

	@Test
	public void coolpadLoginPageAnswersTheUserInItsUrlAndCloseAnswersAsTheCodeSays() throws Exception {
		// Coolpad is not in KEYS. Its pay fails at once, so a 200 ms wait per step is enough.
		List<String> got = play("Coolpad", 200);
		assertEquals("failed", answer(got, "OnPay").getString("status"));
		Dialog dialog = null;
		// Keeps the last shown dialog that is a MyWebView, which holds the login page.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			dialog = shown instanceof MyWebView ? shown : dialog;
		}
		final WebView web = (WebView) dialog.findViewById(R.id.webView);
		assertEquals("http://localhost:18080/coolpad/login", shadowOf(web).getLastLoadedUrl());
		final Button close = (Button) dialog.findViewById(R.id.close);
		got = PayExample.capture(m -> {
			// A finished "logined" page passes its query to the login answer, decoding %20 in the
			// name. The close click then ends the dialog.
			shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost:18080/coolpad/logined?userId=7&userName=Han%20Meimei&gameToken=gt-7");
			close.performClick();
		});
		JSONObject login = new JSONObject(got.get(0).substring("PayBridge.OnLogin: ".length()));
		assertEquals("ok", login.getString("status"));
		assertEquals("7", login.getString("uid"));
		assertEquals("Han Meimei", login.getString("userName"));
		assertEquals("gt-7", login.getString("token"));
		assertFalse(dialog.isShowing());
		// The close sends the __CLOSEDBYUSER__ marker as the second message. The next check reads
		// a later failed OnLogin answer, because answer keeps the last match and the marker is not
		// JSON.
		assertEquals("PayBridge.OnLogin: __CLOSEDBYUSER__", got.get(1));
		assertEquals("failed", answer(got, "OnLogin").getString("status"));
		// pages whose query has an empty value: the login fails, the receipt is not sent
		got = PayExample.capture(m -> {
			shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost:18080/coolpad/logined?userId=7&userName=&gameToken=gt-7");
			shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost:18080/coolpad/paydone?out_trade_no=order-1&trade_no=&sign=s");
		});
		// Only the failed login is sent. The paydone page with an empty trade_no sends nothing.
		assertEquals(1, got.size());
		assertEquals("failed", answer(got, "OnLogin").getString("status"));
	}

	@Test
	public void unknownKeyAnswersNothing() throws Exception {
		// An unknown key sends no message, leaves no agent, and only logs under the facade's class
		// name.
		assertEquals("[]", play("Nokia", 200).toString());
		assertNull(AugPayFactory.getPayAgent());
		assertTrue(ShadowLog.getLogsForTag(AugPayFacade.class.getName()).stream().anyMatch(log -> log.msg.contains("未找到对应的SDK")));
	}
}
