/*
 * Connects a Unity game to LenovoGameApi for init, auto login, payment, logout and exit. init
 * loads appid, appkey and realm into the static model, which payment signing and the login
 * identity lookup later read, so init must come first. On login, the SDK result goes to
 * onLoginResult. It shows a progress dialog and looks up the identity with LenovoHttpUtil on a
 * worker thread. It then stores the reply in jsonOnFinish and lets a Handler send it to Unity and
 * dismiss the dialog. Payment builds a request from the caller's map, checks the returned sign and
 * posts the JSON reply on the main looper. Logout and exit only report "ok".
 */
package com.talvirex.mobile.pay.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talvirex.mobile.pay.agent.lenovo.LenovoHttpUtil;
import com.talvirex.mobile.pay.agent.lenovo.LenovoModel;
import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;
import com.lenovo.lsf.gamesdk.LenovoGameApi;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付接口代理类
 */
public class AugPayLenovoAgent extends AugPayBaseAgent {
	
	/**
	 * Static, so the config loaded by init is shared by every instance.
	 */
	private static LenovoModel model = new LenovoModel();
	
	/**
	 * Written by the login worker thread and read by the Handler once the worker's message
	 * arrives.
	 */
	JSONObject jsonOnFinish = new JSONObject();
	
	@Override
	@SuppressLint("HandlerLeak")
	public void login(final Activity activity) {
		LenovoGameApi.doAutoLogin(activity, new LenovoGameApi.IAuthResult() {
			@Override
			public void onFinished(boolean ret, String data) {
				onLoginResult(activity, ret, data);
			}
		});
	}

	@Override
	public void exit(Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage(exitGameObj, exitCallbackMethod, JsonUtil.generateJsonStatus("ok").toString());
			}
		});
	}	

	@Override
	public void startPay(Activity activity, HashMap<String, String> map) {
		LenovoGameApi.GamePayRequest gamePayRequest = new LenovoGameApi.GamePayRequest();
		// The map's "wareid" is sent as the SDK's "waresid"; without it, 1 is used.
		if (map.containsKey("wareid")){
			gamePayRequest.addParam("waresid", map.get("wareid"));
		}else{
 			gamePayRequest.addParam("waresid", 1);		//道具id
 		}
		gamePayRequest.addParam("appid", model.getAppId());
		// Optional keys are added only when present. price is parsed with Integer.valueOf, so a
		// non-numeric value throws NumberFormatException.
		if (map.containsKey("notifyurl")){
			gamePayRequest.addParam("notifyurl", map.get("notifyurl"));			//回调url
		}
		if (map.containsKey("orderId")){
  			gamePayRequest.addParam("exorderno", map.get("orderId"));			//系统订单号
 		}
 		if (map.containsKey("price")){
 			gamePayRequest.addParam("price", Integer.valueOf(map.get("price")));
 		}
 		if (map.containsKey("cpprivateinfo")){
 			gamePayRequest.addParam("cpprivateinfo", map.get("cpprivateinfo"));
 		}
		gamePayRequest.genSignedUrlParamString(model.getAppKey());
		LenovoGameApi.doPay(activity, model.getAppKey(), gamePayRequest, new LenovoGameApi.IPayResult(){
			@Override
			public void onPayResult(int resultCode, String signValue,
					String resultInfo) {
				JSONObject payResult = new JSONObject();
				// Only 1001 with a non-null sign that passes isLegalSign gives "ok". 1001 with no
				// sign or a bad sign, 1003 (cancel) and every other code give "failed". Each body
				// holds resultCode, resultInfo and a note.
				if (1001 == resultCode) {
					if (signValue == null) {
						JSONObject json = generateJsonBody(resultCode, resultInfo, "没有签名值");
						payResult = JsonUtil.generateJsonPay("failed", json);
					} else {
						boolean flag = LenovoGameApi.GamePayRequest.isLegalSign(signValue, model.getAppKey());
						if (flag) {
							JSONObject json = generateJsonBody(resultCode, resultInfo, "合法签名值，支付成功");
							payResult = JsonUtil.generateJsonPay("ok", json);
						} else {
							JSONObject json = generateJsonBody(resultCode, resultInfo, "非法签名值");
							payResult = JsonUtil.generateJsonPay("failed", json);
						}
					}
				} else if (1003 == resultCode) {
					JSONObject json = generateJsonBody(resultCode, resultInfo, "取消支付");
					payResult = JsonUtil.generateJsonPay("failed", json);
				} else {
					JSONObject json = generateJsonBody(resultCode, resultInfo, "计费失败");
					payResult = JsonUtil.generateJsonPay("failed", json);
				}
				
				final JSONObject resultjson = payResult;
				// The reply is posted to the main looper before it is handed to UnitySendMessage.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, resultjson.toString());
					}
				});
			}
		});
	}

	@Override
	public void init(Activity activity) {
		Properties properties = ReadFileUtil.readProperties("lenovo_pay.properties", activity);
		model.setAppId(properties.getProperty("appid"));
		model.setAppKey(properties.getProperty("appkey"));
		model.setRealm(properties.getProperty("realm"));
		LenovoGameApi.doInit(activity, model.getAppId());
	}
	
	@SuppressLint("HandlerLeak")
	private void onLoginResult(final Activity activity, final boolean ret, final String data) {
		// ProgressDialog.show already displays the dialog; it stays up until the Handler dismisses
		// it.
		final ProgressDialog dialog = ProgressDialog.show(activity, "请稍等...", "获取数据中...", true);
		dialog.show();
		// The no-argument Handler binds to the calling thread's Looper, so onLoginResult must be
		// called on a thread that has one, or the constructor throws.
		final Handler myHandler = new Handler() {
			public void handleMessage(Message msg) {
				UnityPlayer.UnitySendMessage(loginGameObj, loginCallbackMethod, jsonOnFinish.toString());
				dialog.dismiss();
			}
		};
		new Thread(new Runnable() {
			public void run() {
				// The identity lookup runs off the calling thread, and it runs whether ret is true
				// or false.
				LenovoModel lenovomodel = LenovoHttpUtil.getIndentityInfo(data, model.getRealm());
				if (ret) {
					jsonOnFinish = JsonUtil.generateJsonLogin("ok", lenovomodel.getAccountId(), lenovomodel.getUserName(), data);
				} else {
					jsonOnFinish = JsonUtil.generateJsonLogin("failed", "", "", "");
				}
				// The message is sent only after jsonOnFinish is assigned, so the Handler sends
				// the new value.
				myHandler.sendMessage(myHandler.obtainMessage());
			}
		}).start();
	}

	@Override
	public void logout(Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject json = generateJsonMsg("ok");
				UnityPlayer.UnitySendMessage(logoutGameObj, logoutCallbackMethod, json.toString());
			}
		});
	}
	
	/**
	 * Builds the pay reply body from the result code, the SDK's resultInfo and a note.
	 */
	private JSONObject generateJsonBody(int code, String resultInfo, String msg) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("resultCode", code);
			jsonObj.put("resultInfo", resultInfo);
			jsonObj.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Builds {"status": status}.
	 */
	private JSONObject generateJsonMsg(String status) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("status", String.valueOf(status));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
}
