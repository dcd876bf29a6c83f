/*
 * Error value holding a code and a message, plus helpers that turn many error shapes into one and
 * deliver it to a listener.
 */
package com.talvirex.mobile.socialengine.common;

import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;

import org.json.JSONObject;

/**
 * 错误码和错误信息；回调给 SnsListener 的 onErrorDetail，其它监听的 onError
 */
public class SnsError {

	/**
	 * Declared as Object so it can hold an int code or whatever JSON value the server put under
	 * "code".
	 */
	public Object errorCode;

	public String errorMsg;

	public SnsError(Object errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public static void onErrorCallback(SnsListeners.SnsSsoListener l, int code, String msg) {
		onErrorCallback(l, new SnsError(code, msg));
	}

	public static void onErrorCallback(SnsListeners.SnsSsoListener l, Object error) {
		SnsError snsError = toSnsError(error);
		// An SnsListener gets onErrorDetail, any other non-null SnsSsoListener gets onError, and a
		// null listener is skipped.
		if (l instanceof SnsListeners.SnsListener) {
			((SnsListeners.SnsListener) l).onErrorDetail(snsError);
		} else if (l != null) {
			l.onError(snsError);
		}
	}

	/**
	 * 服务器或 SDK 的各种错误（JSON、HTTP 状态码、异常、文本）转为 SnsError
	 */
	static SnsError toSnsError(Object error) {
		if (error instanceof SnsError) {
			return (SnsError) error;
		}
		// An Integer is treated as an HTTP status, so 404 becomes code 404 with the message "HTTP
		// 404".
		if (error instanceof Integer) {
			return new SnsError(error, "HTTP " + error);
		}
		if (error instanceof Exception) {
			return new SnsError(2003, ((Exception) error).getMessage());
		}
		JSONObject json = null;
		if (error instanceof JSONObject) {
			json = (JSONObject) error;
		} else if (error != null && error.toString().trim().startsWith("{")) {
			try {
				json = new JSONObject(error.toString());
			} catch (Exception e) {
				json = null;
			}
		}
		if (json != null && json.has("code")) {
			Object message = json.opt("message");
			// An array message contributes its first element, so {"code":5,"message":["bad","x"]}
			// gives code 5 and message "bad"; with no message, the whole JSON text is used.
			if (message instanceof org.json.JSONArray) {
				message = ((org.json.JSONArray) message).opt(0);
			}
			return new SnsError(json.opt("code"), message == null ? json.toString() : message.toString());
		}
		// Anything else, including JSON without a code and null, becomes code 2002 with its text.
		return new SnsError(2002, error == null ? "" : error.toString());
	}
}
