/*
 * Runnable that runs one prepared HTTP request on the shared client from HttpClientManager and
 * reports the result to its AsyncHandle.
 */
package com.talvirex.mobile.socialengine.connection;

import com.talvirex.mobile.socialengine.common.utils.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

class AsyncHttpRequest implements Runnable {

	private HttpUriRequest httpRequest;
	private AsyncHandle handle;

	public AsyncHttpRequest(HttpUriRequest httpRequest, AsyncHandle handle) {
		this.httpRequest = httpRequest;
		this.handle = handle;
	}

	@Override
	public void run() {
		try {

			HttpResponse response = HttpClientManager.getHttpClient().execute(
					httpRequest);
			// onResponse fires for every status, before the body is read.
			handle.onResponse(response);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity resEntity = response.getEntity();
				String result = resEntity == null ? null : EntityUtils
						.toString(resEntity, "UTF-8");
				handle.onSuccess(result);
			} else {
				// error; an error with no entity gives a null body, as above
				String result = response.getEntity() == null ? null : EntityUtils
						.toString(response.getEntity(), "UTF-8");
				Logger.debug("http", result);
				// A body that starts with "{" and ends with "}" goes to onFailure(String); a null
				// or other body, such as an HTML error page for a 404, gives onFailure(int) with
				// the status code.
				if (result != null && result.startsWith("{")
						&& result.endsWith("}")) {
					handle.onFailure(result);
				} else {
					handle.onFailure(response.getStatusLine().getStatusCode());
				}
			}
		} catch (Exception e) {
			// Any exception here, including one thrown from a handle callback above, is passed to
			// onException.
			handle.onException(e);
			e.printStackTrace();
		}
	}

}
