/*
 * Sends a JSON payload as a UTF-8 string body by POST to the given URL, using a new
 * DefaultHttpClient for each call. It returns true only when the server answers HTTP 200. Any
 * other status, or any exception while building or sending the request, is logged and yields
 * false.
 */
package com.briralix.analytics.util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class RequestUtil {

    /**
     * Util method to send http requests.
     * 
     * @param url
     * @param message
     */
    public static boolean doPost(String url, JSONObject message) {

        boolean isSuccess = false;
        // This toString call runs before the try, so a null message throws NullPointerException to
        // the caller instead of returning false.
        String json = message.toString();

        try {

            Logger.i("send log to server " + Constants.SERVER_URL + ":" + message.toString());
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            StringEntity myEntity = new StringEntity(json, "UTF-8");
            request.setEntity(myEntity);

            HttpResponse response = httpclient.execute(request);

            // The status code is read before the connection manager shuts down; the response body
            // is never consumed.
            final int statusCode = response.getStatusLine().getStatusCode();
            httpclient.getConnectionManager().shutdown();
            // Only 200 counts as success, so responses such as 201 or 204 also return false.
            if (HttpStatus.SC_OK == statusCode) {
                Logger.i("send log to server success.");
                isSuccess = true;

            } else {
                Logger.e("send log to server error with status code: " + statusCode);
            }
        } catch (Exception e) {
            Logger.e("send log to server error: " + e.getMessage(), e);
        }

        return isSuccess;
    }
}
