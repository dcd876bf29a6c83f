package com.pelvavia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.dorsarel.zlq.AppDriver;
import com.pelvavia.android.service.CoreMsgIntentService;
import com.pelvavia.android.service.PushService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.StubServer;

/** Plays Android's part for the push tests: runs the services the app started, fires its alarms; reads the server. */
public class PushDriver {
	/**
	 * Static and kept across runServices calls, so later start commands reach the same created
	 * service, as on a device where it keeps running.
	 */
	private static ServiceController<PushService> pushService;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Every push test reads the same data folder on the fixed port.
	 */
	public static StubServer startServer() throws Exception {
		return StubServer.start(StubServer.PORT, new File("stubs/server/data"));
	}

	/** Runs the services that the app starts until one has run; false after ten seconds. */
	public static boolean waitForServices() throws InterruptedException {
		// A round that finds no started service returns false, so AppDriver keeps waiting.
		return AppDriver.waitFor(PushDriver::runServicesQuietly);
	}

	static boolean runServicesQuietly() {
		try {
			return runServices();
		} catch (Exception e) {
			// Checked exceptions are wrapped because a BooleanSupplier cannot throw them.
			throw new IllegalStateException(e);
		}
	}

	/** Runs each service that the app started, as Android would, until none is left; true if any ran. */
	public static boolean runServices() throws Exception {
		boolean ran = false;
		Intent intent;
		// The loop runs until the queue is empty, so services started by another service run in
		// the same call.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ran = true;
			// An intent without a component is resolved through the package manager to the service
			// the manifest declares for it.
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
			if (type == PushService.class) {
				if (pushService == null) {
					pushService = Robolectric.buildService(PushService.class, intent).create();
				}
				pushService.withIntent(intent).startCommand(0, 1);
			} else {
				ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
				((CoreMsgIntentService) controller.get()).onHandleIntent(intent);
				controller.destroy();
			}
		}
		return ran;
	}

	public static PushService pushService() {
		return pushService == null ? null : pushService.get();
	}

	public static void stopPushService() {
		if (pushService != null) {
			pushService.destroy();
			pushService = null;
		}
	}

	/** Fires the next alarm that the app set; false if there is none. */
	public static boolean fireAlarm() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		if (alarm == null) {
			return false;
		}
		// A one-shot alarm is removed before it fires. A repeating alarm stays scheduled, so the
		// next fireAlarm sends it again.
		if (alarm.interval == 0) {
			alarms.getNextScheduledAlarm();
		}
		// A cancelled PendingIntent throws here, and the exception passes to the caller.
		alarm.operation.send();
		return true;
	}

	/** The device at the push server stand-in, or null. */
	public static JSONObject device() throws Exception {
		JSONObject devices = new JSONObject(get("http://localhost:18080/push/devices"));
		// The server answers with an object keyed by device. Only the first device is returned, so
		// the tests assume there is one.
		return devices.length() == 0 ? null : devices.getJSONObject(devices.keys().next());
	}

	public static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// An error status throws IOException when the body is read.
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Queues a message for the device, as the README's command does. */
	public static void send(String token, String content) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18080/push/send/" + token).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
		// The reply is read so the message is queued before the app polls; an error status throws
		// here.
		connection.getInputStream().readAllBytes();
	}
}
