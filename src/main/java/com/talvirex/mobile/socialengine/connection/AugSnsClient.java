/*
 * Sends the SDK's HTTP calls to the social-engine server by prefixing BASE_URL to a relative path
 * and passing the request to HttpClientManager, which reports the result to a
 * JSONObjectAsyncHandle. Every method first runs the network check and does nothing when it fails,
 * so the handle then gets no callback. Headers come from toSingleHeaders: the app id always, plus
 * the stored access token when haveToken is true. The string constants are relative endpoint
 * paths; FETCH_LIST_BILATERAL_FRIENDS_SC is a template holding three "{}" placeholders.
 */
package com.talvirex.mobile.socialengine.connection;

import android.net.Uri;

import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.talvirex.mobile.socialengine.common.utils.ResourceUtil;
import com.talvirex.mobile.socialengine.model.SnsAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.params.HttpParams;

public class AugSnsClient {
	
	public static final String UPLOAD_IMAGE_PATH = "post/uploadImg";
	public static final String SAVE_ACCESS_TOKEN = "saveToken";
	public static final String PUBLISH_INVITATION = "public/invite/";
	public static final String CONNECT_WITH_TOKEN = "connectWithToken";
	public static final String LIST_FRIENDS_URL = "friends";
	public static final String LIST_PUBLIC_FRIENDS_URL = "public/friends";
	public static final String FETCH_LIST_BILATERAL_FRIENDS_SC = "bilateralFriends?inApp={}&offset={}&limit={}";
	public static final String PUBLISH_PUBLISH_CONTENT = "public/publish";
	public static final String GET_USER_ACCOUNTS = "accounts";
	public static final String PUBLISH_CONTENT_WITH_IMAGE = "public/publish/img";
	public static final String DISCONNECT_SNS = "disconnect";
	private static final String DOUBAN_TOKEN_URL = "service/auth2/token";
	/**
	 * Public and non-final, so reassigning it changes the host for every later call made through
	 * this class. Paths are appended directly with no separator, so the value must end with '/'.
	 */
	public static String BASE_URL = "https://stage.api.example/";

	/**
	 * Unlike the other methods, the host comes from the string resource "R.string.se_douban_url"
	 * resolved through ResourceUtil, with DOUBAN_TOKEN_URL appended. Headers are null, so neither
	 * the app id nor the token is sent.
	 */
	public static void postDoubanAsync(JSONObjectAsyncHandle handle,
			NameValuePair... params) {
		if (isAvailable()) {
			HttpClientManager.postAsync(AugSnsSDK.getAppContext().getString(ResourceUtil.getResource("R.string.se_douban_url")) + DOUBAN_TOKEN_URL, handle, null, params);
		}
	}
	
	/**
	 * The params become a form-encoded POST body in HttpClientManager.postAsync; haveToken alone
	 * decides whether the token header is added.
	 */
	public static void postAsync(String url, boolean haveToken, JSONObjectAsyncHandle handle,
			NameValuePair... params) {
		if (isAvailable()) {
			HttpClientManager.postAsync(BASE_URL + url, handle, toSingleHeaders(haveToken), params);
		}
	}

	/**
	 * Sends exactly what the matching postAsync overload sends; the token is still added only when
	 * haveToken is true.
	 */
	public static void postAsyncWithToken(String url, boolean haveToken, JSONObjectAsyncHandle handle,
			NameValuePair... params) {
		if (isAvailable()) {
			HttpClientManager.postAsync(BASE_URL + url, handle, toSingleHeaders(haveToken), params);
		}
	}

	public static void postAsync(String url, boolean haveToken, JSONObjectAsyncHandle handle,
			List<NameValuePair> params) {
		// The list is read before the network check, so a null list throws NullPointerException
		// even when no request would be sent. The presized array lets toArray fill it in place.
		NameValuePair[] nvp = new NameValuePair[params.size()];
		if (isAvailable()) {
			HttpClientManager.postAsync(BASE_URL + url, handle, toSingleHeaders(haveToken),
					params.toArray(nvp));
		}
	}

	public static void postAsyncWithToken(String url, boolean haveToken, JSONObjectAsyncHandle handle,
			List<NameValuePair> params) {
		NameValuePair[] nvp = new NameValuePair[params.size()];
		if (isAvailable()) {
			HttpClientManager.postAsync(BASE_URL + url, handle, toSingleHeaders(haveToken),
					params.toArray(nvp));
		}
	}

	/**
	 * HttpClientManager gets no form params here, so the POST carries headers but no body.
	 */
	public static void postAsync(String url, boolean haveToken, JSONObjectAsyncHandle handle) {
		if (isAvailable()) {
			HttpClientManager.postAsync(BASE_URL + url, toSingleHeaders(haveToken), handle);
		}
	}

	/**
	 * Sends no headers at all, so neither the app id nor the token reaches the server.
	 */
	public static void getAsync(String url, JSONObjectAsyncHandle handle) {
		if (isAvailable()) {
			HttpClientManager.getAsync(BASE_URL + url, handle);
		}
	}

	public static void getAsyncWithToken(String url, boolean haveToken, JSONObjectAsyncHandle handle) {
		if (isAvailable()) {
			HttpClientManager.getAsync(BASE_URL + url, toSingleHeaders(haveToken),
					null, handle);
		}
	}

	/**
	 * HttpClientManager applies each HttpParams with setParams, so only the last element takes
	 * effect.
	 */
	public static void getAsyncWithToken(String url, boolean haveToken, HttpParams[] params,
			JSONObjectAsyncHandle handle) {
		if (isAvailable()) {
			HttpClientManager.getAsync(BASE_URL + url, toSingleHeaders(haveToken),
					params, handle);
		}
	}

	/**
	 * Builds "url?k1=v1&k2=v2" from the map. Keys are appended as given and values URL-encoded,
	 * so characters like '&', '=' or spaces in a value stay inside it. Order follows the map's
	 * iteration order. An empty map leaves the url unchanged; a null map throws.
	 */
	public static void getAsync(String url, boolean haveToken, Map<String, String> paramsMap,
			JSONObjectAsyncHandle handle) {
		if (isAvailable()) {
			url = paramsMap.size() > 0 ? (url + "?") : url;
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				// Trace: a map of q to "a b" with url "friends" gives "friends?q=a%20b&" after the
				// loop. Only values are encoded; keys go in as they are.
				url += entry.getKey() + "=" + Uri.encode(entry.getValue()) + "&";
			}
			// Drops the single trailing '&' left by the loop. For an empty map no '?' or '&' was
			// added, so nothing is cut.
			url = paramsMap.size() > 0 ? url.substring(0, url.length() - 1)
					: url;
			HttpClientManager.getAsync(BASE_URL + url, toSingleHeaders(haveToken), null,
					handle);
		}
	}

	public static void getAsyncWithToken(String url, boolean haveToken, Map<String, String> paramsMap,
			JSONObjectAsyncHandle handle) {
		if (isAvailable()) {
			url = paramsMap.size() > 0 ? (url + "?") : url;
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				url += entry.getKey() + "=" + Uri.encode(entry.getValue()) + "&";
			}
			url = paramsMap.size() > 0 ? url.substring(0, url.length() - 1)
					: url;
			HttpClientManager.getAsync(BASE_URL + url, toSingleHeaders(haveToken), null,
					handle);
		}
	}

	public static void postFileWithToken(String url, boolean haveToken, HttpEntity entity,
			JSONObjectAsyncHandle handle) {
		if (isAvailable()) {
			HttpClientManager.postAsync(BASE_URL + url, toSingleHeaders(haveToken),
					entity, handle);
		}
	}

	public static void deleteAsyncWithToken(String url, boolean haveToken, JSONObjectAsyncHandle handle) {
		if (isAvailable()) {
			HttpClientManager.deleteAsync(BASE_URL + url, toSingleHeaders(haveToken),
					null, handle);
		}
	}

	/**
	 * Builds the query string the same way as the Map overload of getAsync, then sends a DELETE
	 * instead of a GET.
	 */
	public static void deleteAsyncWithToken(String url, boolean haveToken, Map<String, String> paramsMap,
			JSONObjectAsyncHandle handle) {
		if (isAvailable()) {
			url = paramsMap.size() > 0 ? (url + "?") : url;
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				url += entry.getKey() + "=" + Uri.encode(entry.getValue()) + "&";
			}
			url = paramsMap.size() > 0 ? url.substring(0, url.length() - 1)
					: url;
			HttpClientManager.deleteAsync(BASE_URL + url, toSingleHeaders(haveToken),
					null, handle);
		}
	}

	private static boolean isAvailable() {
		return NetWorkInfo.isAvailable();
	}

	/**
	 * Header order is fixed: appId first, then token. For example, haveToken false gives a
	 * one-element array and true gives two. The token is read from the account stored under
	 * "AUG_TOKEN_KEY" on every call; this class does not cache it.
	 */
	private static Header[] toSingleHeaders(boolean haveToken) {
		List<Header> list = new ArrayList<Header>();
		list.add(toHeader("appId", AugSnsSDK.getAppId()));
		if (haveToken) {
			list.add(toHeader(
					"token",
					SnsAccount.getAccount("AUG_TOKEN_KEY")
							.getAccessToken()));
		}
		Header[] headers = new Header[list.size()];
		return list.toArray(headers);
	}

	/**
	 * A minimal Header that carries only a name and a value. getElements returns null, so code
	 * that reads parsed header elements gets nothing back.
	 */
	private static Header toHeader(final String key, final String value) {
		return new Header() {

			@Override
			public String getValue() {
				return value;
			}

			@Override
			public String getName() {
				return key;
			}

			@Override
			public HeaderElement[] getElements() throws ParseException {
				return null;
			}
		};
	}

}
