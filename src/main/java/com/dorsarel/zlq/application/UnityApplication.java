/*
 * Hands the application context to the push proxy singleton, then initialises push handling, in
 * that order, at process start.
 */
package com.dorsarel.zlq.application;

import android.app.Application;

import com.pelvavia.android.PushManager;
import com.pelvavia.android.unity.PushYunProxy;

public class UnityApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PushYunProxy.instance().setContext(this);
        PushManager.init(this);
    }
}
