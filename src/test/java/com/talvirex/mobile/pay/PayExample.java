package com.talvirex.mobile.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorsarel.zlq.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import server.StubServer;

/**
 * Plays Unity's part for one store key (-Dkey=Huawei by default): registers the listeners on the object PayBridge,
 * then calls init, login, startPay, logout, resume and exit through AugPayFacade, and prints what UnitySendMessage gets.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

	@Test
	public void run() throws Exception {
		// Stopped in finally so a failing play does not keep the port.
		StubServer server = StubServer.start(StubServer.PORT, new File("stubs/server/data"));
		try {
			play(Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get(), System.getProperty("key", "Huawei"), 3000);
		} finally {
			server.stop();
		}
	}

	/** The calls Unity makes for the key, each step waiting up to waitMs for its answer; returns the messages sent to Unity. */
	public static List<String> play(final Activity unity, final String key, final long waitMs) throws Exception {
		return capture(new Calls() {
			public void run(List<String> messages) throws Exception {
				// All listeners are registered on PayBridge before init, so even init's effects
				// can answer.
				AugPayFacade.setLoginListener(unity, key, "PayBridge", "OnLogin");
				AugPayFacade.setStartPayListener(unity, key, "PayBridge", "OnPay");
				AugPayFacade.setLogoutListener(unity, key, "PayBridge", "OnLogout");
				AugPayFacade.setResumeListener(unity, key, "PayBridge", "OnResume");
				AugPayFacade.setExitListener(unity, key, "PayBridge", "OnExit");
				AugPayFacade.init(unity, key);
				// Lets work that init posted to the main looper run before login.
				shadowOf(Looper.getMainLooper()).idle();
				AugPayFacade.login(unity, key);
				await(messages, "OnLogin", waitMs);
				HashMap<String, String> order = new HashMap<String, String>();
				order.put("orderId", "order-1");
				// Tests read this price; Gameuc must answer 6.5 for it.
				order.put("price", "650");
				order.put("productName", "Coins");
				order.put("productCode", "coins100");
				order.put("count", "1");
				order.put("cpprivateinfo", "player-42");
				AugPayFacade.startPay(unity, key, order);
				await(messages, "OnPay", waitMs);
				AugPayFacade.logout(unity, key);
				await(messages, "OnLogout", waitMs);
				AugPayFacade.resume(unity, key);
				await(messages, "OnResume", waitMs);
				AugPayFacade.exit(unity, key);
				await(messages, "OnExit", waitMs);
			}
		});
	}

	public interface Calls {
		void run(List<String> messages) throws Exception;
	}

	/** Runs the calls while it keeps each message that UnitySendMessage prints; returns them. */
	public static List<String> capture(Calls calls) throws Exception {
		final List<String> messages = new ArrayList<String>();
		final PrintStream out = System.out;
		// Every byte still reaches the real output; lines are split at '\n', and a final line
		// without one is never kept.
		System.setOut(new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public synchronized void write(int b) {
				out.write(b);
				if (b != '\n') {
					line.write(b);
					return;
				}
				String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
				line.reset();
				if (text.startsWith("UnitySendMessage ")) {
					synchronized (messages) {
						// 17 is the length of "UnitySendMessage ".
						messages.add(text.substring(17));
					}
				}
			}
		}, true, StandardCharsets.UTF_8));
		try {
			calls.run(messages);
		} finally {
			// Restored even when the calls throw.
			System.setOut(out);
		}
		return messages;
	}

	/** Runs the main loop until the method got a message, or waitMs passed. */
	public static void await(List<String> messages, String method, long waitMs) throws InterruptedException {
		// Polls every 20 ms, running the main loop each time; a timeout just returns, and an
		// earlier answer to the same method ends the wait at once.
		for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (messages) {
				if (messages.toString().contains("." + method + ":")) {
					return;
				}
			}
		}
	}
}
