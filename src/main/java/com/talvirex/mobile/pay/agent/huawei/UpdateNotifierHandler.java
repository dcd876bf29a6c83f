/*
 * Main-thread Handler that loads a microkernel plugin by name whenever a message's obj is a
 * String, and ignores any other message.
 */
package com.talvirex.mobile.pay.agent.huawei;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;

/**
 * 接收微内核插件检查的结果(msg.obj 为插件名), 插件已是最新时加载它
 */
public class UpdateNotifierHandler extends Handler {
	private MicroKernelFramework framework;

	public UpdateNotifierHandler(Activity ctx, MicroKernelFramework framework) {
		// Bound to the activity's main looper, so loadPlugin runs on the UI thread whatever thread
		// sends the message.
		super(ctx.getMainLooper());
		this.framework = framework;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj instanceof String) {
			framework.loadPlugin((String) msg.obj);
		}
	}
}
