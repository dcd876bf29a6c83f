package com.xiaomi.gamecenter.sdk.entry;

/** Stand-in for the Xiaomi SDK's app settings. */
public class MiAppInfo {
	/**
	 * Nothing is kept here; the SDK's MiAppInfo stores each value.
	 */
	public void setAppId(int appId) {
	}

	public void setAppKey(String appKey) {
	}

	public void setAppType(MiGameType appType) {
	}

	public void setOrientation(ScreenOrientation orientation) {
	}
}
