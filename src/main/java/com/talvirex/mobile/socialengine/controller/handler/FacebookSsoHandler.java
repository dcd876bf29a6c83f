/*
 * Facebook handler whose authorize and share never start a login or a post; both report error 2006
 * to the listener at once. Authorization state comes only from the locally stored "facebook"
 * account, and logout removes that account.
 */
package com.talvirex.mobile.socialengine.controller.handler;

import android.app.Activity;

import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.common.utils.StrUtils;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.SnsInfo;

/**
 * Facebook：项目中没有其 SDK 和配置，授权和分享回调 2006，账号按保存的 "facebook" 帐号处理
 */
public class FacebookSsoHandler extends SnsSsoHandler {

	@Override
	public void authorize(Activity activity, boolean bind, SnsListeners.SnsSsoListener listener) {
		SnsError.onErrorCallback(listener, 2006, "Bad request parameters");
	}

	@Override
	public void share(Activity activity, SnsInfo shareInfo, SnsListeners.SnsSsoListener listener) {
		SnsError.onErrorCallback(listener, 2006, "Bad request parameters");
	}

	@Override
	public boolean isAuthorised() {
		// An account whose token is null or empty counts as not authorised.
		return !StrUtils.isEmpty(SnsAccount.getAccount("facebook").getAccessToken());
	}

	@Override
	public void logout() {
		SnsAccount.removeAccount("facebook");
	}
}
