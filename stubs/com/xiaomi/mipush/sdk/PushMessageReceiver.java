package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Xiaomi push SDK's message receiver, which the app subclasses and declares for
 * com.xiaomi.mipush.RECEIVE_MESSAGE: hands it the registration result and the messages that MiPushClient sends.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		Object message = intent.getSerializableExtra("message");
		if (message instanceof MiPushCommandMessage) {
			onReceiveRegisterResult(context, (MiPushCommandMessage) message);
		} else {
			onReceivePassThroughMessage(context, (MiPushMessage) message);
		}
	}

	public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);

	public abstract void onReceivePassThroughMessage(Context context, MiPushMessage message);
}
