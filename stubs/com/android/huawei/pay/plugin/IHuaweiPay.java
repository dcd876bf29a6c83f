package com.android.huawei.pay.plugin;

import android.app.Activity;
import android.os.Handler;

import java.util.Map;

/** Stand-in for the Huawei pay plugin's interface: the result comes to the handler as message `what`, obj a JSON string. */
public interface IHuaweiPay {
	void startPay(Activity activity, Map<String, Object> payInfo, Handler handler, int what);
}
