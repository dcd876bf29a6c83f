package com.huawei.deviceCloud.microKernel.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.android.huawei.pay.plugin.IHuaweiPay;
import com.android.huawei.pay.util.HuaweiPayUtil;
import com.android.huawei.pay.util.Rsa;
import com.huawei.hwid.openapi.out.IHwIDCallBack;
import com.huawei.hwid.openapi.out.microkernel.IHwIDOpenSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Huawei micro-kernel that hosts the HwID and Huawei pay plugins; no plugin is downloaded. The HwID
 * plugin answers not signed in and the pay plugin answers returnCode 30002 (not paid). Only tests set
 * {@link #account} (a signed-in HwID: userName, userID, accesstoken) or {@link #paySignKey} (the pay service's
 * private key: a paid result, signed with it).
 */
public class MicroKernelFramework {
	public static HashMap<String, String> account;
	public static String paySignKey;

	private static MicroKernelFramework instance;
	private final Map<String, List<Object>> services = new HashMap<String, List<Object>>();

	public static MicroKernelFramework getInstance(Context context) {
		if (instance == null) {
			instance = new MicroKernelFramework();
		}
		return instance;
	}

	public void start() {
	}

	/** Reports to the handler that the plugin is current (msg.obj: its name). */
	public void checkSinglePlugin(String pluginName, Handler notifier) {
		notifier.obtainMessage(0, pluginName).sendToTarget();
	}

	public List<Object> getService(String name) {
		return services.get(name);
	}

	public MicroKernelFramework getPluginContext() {
		return this;
	}

	public void loadPlugin(String pluginName) {
		if ("hwIDOpenSDK".equals(pluginName) && !services.containsKey(pluginName)) {
			services.put(pluginName, new ArrayList<Object>(List.of(new HwID())));
		} else if ("HuaweiPaySDK".equals(pluginName) && !services.containsKey("HuaweiPayApk")) {
			services.put("HuaweiPayApk", new ArrayList<Object>(List.of(new Pay())));
		}
	}

	private static class HwID implements IHwIDOpenSDK {
		private IHwIDCallBack callback;

		public void setLoginProxy(Activity activity, String clientId, IHwIDCallBack callback, Bundle options) {
			this.callback = callback;
		}

		public void login(Bundle options) {
			callback.onUserInfo(account == null ? new HashMap<String, String>() : new HashMap<String, String>(account));
		}

		public void logout() {
		}
	}

	private static class Pay implements IHuaweiPay {
		public void startPay(Activity activity, Map<String, Object> payInfo, Handler handler, int what) {
			JSONObject result = new JSONObject();
			try {
				if (paySignKey == null) {
					result.put("returnCode", "30002").put("errMsg", "not paid");
				} else {
					Map<String, String> paid = new HashMap<String, String>();
					paid.put("userName", String.valueOf(payInfo.get("userName")));
					paid.put("orderID", "HW" + payInfo.get("requestId"));
					paid.put("amount", String.valueOf(payInfo.get("amount")));
					paid.put("errMsg", "success");
					paid.put("time", String.valueOf(System.currentTimeMillis()));
					paid.put("requestId", String.valueOf(payInfo.get("requestId")));
					result = new JSONObject(paid).put("returnCode", "0")
							.put("sign", Rsa.sign(HuaweiPayUtil.getSignData(paid), paySignKey));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			handler.obtainMessage(what, result.toString()).sendToTarget();
		}
	}
}
