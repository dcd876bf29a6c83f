/*
 * Tests the launcher's update check against a stub server that serves a version file from a
 * temporary folder. A newer versionCode brings a dialog, and confirming it downloads the APK and
 * hands it to the installer. An equal versionCode opens the game activity, and with no server a
 * toast shows before the game starts. Each test first resets the launcher's static check result by
 * reflection. Only announce starts the server, so tearDown stops it when one was started.
 */
package com.dorsarel.autoupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.dorsarel.zlq.AppDriver;
import com.dorsarel.zlq.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VersionActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// the launcher remembers a finished check for the process; each test is a new start
		Field checkResult = VersionActivity.class.getDeclaredField("checkResult");
		checkResult.setAccessible(true);
		checkResult.setInt(null, -1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Writes version.json and new.apk under an update folder and only then starts the server on
	 * the temporary root, so both are served under /update. For 2 the file holds version "2.0" and
	 * versionCode "2", and its url points back at port 18080.
	 */
	private void announce(int versionCode) throws Exception {
		File update = folder.newFolder("update");
		Files.writeString(new File(update, "version.json").toPath(), "{\"jsonResponse\": {\"response\": {"
				+ "\"description\": \"Faster shots\", \"version\": \"" + versionCode + ".0\", \"versionCode\": \""
				+ versionCode + "\", \"url\": \"http://localhost:18080/update/new.apk\"}}}\n");
		Files.writeString(new File(update, "new.apk").toPath(), "APK bytes");
		server = StubServer.start(StubServer.PORT, folder.getRoot());
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		announce(2);
		Activity launcher = AppDriver.launchApp();
		assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppDriver.screen(launcher).contains("Faster shots"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] installer = new Intent[1];
		// nextStarted pops the intent, so the first non-null one must be kept. The lambda can only
		// capture effectively final locals, so it stores the intent into a one-element array.
		assertTrue(AppDriver.waitFor(() -> (installer[0] = AppDriver.nextStarted()) != null));
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		// The intent's data path names the saved download, so reading that file must give back
		// exactly the bytes announce wrote.
		assertEquals("APK bytes", Files.readString(new File(installer[0].getData().getPath()).toPath()));
	}

	@Test
	public void sameVersionOpensTheGame() throws Exception {
		announce(1);
		Activity launcher = AppDriver.launchApp();
		// isFinishing turns true once the launcher has decided and handed over to the next
		// activity.
		assertTrue(AppDriver.waitFor(launcher::isFinishing));
		Intent next = AppDriver.nextStarted();
		assertEquals(UnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
		// launch builds the game activity from the started intent, and its screen text must
		// include the player's label.
		assertTrue(AppDriver.screen(AppDriver.launch(next)).contains("Unity player"));
	}

	@Test
	public void unreachableServerShowsTheToastAndOpensTheGame() throws Exception {
		// No announce here, so no server is running when the launcher checks.
		Activity launcher = AppDriver.launchApp();
		assertTrue(AppDriver.waitFor(launcher::isFinishing));
		// The toast text is compared exactly, so it must match the app's string character for
		// character.
		assertEquals("获取服务器更新信息失败", ShadowToast.getTextOfLatestToast());
		assertNotNull(AppDriver.nextStarted());
	}
}
