/*
 * Base for the Weibo API calls: it keeps the access token, builds full URLs from a base address
 * stored as a string resource, and adapts HttpClientManager callbacks to the Weibo SDK's
 * RequestListener.
 */
package com.talvirex.mobile.socialengine.connection.sina;

import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.talvirex.mobile.socialengine.common.utils.ResourceUtil;
import com.talvirex.mobile.socialengine.connection.AsyncHandle;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.apache.http.HttpResponse;

/**
 * 微博开放接口的基类；接口地址为设置 se_weibo_api
 */
abstract class AbsOpenAPI {

	protected final Oauth2AccessToken mAccessToken;

	AbsOpenAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	protected String url(String path) {
		// The base is looked up by name on every call, and the path, such as users/show.json, is
		// appended to it directly.
		return AugSnsSDK.getAppContext().getString(ResourceUtil.getResource("R.string.se_weibo_api")) + path;
	}

	/**
	 * Each call builds a new adapter, and every failure reaches the listener as a WeiboException
	 * whose message is the exception's message, the status code as text, or the response body.
	 */
	protected AsyncHandle handle(final RequestListener listener) {
		return new AsyncHandle() {

			@Override
			public void onSuccess(String response) {
				listener.onComplete(response);
			}

			@Override
			public void onException(Exception e) {
				listener.onWeiboException(new WeiboException(e.getMessage()));
			}

			@Override
			public void onFailure(int statusCode) {
				listener.onWeiboException(new WeiboException(String.valueOf(statusCode)));
			}

			@Override
			public void onFailure(String response) {
				listener.onWeiboException(new WeiboException(response));
			}

			@Override
			public void onResponse(HttpResponse httpResponse) {
			}
		};
	}
}
