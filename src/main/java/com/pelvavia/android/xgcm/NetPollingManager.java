/*
 * Holds at most one notification listener in a volatile field. On each poll it fetches the URL
 * with GET and hands the parsed body to that listener.
 */
package com.pelvavia.android.xgcm;

import com.pelvavia.android.http.request.BaseRequest;
import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.log.LogUtil;

import org.json.JSONObject;

/**
 * 向推送服务器轮询消息，把回应({"msgs":[{"appKey":…,"content":{…}}]})交给注册的监听者。
 */
public final class NetPollingManager {
	public interface NotificationListener {
		boolean receiveMessage(JSONObject object);
	}

	private static final NetPollingManager mInstance = new NetPollingManager();

	private volatile NotificationListener mListener;

	private NetPollingManager() {
	}

	public static NetPollingManager instance() {
		return mInstance;
	}

	public void registerNotificationListener(NotificationListener listener) {
		mListener = listener;
	}

	public void close() {
		mListener = null;
	}

	/**
	 * 轮询一次；连接失败或没有监听者时返回false
	 */
	boolean poll(String url) {
		// The listener is read once before the request, so a close() during the request does not
		// stop delivery to that listener.
		NotificationListener listener = mListener;
		BaseResponse response = new BaseRequest("GET", url).execute();
		// The request is made even with no listener, and the result is then false.
		if (listener == null || response == null || !response.isStatusOk()) {
			LogUtil.debug("com.pelvavia.android.push.pushservice.net", "Polling stopped: " + (response == null ? "no connection" : response.getStatus()));
			return false;
		}
		try {
			// The listener's answer is returned; a body that is not a JSON object, or an exception
			// thrown by the listener, gives false.
			return listener.receiveMessage(response.getJSONData());
		} catch (Exception e) {
			LogUtil.warn("com.pelvavia.android.push.pushservice.net", e);
			return false;
		}
	}
}
