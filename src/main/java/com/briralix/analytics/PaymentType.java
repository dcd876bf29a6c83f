package com.briralix.analytics;

/**
 * Payment channel of a charge; the name is sent as payment_type.
 */
public enum PaymentType {
	/**
	 * Renaming a constant changes the payment_type value that is sent.
	 */
	TENPAY, ALIPAY, PAYPAL, ONLINE_BANKING, CREDIT, OTHER
}
