/*
 * Connects the Xiaomi game-center SDK to Unity for login, offline payment and logout. init reads
 * the app id and key from a properties file into a shared static model and passes them to
 * MiCommplatform.Init. login, startPay and logout each start an SDK call whose listener turns the
 * integer result code into a status JSON. That JSON is posted to the main looper and delivered
 * with UnitySendMessage to the game object and method that the base agent holds for that
 * operation.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.talvirex.mobile.pay.agent.xiaomi.XiaomiModel;
import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;
import com.xiaomi.gamecenter.sdk.entry.MiGameType;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AugPayXiaomiAgent extends AugPayBaseAgent{
	
	/**
	 * Static, so the id and key that init loads are shared by every agent instance and keep their
	 * values across instances.
	 */
	private static XiaomiModel model = new XiaomiModel();
	JSONObject jsonOnFinish = new JSONObject(); 
	
	@Override
	public void login(Activity activity) {
		// Nothing is returned here; the outcome is reported only through finishLoginProcess.
		MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
			
			@Override
			public void finishLoginProcess(int code, MiAccountInfo info) {
				JSONObject jsonObj = new JSONObject();	 
				// Xiaomi SDK login result codes
				switch(code){
					// Only code 0 gives "ok" with the uid and nickname, and -12 gives "cancel";
					// every other code, listed or not, gives "failed". The fourth field is always
					// empty.
					case 0:
						jsonObj = JsonUtil.generateJsonLogin("ok", String.valueOf(info.getUid()), info.getNikename(), "");
						break;
					case -18006:						
						jsonObj = JsonUtil.generateJsonLogin("failed", "", "", "");
						break;
					case -12:
						jsonObj = JsonUtil.generateJsonLogin("cancel", "", "", "");
						break;
					case -102:
						jsonObj = JsonUtil.generateJsonLogin("failed", "", "", "");
						break;
					default:
						jsonObj = JsonUtil.generateJsonLogin("failed", "", "", "");
						break;
				}
				final String result = jsonObj.toString();
				// Posting to the main looper makes UnitySendMessage run on the main thread,
				// whatever thread the SDK calls the listener on.
				Handler mainThreadHandler=new Handler(Looper.getMainLooper());
	        	mainThreadHandler.post(new Runnable(){
	        	    @Override
	        	    public void run(){	        	       
						
	        	       UnityPlayer.UnitySendMessage(AugPayXiaomiAgent.this.loginGameObj, AugPayXiaomiAgent.this.loginCallbackMethod, result);	  
	        	    }
	        	});	
			}
		});
	}

	@Override
	public void startPay(Activity activity, HashMap <String, String> pairs) {
		// A key missing from pairs leaves that bill field unset. A non-numeric "count" makes
		// Integer.valueOf throw NumberFormatException before the SDK is called.
		MiBuyInfoOffline bill = new MiBuyInfoOffline();
		if (pairs.containsKey("orderId"))
			bill.setCpOrderId(pairs.get("orderId"));
		if (pairs.containsKey("count"))
			bill.setCount(Integer.valueOf(pairs.get("count")));
		if (pairs.containsKey("productCode"))
			bill.setProductCode(pairs.get("productCode"));
		
		MiCommplatform.getInstance().miUniPayOffline(activity, bill, new OnPayProcessListener() {
			
			@Override
			public void finishPayProcess(int code) {
				JSONObject jsonObj = new JSONObject();	
				// Xiaomi SDK payment result codes
				switch(code){
					// Only code 0 reports "ok". Every other code reports "failed", but the body
					// keeps the raw code beside a fixed message so the game can tell cases apart;
					// for example, -18004 gives a body with "code": -18004.
					case 0:
						jsonObj = JsonUtil.generateJsonPay("ok", AugPayXiaomiAgent.this.generateJsonBody(code, "购买成功，请处理发货"));
						break;
					case -18004:
						jsonObj = JsonUtil.generateJsonPay("failed", AugPayXiaomiAgent.this.generateJsonBody(code, "取消购买 "));
						break;
					case -18003:
						jsonObj = JsonUtil.generateJsonPay("failed", AugPayXiaomiAgent.this.generateJsonBody(code, "购买失败"));
						break;
					case -18006:						
						jsonObj = JsonUtil.generateJsonPay("failed", AugPayXiaomiAgent.this.generateJsonBody(code, "操作正在执行 "));
						break;
					case -18005:
						jsonObj = JsonUtil.generateJsonPay("failed", AugPayXiaomiAgent.this.generateJsonBody(code, "已购买过，无需购买，可直接使用"));
						break;
					default:
						jsonObj = JsonUtil.generateJsonPay("failed", AugPayXiaomiAgent.this.generateJsonBody(code, " 购买失败 "));
						break;
				}
				final String result = jsonObj.toString();
				Handler mainThreadHandler=new Handler(Looper.getMainLooper());
	        	mainThreadHandler.post(new Runnable(){
	        	    @Override
	        	    public void run(){	        	       
						
	        	       UnityPlayer.UnitySendMessage(AugPayXiaomiAgent.this.payGameObj, AugPayXiaomiAgent.this.payCallbackMethod, result);	  
	        	    }
	        	});
				
			}
		});
	}

	@Override
	public void init(Activity activity) {
		// Each value is applied only if the file and key exist, so a missing one leaves the
		// model's earlier value. A non-integer appid makes Integer.valueOf throw.
		Properties raw = ReadFileUtil.readProperties("xiaomi_pay.properties", activity);
		if (raw != null && raw.getProperty("appid") != null)
			model.setAppId(Integer.valueOf(raw.getProperty("appid")));
		if (raw != null && raw.getProperty("appkey") != null)
			model.setAppKey(raw.getProperty("appkey"));
		
		MiAppInfo appInfo = new MiAppInfo();
		appInfo.setAppId(model.getAppId());//应用在小米后台的AppId
		appInfo.setAppKey(model.getAppKey());//应用在小米后台的AppKey
		appInfo.setAppType(MiGameType.offline);//应用类型
		appInfo.setOrientation(ScreenOrientation.horizontal);
		MiCommplatform.Init(activity, appInfo);
	}	
	
	@Override
	public void logout(Activity activity) {
		// Here only -104 counts as success, and any other code, including 0, is reported as
		// "failed".
		MiCommplatform.getInstance().miLogout(new OnLoginProcessListener() {
			
			@Override
			public void finishLoginProcess(int code, MiAccountInfo info) {
				JSONObject jsonObj = new JSONObject();
				// Xiaomi SDK logout result codes
				switch(code){
					case -104:
						jsonObj = AugPayXiaomiAgent.this.generateJsonMsg("ok");
						break;
					case -103:
						jsonObj = AugPayXiaomiAgent.this.generateJsonMsg("failed");
						break;
					default:
						jsonObj = AugPayXiaomiAgent.this.generateJsonMsg("failed");
						break;
					
				}
				final String result = jsonObj.toString();
				Handler mainThreadHandler=new Handler(Looper.getMainLooper());
	        	mainThreadHandler.post(new Runnable(){
	        	    @Override
	        	    public void run(){	        	       
						
	        	       UnityPlayer.UnitySendMessage(AugPayXiaomiAgent.this.logoutGameObj, AugPayXiaomiAgent.this.logoutCallbackMethod, result);	  
	        	    }
	        	});
				
			}
		});		
	}
	
	/**
	 * Builds {"status": msg}. If put throws, the exception is only printed and the object comes
	 * back without the field.
	 */
	private JSONObject generateJsonMsg(String msg){
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj.put("status", String.valueOf(msg));
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	/**
	 * Builds {"msg": errmsg, "code": errcode}, with the code as a number. A JSONException is
	 * printed, and whatever was already put is returned.
	 */
	private JSONObject generateJsonBody( int errcode , String errmsg){
		JSONObject jsonObj = new JSONObject();
		try {			
			jsonObj.put("msg", errmsg);
			jsonObj.put("code", errcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		return jsonObj;
	}
}
