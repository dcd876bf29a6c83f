/*
 * Runs push-related network requests one at a time on a background thread and hands each result
 * back on the main thread. Callers get the single eagerly built instance and pass a type constant,
 * a JSONObject or String parameter and a callback. runRequestInBackground wraps them in a
 * ParamRunnable and queues it on a one-thread executor, so tasks run in the order they were
 * submitted. The runnable picks the request by type, turns the outcome into a PushResponse and
 * serializes it with toString into a Bundle. It posts that to mHandler, which rebuilds a
 * PushResponse from the string and calls the callback on the main looper.
 */
package com.pelvavia.android.register;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.http.request.BaseRequest;
import com.pelvavia.android.http.response.BaseResponse;
import com.pelvavia.android.location.PushLocationListener;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.StrUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public final class RegisterAssistant {
    private static RegisterAssistant mInstance = null;

    private static final String MESSAGE_DATA = "data";
    /**
     * Type codes for runRequestInBackground; each selects one branch in ParamRunnable.run. A value
     * outside 0 to 5 matches no branch, so the callback gets the default PushResponse.
     */
    public final static int REGISTER_TAG = 0;
    public final static int REGISTER_USER_VAR = 1;
    public final static int UNREGISTER_TAG = 2;
    public final static int SEND_LOCATION = 3;
    public final static int DOWNLOAD_RICH_MEDIA = 4;
    public final static int GEO_LOCATION = 5;

    /**
     * One worker thread means queued requests never overlap and finish in the order they were
     * queued, so a slow request delays every later one.
     */
    private final ExecutorService mExecutorService = Executors.newFixedThreadPool(1);

    static {
        // Static initializers run in text order, so this runs after the null assignment above;
        // moving the block above that field would leave the instance null.
        mInstance = new RegisterAssistant();
    }

    private RegisterAssistant() {

    }

    public static synchronized RegisterAssistant instance() {
        return mInstance;
    }

    public interface PushRequestCallBack {
        public void onFinishRequest(PushResponse result);
    }

    /**
     * Returns at once, and the callback runs later on the main thread. A null callback is allowed:
     * the message is still posted, but mHandler ignores it.
     */
    public synchronized void runRequestInBackground(int type, Object param, PushRequestCallBack callBack) {
        Runnable task = new ParamRunnable(type, param, callBack);
        mExecutorService.execute(task);
    }

    /**
     * Holds one request's type, parameter and callback from queueing until it runs on the worker
     * thread.
     */
    public class ParamRunnable implements Runnable {

        private int mType;
        private Object mParam;
        private PushRequestCallBack mCallBack;

        /**
         * 
         * @param type
         *            send type
         * @param param
         *            param should is a JSONObject or String
         */
        public ParamRunnable(int type, Object param, PushRequestCallBack callBack) {
            try {
                mType = type;
                mCallBack = callBack;
                // Any parameter that is neither a JSONObject nor a String leaves mParam null, and
                // run() then fails on mParam.toString() and answers the default failure.
                if (param instanceof JSONObject) {
                    mParam = param;
                } else if (param instanceof String) {
                    mParam = param.toString();
                }
            } catch (Exception e) {
                LogUtil.error("com.pelvavia.android.register", e);
            }
        }

        @Override
        public void run() {
            PushResponse pushResponse = new PushResponse();
            try {
                LogUtil.debug("com.pelvavia.android.push", Thread.currentThread().getName() + " start with param " + mParam);
                // REGISTER_USER_VAR casts mParam to JSONObject, so a String parameter for that
                // type throws and the default failure is sent.
                switch (mType) {
                case GEO_LOCATION:
                    // The parameter is inserted into the query string as given, between the
                    // geocoder address and the fixed type argument.
                    BaseRequest geoRequest = new BaseRequest("GET",
                            PushConfig.instance().getGeocoder() + "?l=" + mParam.toString() + "&type=100");
                    BaseResponse geoResponse = geoRequest.execute();
                    // Ack code 0 when the geocoder answers OK, after the JSON is stored as the
                    // latest location in PushManager and attached as extra; ack code 2 when there
                    // is no response or the status is not OK.
                    if (geoResponse != null && geoResponse.isStatusOk()) {
                        pushResponse = new PushResponse(0);

                        JSONObject dataJsonObject = geoResponse.getJSONData();
                        PushManager.setLatestLocation(dataJsonObject,
                                PushLocationListener.LOCATION_STATUS_SUCCESS);
                        pushResponse.setExtra(dataJsonObject);
                    } else {
                        pushResponse = new PushResponse(2);
                    }
                    break;
                case SEND_LOCATION:
                    pushResponse = PushLocationListener.sendLocationsToServer(RegisterManager.getToken(),
                            mParam.toString());
                    break;
                case REGISTER_USER_VAR:
                    pushResponse = PushManager.registerUserVar((JSONObject) mParam);
                    break;
                case REGISTER_TAG:
                    pushResponse = PushManager.registerTag(mParam.toString());
                    break;
                case UNREGISTER_TAG:
                    pushResponse = PushManager.unregisterTag(mParam.toString());
                    break;
                case DOWNLOAD_RICH_MEDIA:
                    // Here the parameter is the URL itself. Outcomes are 0 with the body, 1 when
                    // an OK response has an empty body, and 2 when the request gets no OK
                    // response.
                    BaseRequest request = new BaseRequest("GET", mParam.toString());
                    BaseResponse response = request.execute();
                    if (response != null && response.isStatusOk()) {
                        String body = response.body();
                        if (!StrUtil.isEmpty(body)) {
                            pushResponse = new PushResponse(0, body);
                        } else {
                            pushResponse = new PushResponse(1, "Server url body is empty.");
                        }
                    } else {
                        pushResponse = new PushResponse(2);
                    }
                    break;
                }
            } catch (Exception e) {
                // On any exception the caller's callback gets the default failure (-1).
                LogUtil.error("com.pelvavia.android.register", "param is: " + mParam + "  type: " + mType
                        + "  pushresponse is: " + pushResponse, e);
                pushResponse = new PushResponse();
            }

            // The response crosses threads as text, so only what toString writes and the
            // PushResponse(String) constructor reads reaches the callback.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString(MESSAGE_DATA, pushResponse.toString());
            msg.setData(data);
            msg.obj = mCallBack;
            RegisterAssistant.this.mHandler.sendMessage(msg);
        }

    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                Object object = msg.obj;
                if (object != null) {
                    Bundle data = msg.getData();
                    ((PushRequestCallBack) object).onFinishRequest(new PushResponse(data.getString(MESSAGE_DATA)));
                }
            } catch (Exception e) {
                LogUtil.error("com.pelvavia.android.register", e);
            }
        }

    };
}
