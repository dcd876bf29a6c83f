/*
 * Relays each broadcast it receives to the notification service class named in PushConfig.
 */
package com.pelvavia.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.service.CoreMsgIntentService;

/**
 * 接收PushService广播的消息(RECEIVE)，交给配置的通知服务
 */
public class PushBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A copy of the intent is passed on, keeping its action and extras.
		CoreMsgIntentService.runIntentInService(context, new Intent(intent),
				PushConfig.instance().getNotificationIntentServicePath());
	}
}
