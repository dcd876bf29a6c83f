/*
 * Callback for QihooUserInfoTask; it receives null when the request or the JSON parse failed.
 */
package com.talvirex.mobile.pay.agent.qihoo;

public interface QihooUserInfoListener {
	void onGotUserInfo(QihooUserInfo userInfo);
}
