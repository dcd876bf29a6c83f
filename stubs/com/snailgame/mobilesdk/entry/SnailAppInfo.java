package com.snailgame.mobilesdk.entry;

/** Stand-in for the Snail SDK's app settings. */
public class SnailAppInfo {
	public void setAppId(int appId) {
	}

	public void setAppKey(String appKey) {
	}
}
