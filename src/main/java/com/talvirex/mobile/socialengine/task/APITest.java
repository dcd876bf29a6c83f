/*
 * Background task that makes one token connection call through APIConnectionManager with fixed
 * arguments. Its handler ignores the start event and only compares the result with OK, and the
 * task returns null.
 */
package com.talvirex.mobile.socialengine.task;

import android.os.AsyncTask;

import com.talvirex.mobile.socialengine.connection.APIConnectionManager;

public class APITest extends AsyncTask {

    @Override
    protected Object doInBackground(Object... params) {
        APIConnectionManager.connectWithToken("", "", "", "", "", true, new APIConnectionManager.ConnectionHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(APIConnectionManager.ConnectionResult result, Object respobj) {
                if(result== APIConnectionManager.ConnectionResult.OK){

                }
            }
        });
        return null;
    }
}
