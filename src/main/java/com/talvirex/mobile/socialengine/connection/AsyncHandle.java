/*
 * Callbacks through which AsyncHttpRequest reports the raw response, then the body, a failure or
 * an exception.
 */
package com.talvirex.mobile.socialengine.connection;

import org.apache.http.HttpResponse;

public interface AsyncHandle {

	void onSuccess(String string);

	void onException(Exception e);

	void onFailure(int statusCode);

	void onFailure(String string);

	void onResponse(HttpResponse httpResponse);

}
