/*
 * Static analytics agent that turns app calls into JSON records: events, errors, level changes,
 * payments, virtual currency, items and missions. Each record carries the stored session id, the
 * user id and the profile that SharedPreferencesUtil keeps under user_info. Every record follows
 * the same path: it is wrapped under a key naming its type, its string is handed to a new
 * LogWriterThread, and logCount is bumped under logCountMutex; once the count passes
 * Constants.BATCH_SIZE, a LogFlushThread is started. Page begin and end start SessionInitThread
 * and SessionEndThread, and every worker thread receives the same mutex object. Timed events keep
 * begin times and key-value data in two static maps until the matching end call works out a
 * duration in seconds.
 */
package com.briralix.analytics;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.talvirex.mobile.sharedlib.LocationWatcher;
import com.talvirex.mobile.sharedlib.Sharedlib;
import com.briralix.analytics.thread.LogFlushThread;
import com.briralix.analytics.thread.LogWriterThread;
import com.briralix.analytics.thread.SessionEndThread;
import com.briralix.analytics.thread.SessionInitThread;
import com.briralix.analytics.util.Constants;
import com.briralix.analytics.util.Logger;
import com.briralix.analytics.util.SharedPreferencesUtil;
import com.briralix.analytics.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Entry point of the analytics agent.
 */
public class AeAgent {

	/**
	 * Written to the debug log by init.
	 */
	public static final String VERSION = "1.0.1";

	/**
	 * Begin times in whole seconds since the epoch, keyed by the event name built from category,
	 * action and optionally label and value. An entry lives from a begin call until the matching
	 * end call removes it, and the map holds at most Constants.TIMED_EVENT_SIZE pending names.
	 */
	private static Map<String, Long> eventBeginTime = new ConcurrentHashMap<String, Long>();
	/**
	 * Key-value data given to onKVEventBegin, keyed by category_action and taken out by
	 * onKVEventEnd together with the begin time.
	 */
	private static Map<String, Map<String, Object>> eventBeginData = new ConcurrentHashMap<String, Map<String, Object>>();
	/**
	 * Read when trackPageBegin creates SessionInitThread, so a change made through
	 * setSessionTimeout only affects page begins that come after it.
	 */
	private static long sessionTimeoutSeconds = Constants.SESSION_TIMEOUT_SECONDS;
	/**
	 * Number of records handed to writer threads since the last flush; it is read, bumped and
	 * reset only inside blocks synchronized on logCountMutex.
	 */
	private static int logCount = 0;
	private static Object logCountMutex = new Object();

	/**
	 * Lock object handed to every session, writer and flush thread so those workers share one
	 * monitor; AeAgent itself never synchronizes on it.
	 */
	private static Object mutex = new Object();

	/**
	 * Set by enableAutoCatchException and never cleared in this class; checked on every
	 * trackPageBegin.
	 */
	private static boolean isAutoCatchException = false;
	/**
	 * Initialization
	 * 
	 * @param ctx
	 *            the context of the application
	 */
	public static void init(final Context ctx) {
		// An Activity context has its setup posted to the UI thread. runOnUiThread runs the
		// runnable at once when the caller is already on the UI thread and later otherwise, so
		// init called from a background thread can return before Sharedlib is set up. Other
		// contexts are set up inline on the calling thread.
		if (ctx instanceof Activity) {
			final Activity activity = (Activity) ctx;

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Sharedlib.init(ctx);
					// The server address is replaced only when Sharedlib reports an AEDomain
					// property other than the empty string; otherwise Constants.SERVER_URL keeps
					// its current value.
					if (!"".equals(Sharedlib.getInstance().getProperty("AEDomain"))) {
						Constants.SERVER_URL=Sharedlib.getInstance().getProperty("AEDomain");
					}
				}
			});
		} else {
			Sharedlib.init(ctx);
			if (!"".equals(Sharedlib.getInstance().getProperty("AEDomain"))) {
				Constants.SERVER_URL=Sharedlib.getInstance().getProperty("AEDomain");
			}
		}
		// Runs right after the setup is posted, so this line can be logged before the posted setup
		// has run.
		Log.d("AeAgent", "AeAgent Version: " + VERSION);
	}

	public static void openAELog() {
		// Turns on the agent's own Logger output; nothing in this class turns it off again.
		Logger.setDebug(true);
	}

	@Deprecated
	public static void startSession(Context ctx){
		// The page name is the package name, a dot and the activity's local class name; for
		// example, com.example.game with MainActivity gives com.example.game.MainActivity. A
		// context that is not an Activity is tracked with an empty page name.
		String pageName="";
		if(ctx instanceof Activity){
				pageName= new StringBuilder().append(ctx.getApplicationInfo().packageName).append(".").append(((Activity)ctx).getLocalClassName()).toString();
		}
		AeAgent.trackPageBegin(ctx, pageName);
	}

	
	@Deprecated
	public static void endSession(Context ctx){
		String pageName="";
		if(ctx instanceof Activity){
				// Builds the page name the same way as startSession, so the begin and end calls
				// made from one activity carry the same name.
				pageName= new StringBuilder().append(ctx.getApplicationInfo().packageName).append(".").append(((Activity)ctx).getLocalClassName()).toString();
		}
		AeAgent.trackPageEnd(ctx, pageName);
	}
	
	/**
	 * Called when a session is started.
	 * 
	 * @param ctx
	 *            the context of the application
	 */
	public static void trackPageBegin(final Context ctx, String pageName) {
		try {
			// Session start work runs on its own thread with the timeout current at this moment,
			// so this call returns without waiting for it.
			new Thread(new SessionInitThread(ctx, mutex, sessionTimeoutSeconds)).start();

			Sharedlib.getInstance().getRealLocation(new LocationWatcher() {

				@Override
				public void onLocationReceived(Location location) {
					// Only fixes with positive accuracy and positive longitude are stored; any
					// other fix, such as one with zero accuracy, leaves the last saved accuracy,
					// lat and lng in place. The doubles are narrowed to float before they are
					// saved.
					if (location.getAccuracy() > 0 && location.getLongitude() > 0) {
						SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(ctx);
						util.putFloat("location_accuracy", location.getAccuracy());
						util.putFloat("lat", (float) location.getLatitude());
						util.putFloat("lng", (float) location.getLongitude());
					}

				}
			});
			if (isAutoCatchException) {
				// The handler gets the page name of this call and is installed on whichever thread
				// called trackPageBegin; each later page begin on that thread installs it again.
				AeExceptionHandler eh = AeExceptionHandler.getInstance(ctx, pageName).init();
				Thread.currentThread().setUncaughtExceptionHandler(eh);
			}
		} catch (Exception ex) {
			// Any exception from starting the thread, from the location request or from handler
			// setup is logged as a warning and swallowed, so the caller never sees a failure.
			Logger.w("error while init for start session.", ex);
		}
	}

	/**
	 * Called when a session is ended.
	 * 
	 * @param ctx
	 *            the context of the application
	 */
	public static void trackPageEnd(final Context ctx, String pageName) {
		try {
			// Session end runs on its own thread with the page name; a failure to start it is
			// logged, not thrown.
			new Thread(new SessionEndThread(ctx, mutex, pageName)).start();
		} catch (Exception ex) {
			Logger.e("error while end session", ex);
		}
	}

	/**
	 * Set a userId for this user.
	 * 
	 * @param ctx
	 *            the context of the application
	 * @param userId
	 *            the id of this user
	 */
	public static void setUserId(Context ctx, String userId) {
		try {
			// Null or empty ids are ignored and leave the stored id unchanged.
			if (!StringUtil.isEmpty(userId)) {
				SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
				String nowId = state.getString("user_id");
				state.putString("user_id", userId);
				// Switching to a different id resets the stored profile to an empty JSON object,
				// so the new user does not inherit the old user's fields or level; setting the
				// same id again keeps them. For example, stored "a" with level 5 followed by
				// setUserId "b" leaves user_info as {}, and a later setLevel 3 logs level_up with
				// no old_level.
				if (!userId.equals(nowId)) {
					state.putString("user_info", "{}");
				}
			}
		} catch (Exception ex) {
			Logger.w("error while set user id.", ex);
		}
	}

	/**
	 * Set user information. The key will be distinguished with case sensitive.
	 * 
	 * @param ctx
	 *            the context of the application
	 * @param userInfo
	 *            need map<String,String>, key and value pair for user
	 *            information. the key will be distinguished with case
	 *            sensitive.
	 * 
	 */
	public static void setUserInfo(Context ctx, HashMap<String, String> userInfo) {
		try {
			if (userInfo != null) {
				SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
				String oldJsonInfo = state.getString("user_info");
				// An absent profile, or one that is only an empty object, is replaced by the given
				// map as it is, and any level in the map counts as an upgrade from 0.
				if (StringUtil.isEmpty(oldJsonInfo) || "{}".equals(oldJsonInfo)) {
					// The profile is saved before the level is parsed. A level that is not an
					// integer therefore still saves the profile, but Integer.valueOf throws a
					// NumberFormatException, which the outer catch logs, and no level_up record is
					// made.
					state.putString("user_info", new JSONObject(userInfo).toString());

					int level = 0;
					if (userInfo.containsKey("level")) {
						level = Integer.valueOf(userInfo.get("level"));
					}
					// Only non-negative levels trigger upgradeLevel. containsKey is checked again
					// because level defaults to 0 when the key is absent, and that default must
					// not log an upgrade.
					if (level >= 0 && userInfo.containsKey("level")) {
						upgradeLevel(ctx, level, 0);
					}
				} else {
					// An existing profile is merged: each given key overwrites the stored one, and
					// stored keys not present in userInfo are kept.
					HashMap<String, String> map = StringUtil.parseJSON2Map(oldJsonInfo);
					int nowlevel = 0;
					if (map.containsKey("level")) {
						nowlevel = Integer.valueOf(map.get("level"));
					}
					Set<String> keys = userInfo.keySet();
					int level = 0;
					for (String key : keys) {
						if ("level".equals(key)) {
							level = Integer.valueOf(userInfo.get("level"));
						}
						map.put(key, userInfo.get(key));
					}

					// The merged profile is saved before upgradeLevel runs, so appendUserInfo
					// inside it reads the new level. For example, stored level 2 with a new level
					// 4 saves 4 and logs level_up with old_level 2, while a new level 1 saves 1
					// but logs nothing.
					state.putString("user_info", new JSONObject(map).toString());
					// if add new level, check upgrade request
					if (level >= nowlevel && userInfo.containsKey("level")) {
						// An equal level also passes the check, so sending the current level again
						// logs another level_up record.
						upgradeLevel(ctx, level, nowlevel);
					}
				}
			}
		} catch (Exception ex) {
			Logger.w("error while setUserInfo id.", ex);
		}
	}

	/**
	 * if not user id, should call setUserId to set up a user id first
	 * 
	 * @param ctx
	 * @param level
	 */
	public static void setLevel(Context ctx, int level) {
		// Same save-then-upgrade flow as setUserInfo, but for the level key alone. The level is
		// stored as a string inside the user_info JSON, and upgradeLevel runs after the save so
		// that its record carries the new level.
		try {
			SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
			String oldJsonInfo = state.getString("user_info");
			if (StringUtil.isEmpty(oldJsonInfo) || "{}".equals(oldJsonInfo)) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("level", String.valueOf(level));
				state.putString("user_info", new JSONObject(map).toString());

				// A negative level on an empty profile is saved but logs no level_up.
				if (level >= 0) {
					upgradeLevel(ctx, level, 0);
				}

			} else {
				HashMap<String, String> map = StringUtil.parseJSON2Map(oldJsonInfo);
				int nowlevel = 0;

				if (map.containsKey("level")) {
					// A stored level that is not an integer throws here, before anything is saved,
					// and the catch only logs a warning.
					nowlevel = Integer.valueOf(map.get("level"));
				}
				map.put("level", String.valueOf(level));

				state.putString("user_info", new JSONObject(map).toString());
				// if add new level, check upgrade request
				if (level >= nowlevel) {
					// As in setUserInfo, an equal level also passes; for example, stored 3
					// followed by setLevel 3 logs level_up with old_level 3.
					upgradeLevel(ctx, level, nowlevel);
				}

			}
		} catch (Exception ex) {
			Logger.w("error while setLevel id.", ex);
		}
	}

	/**
	 * Define the time interval of session. Only positive values are accepted;
	 * the default is 30 seconds.
	 * 
	 * @param interval
	 *            session timeout in seconds
	 */
	public static void setSessionTimeout(int interval) {
		// Zero and negative values are rejected with an error log, and the previous timeout is
		// kept.
		if (interval > 0) {
			sessionTimeoutSeconds = interval;
		} else {
			Logger.e("illeage interval: " + interval);
		}
	}

	/**
	 * <ul>
	 * <b>Note</b>
	 * <li>When you kill the app,you should call this method to post the event.</li>
	 * </ul>
	 * 
	 * @param ctx
	 *            the context of the application
	 */
	public static void onKillProcess(Context ctx) {
		// Goes through the deprecated endSession, so the page name comes from the context's
		// activity class, or is empty for other contexts.
		endSession(ctx);
	}

	/**
	 * log an event
	 * 
	 * @param ctx
	 *            the context of the application
	 * @param category
	 *            user behaviors event：
	 *            <ul>
	 * 
	 *            <li>Level completed</li>
	 * 
	 *            <li>Character chosen</li>
	 * 
	 *            <li>Page/stage opened</li>
	 * 
	 *            <li>Tutorial started/completed</li>
	 * 
	 *            <li>Weapons bought</li>
	 *            </ul>
	 * @param action
	 *            the detail event
	 */
	public static void onEvent(Context ctx, String category, String action) {
		// Passes null label and value, so every call of this form logs the "label or value is
		// empty" warning before the event is recorded.
		onEvent(ctx, category, action, null, null);
	}

	public static void onEvent(Context ctx, String category, String action, String label, String value) {
		// A duration of 0 means no duration field is written.
		onEventDuration(ctx, category, action, label, value, 0);
	}

	public static void onKVEvent(Context ctx, String category, String action, Map<String, Object> kv) {
		onKVEventDuration(ctx, category, action, kv, 0);
	}

	public static void onEventDuration(Context ctx, String category, String action, long durationSecond) {
		onEventDuration(ctx, category, action, null, null, durationSecond);
	}

	/**
	 * log an event with a duration
	 * 
	 * @param ctx
	 *            Context
	 * @param category
	 *            category
	 * @param action
	 *            action
	 * @param label
	 * @param value
	 * @param durationSecond
	 *            duration in seconds, only logged if positive
	 */
	public static void onEventDuration(Context ctx, String category, String action, String label, String value, long durationSecond) {
		Map<String, Object> kv = null;
		// kv is built only when both label and value are non-empty; if either is missing, the pair
		// is dropped and the event is still logged without kv. For example, label "map" with value
		// "" gives a null kv.
		if (!StringUtil.isEmpty(label) && !StringUtil.isEmpty(value)) {
			kv = new HashMap<String, Object>();
			kv.put(label, value);
		} else {
			Logger.w("label or value is empty.");
		}
		onKVEventDuration(ctx, category, action, kv, durationSecond);
	}

	/**
	 * mark the start of an event
	 * 
	 * @param ctx
	 *            Context
	 * @param category
	 *            category
	 * @param action
	 *            action
	 */
	public static void onEventBegin(Context ctx, String category, String action) {
		onEventBegin(ctx, category, action, null, null);
	}

	/**
	 * mark the start of an event
	 * 
	 * @param ctx
	 *            Context
	 * @param category
	 *            category
	 * @param action
	 *            action
	 * @param label
	 * @param value
	 */
	public static void onEventBegin(Context ctx, String category, String action, String label, String value) {
		if (!StringUtil.isEmpty(category) && !StringUtil.isEmpty(action)) {
			// Category and action are joined with an underscore, then label, an underscore and
			// value are appended with no separator before label; for example, "level", "play",
			// "map", "3" gives level_playmap_3. onEventEnd must be called with the same four
			// values to find this entry.
			String eventName = category + "_" + action;
			if (!StringUtil.isEmpty(label) && !StringUtil.isEmpty(value)) {
				eventName = eventName + label + "_" + value;
			}
			if (eventBeginTime == null) {
				eventBeginTime = new ConcurrentHashMap<String, Long>();
			}

			// Once TIMED_EVENT_SIZE names are pending, further begins are dropped with a warning,
			// including a repeat of a name that is already pending. Below the cap, a repeat
			// overwrites the earlier begin time.
			if (eventBeginTime.size() < Constants.TIMED_EVENT_SIZE) {
				// Begin times are whole seconds, so the durations computed later are truncated to
				// seconds.
				eventBeginTime.put(eventName, new Date().getTime() / 1000);
			} else {
				Logger.w("too much event start without end.");
			}
		} else {
			Logger.e("category or action cannot be empty.");
		}
	}

	/**
	 * mark the end of an event and log it with its duration
	 * 
	 * @param ctx
	 *            Context
	 * @param category
	 *            category
	 * @param action
	 *            action
	 */
	public static void onEventEnd(Context ctx, String category, String action) {
		onEventEnd(ctx, category, action, null, null);
	}

	/**
	 * mark the end of an event and log it with its duration
	 * 
	 * @param ctx
	 *            Context
	 * @param category
	 *            category
	 * @param action
	 *            action
	 * @param label
	 * @param value
	 */
	public static void onEventEnd(Context ctx, String category, String action, String label, String value) {
		if (!StringUtil.isEmpty(category) && !StringUtil.isEmpty(action)) {
			String eventName = category + "_" + action;
			if (!StringUtil.isEmpty(label) && !StringUtil.isEmpty(value)) {
				eventName = eventName + label + "_" + value;
			}
			Long beginTime = null;
			if (eventBeginTime != null) {
				beginTime = eventBeginTime.get(eventName);
			}
			if (beginTime != null) {
				// The entry is removed before the event is logged, so each begin is matched by at
				// most one end.
				eventBeginTime.remove(eventName);
				// For example, a begin at 1000 s and an end at 1065 s gives 65. A begin and end
				// within the same second give 0, which onKVEventDuration treats as no duration.
				long duration = new Date().getTime() / 1000 - beginTime;
				// Label and value go on to onEventDuration, which turns them back into a one-pair
				// kv map.
				onEventDuration(ctx, category, action, label, value, duration);
			} else {
				// An end with no begin time, because the event was never begun, was already ended
				// or was dropped at the cap, logs an error and records nothing.
				Logger.e("cannot find event start time.");
			}
		} else {
			Logger.e("category or action cannot be empty.");
		}
	}

	/**
	 * KEY-VALUE event
	 * 
	 * @param ctx
	 *            the context of the application
	 * @param category
	 *            user behaviors event：
	 *            <ul>
	 * 
	 *            <li>Level completed</li>
	 * 
	 *            <li>Character chosen</li>
	 * 
	 *            <li>Page/stage opened</li>
	 * 
	 *            <li>Tutorial started/completed</li>
	 * 
	 *            <li>Weapons bought</li>
	 *            </ul>
	 * @param action
	 *            the detail event
	 * @param kv
	 *            the key-value Map<String,Object>
	 * @param duration
	 *            duration in seconds, only logged if positive
	 */
	public static void onKVEventDuration(Context ctx, String category, String action, Map<String, Object> kv,long duration) {
		try {
			if (!StringUtil.isEmpty(category) && !StringUtil.isEmpty(action)) {
				SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
				// sid is read from preferences on every call, so each record carries whatever
				// session id is stored at that moment.
				String nowSessionId = state.getString("sid");

				JSONObject json = new JSONObject();

				json.put("sid", nowSessionId);
				json.put("category", category);
				json.put("action", action);
				// time is in epoch milliseconds, unlike the begin times, which are in seconds.
				json.put("time", new Date().getTime());

				if (kv != null) {
					json.put("kv", new JSONObject(kv));
				}
				if (duration > 0) {
					json.put("duration", duration);
				}
				// Each record is wrapped in an outer object whose single key names its type: event
				// here, and error, level_up, charge_request and others in the methods below.
				JSONObject entry = new JSONObject();

				// appendUserInfo adds level and uif from the stored profile to this same json
				// object.
				entry.put("event", appendUserInfo(ctx, json));

				// The writer is started before the count is bumped. Because the test is logCount >
				// BATCH_SIZE, with a BATCH_SIZE of n the flush thread starts on the n+1th record
				// since the last reset, and the count then returns to 0.
				new Thread(new LogWriterThread(ctx, mutex, entry.toString())).start();
				// The bump, the test and the reset sit under one lock, so two concurrent callers
				// cannot both act on the same count.
				synchronized (logCountMutex) {
					logCount++;
					if (logCount > Constants.BATCH_SIZE) {
						new Thread(new LogFlushThread(ctx, mutex)).start();
						logCount = 0;
					}
				}
			} else {
				Logger.e("category or action cannot be empty.");
			}
		} catch (Exception ex) {
			// JSON errors and anything thrown while reading preferences are logged as a warning;
			// the event is lost and logCount is not bumped.
			Logger.w("error while log event", ex);
		}
	}

	/**
	 * KEY-VALUE event
	 * 
	 * @param ctx
	 *            the context of the application
	 * @param category
	 *            user behaviors event：
	 *            <ul>
	 * 
	 *            <li>Level completed</li>
	 * 
	 *            <li>Character chosen</li>
	 * 
	 *            <li>Page/stage opened</li>
	 * 
	 *            <li>Tutorial started/completed</li>
	 * 
	 *            <li>Weapons bought</li>
	 *            </ul>
	 * @param action
	 *            the detail event
	 * @param kv
	 *            the key-value Map<String,Object>
	 */
	public static void onKVEventBegin(Context ctx, String category, String action, Map<String, Object> kv) {
		if (!StringUtil.isEmpty(category) && !StringUtil.isEmpty(action)) {
			// KV timed events are keyed on category_action only, without label or value. That is
			// the same key onEventBegin uses without a label, so either end call can consume a
			// begin time set by the other.
			String eventName = category + "_" + action;
			if (eventBeginTime == null) {
				eventBeginTime = new ConcurrentHashMap<String, Long>();
			}

			// The same cap on pending begin times applies as in onEventBegin.
			if (eventBeginTime.size() < Constants.TIMED_EVENT_SIZE) {
				eventBeginTime.put(eventName, new Date().getTime() / 1000);
			} else {
				Logger.w("too much event start without end.");
			}

			if (eventBeginData == null) {
				eventBeginData = new ConcurrentHashMap<String, Map<String, Object>>();
			}

			// The kv map is kept even when the begin time was dropped at the cap; that data is
			// only taken out by a matching end that finds a begin time. A begin without data
			// drops what an earlier begin left.
			if (kv != null) {
				eventBeginData.put(eventName, kv);
			} else {
				eventBeginData.remove(eventName);
			}
		} else {
			Logger.e("category or action cannot be empty.");
		}
	}

	/**
	 * KEY-VALUE event
	 * 
	 * @param ctx
	 *            the context of the application
	 * @param category
	 *            user behaviors event：
	 *            <ul>
	 * 
	 *            <li>Level completed</li>
	 * 
	 *            <li>Character chosen</li>
	 * 
	 *            <li>Page/stage opened</li>
	 * 
	 *            <li>Tutorial started/completed</li>
	 * 
	 *            <li>Weapons bought</li>
	 *            </ul>
	 * @param action
	 *            the detail event
	 */
	public static void onKVEventEnd(Context ctx, String category, String action) {
		if (!StringUtil.isEmpty(category) && !StringUtil.isEmpty(action)) {
			String eventName = category + "_" + action;
			Long beginTime = null;
			if (eventBeginTime != null) {
				beginTime = eventBeginTime.get(eventName);
			}
			if (beginTime != null) {
				eventBeginTime.remove(eventName);
				// The duration is in whole seconds as in onEventEnd. The map stored at begin is
				// logged as it is now, so any change the caller made to it after begin shows up in
				// the record.
				long duration = new Date().getTime() / 1000 - beginTime;
				Map<String, Object> kv = null;
				if (eventBeginData != null) {
					kv = eventBeginData.get(eventName);
					eventBeginData.remove(eventName);
				}

				// kv is null when the begin call had no data.
				onKVEventDuration(ctx, category, action, kv, duration);
			} else {
				Logger.e("cannot find event start time.");
			}
		} else {
			Logger.e("category or action cannot be empty.");
		}
	}

	/**
	 * log error
	 * 
	 * @param ctx
	 * @param error
	 *            the error detail
	 */
	public static void reportError(Context ctx, String error) {
		// An empty type means no type field is written.
		reportError(ctx, error, "");
	}

	/**
	 * log error
	 * 
	 * @param ctx
	 * @param error
	 *            the error detail
	 * @param type
	 */
	public static void reportError(Context ctx, String error, String type) {
		try {
			// Null or empty error text is rejected with an error log, and nothing is written.
			if (!StringUtil.isEmpty(error)) {
				SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
				String nowSessionId = state.getString("sid");

				JSONObject json = new JSONObject();
				json.put("sid", nowSessionId);

				json.put("time", new Date().getTime());
				json.put("error", error);
				if (!StringUtil.isEmpty(type)) {
					json.put("type", type);
				}
				JSONObject entry = new JSONObject();

				// Wrapped under the key error; from here on, the same writer and batch path as
				// events.
				entry.put("error", appendUserInfo(ctx, json));

				new Thread(new LogWriterThread(ctx, mutex, entry.toString())).start();
				synchronized (logCountMutex) {
					logCount++;
					if (logCount > Constants.BATCH_SIZE) {
						new Thread(new LogFlushThread(ctx, mutex)).start();
						logCount = 0;
					}
				}
			} else {
				Logger.e("error cannot be null.");
			}
		} catch (Exception ex) {
			Logger.w("error while log error", ex);
		}
	}

	/**
	 * @param ctx
	 *            current view context
	 * @param type
	 * @param ex
	 *            Exception
	 */
	public static void reportError(Context ctx, String type, Throwable ex) {
		// The stack trace string becomes the error text. This overload takes type before the
		// Throwable, while the String overload takes the error text before type.
		AeAgent.reportError(ctx, StringUtil.getStackTraceAsString(ex), type);
	}

	/**
	 * @param ctx
	 *            current view context
	 * @param ex
	 *            Exception
	 */
	public static void reportError(Context ctx, Throwable ex) {
		AeAgent.reportError(ctx, StringUtil.getStackTraceAsString(ex));
	}

	/**
	 * flush the log in cache
	 * 
	 * @param ctx
	 */
	public static void flush(Context ctx) {
		synchronized (logCountMutex) {
			// A flush starts every time, even when nothing has been counted, and the counter
			// restarts, so the next automatic flush is BATCH_SIZE+1 records away.
			new Thread(new LogFlushThread(ctx, mutex)).start();
			logCount = 0;
		}
	}

	/******** level **********/
	private static void upgradeLevel(Context ctx, int level, int oldLevel) {
		try {
			SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
			// The record holds only sid, time and user_id. The new level arrives through
			// appendUserInfo from user_info, which every caller saves before calling this method.
			String nowSessionId = state.getString("sid");
			String account = state.getString("user_id");

			if (StringUtil.isEmpty(account)) {
				// A missing user id is recorded as "0" with a warning; the payment, currency, item
				// and mission records below use the same fallback.
				account = "0";
				Logger.w("cannot get userId when call upgradeLevel, setUserId default 0");
			}

			JSONObject json = new JSONObject();
			json.put("sid", nowSessionId);

			json.put("time", new Date().getTime());

			json.put("user_id", account);

			// old_level is left out when the previous level is 0 or less, so a first level set
			// from an empty profile carries no old_level.
			if (oldLevel > 0) {
				json.put("old_level", oldLevel);
			}

			JSONObject entry = new JSONObject();

			entry.put("level_up", appendUserInfo(ctx, json));

			new Thread(new LogWriterThread(ctx, mutex, entry.toString())).start();
			synchronized (logCountMutex) {
				logCount++;
				if (logCount > Constants.BATCH_SIZE) {
					new Thread(new LogFlushThread(ctx, mutex)).start();
					logCount = 0;
				}
			}
		} catch (Exception ex) {
			Logger.w("error while log upgradeLevel", ex);
		}
	}

	/******** payment ************/

	public static void onChargeRequest(Context ctx, String orderId, String orderName, int currencyAmount, int currencyType, int virtuaCurrencyAmount, int paymentType) {
		CurrencyType type;
		// Codes map as 0 to CNY, 1 to USD and 2 to EUR; any other code, such as 7, falls back to
		// CNY.
		switch (currencyType) {
		case 0:
			type = CurrencyType.CNY;
			break;
		case 1:
			type = CurrencyType.USD;
			break;
		case 2:
			type = CurrencyType.EUR;
			break;
		default:
			type = CurrencyType.CNY;
			break;
		}

		PaymentType pay;
		// Codes map as 0 to TENPAY, 1 to ALIPAY, 2 to PAYPAL, 3 to ONLINE_BANKING and 4 to CREDIT;
		// any other code becomes OTHER.
		switch (paymentType) {
		case 0:
			pay = PaymentType.TENPAY;
			break;
		case 1:
			pay = PaymentType.ALIPAY;
			break;
		case 2:
			pay = PaymentType.PAYPAL;
			break;
		case 3:
			pay = PaymentType.ONLINE_BANKING;
			break;
		case 4:
			pay = PaymentType.CREDIT;
			break;
		default:
			pay = PaymentType.OTHER;
			break;
		}

		onChargeRequest(ctx, orderId, orderName, currencyAmount, type, virtuaCurrencyAmount, pay);

	}

	public static void onChargeRequest(Context ctx, String orderId, String orderName, int currencyAmount, CurrencyType currencyType, int virtuaCurrencyAmount,
			PaymentType paymentType) {
		try {
			// Only orderId is checked. A null currencyType or paymentType throws at toString
			// below, the catch logs it, and no record is written.
			if (checkNotNull(orderId)) {
				SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
				String nowSessionId = state.getString("sid");
				String account = state.getString("user_id");

				if (StringUtil.isEmpty(account)) {
					account = "0";
					Logger.w("cannot get userId when call onChargeRequest, setUserId default 0");
				}

				JSONObject json = new JSONObject();
				json.put("sid", nowSessionId);

				json.put("time", new Date().getTime());

				json.put("user_id", account);

				json.put("order_id", orderId);
				json.put("order_name", orderName);
				json.put("currency_amount", currencyAmount);
				json.put("currency_type", currencyType.toString());
				json.put("vc_amount", virtuaCurrencyAmount);
				json.put("payment_type", paymentType.toString());

				JSONObject entry = new JSONObject();

				entry.put("charge_request", appendUserInfo(ctx, json));

				new Thread(new LogWriterThread(ctx, mutex, entry.toString())).start();
				synchronized (logCountMutex) {
					logCount++;
					if (logCount > Constants.BATCH_SIZE) {
						new Thread(new LogFlushThread(ctx, mutex)).start();
						logCount = 0;
					}
				}
			} else {
				Logger.e("orderId cannot be null onChargeRequest.");
			}
		} catch (Exception ex) {
			Logger.w("error while log onChargeRequest", ex);
		}
	}

	public static void onChargeSuccess(Context ctx, String orderId) {
		try {
			if (checkNotNull(orderId)) {
				SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
				String nowSessionId = state.getString("sid");
				String account = state.getString("user_id");

				if (StringUtil.isEmpty(account)) {
					account = "0";
					Logger.w("cannot get userId when call onChargeSuccess, setUserId default 0");
				}

				JSONObject json = new JSONObject();
				json.put("sid", nowSessionId);

				json.put("time", new Date().getTime());

				json.put("user_id", account);
				json.put("order_id", orderId);

				JSONObject entry = new JSONObject();

				entry.put("charge_success", appendUserInfo(ctx, json));

				new Thread(new LogWriterThread(ctx, mutex, entry.toString())).start();
				// Unlike the other records, a charge success always starts a flush and resets the
				// counter, whatever the count and BATCH_SIZE.
				synchronized (logCountMutex) {
					logCount++;
					new Thread(new LogFlushThread(ctx, mutex)).start();
					logCount = 0;
				}
			} else {
				Logger.e("orderId cannot be null onChargeSuccess.");
			}
		} catch (Exception ex) {
			Logger.w("error while log onChargeSuccess", ex);
		}
	}

	public static void onVCReward(Context ctx, int virtuaCurrencyAmount, String reason) {
		onVCReward(ctx, virtuaCurrencyAmount, reason, null);
	}

	public static void onVCReward(Context ctx, int virtuaCurrencyAmount, String reason, String type) {
		try {
			// Only reason is required; the amount is not checked and may be zero or negative.
			if (checkNotNull(reason)) {
				SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
				String nowSessionId = state.getString("sid");
				String account = state.getString("user_id");

				if (StringUtil.isEmpty(account)) {
					account = "0";
					Logger.w("cannot get userId when call onVCReward, setUserId default 0");
				}

				JSONObject json = new JSONObject();
				json.put("sid", nowSessionId);

				json.put("time", new Date().getTime());

				json.put("user_id", account);

				json.put("reason", reason);
				json.put("vc_amount", virtuaCurrencyAmount);

				if (!StringUtil.isEmpty(type)) {
					json.put("type", type);
				}

				JSONObject entry = new JSONObject();

				entry.put("vc_reward", appendUserInfo(ctx, json));

				new Thread(new LogWriterThread(ctx, mutex, entry.toString())).start();
				synchronized (logCountMutex) {
					logCount++;
					if (logCount > Constants.BATCH_SIZE) {
						new Thread(new LogFlushThread(ctx, mutex)).start();
						logCount = 0;
					}
				}
			} else {
				Logger.e("reason cannot be null onVCReward.");
			}
		} catch (Exception ex) {
			Logger.w("error while log onVCReward", ex);
		}
	}

	public static void onPurchase(Context ctx, String item, int numbers, int totalPriceInVC) {
		onPurchase(ctx, item, numbers, totalPriceInVC, null);
	}

	public static void onPurchase(Context ctx, String item, int numbers, int totalPriceInVC, String order) {
		try {
			// Only item is required; the count and the price are not checked.
			if (checkNotNull(item)) {
				SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
				String nowSessionId = state.getString("sid");
				String account = state.getString("user_id");
				if (StringUtil.isEmpty(account)) {
					account = "0";
					Logger.w("cannot get userId when call onPurchase, setUserId default 0");
				}

				JSONObject json = new JSONObject();
				json.put("sid", nowSessionId);

				json.put("time", new Date().getTime());

				json.put("user_id", account);

				json.put("item", item);
				json.put("number", numbers);
				json.put("total_vc_amount", totalPriceInVC);

				// The order id is optional and is written only when non-empty.
				if (!StringUtil.isEmpty(order)) {
					json.put("order_id", order);
				}

				JSONObject entry = new JSONObject();

				entry.put("purchase", appendUserInfo(ctx, json));

				new Thread(new LogWriterThread(ctx, mutex, entry.toString())).start();
				synchronized (logCountMutex) {
					logCount++;
					if (logCount > Constants.BATCH_SIZE) {
						new Thread(new LogFlushThread(ctx, mutex)).start();
						logCount = 0;
					}
				}
			} else {
				Logger.e("item cannot be null onPurchase.");
			}
		} catch (Exception ex) {
			Logger.w("error while log onPurchase", ex);
		}
	}

	public static void onItemUse(Context ctx, String item) {
		// A single use is recorded as number 1.
		onItemUse(ctx, item, 1);
	}

	public static void onItemUse(Context ctx, String item, int number) {
		try {
			if (checkNotNull(item)) {
				SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
				String nowSessionId = state.getString("sid");
				String account = state.getString("user_id");

				if (StringUtil.isEmpty(account)) {
					account = "0";
					Logger.w("cannot get userId when call onItemUse, setUserId default 0");
				}

				JSONObject json = new JSONObject();
				json.put("sid", nowSessionId);

				json.put("time", new Date().getTime());

				json.put("user_id", account);

				json.put("item", item);
				json.put("number", number);

				JSONObject entry = new JSONObject();

				entry.put("item_use", appendUserInfo(ctx, json));

				new Thread(new LogWriterThread(ctx, mutex, entry.toString())).start();
				synchronized (logCountMutex) {
					logCount++;
					if (logCount > Constants.BATCH_SIZE) {
						new Thread(new LogFlushThread(ctx, mutex)).start();
						logCount = 0;
					}
				}
			} else {
				Logger.e("item cannot be null onItemUse.");
			}
		} catch (Exception ex) {
			Logger.w("error while log onItemUse", ex);
		}
	}

	public static void onMissionBegin(Context ctx, String mission) {
		try {
			// Only mission is required; the record is wrapped under mission_start.
			if (checkNotNull(mission)) {
				SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
				String nowSessionId = state.getString("sid");
				String account = state.getString("user_id");

				if (StringUtil.isEmpty(account)) {
					account = "0";
					Logger.w("cannot get userId when call onMissionBegin, setUserId default 0");
				}

				JSONObject json = new JSONObject();
				json.put("sid", nowSessionId);

				json.put("time", new Date().getTime());

				json.put("user_id", account);

				json.put("mission", mission);

				JSONObject entry = new JSONObject();

				entry.put("mission_start", appendUserInfo(ctx, json));

				new Thread(new LogWriterThread(ctx, mutex, entry.toString())).start();
				synchronized (logCountMutex) {
					logCount++;
					if (logCount > Constants.BATCH_SIZE) {
						new Thread(new LogFlushThread(ctx, mutex)).start();
						logCount = 0;
					}
				}
			} else {
				Logger.e("mission cannot be null onMissionBegin.");
			}
		} catch (Exception ex) {
			Logger.w("error while log onMissionBegin", ex);
		}
	}

	public static void onMissionSuccess(Context ctx, String mission) {
		try {
			if (checkNotNull(mission)) {
				SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
				String nowSessionId = state.getString("sid");
				String account = state.getString("user_id");

				if (StringUtil.isEmpty(account)) {
					account = "0";
					Logger.w("cannot get userId when call onMissionSuccess, setUserId default 0");
				}

				JSONObject json = new JSONObject();
				json.put("sid", nowSessionId);

				json.put("time", new Date().getTime());

				json.put("user_id", account);

				json.put("mission", mission);

				JSONObject entry = new JSONObject();

				entry.put("mission_success", appendUserInfo(ctx, json));

				new Thread(new LogWriterThread(ctx, mutex, entry.toString())).start();
				synchronized (logCountMutex) {
					logCount++;
					if (logCount > Constants.BATCH_SIZE) {
						new Thread(new LogFlushThread(ctx, mutex)).start();
						logCount = 0;
					}
				}
			} else {
				Logger.e("mission cannot be null onMissionSuccess.");
			}
		} catch (Exception ex) {
			Logger.w("error while log onMissionSuccess", ex);
		}
	}

	public static void onMissionFailed(Context ctx, String mission, String reason) {
		try {
			if (checkNotNull(mission)) {
				SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
				String nowSessionId = state.getString("sid");
				String account = state.getString("user_id");

				if (StringUtil.isEmpty(account)) {
					account = "0";
					Logger.w("cannot get userId when call onMissionFailed, setUserId default 0");
				}

				JSONObject json = new JSONObject();
				json.put("sid", nowSessionId);

				json.put("time", new Date().getTime());

				json.put("user_id", account);

				json.put("mission", mission);
				// reason is not checked. For a null reason, org.json's put removes the name, so
				// the key is absent from the record.
				json.put("reason", reason);

				JSONObject entry = new JSONObject();

				entry.put("mission_failed", appendUserInfo(ctx, json));

				new Thread(new LogWriterThread(ctx, mutex, entry.toString())).start();
				synchronized (logCountMutex) {
					logCount++;
					if (logCount > Constants.BATCH_SIZE) {
						new Thread(new LogFlushThread(ctx, mutex)).start();
						logCount = 0;
					}
				}
			} else {
				Logger.e("mission cannot be null onMissionFailed.");
			}
		} catch (Exception ex) {
			Logger.w("error while log onMissionFailed", ex);
		}
	}

	/**
	 * Returns false at the first null or empty argument and true otherwise, including when called
	 * with no arguments; each caller in this class passes a single value.
	 */
	private static boolean checkNotNull(String... args) {
		boolean result = true;
		for (String str : args) {
			if (StringUtil.isEmpty(str)) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Installs an uncaught exception handler on the calling thread in
	 * trackPageBegin.
	 */

	public static void enableAutoCatchException() {
		// Takes effect from the next trackPageBegin; threads where a handler is already installed
		// are not changed.
		isAutoCatchException = true;
	}

	/**
	 * Returns the same json object it was given, with stored profile fields added: a level key
	 * becomes an integer field named level on the record, and the other keys go into a nested uif
	 * object. For example, user_info {"level":"4","name":"k"} gives level 4 and uif {"name":"k"}.
	 * An empty or absent profile leaves json unchanged, while "{}" adds an empty uif.
	 */
	private static Object appendUserInfo(Context ctx, JSONObject json) {
		SharedPreferencesUtil state = SharedPreferencesUtil.getInstance(ctx);
		String oldJsonInfo = state.getString("user_info");

		if (!StringUtil.isEmpty(oldJsonInfo)) {
			// level is removed from the local map after it is copied, so it does not also appear
			// inside uif; the stored user_info string is not rewritten.
			HashMap<String, String> map = StringUtil.parseJSON2Map(oldJsonInfo);
			try {
				if (map.containsKey("level")) {
					// Integer.valueOf runs before uif is put, so a level that is not an integer
					// throws here, and the catch returns json without level or uif.
					json.put("level", Integer.valueOf(map.get("level")));
					map.remove("level");
				}
				json.put("uif", new JSONObject(map));
			} catch (Exception ex) {
				Logger.e("error while appendUserInfo log:", ex);
				return json;
			}
		}
		return json;
	}
}
