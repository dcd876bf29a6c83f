package com.xiaomi.gamecenter.sdk.entry;

/** Stand-in for the Xiaomi SDK's offline purchase. */
public class MiBuyInfoOffline {
	/**
	 * Nothing is kept here; the SDK's MiBuyInfoOffline stores each value.
	 */
	public void setCpOrderId(String cpOrderId) {
	}

	public void setCount(int count) {
	}

	public void setProductCode(String productCode) {
	}
}
