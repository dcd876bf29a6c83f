/*
 * Runs the app once as a manual start rather than a check; it asserts nothing. It starts a stub
 * server unless the server property is off, launches the manifest's launcher, and runs the main
 * loop until the launcher finishes or an alert dialog appears. It then prints any toast. With
 * click=ok it confirms the dialog and prints the installer intent; otherwise it brings the next
 * started activity to the front. Finally it prints the front activity and its screen text.
 */
package com.dorsarel.zlq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.StubServer;

/**
 * The start: the server stand-in (unless -Dserver=off), then the app as Android starts it from its manifest.
 * Prints what the screen shows and which activity is in front; -Dclick=ok answers the update dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StubServer server = "off".equals(System.getProperty("server")) ? null
				: StubServer.start(StubServer.PORT, new File(System.getProperty("server.data", "stubs/server/data")));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity front = AppDriver.launchApp();
		// front may be replaced below, so the lambda captures this final copy.
		final Activity launcher = front;
		// The result is ignored: after ten seconds the run goes on and prints whatever state it
		// reached.
		AppDriver.waitFor(() -> launcher.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && "ok".equals(System.getProperty("click"))) {
			System.out.println("screen:" + AppDriver.screen(front));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent[] installer = new Intent[1];
			AppDriver.waitFor(() -> (installer[0] = AppDriver.nextStarted()) != null);
			System.out.println("handed to the installer: " + installer[0]);
		} else {
			Intent next = AppDriver.nextStarted();
			// An intent without a component is not launched, and the launcher stays in front.
			if (next != null && next.getComponent() != null) {
				front = AppDriver.launch(next);
			}
		}
		System.out.println("in front: " + front.getClass().getName());
		System.out.println("screen:" + AppDriver.screen(front));
		if (server != null) {
			server.stop();
		}
	}
}
