/*
 * Carries one push API outcome as an ack code, a message and an optional extra object. It can be
 * built from a code, from an HTTP reply or from its own JSON text.
 */
package com.pelvavia.android.common;

import com.pelvavia.android.http.response.BaseResponse;

import org.json.JSONObject;

/**
 * 推送接口的结果：ackCode为0表示成功；300未注册，401参数为空，402标签含非法字符，2网络或服务器错误。
 * toString()得到JSON，可由PushResponse(String)还原。
 */
public class PushResponse {
	/**
	 * -1 stays the code when nothing sets it: after the no-argument constructor, or after
	 * serialized text without a readable ackCode.
	 */
	private int mAckCode = -1;
	private String mMessage = "";
	private JSONObject mExtra = null;

	public PushResponse() {
	}

	public PushResponse(int ackCode) {
		mAckCode = ackCode;
	}

	public PushResponse(int ackCode, String message) {
		mAckCode = ackCode;
		mMessage = message;
	}

	/** 服务器的回应：2xx为0，无回应为2，否则为HTTP状态码 */
	public PushResponse(BaseResponse response) {
		if (response == null) {
			mAckCode = 2;
			mMessage = "Network error";
		} else {
			// E.g. status 201 gives 0 and 404 gives 404; in both cases the reply body becomes the
			// message.
			mAckCode = response.isStatusOk() ? 0 : response.getStatus();
			mMessage = response.body();
		}
	}

	public PushResponse(String serialized) {
		try {
			JSONObject json = new JSONObject(serialized);
			// getInt throws when ackCode is missing, so the code stays -1 and the whole text
			// becomes the message, e.g. "oops" gives ackCode -1 and message "oops".
			mAckCode = json.getInt("ackCode");
			mMessage = json.optString("message");
			mExtra = json.optJSONObject("extra");
		} catch (Exception e) {
			mMessage = serialized;
		}
	}

	public int getAckCode() {
		return mAckCode;
	}

	public String getMessage() {
		return mMessage;
	}

	public JSONObject getExtra() {
		return mExtra;
	}

	public void setExtra(JSONObject extra) {
		mExtra = extra;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("ackCode", mAckCode);
			json.put("message", mMessage);
			// Without an extra the key is left out, so parsing the text back gives a null extra.
			if (mExtra != null) {
				json.put("extra", mExtra);
			}
		} catch (Exception e) {
			// 不会发生
		}
		return json.toString();
	}
}
