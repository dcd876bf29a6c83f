package com.briralix.analytics;

/**
 * Currency of a charge; the name is sent as currency_type.
 */
public enum CurrencyType {
	/**
	 * Renaming a constant changes the currency_type value that is sent.
	 */
	CNY, USD, EUR
}
