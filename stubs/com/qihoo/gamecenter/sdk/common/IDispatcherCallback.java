package com.qihoo.gamecenter.sdk.common;

/** Stand-in for the 360 SDK's callback: the result as a JSON string. */
public interface IDispatcherCallback {
	void onFinished(String data);
}
