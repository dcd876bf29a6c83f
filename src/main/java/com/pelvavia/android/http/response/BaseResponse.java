/*
 * Immutable pair of HTTP status and body; isStatusOk accepts only 200 through 299.
 */
package com.pelvavia.android.http.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP回应：状态码和内容
 */
public class BaseResponse {
	private final int mStatus;
	private final String mBody;

	public BaseResponse(int status, String body) {
		mStatus = status;
		mBody = body;
	}

	public int getStatus() {
		return mStatus;
	}

	public boolean isStatusOk() {
		return mStatus >= 200 && mStatus < 300;
	}

	public String body() {
		return mBody;
	}

	public JSONObject getJSONData() throws JSONException {
		// Parses again on each call and throws JSONException for a body that is not a JSON object.
		return new JSONObject(mBody);
	}
}
