package com.pelvavia.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dorsarel.zlq.AppDriver;
import com.pelvavia.android.register.RegisterManager;
import com.pelvavia.android.unity.PushYunProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import server.StubServer;

/**
 * Plays Unity's part for PushYunProxy (mvn -q test -Dtest=PushYunExample): the app starts and registers at the
 * server stand-in, then the calls that the game would make; prints what comes back through UnitySendMessage, then
 * the notification of a message that the server holds for the device, if one comes within ten seconds.
 * -Dserver=off uses a server stand-in that already runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PushYunExample {
	@Test
	public void play() throws Exception {
		StubServer server = "off".equals(System.getProperty("server")) ? null : PushDriver.startServer();
		PushDriver.runServices();
		System.out.println("registered, token " + RegisterManager.getToken());
		PushYunProxy proxy = PushYunProxy.instance();
		AppDriver.printed(() -> {
			proxy.registerTags("guard,center", "PushObject", "OnRegisterTags");
			proxy.unregisterTags("center", "PushObject", "OnUnregisterTags");
			proxy.registerUserVar("{\"name\":\"Yao\"}", "PushObject", "OnRegisterUserVar");
			proxy.geoLocation("31.23,121.47", "PushObject", "OnGeoLocation");
			return null;
		}, "OnGeoLocation");
		System.out.println("setPushAppVersion(\"2.1\"): " + proxy.setPushAppVersion("2.1"));
		PushDriver.runServices();
		System.out.println("the server's device: " + PushDriver.device());
		NotificationManager notifications = (NotificationManager) PushDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Each poll runs the services again so queued work can post the notification; the wait can
		// end without one.
		AppDriver.waitFor(() -> {
			PushDriver.runServicesQuietly();
			return notifications.getActiveNotifications().length > 0;
		});
		// Checked again because the wait may give up empty; then nothing is printed.
		if (notifications.getActiveNotifications().length > 0) {
			Notification shown = notifications.getActiveNotifications()[0].getNotification();
			System.out.println("notification: " + shown.extras.get(Notification.EXTRA_TITLE) + ": "
					+ shown.extras.get(Notification.EXTRA_TEXT));
		}
		PushDriver.stopPushService();
		if (server != null) {
			server.stop();
		}
	}
}
