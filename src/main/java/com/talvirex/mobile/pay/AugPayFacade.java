/*
 * Static entry points, one per AugPayAgent operation, each look up the agent for a platform key
 * through AugPayFactory.createPayAgent and forward the call with the same arguments. The factory
 * keeps the first agent it creates, so after that every call reaches that same agent whatever key
 * is passed. Listener targets set through one method are therefore still in place for later init,
 * login, pay, resume, logout and exit calls. When no agent can be made, every method except exit
 * logs an error and returns without doing anything else.
 */
package com.talvirex.mobile.pay;

import android.app.Activity;
import android.util.Log;

import com.talvirex.mobile.pay.agent.AugPayAgent;

import java.util.HashMap;

public class AugPayFacade {
	/**
	 * Call this before the other operations. AugPayCoolpadAgent, for example, loads the app id,
	 * key and login URL here, and its login and pay steps use them.
	 */
	public static void init(Activity activity, String platFormKey) {
		AugPayAgent agent = AugPayFactory.createPayAgent(platFormKey);
		if (agent != null) {
			agent.init(activity);
		} else {
			Log.e(AugPayFacade.class.getName(),"未找到对应的SDK，请检查配置是否出错！");
		}
	}

	public static void login(Activity activity, String platFormKey) {
		AugPayAgent agent = AugPayFactory.createPayAgent(platFormKey);
		if (agent != null) {
			agent.login(activity);
		} else {
			Log.e(AugPayFacade.class.getName(),"未找到对应的SDK，请检查配置是否出错！");
		}
	}

	/**
	 * gameObj and callbackMethod name the Unity object and method that get the login result as a
	 * JSON string. Set them before login, because AugPayCoolpadAgent copies them into its web view
	 * helper at the moment login runs.
	 */
	public static void setLoginListener(Activity activity, String platFormKey,
			String gameObj, String callbackMethod) {
		AugPayAgent agent = AugPayFactory.createPayAgent(platFormKey);
		if (agent != null) {
			agent.setLoginListener(activity, gameObj, callbackMethod);
		} else {
			Log.e(AugPayFacade.class.getName(),"未找到对应的SDK，请检查配置是否出错！");
		}
	}

	public static void setStartPayListener(Activity activity,
			String platFormKey, String gameObj, String callbackMethod) {
		AugPayAgent agent = AugPayFactory.createPayAgent(platFormKey);
		if (agent != null) {
			agent.setStartPayListener(activity, gameObj, callbackMethod);
		} else {
			Log.e(AugPayFacade.class.getName(),"未找到对应的SDK，请检查配置是否出错！");
		}
	}

	/**
	 * payInfo is read by key inside each agent. AugPayCoolpadAgent and AugPayDuoKuAgent both need
	 * at least "orderId" and a numeric "price".
	 */
	public static void startPay(Activity activity, String platFormKey,
			HashMap<String, String> payInfo) {
		AugPayAgent agent = AugPayFactory.createPayAgent(platFormKey);
		if (agent != null) {
			agent.startPay(activity, payInfo);
		} else {
			Log.e(AugPayFacade.class.getName(),"未找到对应的SDK，请检查配置是否出错！");
		}
	}

	public static void setResumeListener(Activity activity, String platFormKey,
			String gameObj, String callbackMethod) {
		AugPayAgent agent = AugPayFactory.createPayAgent(platFormKey);
		if (agent != null) {
			agent.setResumeListener(activity, gameObj, callbackMethod);
		} else {
			Log.e(AugPayFacade.class.getName(),"未找到对应的SDK，请检查配置是否出错！");
		}
	}

	public static void resume(Activity activity, String platFormKey) {
		AugPayAgent agent = AugPayFactory.createPayAgent(platFormKey);
		if (agent != null) {
			agent.resume(activity);
		} else {
			Log.e(AugPayFacade.class.getName(),"未找到对应的SDK，请检查配置是否出错！");
		}
	}

	public static void setLogoutListener(Activity activity, String platFormKey,
			String gameObj, String callbackMethod) {
		AugPayAgent agent = AugPayFactory.createPayAgent(platFormKey);
		if (agent != null) {
			agent.setLogoutListener(activity, gameObj, callbackMethod);
		} else {
			Log.e(AugPayFacade.class.getName(),"未找到对应的SDK，请检查配置是否出错！");
		}
	}

	public static void logout(Activity activity, String platFormKey) {
		AugPayAgent agent = AugPayFactory.createPayAgent(platFormKey);
		if (agent != null) {
			agent.logout(activity);
		} else {
			Log.e(AugPayFacade.class.getName(),"未找到对应的SDK，请检查配置是否出错！");
		}
	}

	public static void setExitListener(Activity activity, String platFormKey,
			String gameObj, String callbackMethod) {
		AugPayAgent agent = AugPayFactory.createPayAgent(platFormKey);
		if (agent != null) {
			agent.setExitListener(activity, gameObj, callbackMethod);
		} else {
			Log.e(AugPayFacade.class.getName(),"未找到对应的SDK，请检查配置是否出错！");
		}
	}

	/**
	 * Unlike the other methods, this one says nothing when no agent exists. Any exception the
	 * agent throws is caught and logged so it cannot escape.
	 */
	public static void exit(Activity activity, String platFormKey) {
		AugPayAgent agent = AugPayFactory.createPayAgent(platFormKey);
		if (agent != null) {
			try {
				agent.exit(activity);
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("AugPayFacede", "exit error");
			}
		}
	}

}
