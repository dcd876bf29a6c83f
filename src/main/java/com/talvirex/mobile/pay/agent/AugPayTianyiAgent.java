/*
 * An agent whose login, startPay, init and logout overrides are all empty, so calls do nothing and
 * send no reply to Unity.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;

import java.util.HashMap;

public class AugPayTianyiAgent extends AugPayBaseAgent {

    @Override
    public void login(Activity activity) {

    }

    @Override
    public void startPay(Activity activity, HashMap<String, String> map) {

    }

    @Override
    public void init(Activity activity) {

    }

    @Override
    public void logout(Activity activity) {

    }
}
