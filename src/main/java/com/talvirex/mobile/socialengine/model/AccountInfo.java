/*
 * Pairs a provider name with an account id in package-private fields.
 */
package com.talvirex.mobile.socialengine.model;

public class AccountInfo {
	String provider;
	String accountId;
	
	public AccountInfo(String provider, String accountId)
    {
        this.provider = provider;
        this.accountId = accountId;
    }
}
