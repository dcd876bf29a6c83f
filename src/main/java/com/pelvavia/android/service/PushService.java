/*
 * Runs a background Android service that keeps a push connection alive. A repeating wake-up alarm
 * restarts the service every five minutes with keep-alive and send-location extras. onStartCommand
 * then routes each start intent, through Handler messages, either to a heartbeat thread or to a
 * polling thread. Both HandlerThreads are created in onCreate and torn down by release, which
 * onDestroy and the threads' uncaught-exception handler both call. A connectivity receiver marks
 * the network on or off and restarts the service when the network returns. Pushed messages arrive
 * through a NetPollingManager listener, are deduplicated by nid and rebroadcast to the registered
 * app under a permission built from its package name.
 */
package com.pelvavia.android.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.http.NetworkStatus;
import com.pelvavia.android.location.PushLocationListener;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.StrUtil;
import com.pelvavia.android.xgcm.NetPollingManager;
import com.pelvavia.android.xgcm.XgcmManager;
import com.pelvavia.android.xgcm.XgcmPreference;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {

	/**
	 * Used as both the first-trigger delay and the repeat period of the heartbeat alarm (300000
	 * ms), and as the step HeartbeatHandler adds on each location tick.
	 */
	private final static long KEEP_ALIVE_INTERVAL = 1000 * 60 * 5; // Default
																	// 5 minutes

	private final String THREAD_POLLING = "Polling Thread";
	private final String THREAD_HEARTBEAT = "Heartbeat Thread";
	private final int NOTIFICATION_ID = 222;
	
	/**
	 * Serves both as the minimum time given to the location listener and as the threshold for
	 * sending stored locations; with a 5-minute tick it is reached after 12 heartbeats (12 ×
	 * 300000 = 3600000 ms).
	 */
	public final static int LOCATION_UPDATE_INTERVAL = 60 * 60 * 1000; // Default 60 minutes
	/**
	 * Start intents are acted on only when their action equals this string; the alarm and the
	 * connectivity receiver both use it.
	 */
	public final static String ACTION_POLLING_COMMAND = "com.pelvavia.android.push.PushService";
	public final static String ACTION_EXTRA_KEY_KEEP_ALIVE = "keep-alive";
	public final static String ACTION_EXTRA_DATA_FROM_CACHE = "rollback-from-latest-cache";
	public final static String ACTION_EXTRA_LOCATION = "push-location";
	public final static String ACTION_EXTRA_SEND_LOCATION = "send-location";
	
	/**
	 * Polling messages go only to PollingHandler and heartbeat messages only to HeartbeatHandler.
	 */
	private final static int MSG_WHAT_POLLING = 1;
	private final static int MSG_WHAT_HEARTBEAT = 3;
	private HandlerThread polling;
	private HandlerThread heartbeat;
	private PowerManager.WakeLock mWakeLock;

	private Looper mPollingLooper;
	private PollingHandler mPollingHandler;

	private Looper mHeartbeatLooper;
	private HeartbeatHandler mHeartbeatHandler;
	
	private PushLocationListener mListener = null;

	/**
	 * Base for both thread handlers. It catches every Throwable thrown while processing, so an
	 * error is logged instead of reaching the thread's uncaught-exception handler, which would
	 * stop the whole service.
	 */
	private static class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			try {
				this.processMessage(msg);
			} catch (Throwable th) {
				LogUtil.error("com.pelvavia.android.unhandled", "Run into error to process the Handler message: " + msg, th);
			}
		}

		public void processMessage(Message msg) {
			LogUtil.debug("com.pelvavia.android.push.pushservice", "ServiceHandler processMessage");
		}
	}

	private static final class PollingHandler extends ServiceHandler {
		public PollingHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Polls only when the config says this is the TPS service, the network is marked on and no
		 * poll is running, so a polling message that arrives during a poll is dropped.
		 */
		public void processMessage(Message msg) {
			LogUtil.debug("com.pelvavia.android.push.pushservice", "Received PollingHandler request: " + msg);
			if (msg != null && PushConfig.instance().isTPSService()) {
				switch (msg.what) {
					case MSG_WHAT_POLLING:
						if (XgcmManager.instance().isNetworkOn() && !XgcmManager.instance().isPolling()) {
							XgcmManager.instance().pollMessage();
						}
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		}
	}

	private static final class HeartbeatHandler extends ServiceHandler {
		
		/**
		 * Counts milliseconds since locations were last sent. It lives on the handler, so it
		 * carries over between heartbeats and starts from zero whenever onCreate builds a new
		 * handler.
		 */
		private int sinceLocationSentMs = 0;
		
		public HeartbeatHandler(Looper looper) {
			super(looper);
		}

		public void processMessage(Message msg) {
			LogUtil.debug("com.pelvavia.android.push.pushservice", "Received HeartbeatHandler request with message:" + msg);
			if (msg != null) {
				switch (msg.what) {
				case MSG_WHAT_HEARTBEAT:
					XgcmManager.instance().heartbeatMessage();
					Bundle extras = msg.getData();
					// Only intents carrying the send-location key (the alarm's do) advance the
					// counter; with 5 minutes per tick, the twelfth tick reaches 3600000 ms, sends
					// and resets to zero.
					if (extras.containsKey(ACTION_EXTRA_SEND_LOCATION)) {
						sinceLocationSentMs += PushService.KEEP_ALIVE_INTERVAL;
						if (sinceLocationSentMs >= LOCATION_UPDATE_INTERVAL) {
							sinceLocationSentMs = 0;
							LogUtil.debug("com.pelvavia.android.location", "Begin to send location.");
							JSONArray locations = XgcmPreference.instance().getLocations();
							// The stored location list only decides whether to upload; the payload
							// itself is XgcmManager's location params, sent with the stored token.
							if (locations.length() > 0) {
								PushLocationListener.sendLocationsToServer(XgcmPreference.instance().getToken(),
									XgcmManager.instance().getLocationParams().toString());
							} else {
								LogUtil.debug("com.pelvavia.android.location", "No location changed records.");
							}
						}
					}
					// A removed-package request can ride on the same heartbeat message, because
					// the whole extras bundle of the start intent is attached as message data.
					if (extras.containsKey("removed-package-name")) {
						LogUtil.debug("com.pelvavia.android.push.pushservice", "Receive removed package request");
						String pkgName = extras.getString("removed-package-name");
						XgcmManager.instance().handleRemovePackage(pkgName);
					}
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}
	}

	/**
	 * Builds the same service intent for scheduling and for cancelling. PendingIntent matching
	 * ignores extras, so cancel(false) finds the alarm set by schedule(true) through action,
	 * package and request code 0. ELAPSED_REALTIME_WAKEUP wakes the device for each tick.
	 */
	private void scheduleHeartbeatAlarm(Boolean schedule) {
		Intent i = new Intent();
		i.setAction(ACTION_POLLING_COMMAND);
		i.putExtra(ACTION_EXTRA_KEY_KEEP_ALIVE, true);
		i.putExtra(ACTION_EXTRA_SEND_LOCATION, true);
		i.setPackage(getPackageName());
		PendingIntent pi = PendingIntent.getService(this.getApplicationContext(), 0, i, 0);
		AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		if (schedule) {
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + KEEP_ALIVE_INTERVAL,
					KEEP_ALIVE_INTERVAL, pi);
		} else {
			am.cancel(pi);
		}
	}

	/**
	 * On connect, marks the network on, restarts the service with only the keep-alive extra unless
	 * a poll is running, and uploads queued error logs when on Wi-Fi. On disconnect, marks the
	 * network off and closes the polling connection. Exceptions are logged rather than thrown.
	 */
	private final BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				String typeName = NetworkStatus.typeName(context);
				boolean isConnected = NetworkStatus.isConnected(context);
				if (isConnected) {
					LogUtil.debug("com.pelvavia.android.push.pushservice", "Network is connected. State is: " + typeName);
					XgcmManager.instance().networkOn();
					if (!XgcmManager.instance().isPolling()) {
						Intent i = new Intent();
						i.setAction(ACTION_POLLING_COMMAND);
						i.putExtra(ACTION_EXTRA_KEY_KEEP_ALIVE, true);
						i.setPackage(getPackageName());
						// With keep-alive but no send-location, execStartCommand sends a heartbeat
						// if already connected and otherwise queues a poll.
						startService(i);
					}
					if (typeName.equals("WIFI")) {
						LogUtil.sendErrorLogToServer();
					}
				} else {
					LogUtil.debug("com.pelvavia.android.push.pushservice", "Network is disconnected.");
					XgcmManager.instance().networkOff();
					XgcmManager.instance().closePollingConnection();
				}
			} catch (Exception ex) {
				LogUtil.error("com.pelvavia.android.push.pushservice", ex);
			}
		}
	};
	
	/**
	 * Returns true only for a message whose nid is not yet in the stored list, and records that
	 * nid as a side effect. A message without a nid, or one whose nid cannot be read, returns
	 * false.
	 */
	private boolean isValidMessage(JSONObject jsonObject) {
		boolean result = false;
		LogUtil.debug("com.pelvavia.android.push.pushservice", "begin to test the message is valid or not");
		if (!jsonObject.has("com_pushyun_nid")) {
			return result;
		}
		try {
			String nid = jsonObject.getString("com_pushyun_nid");
			String nid_list = XgcmPreference.instance().getMsgNids();
			// Nids are stored as one '&'-delimited string, so the lookup wraps the nid in
			// delimiters to avoid matching part of a longer nid.
			if (!nid_list.contains("&" + nid + "&")) {
				LogUtil.info("com.pelvavia.android.push.pushservice", "It's new message, put new message nid: " + nid + " to list");
				// drop the oldest nid once the list grows too long
				if (nid_list.length() > 100) {
					// Past 100 characters the first entry is cut. For "&a1&b2&c3&", indexOf("&",
					// 2) is 3 and the list becomes "&b2&c3&". Only one entry is removed per new
					// message.
					int new_start = nid_list.indexOf("&", 2);
					nid_list = nid_list.substring(new_start);
				}
				nid_list += nid + "&";
				XgcmPreference.instance().updateMsgNids(nid_list);
				result = true;
			} else {
				LogUtil.info("com.pelvavia.android.push.pushservice", "the message nid:" + nid + " is duplicated"); 
			}
		} catch (Exception ex) {
			LogUtil.error("com.pelvavia.android.push.pushservice", "JSONException occured in isValidMessage(), the message is: " 
					+ jsonObject, ex);
		}
		return result;
	}

	/**
	 * Shared by both handler threads, so a dying thread stops the whole service after release
	 * clears handlers, loopers and listeners. onDestroy then calls release again, where the null
	 * checks skip the parts already cleared.
	 */
	private Thread.UncaughtExceptionHandler mThreadException = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thread, Throwable ex) {
			String tName = thread.getName();
			LogUtil.error("com.pelvavia.android.push.pushservice", "Thread " + tName + " stoped with exception", ex);
			release();
			stopSelf();
		}
	};

	@Override
	public void onCreate() {
		// Each handler is bound to the looper of its own started thread, so polling and heartbeat
		// work run off the main thread and apart from each other. getLooper blocks until the
		// thread has prepared its looper.
		polling = new HandlerThread(THREAD_POLLING, 9);
		polling.setUncaughtExceptionHandler(mThreadException);
		// start a new thread for receiver messages
		polling.start();
		mPollingLooper = polling.getLooper();
		mPollingHandler = new PollingHandler(mPollingLooper);

		// Start a new thread for HeartBeat service
		heartbeat = new HandlerThread(THREAD_HEARTBEAT, 9);
		heartbeat.setUncaughtExceptionHandler(mThreadException);
		heartbeat.start();
		mHeartbeatLooper = heartbeat.getLooper();
		mHeartbeatHandler = new HeartbeatHandler(mHeartbeatLooper);

		Context context = getApplicationContext();
		// Registered on the application context, so onDestroy unregisters it from the same
		// context.
		context.registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		scheduleHeartbeatAlarm(true);
		NetPollingManager.instance().registerNotificationListener(new NotificationReceived());
		XgcmPreference.instance().setServiceContext(this.getApplicationContext());
		// The service is put in the foreground with a bare notification only on API levels below
		// 18.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) //JELLY_BEAN_MR2: 18
		{
			this.startForeground(NOTIFICATION_ID, getForegroundNotification(NOTIFICATION_ID));
			super.onCreate();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		acquireWakeLock();
		int rv = execStartCommand(intent, flags, startId);
		releaseWakeLock();
		return rv;
	}

	public void onDestroy() {
		LogUtil.debug("com.pelvavia.android.push.pushservice", "Service Stopped.");
		try {
			release();
		} catch (Exception ex) {
			LogUtil.error("com.pelvavia.android.push.pushservice", ex);
		}

		Context context = this.getApplicationContext();
		context.unregisterReceiver(mConnectivityChanged);
		scheduleHeartbeatAlarm(false);
		super.onDestroy();
	}

	/**
	 * Drops pending messages, quits both loopers and threads, and nulls each reference. It then
	 * stops location updates and closes both network connections; every step except those two
	 * closing calls checks for null first.
	 */
	private void release() {
		if (null != mPollingHandler) {
			mPollingHandler.removeMessages(MSG_WHAT_POLLING);
			mPollingHandler = null;
		}

		if (null != mPollingLooper) {
			mPollingLooper.quit();
		}

		if (null != polling) {
			polling.quit();
		}

		if (null != mHeartbeatHandler) {
			mHeartbeatHandler.removeMessages(MSG_WHAT_HEARTBEAT);
			mHeartbeatHandler = null;
		}

		if (null != mHeartbeatLooper) {
			mHeartbeatLooper.quit();
		}

		if (null != heartbeat) {
			heartbeat.quit();
		}

		mPollingLooper = null;
		mPollingHandler = null;
		mHeartbeatLooper = null;
		mHeartbeatHandler = null;
		polling = null;
		heartbeat = null;
		mWakeLock = null;
		if (null != mListener) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mListener);
			mListener = null;
		}
		XgcmManager.instance().closePollingConnection();
		NetPollingManager.instance().close();
	}

	/**
	 * Ignores intents without the polling action. A caller registers an app by passing appKey and
	 * packageName; location tracking also needs the location flag and starts only once per service
	 * instance.
	 */
	private int execStartCommand(Intent intent, int flags, int startId) {
		int pid = android.os.Process.myPid();
		LogUtil.debug("com.pelvavia.android.push.pushservice", "Service started, pid: " + pid);

		if (intent != null && !StrUtil.isEmpty(intent.getAction())
				&& StrUtil.isEqual(intent.getAction(), ACTION_POLLING_COMMAND)) {
			LogUtil.info("com.pelvavia.android.push.pushservice", "Enters start command: " + ACTION_POLLING_COMMAND);

			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("packageName") && extras.containsKey("appKey")) {
					XgcmPreference.instance().addAppInfo(extras.getString("appKey"),
							extras.getString("packageName"));
					if (extras.containsKey(ACTION_EXTRA_LOCATION) 
							&& extras.getBoolean(ACTION_EXTRA_LOCATION) && null == mListener) {
						mListener = new PushLocationListener(getApplicationContext());
						if (null != mListener && mListener.startLocation(PushLocationListener.LocationType.LocationTypeHybrid, 
								LOCATION_UPDATE_INTERVAL, 1000f)) {
							LogUtil.info("com.pelvavia.android.location", "Successfully track location!");
						}
					}
				}
				if (extras.containsKey(ACTION_EXTRA_SEND_LOCATION) 
						&& extras.getBoolean(ACTION_EXTRA_SEND_LOCATION)) {
					Message msg = mHeartbeatHandler.obtainMessage();
					msg.what = MSG_WHAT_HEARTBEAT;
					msg.setData(extras);
					mHeartbeatHandler.sendMessage(msg);
					LogUtil.debug("com.pelvavia.android.push.pushservice", "Receive location update tick");
				}
				// Not for a location tick: it has queued the heartbeat above.
				if (extras.containsKey(ACTION_EXTRA_KEY_KEEP_ALIVE) && XgcmManager.instance().connected()
						&& !extras.getBoolean(ACTION_EXTRA_SEND_LOCATION)) {
					Message msg = mHeartbeatHandler.obtainMessage();
					msg.what = MSG_WHAT_HEARTBEAT;
					msg.setData(extras);
					mHeartbeatHandler.sendMessage(msg);
					LogUtil.debug("com.pelvavia.android.push.pushservice", "Successfully send the hearbeat message");
				} else {
					if (extras.containsKey("token")) {
						String token = extras.getString("token");
						XgcmPreference.instance().tokenInUseNow(token);
					}
					if (XgcmManager.instance().connected()) {	
						// make sure we don't
						// have a concurrent
						// polling thread
						LogUtil.debug("com.pelvavia.android.push.pushservice",
								"Received start service command but we already connected to polling server");
					} else {
						Message msg = mPollingHandler.obtainMessage();
						msg.what = MSG_WHAT_POLLING;

						// capture intent's extras parameter into msg
						msg.setData(extras);
						mPollingHandler.sendMessage(msg);
					}
				}
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent, which the action check ignores.
		return START_STICKY;
	}

	@SuppressLint("Wakelock")
	private void acquireWakeLock() {
		try {
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Push Service");
			}
			mWakeLock.acquire();
		} catch (Exception ex) {

		}
	}

	/**
	 * Releases only a held lock, since releasing an unheld lock throws.
	 */
	private void releaseWakeLock() {
		try {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Builds the notification used to run the service in the foreground.
	 * 
	 */
	@SuppressLint("NewApi")
	private Notification getForegroundNotification(int id) {
		Notification notification;
		// Notification.Builder.build exists only from API 16, so older releases use the plain
		// constructor.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) //JELLY_BEAN: 16
		{
			notification = new Notification();
		} else
		{
			Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
			notification = builder.build();
		}
		return notification;
	}

	/**
	 * Walks the msgs array from last to first. Each entry needs a content object and an appKey
	 * mapped to a package name; content with a new nid is flattened into string extras and
	 * broadcast under that package's push permission. Returns true for a null object or a fully
	 * walked msgs array, and false when msgs is missing or a JSON read fails.
	 */
	private final class NotificationReceived implements NetPollingManager.NotificationListener {

		public boolean receiveMessage(JSONObject object) {
			boolean result = false;
			try {
				if (object == null) {
					result = true;
				} else {
					LogUtil.debug("com.pelvavia.android.push.pushservice", "New notification received: " + object.toString(2));
					try {
						if (object.has("msgs")) {
							JSONArray messages = object.getJSONArray("msgs");
							int msgCount = messages.length();
							while (msgCount > 0) {
								Intent intent = new Intent("com.pelvavia.push.android.intent.RECEIVE");
								// msgCount drops on every path, either at the continue below or at
								// the end of the loop; an entry without content goes straight to
								// the end.
								JSONObject msgContent = messages.getJSONObject(msgCount - 1); //Get the last message
								if (msgContent.has("content")) {
									JSONObject message = msgContent.getJSONObject("content");
									if (!msgContent.has("appKey")) {
										LogUtil.warn("com.pelvavia.android.push.pushservice", "Get message without appkey");
										--msgCount;// You should ignore the none-appkey message and deal with the next one
										continue;
									}
									String appKey = msgContent.getString("appKey");
									String permission = XgcmPreference.instance().getPackageName(appKey);
									LogUtil.warn("com.pelvavia.android.push.pushservice", "Permission: " + permission);
									// Because of the short-circuit, nids are recorded only for
									// messages of a registered appKey.
									if (permission != null && isValidMessage(message)) {
										Iterator<?> itr = message.keys(); 
										while (itr.hasNext()) {
											String key = (String) itr.next();
											// getString converts each value to a string, so every
											// extra on the broadcast is a String.
											String value = message.getString(key);
											intent.putExtra(key, value);
										}
										// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 and
										// lets the broadcast reach apps that are in the stopped
										// state.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) { //HONEYCOMB_MR1: 12
											intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES
													| Intent.FLAG_ACTIVITY_NEW_TASK);
										} else {
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										}
										// Only receivers holding <package>.permission.PUSH get the
										// broadcast; for example, package com.example.app needs
										// com.example.app.permission.PUSH.
										sendBroadcast(intent, permission + ".permission.PUSH");
									} else {
										LogUtil.warn("com.pelvavia.android.push.pushservice", "no such permission of appkey:" 
												+ appKey + " in Preference or receive a repeat message: " 
												+ message.optString("com_pushyun_nid"));
									}
								}
								--msgCount;
							}
							result = true;
						}
					} catch (JSONException e) {
						LogUtil.warn("com.pelvavia.android.push.pushservice.net", e);
					}
				}
			} catch (Exception ex) {
				LogUtil.error("com.pelvavia.android.unhandled", ex);
			}
			return result;
		}
	}
}
