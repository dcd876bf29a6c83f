/*
 * Common base for platform agents. It stores the Unity callback target (object name and method)
 * for each action and gives default resume and exit behavior that simply report
 * {"status":"ok"}-style JSON built by JsonUtil. Every delivery is posted to the main looper, so
 * the fields are read when the Runnable runs, not when it is posted. Subclasses supply init,
 * login, logout and startPay, and report through send or by calling UnityPlayer directly.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.talvirex.mobile.pay.util.JsonUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public abstract class AugPayBaseAgent implements AugPayAgent {
	/**
	 * Every target starts as an empty string, so a result sent before its listener is set goes to
	 * an empty object name.
	 */
	protected String loginGameObj = "";
	protected String loginCallbackMethod = "";
	protected String logoutGameObj = "";
	protected String logoutCallbackMethod = "";
	protected String payGameObj = "";
	protected String payCallbackMethod = "";
	protected String resumeGameObj = "";
	protected String resumeCallbackMethod = "";
	protected String exitGameObj = "";
	protected String exitCallbackMethod = "";

	@Override
	public void setLoginListener(Activity activity, String gameObj,
			String callbackMethod) {
		loginCallbackMethod = callbackMethod;
		loginGameObj = gameObj;
	}

	@Override
	public void setLogoutListener(Activity activity, String gameObj,
			String callbackMethod) {
		logoutCallbackMethod = callbackMethod;
		logoutGameObj = gameObj;
	}

	@Override
	public void setStartPayListener(Activity activity, String gameObj,
			String callbackMethod) {
		payGameObj = gameObj;
		payCallbackMethod = callbackMethod;
	}

	@Override
	public void setExitListener(Activity activity, String gameObj,
			String callbackMethod) {
		exitCallbackMethod = callbackMethod;
		exitGameObj = gameObj;
	}

	@Override
	public void setResumeListener(Activity activity, String gameObj,
			String callbackMethod) {
		resumeCallbackMethod = callbackMethod;
		resumeGameObj = gameObj;
	}

	/**
	 * Does no platform work. It only acknowledges success to the resume listener on the main
	 * thread.
	 */
	@Override
	public void resume(Activity activity) {

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage(resumeGameObj, resumeCallbackMethod, JsonUtil.generateJsonStatus("ok").toString());
			}
		});
	}

	/**
	 * Subclasses that must release SDK resources override this, as AugPayDuoKuAgent does.
	 */
	@Override
	public void exit(Activity activity) {

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage(exitGameObj, exitCallbackMethod, JsonUtil.generateJsonStatus("ok").toString());
			}
		});
	}

	// 在主线程把结果发给Unity
	protected void send(final String gameObj, final String callbackMethod, final JSONObject json) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage(gameObj, callbackMethod, json.toString());
			}
		});
	}

}
