/*
 * Adapts JSON responses to a ConnectionHandler. The constructor fires onStart, and each completion
 * path (parsed body, HTTP failure, JSON failure, exception) ends in one onFinish call with OK or
 * ERROR. A response counts as OK only when its "code" field is the string "200". Subclasses may
 * override onSuccess to turn the "data" field into the object passed on.
 */
package com.talvirex.mobile.socialengine.connection;

import com.talvirex.mobile.socialengine.common.utils.Logger;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager.ConnectionHandler;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager.ConnectionResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SimpleAsyncHandle extends JSONObjectAsyncHandle {
	public static final String SUCCESS = "200";

	private ConnectionHandler handler;

	/**
	 * onStart runs inside the constructor, so the handler is notified as soon as this object is
	 * created.
	 */
	public SimpleAsyncHandle(ConnectionHandler handler) {
		this.handler = handler;
		handler.onStart();
	}

	/**
	 * A missing "code" throws JSONException and yields ERROR with the raw json. With code "200"
	 * but no "data", or with onSuccess returning null, the raw json is passed on with OK.
	 */
	@Override
	public void onSuccessCallBack( JSONObject json) {
		ConnectionResult reuslt = ConnectionResult.ERROR;
		Object obj = json;
		try {
			if (SUCCESS.equals(json.getString("code"))) {
				reuslt = ConnectionResult.OK;
				Object data = json.opt("data");
				if (data != null) {
					Object onSuccess = this.onSuccess(data);
					if (onSuccess != null) {
						obj = onSuccess;
					}
				}
			}
		} catch (JSONException e) {
			reuslt = ConnectionResult.ERROR;
			Logger.error("parse", e.getMessage());
		}
		this.handler.onFinish(reuslt, obj);
	}

	@Override
	public void onFailure(int errorCode) {
		this.handler.onFinish(ConnectionResult.ERROR, errorCode);

		Logger.warn("SimpleAsyncHandle", "=====onFailure " + errorCode);
	}

	@Override
	public void onFailure(JSONObject rspJSON) {
		this.handler.onFinish(ConnectionResult.ERROR, rspJSON);
		Logger.warn("SimpleAsyncHandle", "=====onFailure " + rspJSON.toString());

	}

	/**
	 * Wraps the exception message in a JSON object with code 2003, so listeners get code and
	 * message fields; if building it fails, the bare message string is sent instead.
	 */
	@Override
	public void onException(Exception e) {
		try {
			JSONObject rspJSON = new JSONObject();
			rspJSON.put("code", 2003);
			rspJSON.put("message", e.getMessage());

			this.handler.onFinish(ConnectionResult.ERROR, rspJSON);
		} catch (JSONException e1) {
			e1.printStackTrace();
			this.handler.onFinish(ConnectionResult.ERROR, e.getMessage());

		}
		Logger.error("SimpleAsyncHandle", "=====onException " + e.getMessage());

	}

	public Object onSuccess(Object obj) {
		return null;
	}
	

	private static String getErrorMsg(JSONObject response) {
		String message = null;
		try {
			Object obj = response.getString("message");
			if (obj instanceof JSONArray) {
				message = ((JSONArray) obj).getString(0);
			} else if (obj instanceof JSONObject) {
				message = obj.toString();
			} else if (obj instanceof String) {
				message = (String) obj;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}

}
