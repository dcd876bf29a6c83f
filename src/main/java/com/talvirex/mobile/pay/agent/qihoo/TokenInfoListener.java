/*
 * Callback for TokenInfoTask: it gets either parsed tokens or an error code, which TokenInfoTask
 * sets to -1 on failure.
 */
package com.talvirex.mobile.pay.agent.qihoo;

public interface TokenInfoListener {
	void onGotTokenInfo(TokenInfo tokenInfo);

	void onGotError(int errCode);
}
