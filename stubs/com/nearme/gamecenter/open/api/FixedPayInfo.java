package com.nearme.gamecenter.open.api;

/** Stand-in for the Nearme SDK's fixed-amount Kebi order. */
public class FixedPayInfo {
	private final String orderId;

	/**
	 * Drops attach and amount, which the SDK keeps.
	 */
	public FixedPayInfo(String orderId, String attach, int amount) {
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setProductDesc(String productDesc) {
	}

	public void setProductName(String productName) {
	}

	public void setGoodsCount(int count) {
	}

	public void setCallbackUrl(String callbackUrl) {
	}
}
