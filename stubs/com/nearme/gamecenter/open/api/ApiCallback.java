package com.nearme.gamecenter.open.api;

/** Stand-in for the Nearme SDK's callback. */
public interface ApiCallback {
	void onSuccess(String resultMsg, int resultCode);

	void onFailure(String resultMsg, int resultCode);
}
