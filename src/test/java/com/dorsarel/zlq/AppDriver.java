package com.dorsarel.zlq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/** Plays Android's part for the tests and the start: launches activities, runs the main loop, reads the screen. */
public class AppDriver {

	/** Runs the main loop until the condition holds; false after ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms make about ten seconds, plus the time spent idling and checking.
		for (int i = 0; i < 200; i++) {
			// Posted main-thread work runs before each check. A condition that is already true
			// returns without any sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** What the code prints (UnitySendMessage) while the call runs and the main loop waits for the condition. */
	public static String printed(Callable<?> call, String until) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Autoflush is on, so text printed from other threads reaches the buffer, and UTF-8 keeps
		// non-ASCII output intact.
		System.setOut(new PrintStream(text, true, "UTF-8"));
		try {
			call.call();
			// After ten seconds this gives up without throwing; the caller then sees whatever was
			// printed so far.
			waitFor(() -> text.toString().contains(until));
		} finally {
			// System.out is restored even if the call throws.
			System.setOut(out);
		}
		// The captured text is echoed to the real output as well as returned.
		out.print(text.toString("UTF-8"));
		return text.toString("UTF-8");
	}

	/** Starts the activity that the intent names, as Android would, and brings it to the front. */
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component. asSubclass throws ClassCastException if that
		// class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The app's launcher activity, found through the manifest. */
	public static Activity launchApp() throws ClassNotFoundException {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Precondition: the manifest declares a launcher activity; otherwise the intent is null
		// and launch fails.
		return launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
	}

	/** The next activity that the app asked Android to start, or null. */
	public static Intent nextStarted() {
		// Each call removes the intent it returns, so the next call yields the one after it.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The texts on the screen: the activity's views, then the latest dialog's. */
	public static String screen(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing counts; the latest dialog may already have been
		// dismissed.
		if (dialog != null && dialog.isShowing()) {
			text.append("[dialog]");
			collect(dialog.getWindow().getDecorView(), text);
		}
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// A view that is invisible or gone hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts add nothing, not even the separating space.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(" ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
