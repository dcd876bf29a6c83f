/*
 * Plain holder for Lenovo settings (appId, appKey, realm) and the result of an account lookup.
 */
package com.talvirex.mobile.pay.agent.lenovo;

/**
 * 联想配置(appid, appkey, realm)和账号查询的结果(accountId, userName)
 */
public class LenovoModel {
	private String appId;
	private String appKey;
	private String realm;
	/**
	 * accountId and userName start as empty strings, so a failed lookup still returns non-null
	 * values; the three settings start null.
	 */
	private String accountId = "";
	private String userName = "";

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
