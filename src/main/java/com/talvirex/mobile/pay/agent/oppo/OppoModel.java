/*
 * Mutable holder for Oppo app credentials and a single order's fields, filled through setters with
 * no validation. The ints default to 0, and every string except callBackUrl defaults to null until
 * it is set.
 */
package com.talvirex.mobile.pay.agent.oppo;

/**
 * Oppo配置(appkey, appsecret, callbackurl)和当前订单
 */
public class OppoModel {
	private String orderId;
	private int amount;
	private String productName;
	private String productDesc;
	private int count;
	private String appKey;
	private String appSecret;
	/**
	 * Starts as an empty string rather than null, unlike the other string fields.
	 */
	private String callBackUrl = "";

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getCallBackUrl() {
		return callBackUrl;
	}

	public void setCallBackUrl(String callBackUrl) {
		this.callBackUrl = callBackUrl;
	}
}
