/*
 * Default subclass that turns each delivered message map into a status-bar notification and
 * reports registration errors as a debug broadcast. The notification's tap action is a service
 * intent back to this same class with the FEEDBACK action. It carries the message nid plus any tap
 * operation and rich media URL, so the base class's handleFeedBack acts on the tap.
 */
package com.pelvavia.android.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.StrUtil;

import java.util.HashMap;

public class NotificationIntentService extends CoreMsgIntentService {

	public static Long mCounter = Long.valueOf(0);
	private static String mMsg = "";

	protected Notification notification;

	protected boolean SHOW_MESSAGE_ON_BAR = true;

	/**
	 * Hook for subclasses: returning true still builds the notification but skips posting it.
	 */
	protected boolean silentNotification() {
		return false;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onMessageDelivered(Context context, HashMap<String, String> msgHashMap) {
		notification = getNotification(context, msgHashMap);
		if (!silentNotification()) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Every message uses id 1, so a new notification replaces the one already shown.
			notificationManager.notify(1, notification);
		}
	}

	@Override
	protected void onError(Context context, String error) {
		mMsg = "***** onError *****" + error;
		PushManager.sendPushBroadcast(context, "com.pelvavia.push.android.intent.DEBUG_MESSAGE", mMsg);
		LogUtil.verbose("com.pelvavia.android.notification", mMsg);
	}

	@SuppressLint("NewApi")
	private Notification getNotification(Context context, HashMap<String, String> msgHashMap) {
		Notification notification = null;
		try {

			String nid = msgHashMap.get("com_pushyun_nid");
			String notificationTitle = PushConfig.instance().getAppName(context);
			String notificateBody = msgHashMap.get("body");
			boolean isClearable = true;
			int notificationDefaults = Notification.DEFAULT_ALL;

			// set notification defaults according to ts
			if (msgHashMap.get("ts") != null) {
				int ts = Integer.valueOf(msgHashMap.get("ts"));
				switch (ts) {
				case 1:
					isClearable = false;
					break;
				case 10:
					notificationDefaults = Notification.DEFAULT_VIBRATE;
					break;
				case 11:
					isClearable = false;
					notificationDefaults = Notification.DEFAULT_VIBRATE;
					break;
				case 100:
					notificationDefaults = Notification.DEFAULT_SOUND;
					break;
				case 101:
					isClearable = false;
					notificationDefaults = Notification.DEFAULT_SOUND;
					break;
				case 110:
					notificationDefaults = Notification.DEFAULT_ALL;
					break;
				case 111:
					isClearable = false;
					notificationDefaults = Notification.DEFAULT_ALL;
					break;
				default:
					break;
				}
			}
			ApplicationInfo info = PushConfig.instance().getAppInfo(getApplicationContext());

			PendingIntent pendingIntent = getPendingIntent(msgHashMap, nid);

			// Older platforms use the deprecated constructor and setLatestEventInfo. A clearable
			// notification gets FLAG_AUTO_CANCEL so it disappears when tapped; otherwise it gets
			// FLAG_NO_CLEAR.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				notification = new Notification(info.icon,
						notificationTitle, System
						.currentTimeMillis());
				notification.setLatestEventInfo(getApplicationContext(),
						notificationTitle, notificateBody, pendingIntent);
				notification.flags = (isClearable ? Notification.FLAG_AUTO_CANCEL
						: Notification.FLAG_NO_CLEAR)
						| notification.flags;
				notification.defaults = notificationDefaults;
				notification.contentIntent = pendingIntent;
			} else {
				// API 16 and above
				Notification.Builder builder = new Notification.Builder(this);

				builder.setSmallIcon(info.icon)
						.setContentText(notificateBody)
						.setContentTitle(notificationTitle)
						.setContentIntent(pendingIntent)
						.setDefaults(notificationDefaults)
						.setOngoing(!isClearable)
						.setAutoCancel(isClearable);

				notification = builder.build();
			}

		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push",
					"Error occured when getNotification() with message map: " + msgHashMap, e);
		}
		return notification;
	}

	private PendingIntent getPendingIntent(HashMap<String, String> msgHashMap, String nid) {
		// add pending intent
		Intent intent = new Intent("com.pelvavia.push.android.intent.FEEDBACK");
		// Targets getClass() so a subclass receives its own feedback intents.
		intent.setClass(getApplicationContext(), getClass());
		intent.putExtra("com_pushyun_nid", nid);

		// operation on hitting the message: launch an app or open a url
		String transmissionContent = msgHashMap.get("tc");
		if (!StrUtil.isEmpty(transmissionContent)) {
			// The first character selects the operation and the text from index 2 on is its
			// parameter, so "1,abc" tries to launch package abc. A one-character tc gives an empty
			// parameter, and an unknown code stores a parameter that handleFeedBack never reads.
			char typeCode = transmissionContent.charAt(0);
			if (typeCode == '1') {
				intent.putExtra("operation-hit-message", 1);
			} else if (typeCode == '2') {
				intent.putExtra("operation-hit-message", 2);
			}
			intent.putExtra("operation-hit-message-param",
					transmissionContent.substring(Math.min(2, transmissionContent.length())));
		}

		// rich media page
		if (msgHashMap.containsKey("tr")) {
			// Only a match of the URL pattern is passed on, so a tr value without an http or https
			// address adds no rich media extra.
			String url = StrUtil.invokeRegxFindString(msgHashMap.get("tr"), "http(s)*://\\w+(\\.\\w+){2,}.*");
			if (!StrUtil.isEmpty(url)) {
				intent.putExtra("push-rich-media", url);
			}
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
		// and overwrites its extras with the newest message's.
		return PendingIntent.getService(getApplicationContext(), 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
