/*
 * Base intent service that routes each push intent by its action. Incoming messages are copied
 * into a string map, filled with user template values and passed to the subclass's
 * onMessageDelivered. Taps on notifications come back as FEEDBACK and open an app, a URL, the rich
 * media page or this app. Registration results update the stored token, and recoverable errors
 * schedule an alarm that returns as RETRY with exponential backoff. Backoff, token and remaining
 * chances live in PushPreference, so they persist across intents, which IntentService handles one
 * at a time. Subclasses supply onError and onMessageDelivered and may override the other on*
 * hooks.
 */
package com.pelvavia.android.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.PushPreference;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.register.RegisterManager;
import com.pelvavia.android.richmedia.RichMediaActivity;
import com.pelvavia.android.util.StrUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CoreMsgIntentService extends IntentService {

	// the max backoff is 3600s
	private static final int MAX_BACKOFF_MS = (int) TimeUnit.SECONDS.toMillis(3600);

	/**
	 * Used once to make TOKEN and again for the random jitter added to each registration retry
	 * delay.
	 */
	private static final Random sRandom = new SecureRandom();

	// token for the retry intent will be received in onHandleIntend()
	private static final String TOKEN = Long.toBinaryString(sRandom.nextLong());

	/**
	 * The default name only labels the IntentService worker thread.
	 */
	protected CoreMsgIntentService() {
		this("CoreMsgIntentService");
	}

	protected CoreMsgIntentService(String name) {
		super(name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.debug("com.pelvavia.android.push.pushservice",
				"CMS intent service onStartCommand" + intent.getAction());

		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public final void onHandleIntent(Intent intent) {
		try {
			Context context = getApplicationContext();
			String action = intent.getAction();

			// Two actions deliver messages: this one, and the GCM RECEIVE below when it has no
			// message_type.
			if (action.equals("com.pelvavia.push.android.intent.RECEIVE")) {
				deleverMsgToApp(context, intent);
			} else if (action.equals("com.pelvavia.push.android.intent.FEEDBACK")) {
				handleFeedBack(intent);
			} else if (action.equals("com.pelvavia.push.android.intent.LOGIN")) {
				String token = intent.getStringExtra("registration_id");
				RegisterManager.login(context, token, PushConfig.instance().getServiceString());
			} else if (action.equals("com.pelvavia.push.android.intent.REGISTERED")) {
				// Only a successful result starts the push service; a GCM REGISTRATION result goes
				// through the same handling but starts nothing.
				if (handleRegistration(context, intent, false)) {
					PushManager.startPushService(context);
				}
			} else if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(context, intent, true);
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				String messageType = intent.getStringExtra("message_type");
				if (messageType != null) {
					// GCM sends deleted_messages with a total_deleted count when pending messages
					// were dropped; a non-numeric count is only logged.
					if (messageType.equals("deleted_messages")) {
						String sTotal = intent.getStringExtra("total_deleted");
						if (sTotal != null) {
							try {
								int total = Integer.parseInt(sTotal);
								LogUtil.verbose("com.pelvavia.android.push.pushservice",
										"Received deleted messages notification: " + total);
								onMessageDeleted(context, total);
							} catch (NumberFormatException e) {
								LogUtil.error("com.pelvavia.android.push.pushservice",
										"GCM returned invalid number of deleted messages: "
										+ sTotal);
							}
						}
					} else {
						LogUtil.verbose("com.pelvavia.android.push.pushservice", "Received unknown special message: "
								+ messageType);
					}

				} else {
					deleverMsgToApp(context, intent);
				}
			} else if (action.equals("com.pelvavia.push.android.intent.RETRY")) {
				String token = intent.getStringExtra("token");
				// Retry if token has not changed
				if (!TOKEN.equals(token)) {
					LogUtil.verbose("com.pelvavia.android.push.pushservice", "Received invalid token: " + token);
				} else {
					RegisterManager.login(context, RegisterManager.getToken(), PushConfig.instance().getServiceString());
				}
			} else if (action.equals("com.pelvavia.push.android.intent.LOCATION")) {
				Location loc = intent.getParcelableExtra("push-location");
				LogUtil.info("com.pelvavia.android.location", "get location from service:" + loc);

				if (loc != null) {
					// Sent as "latitude,longitude", so 31.2 and 121.5 become "31.2,121.5"; a
					// missing location sends nothing.
					PushManager.geoLocation(loc.getLatitude() + "," + loc.getLongitude(), null);
				}
			}

		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}

	/**
	 * Points the intent at the named service class inside the caller's package and starts it; the
	 * lock is held on the class object.
	 */
	public synchronized static void runIntentInService(Context context, Intent intent,
			String className) {
		intent.setClassName(context, className);
		context.startService(intent);
	}

	/**
	 * Linear scan of all installed applications that returns true on the first exact package-name
	 * match.
	 */
	public boolean isPackageExists(String targetPackage) {
		boolean isExist = false;
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo: packages) {
			if (packageInfo.packageName.equals(targetPackage)) {
				isExist = true;
				break;
			}
		}

		return isExist;
	}

	private void handleFeedBack(Intent intent) {
		String nid = intent.getExtras().getString("com_pushyun_nid");
		// report each notification as read only once; a message without nid has nothing to report
		if (nid != null && !nid.equals(PushPreference.instance().getLastNotificationNid())) {
			RegisterManager.notificationRead(nid);
			// Storing the nid makes a second tap on the same notification skip the report.
			PushPreference.instance().setLastNotificationNid(nid);
		} else {
			LogUtil.info("com.pelvavia.android.push", "This message have been feed back to CMS");
		}
		// Hit the message
		if (intent.getExtras().containsKey("operation-hit-message")) {
			String param = null;
			try {
				param = intent.getExtras().getString("operation-hit-message-param");
				// Operation 1 launches the package named by param, or brings this app forward when
				// that package is not installed. Operation 2 opens param as a URL, and other codes
				// do nothing. A hit operation takes precedence over rich media, and either one
				// replaces moveAppFront.
				switch (intent.getExtras().getInt("operation-hit-message")) {
				case 1:
					if (isPackageExists(param)) {
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
								param);
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(launchIntent);
					} else {
						LogUtil.warn("com.pelvavia.android.push.pushservice",
								"Given application package name is not exist.");
						moveAppFront();
					}
					break;
				case 2:
					if (StrUtil.isEmpty(param)
							|| (!param.contains("http://") && !param.contains("https://"))) {
						param = "http://" + param;
					}
					Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
					browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(browseIntent);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				LogUtil.error("com.pelvavia.android.unhandled",
						"Handle operation of hitting message in notification bar failed with param:"
								+ param);
				LogUtil.error("com.pelvavia.android.unhandled", e);
			}

		} else if (intent.getExtras().containsKey("push-rich-media")) {
			// NO_HISTORY keeps the rich media page out of the back stack once the user leaves it;
			// NEW_TASK is needed because a service has no task of its own.
			Intent webViewIntent = new Intent(getApplicationContext(), RichMediaActivity.class);
			webViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			webViewIntent.putExtra("push-rich-media", intent.getStringExtra("push-rich-media"));
			LogUtil.debug("com.pelvavia.android.push", webViewIntent.toUri(0));
			startActivity(webViewIntent);
		} else {
			moveAppFront();
		}
	}

	/**
	 * Handles the registration result carried by the intent.
	 *
	 * @param intent
	 *            the Intent received with the registration result.
	 * @param fromGCM
	 *            whether the result comes from GCM.
	 * @return whether the registration was successful.
	 */
	private boolean handleRegistration(final Context context, Intent intent, boolean fromGCM) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		LogUtil.verbose("com.pelvavia.android.push.pushservice", "handleRegistration: registrationId = " + registrationId
				+ ", error = " + error + ", unregistered = " + unregistered);

		// registration succeeded
		boolean result = false;
		if (registrationId != null) {
			// Reset the backoff time.
			PushPreference.instance().resetGCMRequestBackoff();
			// The token is stored together with its origin, and the unregister branch reads that
			// origin back.
			PushPreference.instance().setAppToken(registrationId, fromGCM);
			String debugMsg = "From " + (fromGCM ? "GCM" : "A2DM") + " : Device successfully registered! token="
					+ registrationId;

			PushManager.sendPushBroadcast(context, "com.pelvavia.push.android.intent.DEBUG_MESSAGE",
					debugMsg);
			onRegistered(context, registrationId, PushConfig.instance().getServiceString());
			result = true;
		} else if (unregistered != null) {
			PushPreference.instance().resetGCMRequestBackoff();
			String oldRegistrationId = PushPreference.instance().getAppToken();
			boolean oldFromGCM = PushPreference.instance().isTokenFromGCM();
			// Clears the stored token whatever its origin; oldFromGCM only decides whether the log
			// line below is written.
			PushPreference.instance().setAppToken("", false);
			if (!oldFromGCM) {
				LogUtil.verbose("com.pelvavia.android.push.pushservice", "Ignoring unregister callback");
			}
			onUnregistered(context, oldRegistrationId);
			result = false;
		} else {
			// Chances are counted only for recoverable retries and are incremented at the end of
			// that branch. After PUSH_MAX_REGISTERATION_COUNT scheduled retries, every error lands
			// in the final else.
			int registerationChance = PushPreference.instance().getRegisterationChances();

			if (("SERVICE_NOT_AVAILABLE".equals(error)
					|| "NETWORK_ISSUE".equals(error))
					&& registerationChance < RegisterManager.PUSH_MAX_REGISTERATION_COUNT) {
				int backoffTimeMs = PushPreference.instance().getGCMRequestBackoff();
				// Adds up to one backoff of random jitter: with a stored backoff of 1000 ms, the
				// retry fires between 1000 and 1999 ms later. nextInt needs a positive bound, so a
				// zero backoff throws, and onHandleIntent's catch ends the intent.
				int nextAttempt = backoffTimeMs + sRandom.nextInt(backoffTimeMs);
				LogUtil.verbose("com.pelvavia.android.push.pushservice", "Scheduling registration retry, backoff = "
						+ nextAttempt + " (" + backoffTimeMs + ")");

				Intent retryIntent = new Intent();
				// Notification intent service
				retryIntent.setClassName(context, PushConfig.instance().getNotificationIntentServicePath());
				retryIntent.setAction("com.pelvavia.push.android.intent.RETRY");
				retryIntent.putExtra("token", TOKEN);
				// Request code 0 with no flags yields the same PendingIntent each time, so
				// AlarmManager.set replaces any retry alarm still pending instead of adding
				// another.
				PendingIntent retryPendingIntent = PendingIntent.getService(context, 0,
						retryIntent, 0);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// ELAPSED_REALTIME counts from boot and does not wake a sleeping device; the retry
				// fires once the device is awake.
				am.set(AlarmManager.ELAPSED_REALTIME,
						SystemClock.elapsedRealtime() + nextAttempt, retryPendingIntent);

				// Next retry should wait longer.
				if (backoffTimeMs < MAX_BACKOFF_MS) {
					// Doubling stops once the stored value reaches 3,600,000 ms, and the last step
					// can pass that value: from 3,000,000 the next stored value is 6,000,000.
					PushPreference.instance().setGCMRequestBackoff(backoffTimeMs * 2);
				}

				if (fromGCM) {
					onRecoverableError(context, error);
				}

				PushPreference.instance().setRegisterationChances(registerationChance + 1);
			} else if (error != null && registerationChance < RegisterManager.PUSH_MAX_REGISTERATION_COUNT) {
				// For a non-recoverable error, hybrid mode falls back to tps and logs in with a
				// null token; in any other mode the error goes straight to onError.
				if (PushConfig.instance().getServiceType() == PushConfig.ServiceType.hybrid) {
					PushConfig.instance().setServiceType(PushConfig.ServiceType.tps);
					RegisterManager.login(context, null, PushConfig.instance().getServiceString());
					LogUtil.verbose("com.pelvavia.android.push.pushservice", "Register to GCM failed, ");
					onError(context, "Register to GCM failed unrecoverable error: "
							+ error
							+ " try to register to A2DM");
				} else {
					onError(context, "Register to A2DM failed with unrecoverable error: " + error);
				}
			} else {
				onError(context, "Register to GCM or A2DM all failed with last error: " + error);
			}

			result = false;
		}

		return result;
	}

	/**
	 * Merges the stored user variables over the message's td object, skipping empty stored values
	 * so they do not blank out the message's own. It then hands each %%key%% pattern and its value
	 * to StrUtil.invokeRegxReplace over the body; for td {"name":"Ann"} the call gets "%%name%%"
	 * and "Ann". Any failure, such as td that is not a JSON object, returns the body unchanged.
	 */
	private String processUserData(String origin, String userDataString) {
		try {
			JSONObject userData = new JSONObject(userDataString);
			JSONObject myUserDataJsonObject = PushPreference.instance().getUserVars();
			Iterator<String> mykeys = myUserDataJsonObject.keys();
			while (mykeys.hasNext()) {
				String keyString = mykeys.next();
				String valueString = myUserDataJsonObject.getString(keyString);
				if (!StrUtil.isEmpty(valueString)) {
					userData.put(keyString, valueString);
				}
			}

			Iterator<String> keys = userData.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					origin = StrUtil.invokeRegxReplace(origin, "%%" + key + "%%",
							userData.getString(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return origin;
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push",
					"Error occured when processUserData with origin: " + origin
							+ " userDataString: " + userDataString, e);
			return origin;
		}
	}

	/**
	 * Copies each extra into the map with getStringExtra, which gives null for extras that are not
	 * strings. When td is present, body is replaced with its template-filled form. A message
	 * carrying the com_pushyun_silence key, whatever its value, stops here without reaching
	 * onMessageDelivered.
	 */
	private void deleverMsgToApp(Context context, Intent intent) {
		HashMap<String, String> msgHashMap = new HashMap<String, String>();
		try {
			Iterator<String> keyIterator = intent.getExtras().keySet().iterator();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				msgHashMap.put(key, intent.getStringExtra(key));
			}

			// Process template argument
			String userDataString = intent.getStringExtra("td");
			if (!StrUtil.isEmpty(userDataString)) {
				String origin = intent.getStringExtra("body");
				origin = processUserData(origin, userDataString);
				msgHashMap.put("body", origin);
			}

			if (msgHashMap.size() > 0) {
				String silenceModeString = msgHashMap.get("com_pushyun_silence");

				// Silence mode is on.
				if (silenceModeString != null) {
					LogUtil.verbose("com.pelvavia.android.push.pushservice", "Received silence notification.");
					return;
				}
				LogUtil.debug("com.pelvavia.android.notification", "msgHashMap : "
						+ msgHashMap.toString());

				onMessageDelivered(context, msgHashMap);
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push", "error occured when deleverMsgToApp with msg:"
					+ msgHashMap, e);
		}
	}

	/**
	 * Brings this app forward. It scans up to 100 recent tasks for one whose base intent resolves
	 * to an activity in this app's package and relaunches that task from history; otherwise it
	 * starts the package's launch intent. If anything throws after the package name is known, it
	 * tries the launch intent once more.
	 */
	private void moveAppFront() {
		String packageStr = null;
		try {
			ApplicationInfo packageInfo = PushConfig.instance().getAppInfo(getApplicationContext());
			packageStr = packageInfo.packageName;
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(100, 0);

			boolean recentLaunched = false;
			Intent intent = null;
			for (ActivityManager.RecentTaskInfo info : tasks) {
				intent = new Intent(info.baseIntent);
				if (info.origActivity != null) {
					intent.setComponent(info.origActivity);
				}
				// Clears RESET_TASK_IF_NEEDED so the existing task resumes as it was, and adds
				// NEW_TASK, which is required when starting an activity from a service.
				intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
						| Intent.FLAG_ACTIVITY_NEW_TASK);

				final ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
				// Tasks whose intent no longer resolves, such as one from an uninstalled app, are
				// skipped.
				if (resolveInfo == null) {
					continue;
				}

				final ActivityInfo activityInfo = resolveInfo.activityInfo;
				if (activityInfo.packageName.equalsIgnoreCase(packageStr)) {
					recentLaunched = true;
					intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					break;
				}
			}

			if (!recentLaunched) {
				PackageManager pm = getPackageManager();
				intent = pm.getLaunchIntentForPackage(packageStr);
			}

			startActivity(intent);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
			try {
				if (packageStr != null) {
					PackageManager pm = getPackageManager();
					Intent intent = pm.getLaunchIntentForPackage(packageStr);
					startActivity(intent);
				}
			} catch (Exception inex) {
				LogUtil.error("com.pelvavia.android.unhandled", inex);
			}
		}
	}

	/**
	 * Called when a recoverable error occurs during device registration.
	 *
	 * @param context
	 *            application's context.
	 * @param errorId
	 *            error id returned by the push server.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		LogUtil.verbose("com.pelvavia.android.push.pushservice", "Received recoverable error: " + errorId);
		PushManager.sendPushBroadcast(context, "com.pelvavia.push.android.intent.DEBUG_MESSAGE",
				"From GCM: Recoverable error " + errorId);
		return true;
	}

	/**
	 * Called when the message has been deleted in C2DM.
	 *
	 * @param context
	 *            application's context.
	 * @param total
	 *            the total number of deleted messages.
	 *
	 * */
	protected void onMessageDeleted(Context context, int total) {
		LogUtil.verbose("com.pelvavia.android.push.pushservice", "Received deleted messages notification");
		// For a total of 5, the broadcast reads "From GCM: server deleted 5 pending messages!".
		String message = "From GCM: server deleted %1$d pending messages!";
		PushManager.sendPushBroadcast(context, "com.pelvavia.push.android.intent.DEBUG_MESSAGE",
				String.format(message, total));
	}

	/**
	 * Called after a registration intent is received.
	 *
	 * @param context
	 *            application's context.
	 * @param registrationId
	 *            the registration id, as provided by GCM or A2DM.
	 * @param service
	 *            PelvaVia backend service.
	 */
	protected void onRegistered(Context context, String registrationId, String service) {

	}

	/**
	 * Called after the device has been unregistered.
	 *
	 * @param context
	 *            application's context.
	 */
	private void onUnregistered(Context context, String registrationId) {
		LogUtil.verbose("com.pelvavia.android.push.pushservice", "Device unregistered");
		PushManager.sendPushBroadcast(context, "com.pelvavia.push.android.intent.DEBUG_MESSAGE",
				"From server: device successfully unregistered!");
	}

	/**
	 * Called on a registration error that could not be recovered.
	 *
	 * @param context
	 *            application's context.
	 * @param errorId
	 *            error id returned by the push server.
	 */
	protected abstract void onError(Context context, String errorId);

	/**
	 * Called when a message is delivered.
	 *
	 * If the message has a payload, its contents are available in msgHashMap.
	 *
	 * @param context
	 *            application's context.
	 * @param msgHashMap
	 *            intent key-value map.
	 */
	protected abstract void onMessageDelivered(Context context, HashMap<String, String> msgHashMap);
}
