/*
 * The operations a platform agent must support. Each set…Listener call records the Unity object
 * and method that will receive the JSON result of the matching action. Results come back through
 * that recorded callback, not through return values.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;

import java.util.HashMap;

public interface AugPayAgent{
	public void init(Activity activity);
	public void login(Activity activity);
	public void setLoginListener(Activity activity,String gameObj,String callbackMethod);
	public void logout(Activity activity);
	public void setLogoutListener(Activity activity,String gameObj,String callbackMethod);
	public void startPay(Activity activity,HashMap<String,String> payInfo);
	public void setStartPayListener(Activity activity,String gameObj,String callbackMethod);
	public void resume(Activity activity);
	public void setResumeListener(Activity activity,String gameObj,String callbackMethod);
	public void exit(Activity activity);
	public void setExitListener(Activity activity,String gameObj,String callbackMethod);
}
