/*
 * Executes one HTTP request on the calling thread with the shared client and routes the outcome to
 * an AsyncHandle. It calls onResponse first, then onSuccess with the UTF-8 body for status 200,
 * onFailure with the status code for any other status, or onException for any thrown error.
 */
package com.talvirex.mobile.socialengine.connection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

class SyncHttpRequest {
	
	private HttpUriRequest httpRequest;
	private AsyncHandle handle;

	public SyncHttpRequest(HttpUriRequest request, AsyncHandle handle) {
		this.httpRequest = request;
		this.handle = handle;
	}

	public void run() {

		try {
			HttpResponse response = HttpClientManager.getHttpClient().execute(httpRequest);
			this.handle.onResponse(response);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				String content = null;
				HttpEntity resEntity = response.getEntity();
				// A response without an entity leaves content null, so onSuccess can receive null.
				if (resEntity != null) {
					content = EntityUtils.toString(resEntity, "UTF-8");
				}
				this.handle.onSuccess(content);
			} else {
				this.handle.onFailure(response.getStatusLine().getStatusCode());
			}

		} catch (Exception e) {
			this.handle.onException(e);

			e.printStackTrace();
		}

	}

}
