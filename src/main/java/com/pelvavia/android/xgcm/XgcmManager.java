/*
 * Holds the push service's connection state in one process-wide instance: a network flag, a
 * polling flag and a connection counter. pollMessage blocks its calling thread. It asks
 * NetPollingManager to poll the device's messages URL, waiting up to two seconds between polls,
 * for as long as the network flag is on and each poll returns true. closePollingConnection
 * advances the counter and wakes the waiting loop, so an older loop sees the change and returns.
 * heartbeatMessage and getLocationParams build one-off request bodies from the token, app id and
 * locations kept by XgcmPreference.
 */
package com.pelvavia.android.xgcm;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.http.request.BaseRequest;
import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PushService与推送服务器的连接：轮询消息、心跳、网络状态。
 */
public final class XgcmManager {
	private static final long POLL_INTERVAL_MS = 2000;

	private static final XgcmManager mInstance = new XgcmManager();

	private volatile boolean mNetworkOn = true;
	private volatile boolean mPolling = false;
	/**
	 * Generation counter guarded by this object's monitor: each pollMessage takes the next value
	 * and each closePollingConnection advances it, so a loop whose captured value no longer
	 * matches knows it has been replaced.
	 */
	private int mConnection = 0;

	private XgcmManager() {
	}

	public static XgcmManager instance() {
		return mInstance;
	}

	public boolean isNetworkOn() {
		return mNetworkOn;
	}

	public void networkOn() {
		mNetworkOn = true;
	}

	public void networkOff() {
		mNetworkOn = false;
	}

	public boolean isPolling() {
		return mPolling;
	}

	public boolean connected() {
		return mPolling;
	}

	/**
	 * 在调用线程上持续轮询，直到连接失败、断网或closePollingConnection
	 */
	public void pollMessage() {
		int connection;
		synchronized (this) {
			connection = ++mConnection;
			mPolling = true;
		}
		String url = HttpUtil.getDeviceUrl(XgcmPreference.instance().getToken()) + "/messages";
		try {
			// The network flag is only read before each poll, so networkOff alone does not wake a
			// waiting loop; it ends the loop at the next check.
			while (mNetworkOn && NetPollingManager.instance().poll(url)) {
				synchronized (this) {
					if (connection != mConnection) {
						return;
					}
					// wait releases the monitor, so closePollingConnection can take it, notifyAll
					// and end the wait early; that is why the counter is checked again after
					// waking.
					wait(POLL_INTERVAL_MS);
					if (connection != mConnection) {
						return;
					}
				}
			}
		} catch (InterruptedException e) {
			LogUtil.debug("com.pelvavia.android.push.pushservice.net", "Polling interrupted");
		}
		// Only the loop that still owns the current generation clears mPolling, so a newer
		// pollMessage that started meanwhile keeps its true flag.
		synchronized (this) {
			if (connection == mConnection) {
				mPolling = false;
			}
		}
	}

	public synchronized void closePollingConnection() {
		mConnection++;
		mPolling = false;
		notifyAll();
	}

	public void heartbeatMessage() {
		BaseResponse response = new BaseRequest("POST", HttpUtil.getDeviceUrl(XgcmPreference.instance().getToken()) + "/heartbeat", "{}")
				.execute();
		if (response == null || !response.isStatusOk()) {
			LogUtil.warn("com.pelvavia.android.push.pushservice.net", "Heartbeat failed");
		}
	}

	public void handleRemovePackage(String packageName) {
		XgcmPreference.instance().removeAppInfo(packageName);
	}

	/** {"appIds":[…],"locations":[{lng,lat,at}]} */
	public JSONObject getLocationParams() {
		JSONObject params = new JSONObject();
		try {
			params.put("appIds", new JSONArray().put(PushConfig.instance().getAppId()));
			params.put("locations", XgcmPreference.instance().getLocations());
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.location", e);
		}
		return params;
	}
}
