/*
 * Bridges Unity script calls to PushManager. Each call wraps a game object name and method name in
 * a UnityCallBack. When the request finishes, the callback sends the PushResponse's JSON text back
 * through UnitySendMessage.
 */
package com.pelvavia.android.unity;

import android.content.Context;

import com.pelvavia.android.PushManager;
import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.register.RegisterAssistant;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Unity调用推送SDK的入口：结果(PushResponse的JSON)通过UnitySendMessage发给gameObject的callbackMethod。
 * 多个标签以逗号分隔。
 */
public final class PushYunProxy {
	private static final PushYunProxy mInstance = new PushYunProxy();

	private Context mContext;

	private PushYunProxy() {
	}

	public static PushYunProxy instance() {
		return mInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void registerTags(String tags, String gameObj, String callbackMethod) {
		// split keeps items as given and drops only trailing empties: "a,b," gives [a, b], "a,,b"
		// gives [a, "", b], and " a" keeps its space.
		PushManager.registerTagsInBackground(Arrays.asList(tags.split(",")), new UnityCallBack(gameObj, callbackMethod));
	}

	public void unregisterTags(String tags, String gameObj, String callbackMethod) {
		PushManager.unregisterTagsInBackground(Arrays.asList(tags.split(",")), new UnityCallBack(gameObj, callbackMethod));
	}

	/** userVars: JSON对象，值为字符串 */
	public void registerUserVar(String userVars, String gameObj, String callbackMethod) {
		Map<String, String> data = new HashMap<String, String>();
		try {
			// getString turns non-string values into text, e.g. {"level":3} gives level mapped to
			// "3".
			JSONObject json = new JSONObject(userVars);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				data.put(key, json.getString(key));
			}
		} catch (Exception e) {
			// Text that does not parse is answered at once with ack code 401, and no request is
			// made.
			new UnityCallBack(gameObj, callbackMethod).onFinishRequest(new PushResponse(401));
			return;
		}
		PushManager.registerUserVarInBackground(data, new UnityCallBack(gameObj, callbackMethod));
	}

	public boolean setPushAppVersion(String version) {
		return PushManager.setPushAppVersion(version);
	}

	/** latlng: "纬度,经度"，回应的extra为地址 */
	public void geoLocation(String latlng, String gameObj, String callbackMethod) {
		PushManager.geoLocation(latlng, new UnityCallBack(gameObj, callbackMethod));
	}

	/**
	 * Static, so it holds no reference to the proxy; a new instance is made for every call.
	 */
	private static class UnityCallBack implements RegisterAssistant.PushRequestCallBack {
		private final String mGameObj;
		private final String mMethod;

		UnityCallBack(String gameObj, String method) {
			mGameObj = gameObj;
			mMethod = method;
		}

		public void onFinishRequest(PushResponse result) {
			UnityPlayer.UnitySendMessage(mGameObj, mMethod, result.toString());
		}
	}
}
