/*
 * Callback pair for an account step that yields either an authorization code or an integer error
 * code.
 */
package com.talvirex.mobile.pay.agent.qihoo;

public interface SdkAccountListener {
	void onGotAuthorizationCode(String authorizationCode);

	void onGotError(int errCode);
}
