/*
 * Connects a Unity game to the game-center SDK. Requests run on the main looper, and each SDK
 * result goes back to Unity as a JSON string through UnityPlayer.UnitySendMessage, using the game
 * object and method names held in the base agent. init loads keys from a properties file into a
 * static model and starts the SDK, so it must run before login, payment or sprite calls. Login
 * chains doLogin into getUserInfo, which returns the user id, name and access token. startPay
 * fills the same model from the request map and builds the payment from it.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvirex.mobile.pay.agent.oppo.OppoModel;
import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;
import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.FixedPayInfo;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.oauth.model.UserInfo;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AugPayOppoAgent extends AugPayBaseAgent {
	/**
	 * Static, so all instances share one model that keeps its values between calls. A pay map
	 * without a key reuses that field from init or from an earlier payment.
	 */
	private static OppoModel model = new OppoModel();
	JSONObject jsonOnFinish = new JSONObject();
	/**
	 * Sprite callback: a success is sent to Unity as a logout with status ok. User info is then
	 * requested again, so a fresh login result reaches the login callback. Failures are ignored.
	 */
	private ApiCallback apiCallback = new ApiCallback() {
		public void onSuccess(String resultMsg, int resultCode) {
			String result = generateJsonMsg("ok").toString();
			UnityPlayer.UnitySendMessage(logoutGameObj, logoutCallbackMethod, result);
			//重新登录
			getUserInfo(UnityPlayer.currentActivity, loginGameObj, loginCallbackMethod);
		};

		public void onFailure(String resultMsg, int resultCode) {
		};
	};

	/**
	 * Unlike login and logout, the sprite calls run on the calling thread.
	 */
	public void doShowSprite() {
		if (null != GameCenterSDK.getInstance()) {
			GameCenterSDK.getInstance().doShowSprite(apiCallback, UnityPlayer.currentActivity);
		}
	}

	public void doDismissSprite() {
		if (null != GameCenterSDK.getInstance()) {
			GameCenterSDK.getInstance().doDismissSprite(UnityPlayer.currentActivity);
		}
	}
	
	@Override
	public void login(final Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				GameCenterSDK.setmCurrentContext(activity);
				GameCenterSDK.getInstance().doShowSprite(apiCallback, activity);
				// On success the login result is built from user info. On failure Unity gets
				// status failed with an empty id, name and token.
				GameCenterSDK.getInstance().doLogin(new ApiCallback() {
					
					@Override
					public void onSuccess(String resultMsg, int resultCode) {
						getUserInfo(activity, loginGameObj, loginCallbackMethod);
					}
					
					@Override
					public void onFailure(String resultMsg, int resultCode) {
						JSONObject json = JsonUtil.generateJsonLogin("failed", "", "", "");
						UnityPlayer.UnitySendMessage(loginGameObj, loginCallbackMethod, json.toString());
					}
				}, activity);
			}
		});
		
	}
	
	/**
	 * The context must be an Activity, because it is cast for doGetUserInfo. gameObj and
	 * callbackMethod are parameters so the sprite callback can reuse this path for re-login.
	 */
	private void getUserInfo(final Context context, final String gameObj, final String callbackMethod) {
		GameCenterSDK.setmCurrentContext(context);
		GameCenterSDK.getInstance().doGetUserInfo(new ApiCallback() {

			@Override
			public void onSuccess(String resultMsg, int resultCode) {
				UserInfo userInfo = new UserInfo(resultMsg);
				String token = GameCenterSDK.getInstance().doGetAccessToken();
				JSONObject json = JsonUtil.generateJsonLogin("ok", userInfo.id, userInfo.username, token);
				UnityPlayer.UnitySendMessage(gameObj, callbackMethod, json.toString());
			}

			@Override
			public void onFailure(String resultMsg, int resultCode) {
				JSONObject json = JsonUtil.generateJsonLogin("failed", "", "", "");
				UnityPlayer.UnitySendMessage(gameObj, callbackMethod, json.toString());
			}

		}, (Activity) context);
	}

	@Override
	public void startPay(final Activity activity, HashMap<String, String> map) {
		// Fields change only when their key is present. price and count go through
		// Integer.valueOf, so a non-numeric value throws NumberFormatException before any SDK
		// call.
		if(map.containsKey("orderId")){
			model.setOrderId(map.get("orderId"));
		}
		if(map.containsKey("price")){
			model.setAmount(Integer.valueOf(map.get("price")));
		}
		if(map.containsKey("productName")){
			model.setProductName(map.get("productName"));
		}
		if(map.containsKey("cpprivateinfo")){
			model.setProductDesc(map.get("cpprivateinfo"));
		}
		if(map.containsKey("count")){
			model.setCount(Integer.valueOf(map.get("count")));
		}
		final FixedPayInfo payInfo = new FixedPayInfo(model.getOrderId()+"", "自定义字段", model.getAmount());
		payInfo.setProductDesc(model.getProductDesc());// 商品描述
		// The product name is sent between two fixed characters, so Gold gets one character before
		// it and one after.
		payInfo.setProductName("个"+model.getProductName()+"包");// 商品名
		payInfo.setGoodsCount(model.getCount()); // 购买数量
		
		
		// 配置了回调地址时才设置
		if(!model.getCallBackUrl().trim().equals("")){
			payInfo.setCallbackUrl(model.getCallBackUrl());
		}
		
		// Only the SDK call is posted to the main looper. Both outcomes pass the raw msg and code
		// from generateJsonBody, wrapped with status ok or failed.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
	        	GameCenterSDK.getInstance().doFixedKebiPayment(new ApiCallback() {

	    			@Override
	    			public void onSuccess(String resultMsg, int resultCode) {
	    				
	    				JSONObject json = generateJsonBody(resultMsg, resultCode);
	    				JSONObject result = JsonUtil.generateJsonPay("ok", json);
	    				
	    				UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, result.toString());
	    			}
	    			
	    			@Override
	    			public void onFailure(String resultMsg, int resultCode) {

	    				JSONObject json = generateJsonBody(resultMsg, resultCode);
	    				
	    				JSONObject result = JsonUtil.generateJsonPay("failed", json);
	    				UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, result.toString());
	    			}
	    		}, payInfo, activity);
			}
		});
	}

	@Override
	public void init(Activity activity) {
		// Each key is copied only when the file was read and the key exists; otherwise the model
		// keeps its current value.
		Properties props = ReadFileUtil.readProperties("oppo_pay.properties", activity);
		if(props != null && props.getProperty("appkey") != null){
			model.setAppKey(props.getProperty("appkey"));
		}
		if(props != null && props.getProperty("appsecret") != null){
			model.setAppSecret(props.getProperty("appsecret"));
		}
		if(props != null && props.getProperty("callbackurl") != null){
			model.setCallBackUrl(props.getProperty("callbackurl").trim());
		}
		GameCenterSettings settings = new GameCenterSettings(model.getAppKey(), model.getAppSecret()) {
			@Override
			public void onForceUpgradeCancel() {

			}

			@Override
			public void onForceReLogin() {
			}
		};
		// Assigned synchronously, so the flag is already set when the posted init runs.
		GameCenterSettings.isOritationPort = false;//设置横版游戏
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				GameCenterSDK.init(settings, activity);
			}
		});
		
	}
	
	/**
	 * For msg done and code 0 this yields {"msg":"done","code":0}. A JSONException is only
	 * printed, and the object is returned as it stands.
	 */
	private JSONObject generateJsonBody(String msg, int code){
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("msg", msg);
			jsonObj.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();			
		}
		return jsonObj;
	}

	@Override
	public void logout(final Activity activity) {
		// The reply is always status ok and is sent after the sprite is dismissed. No SDK logout
		// call is made here.
		final String result = generateJsonMsg("ok").toString();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				GameCenterSDK.getInstance().doDismissSprite(activity);
				UnityPlayer.UnitySendMessage(logoutGameObj, logoutCallbackMethod, result);
			}
		});
	}
	
	private JSONObject generateJsonMsg(String status){
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("status", String.valueOf(status));
		} catch (JSONException e) {
			e.printStackTrace();			
		}
		return jsonObj;
	}
	
}
