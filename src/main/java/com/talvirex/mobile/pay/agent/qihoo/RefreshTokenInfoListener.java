/*
 * Callback for RefreshTokenInfoTask; tokenInfo is null when the request failed.
 */
package com.talvirex.mobile.pay.agent.qihoo;

public interface RefreshTokenInfoListener {
	void onRefreshTokenInfo(TokenInfo tokenInfo);
}
