/*
 * Helpers for the analytics tests: newProcess resets static fields by reflection so each test
 * starts as a fresh process would, startLocationService makes binding to LocationService succeed,
 * and records and uploads parse the request bodies the stub collector stored. Tests call
 * newProcess before creating any activity or agent state.
 */
package com.briralix.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;

import com.talvirex.mobile.sharedlib.LocationService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import server.AnalyticsServices;

/** Plays Android's part for the analytics and shared lib tests, and reads what the collector got. */
public class AnalyticsDriver {

	/** A new process: the agents' and the shared lib's static state as at start. */
	public static void newProcess() throws Exception {
		set("com.talvirex.mobile.sharedlib.TalvirexMobileManager", "mTalvirexMobileManager", null);
		set("com.talvirex.mobile.sharedlib.TalvirexMobilePreference", "mTalvirexMobilePreference", null);
		set("com.talvirex.mobile.sharedlib.TalvirexMobilePreference", "mUserId", null);
		set("com.talvirex.mobile.sharedlib.LocationUtils", "mILocationService", null);
		set("com.talvirex.mobile.sharedlib.LocationUtils", "mWorkThread", null);
		// The watcher collection is emptied in place rather than set to null.
		Field watchers = Class.forName("com.talvirex.mobile.sharedlib.LocationUtils").getDeclaredField("mLocationWatchers");
		watchers.setAccessible(true);
		((Collection<?>) watchers.get(null)).clear();
		set("com.talvirex.mobile.sharedlib.LocationUtils", "mCircleInterval", 30000);
		set("com.talvirex.mobile.sharedlib.LocationUtils", "mReleased", false);
		set("com.talvirex.mobile.sharedlib.LocationService", "mTotalCount", 0);
		set("com.briralix.analytics.util.SharedPreferencesUtil", "instance", null);
		set("com.briralix.analytics.AeAgent", "sessionTimeoutSeconds", 30L);
		set("com.briralix.analytics.AeAgent", "isAutoCatchException", false);
		set("com.briralix.analytics.air.AeFunction", "mHasInit", false);
	}

	/**
	 * Works only on static fields because the target object is null; for primitive fields the
	 * value is unwrapped.
	 */
	private static void set(String type, String name, Object value) throws Exception {
		Field field = Class.forName(type).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Creates LocationService as Android would and hands its binder to whoever binds it; the user grants location. */
	public static LocationService startLocationService() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		// onBind is called with no intent.
		IBinder binder = service.onBind(null);
		// Registering the binder for this component makes a later bindService call connect to this
		// service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), binder);
		return service;
	}

	/** Every record of the type in the collector's uploads, oldest first. */
	public static List<JSONObject> records(String type) {
		List<JSONObject> records = new ArrayList<JSONObject>();
		for (JSONObject upload : uploads()) {
			// An upload with no records of the type adds nothing, because optJSONArray gives null
			// and the loop does not run.
			JSONArray array = upload.optJSONObject("body").optJSONArray(type);
			for (int i = 0; array != null && i < array.length(); i++) {
				records.add(array.optJSONObject(i));
			}
		}
		return records;
	}

	public static List<JSONObject> uploads() {
		List<JSONObject> uploads = new ArrayList<JSONObject>();
		// The loop iterates a copy taken by toArray, so bodies the collector adds meanwhile do not
		// disturb it.
		for (String body : AnalyticsServices.uploads.toArray(new String[0])) {
			try {
				uploads.add(new JSONObject(body));
			} catch (JSONException e) {
				// A body that is not JSON fails the test, with the body as the message.
				throw new AssertionError(body, e);
			}
		}
		return uploads;
	}
}
