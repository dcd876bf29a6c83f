/*
 * Turns an AsyncHandle's raw string responses into JSON. onSuccess parses the body and passes the
 * JSONObject to onSuccessCallBack, routing a parse failure to onException. A failure body is
 * parsed too and passed to onFailure(JSONObject), which does nothing unless overridden. One static
 * listener, shared by every instance, receives onTokenExpired.
 */
package com.talvirex.mobile.socialengine.connection;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONObjectAsyncHandle implements AsyncHandle {
    private String mResponse;

    public abstract void onSuccessCallBack(JSONObject response);

    @Override
    public abstract void onException(Exception exception);

    @Override
    public final void onSuccess(String response) {
        mResponse = response;
        sendMessage();
    }

    private void sendMessage() {
        try {
            // A JSONException thrown inside onSuccessCallBack is also caught here and reported
            // through onException.
            final JSONObject jsonObject = new JSONObject(mResponse);
            onSuccessCallBack(jsonObject);
        } catch (JSONException e) {
            onException(e);
            e.printStackTrace();
        }
    }

    @Override
    public abstract void onFailure(int status);

    @Override
    public void onFailure(String response) {
        try {
            // A failure body that is not valid JSON produces no callback at all.
            onFailure(new JSONObject(response));
        } catch (JSONException e) {
        }
    }

    public void onFailure(JSONObject response) {

    }

    public void onTokenExpired() {
        if (mOnTokenExpired != null) {
            mOnTokenExpired.onTokenExpired();
        }
    }

    @Override
    public void onResponse(HttpResponse response) {

    }

    /**
     * Static, so setting it replaces the listener for every handle in the process.
     */
    private static OnTokenExpired mOnTokenExpired;

    public static interface OnTokenExpired {
        public void onTokenExpired();
    }

    public static void setOnTokenExpired(OnTokenExpired onTokenExpired) {
        mOnTokenExpired = onTokenExpired;
    }
}
