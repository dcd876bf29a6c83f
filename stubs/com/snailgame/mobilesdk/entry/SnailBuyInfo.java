package com.snailgame.mobilesdk.entry;

/** Stand-in for the Snail SDK's purchase. */
public class SnailBuyInfo {
	/**
	 * Values are dropped, unlike the SDK.
	 */
	public void setSerial(String serial) {
	}

	public void setCount(int count) {
	}

	public void setProductId(String productId) {
	}

	public void setProductPrice(int price) {
	}

	public void setPayDescription(String description) {
	}
}
