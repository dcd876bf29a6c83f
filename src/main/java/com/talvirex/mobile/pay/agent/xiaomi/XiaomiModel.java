/*
 * Holds the Xiaomi app id as an int and the app key string, set through plain setters.
 */
package com.talvirex.mobile.pay.agent.xiaomi;

/**
 * 小米配置: appid, appkey
 */
public class XiaomiModel {
	private int appId;
	private String appKey;

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
}
