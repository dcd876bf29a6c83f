/*
 * Static facade for the app's push client: init picks a delivery route from PushConfig and starts
 * it, and the other methods forward tag, user-variable, location and feedback requests to
 * RegisterManager, RegisterAssistant or intent services. The context stored by init, or by
 * setApplicationContext, is shared state that many methods read, so init must run first. The
 * synchronous calls return a PushResponse and answer 300 without contacting the server while the
 * client is unregistered. The ...InBackground variants pass the work and a callback to
 * RegisterAssistant. The latest location lives both in a static JSONObject and in PushPreference.
 */
package com.pelvavia.android;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.location.PushLocationListener;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.register.RegisterAssistant;
import com.pelvavia.android.register.RegisterManager;
import com.pelvavia.android.service.CoreMsgIntentService;
import com.pelvavia.android.service.PushService;
import com.pelvavia.android.util.StrUtil;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushManager {
	/**
	 * Intent actions. sendPushBroadcast sends only the display and registered actions, while login
	 * and feedback intents go to intent services.
	 */
	public static final String ACTION_MESSAGE_RECEIVED = "com.pelvavia.push.android.intent.RECEIVE";
	public static final String ACTION_DISPLAY_MESSAGE = "com.pelvavia.push.android.intent.DEBUG_MESSAGE";
	public static final String ACTION_REGISTERED = "com.pelvavia.push.android.intent.REGISTERED";
	public static final String ACTION_FEEDBACK = "com.pelvavia.push.android.intent.FEEDBACK";
	public static final String ACTION_LOCATION = "com.pelvavia.push.android.intent.LOCATION";
	public static final String ACTION_REGISTER_RETRY = "com.pelvavia.push.android.intent.RETRY";
	public static final String ACTION_LOGIN = "com.pelvavia.push.android.intent.LOGIN";
	public static final String ACTION_GOOGLE_MESSAGE_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_GOOGLE_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_GOOGLE_UNREGISTRATION = "com.google.android.c2dm.intent.UNREGISTER";

	/**
	 * Null until init or setApplicationContext runs; feedbackMessage, login, isForeground,
	 * getLatestLocation and startPushService all read it.
	 */
	private static Context mApplicationContext = null;

	// JSON格式{"status":..., "result":...}
	private static JSONObject mLatestLocation = new JSONObject();

	/**
	 * Private so the class is used only through its static methods.
	 */
	private PushManager() {

	}

	/**
	 * Chooses exactly one route: MiPush when configured and running in the main process, GCM for a
	 * hybrid setup where GCM is enabled, otherwise the own push service. Any exception is logged
	 * and never rethrown.
	 */
	public static void init(Context context) {
		mApplicationContext = context;
		// Preferences are initialised before the config is loaded, and only a successful config
		// load leads on to any route.
		PushPreference.instance().init(context);
		
		try {
			boolean initialized = PushConfig.instance().init(context);
			
			if (initialized) {
				LogUtil.info("com.pelvavia.android.push.pushmanager", "Successfully loaded configurations.");

				// shouldInit limits MiPush registration to the process named after the package, so
				// other processes of the app skip it.
				if (PushConfig.instance().isMiPushService() && shouldInit(context)) {
					LogUtil.info("com.pelvavia.android.push.pushmanager", "Device is MIUI ROM and config right, start MiPush service");

					MiPushClient.registerPush(mApplicationContext, PushConfig.instance().getMiPushAppId(), PushConfig.instance()
							.getMiPushAppKey());
					// Routes MiPush SDK logging into LogUtil: messages with a throwable become
					// warnings, plain messages debug lines, and tags are dropped.
					LoggerInterface newLogger = new LoggerInterface() {
						@Override
						public void setTag(String tag) {
							// ignore
						}

						@Override
						public void log(String content, Throwable t) {
							LogUtil.warn("com.pelvavia.android.xiaomi", content, t);
						}

						@Override
						public void log(String content) {
							LogUtil.debug("com.pelvavia.android.xiaomi", content);
						}
					};
					Logger.setLogger(mApplicationContext, newLogger);
				} else if (PushConfig.instance().getServiceType() == PushConfig.ServiceType.hybrid && RegisterManager.gcmEnabled(context)) {
					RegisterManager.registToGCM(context);
				} else {
					// An unregistered client cannot start the service yet, so it sends a login
					// when the xgcm check passes and otherwise only logs the configuration error.
					if (firstTimeLaunch()) {
						if (RegisterManager.xgcmEnabled(context)) {
							login();
						} else {
							LogUtil.error("com.pelvavia.android.push.pushmanager",
									"Failed to init push environment because of wrong configuration. See detail logcat error.");
						}
					} else {
						startPushService(context);
					}
					
					// This runs after the branch that starts the service, whenever the caller is
					// the main process; a first launch has sent its login above, or none.
					if (!firstTimeLaunch() && isForeground(context.getPackageName())) {
						login();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}

	/**
	 * 注册用户的其他信息。Key值和Value值均使用String类型。
	 */
	public static PushResponse registerUserVar(final Map<String, String> dataMap) {
		// Converts the map to JSON and delegates. A failure during conversion is reported as 401,
		// the same code the JSON overload uses for empty data.
		PushResponse response;
		try {
			JSONObject data = new JSONObject(dataMap);
			response = registerUserVar(data);
		} catch (Exception e) {
			response = new PushResponse(401);
		}

		return response;
	}

	/**
	 * 注册用户的其他信息。data为空对象时返回参数错误。
	 */
	public static PushResponse registerUserVar(final JSONObject data) {
		// Starts as a default PushResponse, so an exception caught below returns that default
		// rather than an error code.
		PushResponse pushResponse = new PushResponse();

		try {
			// An empty object such as {} yields 401 before any network work or registration check.
			if (data != null && !data.keys().hasNext()) {
				pushResponse = new PushResponse(401);
			} else if (RegisterManager.isRegistered()) {
				pushResponse = RegisterManager.registerUserVar(RegisterManager.getToken(), data.toString());
				// Only an ack code of 0 copies the variables into PushPreference, so the local
				// copy tracks only values the server accepted.
				if (pushResponse.getAckCode() == 0) {
					PushPreference.instance().updateUserVars(data);
				}
			} else {
				pushResponse = new PushResponse(300);
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}

		return pushResponse;

	}

	/**
	 * 注册一个Tag
	 * 
	 * @param tag: LNCC
	 */
	public static PushResponse registerTag(String tag) {
		// Passes the tag string unchanged to RegisterManager; unlike unregisterTags, it performs
		// no LNCC check here.
		PushResponse pushResponse = new PushResponse();
		try {
			if (RegisterManager.isRegistered()) {
				pushResponse = RegisterManager.registerToChannel(tag);
			} else {
				pushResponse = new PushResponse(300);
			}

		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", "register tag:" + tag, e);
		}

		return pushResponse;
	}

	/**
	 * 注册成为多个标签
	 */
	public static PushResponse registerTags(List<String> tags) {
		PushResponse pushResponse = new PushResponse();
		try {
			// The list is joined into one string by StrUtil and sent as a single registerTag call,
			// so all tags share one response.
			String channelsString = StrUtil.getStringFromList(tags);
			pushResponse = registerTag(channelsString);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushmanager", "registerTags:" + tags, e);
		}
		return pushResponse;
	}

	/**
	 * 取消一个标签
	 */
	public static PushResponse unregisterTag(String tag) {

		PushResponse pushResponse = new PushResponse();
		try {
			if (RegisterManager.isRegistered()) {
				pushResponse = RegisterManager.unregisterTag(tag);
			} else {
				pushResponse = new PushResponse(300);
			}

		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", "unregister tag:" + tag, e);
		}
		return pushResponse;
	}

	/**
	 * 取消多个标签
	 */
	public static PushResponse unregisterTags(List<String> tags) {
		// The joined string must pass the LNCC check; otherwise 402 is returned and no unregister
		// request is made.
		PushResponse pushResponse = new PushResponse();
		try {
			String channelsString = StrUtil.getStringFromList(tags);
			if (!StrUtil.valideStringOnlyHasLNCC(channelsString)) {
				pushResponse = new PushResponse(402);
			} else {
				pushResponse = unregisterTag(channelsString);
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushmanager", "unregisterTags:" + tags, e);
		}
		return pushResponse;
	}

	/**
	 * 获取当前最新用户位置信息
	 * 
	 * @return 当前末尾地理位置
	 */
	public static JSONObject getLatestLocation() {
		try {
			// This needs init to have run. With both GPS and network providers off, the
			// out-of-service status with an empty result is kept in mLatestLocation and persisted.
			if (!isLocationEnabled(mApplicationContext)) {
				mLatestLocation.put("status", PushLocationListener.LOCATION_STATUS_OUT_OF_SERVICE);
				mLatestLocation.put("result", "");
				PushPreference.instance().setLastLocation(mLatestLocation.toString());

				return mLatestLocation;
			} else {
				// With a provider enabled, the result is parsed fresh from PushPreference rather
				// than taken from the static field, so a value saved before a restart is still
				// returned.
				String locationString = PushPreference.instance().getLastLocation();
				if (StrUtil.isEmpty(locationString)) {
					// Nothing stored yet gives an empty object, not the status/result shape.
					return new JSONObject();
				} else {
					return new JSONObject(locationString);
				}
			}
		} catch (JSONException e) {
			// If the stored text cannot be parsed, or the put calls fail, the in-memory copy is
			// returned instead.
			return mLatestLocation;
		}
	}

	/**
	 * 通过服务对此次消息投递进行反馈
	 * 
	 * @param nid
	 *            消息ID
	 */
	public static void feedbackMessage(String nid) {
		// The message id travels as an extra to the app intent service named in PushConfig; this
		// needs init to have stored the context.
		Intent intent = new Intent(ACTION_FEEDBACK);
		intent.putExtra("com_pushyun_nid", nid);
		CoreMsgIntentService.runIntentInService(mApplicationContext, intent, PushConfig.instance().getAppIntentServicePath());
	}

	/**
	 * 保存最新位置信息
	 */
	public static void setLatestLocation(JSONObject location, int triggerType) {
		try {
			LogUtil.info("com.pelvavia.android.push.pushmanager", "get New location:" + location + "  status: " + triggerType);
			// The field is replaced with a new object rather than edited, so objects handed out
			// earlier by getLatestLocation are not changed.
			mLatestLocation = new JSONObject();
			// A null location is stored as the error status with an empty result; otherwise
			// triggerType becomes the status, for example {"status":triggerType,"result":{...}}.
			if (location == null || location.toString().length() < 1) {
				mLatestLocation.put("status", PushLocationListener.LOCATION_STATUS_ERROR);
				mLatestLocation.put("result", "");
				PushPreference.instance().setLastLocation(mLatestLocation.toString());
			} else {
				mLatestLocation.put("status", triggerType);
				mLatestLocation.put("result", location);
				PushPreference.instance().setLastLocation(mLatestLocation.toString());
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}

	/**
	 * 获取地理位置信息
	 * 
	 * @param latlng
	 *            合并过的经度和纬度
	 */
	public static void geoLocation(String latlng, RegisterAssistant.PushRequestCallBack callBack) {
		// Queues a GEO_LOCATION request; only exceptions raised while queuing are caught and
		// logged here.
		try {
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.GEO_LOCATION, latlng, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}

	}

	/**
	 * The map becomes a JSONObject before queuing, the same conversion the synchronous
	 * registerUserVar uses.
	 */
	public static void registerUserVarInBackground(Map<String, String> data, RegisterAssistant.PushRequestCallBack callBack) {
		try {
			JSONObject dataJsonObject = new JSONObject(data);
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.REGISTER_USER_VAR, dataJsonObject, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}

	}

	public static void registerTagInBackground(String lncc, RegisterAssistant.PushRequestCallBack callBack) {
		try {
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.REGISTER_TAG, lncc, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}

	}

	public static void registerTagsInBackground(List<String> tags, RegisterAssistant.PushRequestCallBack callBack) {
		try {
			// Joins the list the same way registerTags does, but queues the result without any
			// LNCC check.
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.REGISTER_TAG, StrUtil.getStringFromList(tags), callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}

	}

	public static void unregisterTagInBackground(String lncc, RegisterAssistant.PushRequestCallBack callBack) {
		try {
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.UNREGISTER_TAG, lncc, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}

	}

	public static void unregisterTagsInBackground(List<String> tags, RegisterAssistant.PushRequestCallBack callBack) {
		try {
			// No LNCC check is made here, unlike the synchronous unregisterTags.
			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.UNREGISTER_TAG, StrUtil.getStringFromList(tags), callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}

	}

	/**
	 * 用户手机是否支持获取本地经纬度信息
	 * 
	 * @param context
	 * @return true代表支持，否则不支持
	 */
	public static boolean isLocationEnabled(Context context) {
		// True when either GPS or the network provider is on; an off GPS alone does not make this
		// false.
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * GPS未开启时弹出提示对话框
	 * 
	 * @param context
	 */
	public static void enableGpsProvider(final Context context) {
		try {
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			// Only GPS is checked here, so the dialog can appear even when isLocationEnabled
			// returns true through the network provider.
			boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!enabled) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				String packageName = context.getPackageName();
				// Title and message are looked up by resource name. getIdentifier returns 0 when a
				// name is missing, which selects the English fallback text below.
				int titleId = context.getResources().getIdentifier("gps_not_found_title", "string", packageName);
				int msgId = context.getResources().getIdentifier("gps_not_found_message", "string", packageName);
				builder.setTitle(titleId == 0 ? "GPS is not enabled" : context.getResources().getString(titleId));
				builder.setMessage(msgId == 0 ? "Your location is required by this application, do you want to enable it?" : context
						.getResources().getString(msgId));
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The button closes the dialog and opens the location settings.
						dialog.cancel();
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				builder.create().show();
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.unhandled", e);
		}
	}

	/**
	 * 获取上下文件
	 * 
	 * @return
	 */
	public static Context getApplicationContext() {
		return mApplicationContext;
	}

	/**
	 * 设置上下文件，可根据实际情况而灵活设置
	 * 
	 * @param context
	 */
	public static void setApplicationContext(Context context) {
		mApplicationContext = context;
	}

	/**
	 * 主动开启推送送服务，当服务因异常原因退出并不会再启动时，可手动调用此函数重新开启监听
	 * 
	 * @param context
	 */
	public static void startPushService(Context context) {
		// Starts the service without a removed-package extra.
		startPushService(context, null);
	}	
	public static void startPushService(Context context, String removedPackageName) {
		try {
			// The intent is built from the stored application context, while the packageName extra
			// comes from the context passed in.
			Intent i = new Intent(mApplicationContext, PushService.class);
			i.setAction("com.pelvavia.android.push.PushService");
			i.putExtra("appKey", PushConfig.instance().getAppKey());
			i.putExtra("token", RegisterManager.getToken());
			i.putExtra("packageName", context.getPackageName());
			// The removed-package-name extra is added only when a name is given.
			if (removedPackageName != null) {
				i.putExtra("removed-package-name", removedPackageName);
			}
			i.putExtra("keep-alive", true);
			i.putExtra("push-location", PushConfig.instance().getLocationEnable());
			context.startService(i);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushmanager", e);
		}
	}

	/**
	 * 停止推送服务，并在指定秒数后通过闹钟重新启动
	 */
	public static void restartPushServiceAfter(Context context, int seconds) {
		try {
			// Stops the service via an action intent limited to this package. The same intent
			// object then gets the start extras and is wrapped for the alarm.
			Intent i = new Intent("com.pelvavia.android.push.PushService");
			i.setPackage(context.getPackageName());
			context.stopService(i);

			i.putExtra("appKey", PushConfig.instance().getAppKey());
			i.putExtra("token", RegisterManager.getToken());
			i.putExtra("packageName", context.getPackageName());
			i.putExtra("keep-alive", true);
			i.putExtra("push-location", PushConfig.instance().getLocationEnable());
			// Request code 0 and no flags are passed to getService.
			PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// The alarm uses elapsed time since boot and wakes the device; for example, seconds =
			// 30 schedules the start 30000 ms after now.
			alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000, pi);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushmanager", e);
		}
	}

	/**
	 * 用户可自定义release版本号
	 * 
	 * @param version
	 *            传入合法的版本号
	 * @return 是否设置成功
	 */
	public static boolean setPushAppVersion(String version) {
		// Needs at least two dot-separated numeric parts: "1.2" and "1.2.3" match, while "1", "1."
		// and "1.a" do not.
		String regEx = "^\\d+(\\.\\d+){1,}$";
		Pattern pat = Pattern.compile(regEx);
		Matcher matcher = pat.matcher(version);

		// A valid version is stored and then announced through the same login intent that login()
		// sends; an invalid one changes nothing and returns false.
		if (matcher.find()) {
			PushConfig.instance().setAppVersion(version);

			// 重新登录
			Intent intent = new Intent(ACTION_LOGIN);
			intent.putExtra("registration_id", RegisterManager.getToken());
			CoreMsgIntentService.runIntentInService(mApplicationContext, intent, PushConfig.instance().getNotificationIntentServicePath());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 可用于提交当前位置信息到服务器
	 * 
	 * @param lng
	 *            当前经度
	 * @param lat
	 *            当前纬度
	 */
	public static boolean sendLocationToServerInBackground(String lng, String lat, RegisterAssistant.PushRequestCallBack callBack) {
		// Builds {"appIds":[appId],"locations":[{"lng":..,"lat":..,"at":..}]}. For example, lng
		// "116.4" and lat "39.9" become the numbers 116.4 and 39.9.
		try {
			LogUtil.info("com.pelvavia.android.location", "Begin to Location:" + lng + "," + lat);

			JSONObject paramsJsonObject = new JSONObject();
			JSONArray appIds = new JSONArray();
			appIds.put(PushConfig.instance().getAppId());
			paramsJsonObject.put("appIds", appIds);

			JSONArray locations = new JSONArray();
			JSONObject location = new JSONObject();
			// Double.valueOf throws on text that is not a number; the catch below then returns
			// false and nothing is queued.
			location.put("lng", Double.valueOf(lng));
			location.put("lat", Double.valueOf(lat));
			location.put("at", StrUtil.getTimeStringISO8601(new Date()));
			locations.put(location);
			paramsJsonObject.put("locations", locations);

			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.SEND_LOCATION, paramsJsonObject, callBack);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushmanager", "sendLocationToServerInBackground", e);
			return false;
		}

		// True only means the request was handed to RegisterAssistant, not that the server
		// accepted it.
		return true;
	}

	/**
	 * 发送消息给监听用户
	 * 
	 * @param context
	 * @param message
	 */
	public static void sendPushBroadcast(Context context, String action, String message) {
		// Only the display and registered actions produce a broadcast, each limited to this
		// package; any other action is ignored.
		if (ACTION_DISPLAY_MESSAGE.equals(action)) {
			Intent intent = new Intent(ACTION_DISPLAY_MESSAGE);
			intent.setPackage(context.getPackageName());
			intent.putExtra("content", message);
			context.sendBroadcast(intent);
		} else if (ACTION_REGISTERED.equals(action)) {
			Intent intent = new Intent(ACTION_REGISTERED);
			intent.setPackage(context.getPackageName());
			intent.putExtra("registration_id", message);
			context.sendBroadcast(intent);
		}
	} 

	/**
	 * "First launch" here simply means RegisterManager reports no registration, so it also holds
	 * again whenever registration is missing.
	 */
	private static boolean firstTimeLaunch() {
		return !RegisterManager.isRegistered();
	}
	
	/**
	 * Uses the stored context and, like shouldInit, is true when this process's pid matches a
	 * running process named after the package.
	 */
	private static boolean isForeground(String packageName) {
		ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);    
		List<ActivityManager.RunningAppProcessInfo> appList =  activityManager.getRunningAppProcesses();
		boolean isForeground = false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appList) {
			// Both the pid and the process name must match, so a secondary process of the same app
			// gives false.
			if (appProcess.pid == android.os.Process.myPid() && packageName.equals(appProcess.processName)) {
				isForeground = true;
				break;
			}
        }
		
		return isForeground;
	}
	
	/**
	 * Sends the current token with ACTION_LOGIN to the notification intent service named in
	 * PushConfig.
	 */
	private static void login() {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putExtra("registration_id", RegisterManager.getToken());
		CoreMsgIntentService.runIntentInService(mApplicationContext, intent, PushConfig.instance().getNotificationIntentServicePath());
	}
	
	/**
	 * Same check as isForeground but with the given context, so it can be used before any context
	 * is stored.
	 */
	private static boolean shouldInit(Context context) {
		ActivityManager am = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = context.getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}
}
