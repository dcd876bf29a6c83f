/*
 * Fetches one Weibo user's profile with a GET whose query carries the uid and access token, and
 * the result reaches the listener through the base class adapter.
 */
package com.talvirex.mobile.socialengine.connection.sina;

import com.talvirex.mobile.socialengine.connection.HttpClientManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * 微博用户接口 users/show
 */
public class UsersAPI extends AbsOpenAPI {

	public UsersAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void show(long uid, RequestListener listener) {
		HttpClientManager.getAsync(url("users/show.json?uid=" + uid + "&access_token=" + mAccessToken.getToken()),
				handle(listener));
	}
}
