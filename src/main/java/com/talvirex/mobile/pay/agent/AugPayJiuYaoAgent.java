/*
 * Connects a Unity game to NdCommplatform for init, login, payment, logout, exit and pause. Each
 * public entry point posts its work to the main looper, and each SDK callback is turned into JSON
 * by JsonUtil and delivered with UnityPlayer.UnitySendMessage to the game object and method pair
 * held for that action. init must run first: it stores the activity in the static ctx used by the
 * loading dialog, and it creates mOnInitCompleteListener, which exit needs before it does
 * anything. A successful login makes a second SDK call for user details before Unity gets its
 * reply. Payment is reported either by the SDK callback or at once when ndUniPay returns nonzero.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;
import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.NdPageCallbackListener;
import com.nd.commplatform.OnInitCompleteListener;
import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.entry.NdMyUserInfoDetail;
import com.nd.commplatform.entry.NdUserInfo;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
* NdCommplatform 支付代理
*/
public class AugPayJiuYaoAgent extends AugPayBaseAgent {
	/**
	 * Activity saved by init; it is static, so every instance shares it, and showLoading uses it
	 * as the dialog context.
	 */
	private static Activity ctx;
	/**
	 * Last return value of ndUniPay; a nonzero value means the request was refused before any pay
	 * callback.
	 */
	private static int aError=-1;
	/**
	 * Login reply built inside the user-detail callback and sent to Unity straight after.
	 */
	private JSONObject jsonLogin;
	/**
	 * Created inside init's posted runnable; exit does nothing while this is still null.
	 */
	private OnInitCompleteListener mOnInitCompleteListener;	
	private ProgressDialog progressDialog;
	@Override
	public void init(final Activity activity) {
		ctx=activity;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				NdCommplatform.getInstance().ndSetScreenOrientation(4);
				NdAppInfo appInfo = new NdAppInfo();
				appInfo.setCtx(ctx);
				// appID must parse as an integer: Integer.valueOf throws NumberFormatException if
				// the key is missing or not numeric.
				Properties properties=ReadFileUtil.readProperties("jiuyao_pay.properties", activity);
				int appId=Integer.valueOf(properties.getProperty("appID"));
				String appKey=properties.getProperty("appKEY");
				appInfo.setAppId(appId);
				appInfo.setAppKey(appKey);
			    appInfo.setNdVersionCheckStatus(0);
				mOnInitCompleteListener = new OnInitCompleteListener() {
					protected void onComplete(int ndFlag) { 
						switch (ndFlag) {
							case 0 : {
								
								break;
							}
								
							default : {
								break;
							}	
	         
						}
					}
				};
				NdCommplatform.getInstance().ndInit(ctx, appInfo, mOnInitCompleteListener);
			}
		});	
	}

	@Override
	public void login(final Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// On finish, any loading dialog is hidden and the raw code goes to tipsCodeLogin
				// with the login target pair.
				NdCommplatform.getInstance().ndLogin(activity, 
						new NdMiscCallbackListener.OnLoginProcessListener(){

							@Override
							public void finishLoginProcess(int code) {
								AugPayJiuYaoAgent.this.hideLoading();
								tipsCodeLogin(code, activity,loginGameObj,loginCallbackMethod);							
								
							}				
							
						});
			}
		});
	}
	/**
	 * Maps a login code to a toast and a Unity reply. Code 0 starts an asynchronous user-detail
	 * fetch and replies only from its callback. -102, -12 and every other code send a failed reply
	 * at once. The default label sits before case -12, but Java matches cases by value, so -12
	 * still gets its own text. The toast shows in all cases, on 0 before the detail fetch returns.
	 */
	private void tipsCodeLogin(int code,final Activity activity,final String gameObj,final String callbackMethod) {
		String tips = "";
		switch (code) {
		case 0:
			// 登录成功					
			tips = "成功";
			NdCallbackListener<NdMyUserInfoDetail> callbackMyInfoDetail = new NdCallbackListener<NdMyUserInfoDetail>() {					
				@Override
				public void callback(int responseCode, NdMyUserInfoDetail info) {
					// Only responseCode 0 gives "ok", with the uin as a string and the nickname;
					// the listed negative codes and the default all build the same failed payload.
					switch (responseCode) {
					case 0:
						NdUserInfo userInfo = info.getUserInfo();
						jsonLogin=JsonUtil.generateJsonLogin("ok",String.valueOf(userInfo.getUin()),userInfo.getNickName(),"");
						break;
					case -10011:
						jsonLogin=JsonUtil.generateJsonLogin("failed","","","");
						break;
					case -701:
						jsonLogin=JsonUtil.generateJsonLogin("failed","","","");
						break;
					case -10:
						jsonLogin=JsonUtil.generateJsonLogin("failed","","","");
						break;
					default:
						jsonLogin=JsonUtil.generateJsonLogin("failed","","","");
						break;
					}			
					// Runs for every responseCode, so the success path sends exactly one login
					// reply.
					UnityPlayer.UnitySendMessage(gameObj, callbackMethod, jsonLogin.toString());
				}	};			
			NdCommplatform.getInstance().ndGetMyInfoDetail(activity,callbackMyInfoDetail);						
			break;
		case -102:
			tips = "登陆失败";
			UnityPlayer.UnitySendMessage(gameObj, callbackMethod, JsonUtil.generateJsonLogin("failed","","","").toString());
			break;
		default:
			tips = "登陆错误";
			UnityPlayer.UnitySendMessage(gameObj, callbackMethod, JsonUtil.generateJsonLogin("failed","","","").toString());
			break;
		case -12:
			tips = "取消登陆";
			UnityPlayer.UnitySendMessage(gameObj, callbackMethod, JsonUtil.generateJsonLogin("failed","","","").toString());
			break;			
		}
		Toast.makeText(activity, tips, Toast.LENGTH_SHORT).show();		
	}
	/**
	 * Wraps the raw code as {"code": code} and sends "ok" only for 0. -18004 shows the cancel
	 * text, and -18003 or any other code shows the failure text; all nonzero codes send "failed".
	 * jsonTe is assigned before put, so even if put threw, it would be an empty object, not null.
	 */
	private void tipsCodePay(int code,final Context context,String gameObj,String callbackMethod){
		String tips = "成功";
		JSONObject jsonTe = null;
		try {
			jsonTe = new JSONObject();
			jsonTe.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch (code) {
		case 0: 			
			tips = "成功";
			UnityPlayer.UnitySendMessage(gameObj, callbackMethod, JsonUtil.generateJsonPay("ok",jsonTe).toString());
			break;
		case -18003: 
			tips = "购买失败";
			UnityPlayer.UnitySendMessage(gameObj, callbackMethod, JsonUtil.generateJsonPay("failed",jsonTe).toString());
			break;
   		case -18004: 
   			tips = "取消购买";
   			UnityPlayer.UnitySendMessage(gameObj, callbackMethod, JsonUtil.generateJsonPay("failed",jsonTe).toString());
			break;		
		default:
			tips = "购买失败";
			UnityPlayer.UnitySendMessage(gameObj, callbackMethod, JsonUtil.generateJsonPay("failed",jsonTe).toString());
			break;
		} 					
		Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void logout(final Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The ok reply goes out right after ndLogout is called, without waiting for a
				// result from it.
				NdCommplatform.getInstance().ndLogout(1,activity);
	        	UnityPlayer.UnitySendMessage(logoutGameObj, logoutCallbackMethod, JsonUtil.generateJsonString("ok").toString());
			}
		});
	}

	@Override
	public void exit(final Activity activity) {
		// Before init has run its runnable, exit is skipped and Unity gets no exit reply.
		if(mOnInitCompleteListener != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The exit reply is sent only from ndExit's onComplete, after the init
					// listener is destroyed.
					mOnInitCompleteListener.destroy();
					NdCommplatform.getInstance().ndExit(new NdPageCallbackListener.OnExitCompleteListener(activity) {
											
						@Override
						public void onComplete() {
							UnityPlayer.UnitySendMessage(exitGameObj, exitCallbackMethod, JsonUtil.generateJsonStatus("ok").toString());
						}
					});
				}
			});
		}
	}
	/**
	 * Each call makes a new non-cancelable dialog on ctx and replaces the field, so only
	 * hideLoading closes the one that is tracked.
	 */
	protected void showLoading(){
		progressDialog = new ProgressDialog(ctx);
		progressDialog.setMessage("正在loading") ;
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();		
	}
	protected void showLoading(String tips){
		progressDialog = new ProgressDialog(ctx);
		progressDialog.setMessage(tips) ;
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();		
	}
	/**
	 * Does nothing when no dialog is tracked; clearing the field makes a second call do nothing.
	 */
	protected void hideLoading(){
		if(progressDialog != null){
			progressDialog.cancel();
			progressDialog = null;
		}
	} 
	//支付
	@Override
	public void startPay(final Activity activity, final HashMap<String, String> map) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
		@Override
		public void run() {
			// String.valueOf turns a missing key into the text "null" rather than throwing.
			String serial =String.valueOf(map.get("orderId"));                       //流水号
			String productName = String.valueOf(map.get("productName"));  
			String productId = String.valueOf(map.get("productCode"));
			// Price arrives in cents, e.g. "199" becomes 1.99. Integer.valueOf throws if price or
			// count is missing or not numeric.
			double productPrice = Integer.valueOf(map.get("price"))*0.01;            //商品价格，由分换算
			int count=Integer.valueOf(map.get("count"));
			NdBuyInfo buyInfo = new NdBuyInfo();
			buyInfo.setSerial(serial);
			buyInfo.setProductId(productId);
			buyInfo.setProductName(productName);
			buyInfo.setProductPrice(productPrice);
			buyInfo.setCount(count);
			
			// The return value is checked at once. Nonzero sends a failed reply carrying that code
			// and shows a toast. Zero leaves the reply to finishPayProcess.
			aError = NdCommplatform.getInstance().ndUniPay(buyInfo, activity, new NdMiscCallbackListener.OnPayProcessListener() {
				@Override
				public void finishPayProcess(int code) {
					tipsCodePay(code, activity,payGameObj,payCallbackMethod);										
				}
			});
			if (aError != 0) {
				JSONObject jsonTe = null;
				try {
					jsonTe = new JSONObject();
					jsonTe.put("code", aError);
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, JsonUtil.generateJsonPay("failed",jsonTe).toString());
				Toast.makeText(activity, "参数有误", Toast.LENGTH_SHORT).show();
			}
		}
		});
	}

	@Override
	public void resume(final Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// resume calls ndPause, and the resume target is told "ok" when its onComplete
				// fires.
				NdCommplatform.getInstance().ndPause(new NdPageCallbackListener.OnPauseCompleteListener(activity) {
					@Override
					public void onComplete() {
			        	Log.e("pause", "onPause in");	
			        	UnityPlayer.UnitySendMessage(resumeGameObj, resumeCallbackMethod, JsonUtil.generateJsonStatus("ok").toString());
					};
				});
			}
		});
	}
	
}
