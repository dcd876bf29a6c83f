/*
 * Both callbacks build an intent and start the notification service whose class name PushConfig
 * holds. That name is read on each callback, so PushConfig must already be loaded.
 */
package com.pelvavia.android.broadcast;

import android.content.Context;
import android.content.Intent;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.service.CoreMsgIntentService;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Map;

/**
 * 接收小米推送的注册结果和消息：注册ID以LOGIN交给配置的通知服务(登录推送服务器)，消息以RECEIVE交给它显示
 */
public class MiPushMessageReceiver extends PushMessageReceiver {
	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		Intent intent = new Intent(PushManager.ACTION_LOGIN);
		// Takes the first command argument as the registration ID, so the argument list must not
		// be empty.
		intent.putExtra("registration_id", message.getCommandArguments().get(0));
		CoreMsgIntentService.runIntentInService(context, intent, PushConfig.instance().getNotificationIntentServicePath());
	}

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		Intent intent = new Intent(PushManager.ACTION_MESSAGE_RECEIVED);
		// Every message extra is copied as a string extra under its own key.
		for (Map.Entry<String, String> extra : message.getExtra().entrySet()) {
			intent.putExtra(extra.getKey(), extra.getValue());
		}
		CoreMsgIntentService.runIntentInService(context, intent, PushConfig.instance().getNotificationIntentServicePath());
	}
}
