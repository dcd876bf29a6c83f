/*
 * Connects a Unity game to the Huawei ID login and Huawei Pay plugins, which are loaded through
 * MicroKernelFramework, and reports each result as JSON through UnityPlayer.UnitySendMessage. init
 * must run first because it sets the static mContext and clientId that login, payment and every
 * property read depend on. Login starts the ID plugin, posts setLoginProxy and login to the main
 * thread, and delivers the user data via getUserInfo. Payment posts to the main thread, loads the
 * pay plugin, and sends an RSA-signed request. MyHandler then verifies the signed reply before it
 * reports "ok" or "failed".
 */
package com.talvirex.mobile.pay.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.huawei.pay.plugin.IHuaweiPay;
import com.android.huawei.pay.util.HuaweiPayUtil;
import com.android.huawei.pay.util.Rsa;
import com.talvirex.mobile.pay.AugPayFacade;
import com.talvirex.mobile.pay.agent.huawei.UpdateNotifierHandler;
import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;
import com.huawei.deviceCloud.microKernel.config.Configuration;
import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.hwid.openapi.out.IHwIDCallBack;
import com.huawei.hwid.openapi.out.microkernel.IHwIDOpenSDK;
import com.unity3d.player.UnityPlayer;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AugPayHuaweiAgent extends AugPayBaseAgent {
	
	/**
	 * Static, so it is shared by every instance; it is set by init and used for plugin startup,
	 * property reads and payHelper.startPay.
	 */
	private static Activity mContext;
	
	private static final String TAG = "AugPayHuaweiActivity";
	public static final int REQUEST_CODE = 100;
	/**
	 * The result code passed to payHelper.startPay; MyHandler.handleMessage acts only on messages
	 * whose what equals this value and ignores all others.
	 */
	public static final int PAY_RESULT = 1000;
	public static final String environment = "ENV_LIVE";
	
	private static String clientId;
	
	/**
	 * Reassigned by both initLoginMicroKernel and initPayMicroKernel each time they run.
	 */
	private static MicroKernelFramework framework = null;
    private static IHwIDOpenSDK hwIDOpenSDKInstance = null;
    private static String HWID_PLUS_NAME = "hwIDOpenSDK";
    private static String HuaweiPayPlugin = "HuaweiPaySDK";
	
    private static IHuaweiPay payHelper = null;
    String notifyUrl = null;

	//初始化函数，用户配置参数，函数带一个Activity参数
	@Override
	public void init(Activity activity){
		//从配置文件读取参数
		mContext = activity;
		Properties properties = ReadFileUtil.readProperties("huawei_pay.properties", mContext);
		clientId = properties.getProperty("clientId");
		Log.e(AugPayFacade.class.getName(), "huawei init function is running");
	}

	//登录函数，函数带参数
	@Override
	public void login(Activity activity){
		// Copied into finals so the callback reports to the game object and method that were set
		// when this login call was made.
		final String game = this.loginGameObj;
		final String callbackMethod = this.loginCallbackMethod;
		
		//设置发布模式
		Configuration.setReleaseMode(true);
		// If the ID plugin cannot be obtained, failure is reported at once with empty user fields
		// and nothing is posted.
		if (!initLoginMicroKernel()) {
			UnityPlayer.UnitySendMessage(game, callbackMethod, JsonUtil.generateJsonLogin("failed", "", "", "").toString());
			return;
		}
        Log.e(AugPayFacade.class.getName(), Thread.currentThread().getId()+" login outside handler");
        IHwIDCallBack callback = new IHwIDCallBack(){
            @Override
            public void onUserInfo(HashMap userInfo) {
            	getUserInfo(userInfo, game, callbackMethod);
            }
        };
        if(hwIDOpenSDKInstance!=null){
        	Log.e(AugPayFacade.class.getName(), "hwIDOpenSDKInstance is not null");
        }

		// The SDK calls run later on the main looper, so login returns before they happen; the
		// result arrives through onUserInfo.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
            @Override
            public void run() {
                hwIDOpenSDKInstance.setLoginProxy(mContext, clientId, callback, new Bundle());
                hwIDOpenSDKInstance.login(new Bundle());
            }
        });
	}

	//支付函数，函数带参数
	@Override
	public void startPay(final Activity activity, HashMap<String, String> map){
		final String game = this.payGameObj;
		final String callback = this.payCallbackMethod;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
            	Log.e(AugPayFacade.class.getName(), Thread.currentThread().getId()+" startpay inside handler");
                // The pay plugin is initialized again on every payment request, before the order
                // is built.
                if (initPayMicroKernel()) {
                    startPay(map,game,callback);
                }else{
                	Log.e("AugPayHuaweiAgent", "initPayMicroKernel Failed");
					//未成功注册到华为支付框架,需要返回一个JSONObject
					JSONObject jsonTe = new JSONObject();
					try {
						jsonTe.put("msg", "initPayMicroKernel Failed");
					} catch (JSONException e) {
						e.printStackTrace();
					}
                	JSONObject json = JsonUtil.generateJsonPay("failed",jsonTe);
        			UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, json.toString());
                }
            }
        });
	}

	@Override
	public void logout(Activity activity) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
            @Override
            public void run() {
            	if (hwIDOpenSDKInstance != null) {
            		hwIDOpenSDKInstance.logout();
            	}
            	// Reports "ok" whether or not an SDK instance existed to log out.
            	UnityPlayer.UnitySendMessage(logoutGameObj, logoutCallbackMethod, JsonUtil.generateJsonString("ok").toString());
            }
        });
	}

	
	//获取授权用户
	private void getUserInfo(final HashMap userInfo,final String gameObj,final String callbackMethod) {
        Log.e(AugPayFacade.class.getName(), Thread.currentThread().getId()+" login inside getUserInfo outside handler");
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(AugPayFacade.class.getName(), Thread.currentThread().getId()+" login inside handler");
                String userName = "", userId = "", accesstoken = "";
                JSONObject json = new JSONObject();
                // Success depends only on the "userName" key; a missing userID or accesstoken
                // becomes the text "null" through String.valueOf.
                if (userInfo != null && userInfo.containsKey("userName")) {
                    userName = String.valueOf(userInfo.get("userName"));
                    userId = String.valueOf(userInfo.get("userID"));
                    accesstoken = String.valueOf(userInfo.get("accesstoken"));
                    Log.e(AugPayFacade.class.getName(),  "当前登录用户:"+userName+" 用户ID"+userId);
                    json = JsonUtil.generateJsonLogin("ok", userId, userName, accesstoken);
        			UnityPlayer.UnitySendMessage(gameObj, callbackMethod, json.toString());
                } else {
                	json = JsonUtil.generateJsonLogin("failed", "", "", "");
                	Log.e(AugPayFacade.class.getName(),  "login failed");
                	UnityPlayer.UnitySendMessage(gameObj, callbackMethod, json.toString());
                }
            }
        });

    }
	//初始化登陆微内核
	private boolean initLoginMicroKernel() {
        boolean init = true;
        try {
            framework = MicroKernelFramework.getInstance(mContext);
            framework.start();
            // Registers an update notifier for the plugin before its service is queried.
            framework.checkSinglePlugin(HWID_PLUS_NAME, new UpdateNotifierHandler(mContext, framework));
            //检查框架中是否已存在该插件服务,如果存在直接获取
            List<Object> services = framework.getService(HWID_PLUS_NAME);
            if (services != null) {
                Log.d(TAG, "get " + HWID_PLUS_NAME + " services size:" + services.size());
            } else {
                Log.d(TAG, "get empty " + HWID_PLUS_NAME + " services");
            }
            // A null or empty service list triggers one explicit loadPlugin and a second query.
            if (services == null || services.size() == 0) {
                //微内核框架中没有找到对应服务，尝试主动load Plugin
                Log.d(TAG, "begin to load " + HWID_PLUS_NAME);
                framework.loadPlugin(HWID_PLUS_NAME);
                services = framework.getService(HWID_PLUS_NAME);
            }

            if (services != null && !services.isEmpty()) {
                hwIDOpenSDKInstance = (IHwIDOpenSDK) services.get(0);
            }
            // If this query finds no service, an instance from an earlier successful call stays in
            // place and init remains true.
            if (hwIDOpenSDKInstance == null) {
                Log.e(TAG, "no " + HWID_PLUS_NAME + " find!!");
                init = false;
            }
            return init;
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return false;
    }
	
	//初始化支付微内核
	private boolean initPayMicroKernel() {
        boolean init = true;
        try {
        	// Unlike the login path, this path takes the framework from the application context.
        	framework = MicroKernelFramework.getInstance(mContext.getApplicationContext());
        	framework.start();
            //检查微内核插件，配置华为应用市场更新
        	 framework.checkSinglePlugin(HuaweiPayPlugin,
                     new UpdateNotifierHandler(mContext, framework));

            //检查框架中是否已存在该插件服务
        	 List<Object> services = framework.getService(HuaweiPayPlugin);
            if (services != null) {
                Log.e(TAG, "get " + HuaweiPayPlugin + " services size:" + services.size());
            } else {
                Log.e(TAG, "get empty " + HuaweiPayPlugin + " services");
            }
            if (services == null || services.size() == 0) {
                //微内核框架中没有找到对应服务，尝试主动load Plugin
                Log.e(TAG, "begin to load " + HuaweiPayPlugin);
                framework.loadPlugin(HuaweiPayPlugin);
            }
            //微内核框架已就绪，直接调用接口即可
          Object payObject = framework.getPluginContext().getService("HuaweiPayApk").get(0);
          if (payObject == null) {
              Log.e(TAG, "no huaweipay  interface HuaweiPayApk");
              init = false;
          } else {
              payHelper = (IHuaweiPay) payObject;
          }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            init = false;
        }
        return init;
    }
	
	//华为支付请求
	@SuppressLint("SimpleDateFormat")
	private void startPay(HashMap<String,String> map,String gameObj,String callbackMethod) {
        
		// The caller's orderId becomes the requestId; if the key is missing, the value is the text
		// "null".
		String requestId = String.valueOf(map.get("orderId")); //订单号
		
		DecimalFormat df = new DecimalFormat("0.00");//格式化小数
		// Price is an integer in hundredths, so "1999" becomes 19.99 and then "19.99", and "5"
		// becomes "0.05"; Integer.valueOf throws NumberFormatException if price is missing or not
		// a whole number.
		Integer intValue = Integer.valueOf(map.get("price"));
		String amount = df.format(intValue*0.01);//返回的是String类型
		
		String productName = String.valueOf(map.get("productName")); //商品名称
		// The description takes the productName value as well.
		String productDesc = String.valueOf(map.get("productName")); //商品描述
        
		Map<String, String> params = new HashMap<String, String>();
		String userId = ReadFileUtil.readProperties("huawei_pay.properties", mContext).getProperty("userID");
        params.put("userID", userId);//必须
        String applicationID = ReadFileUtil.readProperties("huawei_pay.properties", mContext).getProperty("applicationID");
        params.put("applicationID", applicationID);//必须
        params.put("amount", amount);//必须
        params.put("productName", productName);//必须
        params.put("productDesc", productDesc);//必须
        params.put("requestId", requestId);//必须
        // Only these six fields are signed; userName and the other payInfo extras sent below are
        // not part of the signed data.
        String noSign = HuaweiPayUtil.getSignData(params);
        
        //对请求参数签名，防止数据被篡改
        String RSA_PRIVATE = ReadFileUtil.readProperties("huawei_pay.properties", mContext).getProperty("RSA_PRIVATE");
        // The private key is read from the properties file on every payment.
        String sign = Rsa.sign(noSign, RSA_PRIVATE);
        Map<String, Object> payInfo = new HashMap<String, Object>();
        payInfo.put("amount", amount);
        payInfo.put("productName", productName);
        payInfo.put("productDesc", productDesc);
        payInfo.put("requestId", requestId);
        String userName = ReadFileUtil.readProperties("huawei_pay.properties", mContext).getProperty("userName");
        payInfo.put("userName", userName);//必须
        payInfo.put("applicationID", applicationID);//必须
        payInfo.put("userID", userId);//必须
        payInfo.put("sign", sign);//必须
        payInfo.put("notifyUrl", notifyUrl);//必须
        payInfo.put("environment", environment);
        payInfo.put("showLog", true); //可选，是否显示打印日志
        // MyHandler is created inside the main-looper Runnable, so its no-argument Handler
        // constructor binds it to the main thread.
        payHelper.startPay(mContext,payInfo,new MyHandler(gameObj,callbackMethod),PAY_RESULT);
        
	}
	
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		private String gameObj;
		private String callbackMethod;
		public MyHandler(String gameObj,String callbackMethod)
		{
			this.gameObj = gameObj;
			this.callbackMethod = callbackMethod;
		}
		@Override
		public void handleMessage(Message msg) {
			
			Log.e("AugPayHuaweiActivity", "handleMessage  handleMessage");
			// 处理支付结果并验签
			try {
				switch (msg.what) {
				case PAY_RESULT:
					// msg.obj must be a JSON string; a cast or parse failure falls to the catch
					// below.
					String payResult = (String)(msg.obj);
					Log.e("AugPayHuaweiActivity", "GET PAY RESULT "+payResult);
					JSONObject jsonObject = new JSONObject(payResult);
					
					String returnCode = jsonObject.getString("returnCode"); 
					JSONObject json = new JSONObject();
					JSONObject jsonTe = null;
					try {
						jsonTe = new JSONObject();
						jsonTe.put("result", payResult);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The result defaults to "failed" and is raised to "ok" only when returnCode
					// is "0", errMsg is "success" and the signature checks out.
					json = JsonUtil.generateJsonPay("failed",jsonTe);	// 未支付成功(取消、出错等)
					if (returnCode.equals("0")) {	// 支付成功
						String errMsg = jsonObject.getString("errMsg");						
						if(errMsg.equals("success")){	
							String amount = jsonObject.getString("amount"); 
							String sign = jsonObject.getString("sign"); 
							String orderID = jsonObject.getString("orderID"); 
							String requestId = jsonObject.getString("requestId");
							String userName = jsonObject.getString("userName");
							String time= jsonObject.getString("time");
					        // Rebuilds the six reply fields that carry the signature, so they can
					        // be checked against the returned sign with the public key.
					        Map<String, String> paramsa = new HashMap<String, String>();
					        paramsa.put("userName", userName);
					        paramsa.put("orderID", orderID);
					        paramsa.put("amount", amount);
					        paramsa.put("errMsg", errMsg);
					        paramsa.put("time", time);
					        paramsa.put("requestId", requestId);
					        String noSigna = HuaweiPayUtil.getSignData(paramsa);
					        String RSA_PUBLIC = ReadFileUtil.readProperties("huawei_pay.properties", mContext).getProperty("RSA_PUBLIC");
					        boolean b = Rsa.doCheck(noSigna,sign, RSA_PUBLIC);
					        if(b)
					        {
					        	//签名验证通过，表明结果正确
					        	json = JsonUtil.generateJsonPay("ok",jsonTe);
					        }else
					        {
					        	json = JsonUtil.generateJsonPay("failed",jsonTe);
					        }
					        Log.e("AugPayHuaweiActivity", "Rsa.doChec = "+b);
						}
						
					}else if(returnCode.equals("30002")){
						json = JsonUtil.generateJsonPay("failed",jsonTe);
					}
					
			        final JSONObject result = json;
		            Log.e(AugPayFacade.class.getName(), Thread.currentThread().getId()+" pay outside handler");
		            // Delivery to Unity is posted to the main looper rather than sent directly
		            // from handleMessage.
		            Handler handler = new Handler(Looper.getMainLooper());
		            handler.post(new Runnable() {
		                @Override
		                public void run() {
		                    Log.e(AugPayFacade.class.getName(), Thread.currentThread().getId()+" pay inside handler");
		                    UnityPlayer.UnitySendMessage(gameObj, callbackMethod, result.toString());
		                }
		            });
		            
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, such as getString on a missing key, is reported as "failed" with
				// null details.
				UnityPlayer.UnitySendMessage(gameObj, callbackMethod, JsonUtil.generateJsonPay("failed", null).toString());
			}	
		}
	};
}
