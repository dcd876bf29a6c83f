package com.nd.commplatform.entry;

/** Stand-in for the 91 SDK's purchase. */
public class NdBuyInfo {
	/**
	 * Values are dropped, unlike the SDK.
	 */
	public void setSerial(String serial) {
	}

	public void setProductId(String productId) {
	}

	public void setProductName(String productName) {
	}

	public void setProductPrice(double productPrice) {
	}

	public void setCount(int count) {
	}
}
