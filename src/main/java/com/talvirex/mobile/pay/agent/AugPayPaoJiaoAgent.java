/*
 * Connects a Unity game to the PJApi SDK. init reads the game id and private key from a properties
 * file and posts creation of the static PJApi instance to the main looper. login, logout, startPay
 * and exit each post their SDK call to the same looper, so they rely on init having posted first.
 * Each SDK callback reports to Unity through UnityPlayer.UnitySendMessage with a JSON status of ok
 * or failed built by JsonUtil, and payment results also carry an info field.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;
import com.paojiao.sdk.CallbackListener;
import com.paojiao.sdk.PJApi;
import com.paojiao.sdk.PJError;
import com.paojiao.sdk.config.ConfigurationInfo;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AugPayPaoJiaoAgent extends AugPayBaseAgent {
	/**
	 * Static, so the id, key and API instance are shared by every instance of this agent.
	 */
	private static int CP_GAME_ID;
	private static String CP_PRIVATE_KEY;
	private static PJApi pjApi;
	
	
	@Override
	public void init(final Activity activity) {
		// The properties file is read once for each value. CP_GAME_ID must be a decimal integer,
		// or Integer.valueOf throws NumberFormatException before any SDK work is posted.
		CP_GAME_ID  = Integer.valueOf(ReadFileUtil.readProperties("paojiao_pay.properties", activity).getProperty("CP_GAME_ID"));
		CP_PRIVATE_KEY  = ReadFileUtil.readProperties("paojiao_pay.properties", activity).getProperty("CP_PRIVATE_KEY");
		// pjApi is assigned only when this post runs. The main looper runs posts in order, so a
		// login or pay posted after init sees it set.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AugPayPaoJiaoAgent.pjApi = PJApi.newInstance(activity, CP_GAME_ID, CP_PRIVATE_KEY, true);
			}
		});
	
	}
	
	@Override
	public void login(final Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				pjApi.openLoginDialog(new CallbackListener(activity) {
			
					// onError and onLoginError both report status failed with an empty uid, name
					// and token.
					@Override
					public void onError(Throwable error) {
						super.onError(error);
						UnityPlayer.UnitySendMessage(loginGameObj, loginCallbackMethod, JsonUtil.generateJsonLogin("failed", "", "", "").toString());
					}
			
					@Override
					public void onLoginSuccess(Bundle bundle) {
						super.onLoginSuccess(bundle);
						StringBuffer sb = new StringBuffer();
						sb.append("token=");
						sb.append(bundle.getString("com.paojiao.sdk.TOKEN"));
						sb.append("\nuid=");
						sb.append(bundle.getString("com.paojiao.sdk.UID"));
						sb.append("\nusername=");
						sb.append(bundle.getString("com.paojiao.sdk.userName"));
						sb.append("\nnicename=");
						sb.append(bundle.getString("com.paojiao.sdk.niceName"));
						sb.append("\ncreate_time=");
						sb.append(bundle.getString("com.paojiao.sdk.createdTime"));
						sb.append("\nactive_time=");
						sb.append(bundle.getString("com.paojiao.sdk.activeTime"));
			
						// new Handler() binds to the looper of the thread running this callback,
						// so that thread must have one. The float and the nickname dialog appear
						// 1000 ms later, after the login result below has already been sent.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								pjApi.showFloat(activity);
								pjApi.showSimpleDialog(activity,
								ConfigurationInfo.getNickName(activity));
							}
						}, 1000);
						
						UnityPlayer.UnitySendMessage(loginGameObj, loginCallbackMethod, JsonUtil.generateJsonLogin("ok", bundle.getString("com.paojiao.sdk.UID"), bundle.getString("com.paojiao.sdk.userName"), bundle.getString("com.paojiao.sdk.TOKEN")).toString());
					}
			
				 	@Override
				 	public void onLoginError(PJError pjError) {
				 		super.onLoginError(pjError);
				 		UnityPlayer.UnitySendMessage(loginGameObj, loginCallbackMethod, JsonUtil.generateJsonLogin("failed", "", "", "").toString());
				 	}
				});
			}
		});
		
	}

	@Override
	public void logout(final Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// A successful logout reports ok; onError and onLogoutError both report failed.
				pjApi.logout(new CallbackListener(activity) {
			
				 	@Override
				 	public void onError(Throwable pjError) {
				 		super.onError(pjError);
				 		UnityPlayer.UnitySendMessage(logoutGameObj, logoutCallbackMethod, JsonUtil.generateJsonString("failed").toString());
				 	}
			
					@Override
					public void onLogoutSuccess() {
						super.onLogoutSuccess();
						
						UnityPlayer.UnitySendMessage(logoutGameObj, logoutCallbackMethod, JsonUtil.generateJsonString("ok").toString());
					}
					
				 	@Override
				 	public void onLogoutError(PJError pjError) {
				 		super.onLogoutError(pjError);
				 		UnityPlayer.UnitySendMessage(logoutGameObj, logoutCallbackMethod, JsonUtil.generateJsonString("failed").toString());
				 	}
				});
			}
		});
	}


	@Override
	public void startPay(final Activity activity, final HashMap<String, String> map) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Log.e("paojiao", "pay");
				// String.valueOf turns a missing productName or orderId into the text null instead
				// of throwing.
				String productName = String.valueOf(map.get("productName"));
				// The price arrives in hundredths and is scaled by 0.01, so 600 becomes 6.0 and is
				// put as 6.0f. A missing or non-numeric price throws NumberFormatException inside
				// this posted runnable.
				double price = Integer.valueOf(map.get("price")) * 0.01; //泡椒的价格转换一下
				String orderId = String.valueOf(map.get("orderId"));
				Bundle args = new Bundle();
				args.putString("subject", productName);
				args.putFloat("price", (float) price);
				// The order id travels in the ext field of the arguments.
				args.putString("ext", orderId); 
				//打开充值界面
				 pjApi.openPayActivity(args,
						 new CallbackListener(activity) {
					
					 	// Every pay outcome sends an info payload. onError and onOpenError carry
					 	// the error object, success and payment error carry the SDK result string,
					 	// and cancel carries fixed text. Only onPaymentSuccess reports ok; every
					 	// other case, cancel included, reports failed.
					 	@Override
					 	public void onError(Throwable pjError) {
					 		super.onError(pjError);
					 		Log.e("paojiao", "pay Error error");
					 		JSONObject jsonTe = null;
					 		try {
					 			jsonTe = new JSONObject();
								// The Throwable is stored as an object, and its string form
								// appears when the JSON is serialized.
								jsonTe.put("info", pjError);
							} catch (JSONException e) {
								e.printStackTrace();
							}
					 		UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, JsonUtil.generateJsonPay("failed", jsonTe).toString());
					 	}
					 	
					 	@Override
					 	public void onPaymentSuccess(String result) {
							super.onPaymentSuccess(result);
					 		Log.e("paojiao", "pay success");
					 		JSONObject jsonTe = null;
					 		try {
					 			jsonTe = new JSONObject();
								jsonTe.put("info", result);
							} catch (JSONException e) {
								e.printStackTrace();
							}
					 		
					 		UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, JsonUtil.generateJsonPay("ok", jsonTe).toString());
					 	}
						
					 	@Override
					 	public void onPaymentError( PJError pjError, String result) {
							super.onPaymentError(pjError, result);
					 		Log.e("paojiao", "pay payment error");
					 		JSONObject jsonTe = null;
					 		try {
					 			jsonTe = new JSONObject();
								jsonTe.put("info", result);
							} catch (JSONException e) {
								e.printStackTrace();
							}
					 		UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, JsonUtil.generateJsonPay("failed", jsonTe).toString());
					 	}
						
						@Override
						public void onPaymentCancel(Bundle args) {
							super.onPaymentCancel(args);
							JSONObject jsonTe = null;
					 		Log.e("paojiao", "pay cancel");
					 		try {
					 			jsonTe = new JSONObject();
								jsonTe.put("info", "取消支付");
							} catch (JSONException e) {
								e.printStackTrace();
							}
					 		UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, JsonUtil.generateJsonPay("failed", jsonTe).toString());
					 	}
						
						@Override
						public void onOpenError(PJError pjError) {
							super.onOpenError(pjError);
							JSONObject jsonTe = null;
					 		Log.e("paojiao", "pay open error");
					 		try {
					 			jsonTe = new JSONObject();
								jsonTe.put("info", pjError);
							} catch (JSONException e) {
								e.printStackTrace();
							}
					 		UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, JsonUtil.generateJsonPay("failed", jsonTe).toString());
						}
						});
			}
		});
		
	}

	@Override
	public void exit(Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Without an instance, nothing is destroyed and no exit message is sent to Unity.
				if (pjApi != null) {
					pjApi.onDestroy();
					
					UnityPlayer.UnitySendMessage(exitGameObj, exitCallbackMethod, JsonUtil.generateJsonStatus("ok").toString());
				}
			}
		});
	}
}
