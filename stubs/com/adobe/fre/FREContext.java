package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/**
 * Stand-in for the Adobe AIR runtime's extension context. No AIR runs here: whoever plays the runtime sets
 * {@link #activity} (the AIR app's activity), looks up the functions by name and calls them; status events to
 * ActionScript are printed.
 */
public abstract class FREContext {
	/** The AIR app's activity, set by whoever plays the runtime. */
	public static Activity activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		System.out.println("dispatchStatusEventAsync " + code + ": " + level);
	}
}
