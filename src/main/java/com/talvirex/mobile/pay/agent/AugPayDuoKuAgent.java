/*
 * Adapts the DkPlatform SDK to AugPayAgent. Login, logout, payment and exit run on the main
 * looper. Results go straight to Unity with UnitySendMessage, and the listener fields are read at
 * the moment each SDK callback fires. init reads appId_Dk and appKey_Dk from duoku_pay.properties
 * and sets landscape orientation.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;
import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.DkProCallbackListener;
import com.duoku.platform.entry.DkBaseUserInfo;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AugPayDuoKuAgent extends AugPayBaseAgent{

	/**
	 * Replaced by a new listener on every startPay call. Only the latest pay request's listener is
	 * kept here.
	 */
	private DkProCallbackListener.OnExitChargeCenterListener mOnExitChargeCenterListener;
	
	@Override
	public void init(final Activity activity) {
		Log.e(activity.getClass().toString(),"init");
		
		final DkPlatformSettings appInfo = new DkPlatformSettings();
		appInfo.setGameCategory(DkPlatformSettings.GameCategory.WEAKLINE_Game);
	
		// The properties file is read twice, once for each key.
		String appId = ReadFileUtil.readProperties("duoku_pay.properties",activity).getProperty("appId_Dk");
		String appKey = ReadFileUtil.readProperties("duoku_pay.properties",activity).getProperty("appKey_Dk");
		Log.e(activity.getClass().toString(),"id is "+appId);		
		appInfo.setmAppid(appId);
		appInfo.setmAppkey(appKey);
		
		DkPlatform.getInstance().init(activity.getApplicationContext(), appInfo);
		DkPlatform.getInstance().dkSetScreenOrientation(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
	public void login(final Activity activity) {
		Log.e(activity.getClass().toString(),"Login");
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				
				DkPlatform.getInstance().dkLogin(activity, new DkProCallbackListener.OnLoginProcessListener() {
					
					@Override
					public void onLoginProcess(int action) {
						Log.e(activity.getClass().toString(),"onLoginProcess function");
						Log.e(activity.getClass().toString(),"DKPlatForm status is "+DkPlatform.getInstance().dkIsLogined());
						// Only action code 1021 is treated as a successful login. Every other code
						// is sent as "failed" with empty user fields.
						switch(action){
							// login succeeded
							case 1021:
							{
								DkBaseUserInfo baseInfo = DkPlatform.getInstance().dkGetMyBaseInfo(activity);
					
								// The uid and user name come from the SDK's current base info. The
								// last argument is always empty here.
								JSONObject json  =  JsonUtil.generateJsonLogin("ok", baseInfo.getUid(), baseInfo.getUserName(),"");
								
								UnityPlayer.UnitySendMessage(loginGameObj, loginCallbackMethod, json.toString());
								break;
						}
						default:
						{
								JSONObject json =  JsonUtil.generateJsonLogin("failed", "", "","");
						
								UnityPlayer.UnitySendMessage(loginGameObj, loginCallbackMethod, json.toString());
								break;
						}
						}							
					}
				});
			

				// Registered again on every login. When the SDK signals a logout, the app's launch
				// activity is restarted with CLEAR_TOP, and then the logout target is told "ok".
				DkPlatform.getInstance().dkSetOnUserLogoutListener(new DkProCallbackListener.OnUserLogoutLister() {
					
					@Override
					public void onUserLogout() {
						Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
					    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(i);

						UnityPlayer.UnitySendMessage(logoutGameObj, logoutCallbackMethod, JsonUtil.generateJsonLogin("ok", "", "","").toString());						    
					}
				});
			}
		});

	}

	@Override
	public void logout(final Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				DkPlatform.getInstance().dkLogout(activity);
				// Success is reported right after dkLogout, using login-shaped JSON with empty
				// user fields.
				UnityPlayer.UnitySendMessage(logoutGameObj, logoutCallbackMethod, JsonUtil.generateJsonLogin("ok", "", "","").toString());
			}
		});
	}

	@Override
	public void startPay(final Activity activity, final HashMap<String, String> map) {
		Log.e(activity.getClass().toString(),"pay");
		new Handler(Looper.getMainLooper()).post(new Runnable(){

			@Override
			public void run() {
				// The exchange ratio is 1, and the currency name and description are fixed values
				// passed to dkUniPayForCoin.
				int exchange_ratio = 1;
				String gamebi_name = "金币";
				String orderId =   String.valueOf(map.get("orderId"));
				// Integer division of the price, so a "price" of "650" gives 6 and "99" gives 0. A
				// missing or non-numeric price makes Integer.valueOf throw inside the posted
				// Runnable.
				int amount = Integer.valueOf(map.get("price"))/100;
				String payDes = "none";


				mOnExitChargeCenterListener = new DkProCallbackListener.OnExitChargeCenterListener()
				{
					public void doOrderCheck(boolean needcheck,String orderid)
					{
						// The pay target gets two messages per check: first this "needcheck"
						// message, then "ok" when needcheck is true or "failed" when it is false,
						// each carrying the order id.
						UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, JsonUtil.generateJsonJiuYao("needcheck", orderid).toString());
						if(needcheck){
							JSONObject js  = new JSONObject();
							try {
								js.put("orderid", orderid);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, JsonUtil.generateJsonPay("ok",js).toString());

						}else{
							JSONObject js  = new JSONObject();
							try {
								js.put("orderid", orderid);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, JsonUtil.generateJsonPay("failed",js).toString());
						}
					}
				};

			DkPlatform.getInstance().dkUniPayForCoin(activity,exchange_ratio,gamebi_name,orderId,amount,
													 payDes, mOnExitChargeCenterListener);
			
			}
			
		});
	}
	


	@Override
	public void exit(final Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				// SDK resources are released before exit is reported to Unity. This replaces the
				// base class exit, which only reports.
				DkPlatform.getInstance().dkReleaseResource(activity);
				UnityPlayer.UnitySendMessage(exitGameObj, exitCallbackMethod, JsonUtil.generateJsonStatus("ok").toString());
			}
		});		
	}

}
