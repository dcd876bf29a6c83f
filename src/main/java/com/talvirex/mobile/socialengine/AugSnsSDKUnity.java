package com.talvirex.mobile.socialengine;

import android.app.Activity;
import android.util.Log;

import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.common.utils.StrUtils;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity bridge over AugSnsSDK: each wrapper turns a Unity GameObject name and script method name
 * into a listener, so results come back through UnitySendMessage instead of Java callbacks.
 */
public class AugSnsSDKUnity extends AugSnsSDK{
	
	/**
	 * Used as a regex by String.split; it holds no regex metacharacters, so "a-#-!-b" splits into
	 * "a" and "b".
	 */
	private static final String SPLIT_REGULAR_EXPRESSION = "-#-!-";
	
	/**
	 * 初始化，必须调用.
	 * @param context 应用上下文，任何一个Activity
	 */
	private static void init (final Activity context){
	
		// Both steps run on the UI thread, in order: switchToLocal is called before init reads the
		// config file, so init sees the local setting.
		context.runOnUiThread(new Runnable() {
					
				@Override
				public void run() {
					AugSnsSDK.switchToLocal();
					AugSnsSDK.init(context, "sns_app_config.xml");
				}
			});

	}
	
	/**
	 * 对第三方平台进行授权验证
	 * @param context 应用上下文，任何一个Activity
	 * @param platform 平台类型
	 * @param isRequest  	使用平台登录验证参数
	 * @param gameObj 这里是unity端的gameObject对象名称
	 * @param callbackMethod 脚本方法名称
	 */
	private static void doSnsOauthVerify(Activity context, String platform, boolean isRequest,
			String gameObj, String callbackMethod){
		doSnsOauthVerify(context, platform, isRequest, new UnitySnsListener(gameObj, callbackMethod));
	}
	
	/**
	 * 打开分享或邀请选择界面
	 * @param context 应用上下文，任何一个Activity
	 * @param platform 未使用
	 * @param snsInfo 存放分享的信息类
	 * @param isFullShare true：分享; false：邀请
	 * @param gameObj 这里是unity端的gameObject对象名称
	 * @param callbackMethod 脚本方法名称
	 */
	public static void openPopupWindowToShareOrInvite(Activity context, final String platform, SnsInfo snsInfo, boolean isFullShare,
			String gameObj, String callbackMethod){
		openPopupWindowToShareOrInvite(context, snsInfo, isFullShare, new UnitySnsListener(gameObj, callbackMethod));
	}
	
	/**
	 * 分享图片、文本信息(分享至平台)
	 * @param context 应用上下文，任何一个Activity
	 * @param platform 平台类型
	 * @param snsInfo 存放分享的信息类
	 * @param gameObj 这里是unity端的gameObject对象名称
	 * @param callbackMethod 脚本方法名称
	 */
	private static void shareToSns(Activity context, String platform, SnsInfo snsInfo, String gameObj, String callbackMethod){		
		shareToSns(context, platform, snsInfo, new UnitySnsListener(gameObj, callbackMethod));
	}
	
	
	/**
     * 分享图片、文本信息至平台(直接分享)
     * @param context 应用上下文，任何一个Activity
     * @param platforms 平台接口标识, 多个以"-#-!-"分隔
     * @param snsInfo 存放分享的信息类
     * @param gameObj 这里是unity端的gameObject对象名称
     * @param callbackMethod 脚本方法名称
     */
	private static void shareToSnsDirectly(Activity context, String platforms, SnsInfo snsInfo,
				String gameObj, String callbackMethod) {
		// Arrays.asList gives a fixed-size list; an empty platforms string yields a one-element
		// list holding "", not an empty list, and a null string throws here.
		shareToSnsDirectly(context, Arrays.asList(platforms.split(SPLIT_REGULAR_EXPRESSION)), snsInfo, new UnitySnsListener(gameObj, callbackMethod));
	}
	
	/**
	 * 获取用户在平台的好友列表
	 * @param platform  平台类型
	 * @param splitForInApp  筛选范围: "all" 全部好友, "in" APP好友, "notIn" 非APP好友
	 * @param gameObj 这里是unity端的gameObject对象名称
	 * @param callbackMethod 脚本方法名称
	 */
	private static void getFriendsList(String platform, String splitForInApp, String gameObj, String callbackMethod){
		getFriendsList(platform, splitForInApp, new UnitySnsListener(gameObj, callbackMethod));
	}
	
	/** 
	 * 解除第三方平台与APP绑定
	 * @param platform 平台类型
	 * @param gameObj 这里是unity端的gameObject对象名称
	 * @param callbackMethod 脚本方法名称
	 */
	private static void disconnectWithSns(String platform, String gameObj, String callbackMethod){
		disconnectWithSns(platform, new UnitySnsListener(gameObj, callbackMethod));
		
	}
	
	/**
	 * 获取当前用户绑定平台账号列表
	 * @param gameObj 这里是unity端的gameObject对象名称
	 * @param callbackMethod 脚本方法名称
	 */
	private static void getUserAccounts(String gameObj, String callbackMethod){
		getUserAccounts(new UnitySnsListener(gameObj, callbackMethod));
	}
	

	/**
	 * 邀请好友回APP
	 * @param platform 平台类型
	 * @param uid 好友id
	 * @param content 邀请信息内容
	 * @param url 链接地址
	 * @param inviteLogo 邀请好友要分享图片
	 * @param snsSsoListener 未使用
	 * @param gameObj 这里是unity端的gameObject对象名称
	 * @param callbackMethod 脚本方法名称
	 */
	public static void inviteFriend(final String platform, final String uid, final String content,
			final String url, final String inviteLogo, SnsListeners.SnsSsoListener snsSsoListener, String gameObj, String callbackMethod){
		// The snsSsoListener argument is ignored; only the Unity listener built from gameObj and
		// callbackMethod receives the result.
		UnitySnsListener ssoInviteFriendListener = new UnitySnsListener(gameObj, callbackMethod);
		
		inviteFriend(platform, uid, content, url, inviteLogo, ssoInviteFriendListener);
	}
	
	/**
	 * 邀请功能
	 * @param context 应用上下文，任何一个Activity
	 * @param platform 平台类型
	 * @param snsInfo 存放邀请的信息类
	 * @param gameObj 这里是unity端的gameObject对象名称
	 * @param callbackMethod 脚本方法名称
	 */
	public static void inviteToSns(Activity context, String platform, SnsInfo snsInfo,
				String gameObj, String callbackMethod) {
		inviteToSns(context, platform, snsInfo, new UnitySnsListener(gameObj, callbackMethod));
	}
	
	/**
	 * 获取指定平台账号的授权用户信息
	 * @param platform 平台类型
	 */
	public static String getSnsAccountInfo(String platform){
		String respone;
		// getSnsAccount is called up to three times; the null checks only hold if it returns the
		// same account each time.
		if(getSnsAccount(platform) != null && 
				getSnsAccount(platform).getUserInfo() != null){
			
			respone = getSnsAccount(platform).getUserInfo().toUnityString();
			
		} else {
			// Unauthorized or missing accounts give {"error":"havenot been authorized"} rather
			// than null, so the Unity side always gets a JSON string.
			JSONObject joError = new JSONObject();
			 
		    try {
		        joError.put("error", "havenot been authorized");
		        
		    } catch (JSONException e) {
		
		    }
		    respone = joError.toString();
		}
		Log.d("getSnsAccountInfo", respone);
		return respone;
	}
	
	

	/**
	 * Unity端实现的监听类
	 * */
	static class UnitySnsListener implements SnsListeners.SnsListener{
		 
		private String gameObj;
		private String callbackMethod;
		private String message;
		
		public UnitySnsListener(String gameObj, String callbackMethod) {
			super();
			this.gameObj = gameObj;
			this.callbackMethod = callbackMethod;
		}


		/**
		 * 监听程序启动时的执行操作
		 */
		@Override
		public void onStart() {
		
			
		}

		/**
		 * 监听进度
		 */
		@Override
		public void onProgress() {
			
			
		}

		/**
		 * 监听程序执行完成时的执行操作
		 * @param data 返回结果，Object对象
		 */
		@Override
		public void onFinish(Object data) {
		
			// A JSONObject is forwarded as is; any other result is wrapped as {"data":...,
			// "code":"200", "message":...}. Null gives no "data" key, an ArrayList is serialized
			// by Gson, anything else by toString.
			String result;
			if(data instanceof JSONObject) {
				result = data.toString();
			} else {
				if(data == null){
					result = "";
				}else if(data instanceof ArrayList){
					Gson gson = new Gson();
					result = gson.toJson(data);
				}else {
					result = data.toString();
				}
				
				JsonObject jsonObj = new JsonObject();
				if(!StrUtils.isEmpty(result)){
					// Text that does not parse as JSON, e.g. a plain message from toString, is
					// sent as a JSON string.
					JsonElement json;
					try {
						json = new JsonParser().parse(result);
					} catch (JsonParseException e) {
						json = new JsonPrimitive(result);
					}
					jsonObj.add("data", json);
				}
				jsonObj.addProperty("code", "200");
				// message is never assigned in this class, so "OK" is what gets sent unless a
				// subclass sets it.
				if(StrUtils.isEmpty(message)){
					jsonObj.addProperty("message", "OK");
				}else{
					jsonObj.addProperty("message", message);
				}
				result = jsonObj.toString();
			}
			
			// The callback only fires on finish or on onErrorDetail; onStart, onProgress and
			// onError send nothing to Unity.
			UnityPlayer.UnitySendMessage(gameObj, callbackMethod, result);

		}

		/**
		 * 监听程序抛出一些错误时的执行操作
		 */
		@Override
		public void onError(Object data) {
			
			
		}
		
		/**
		 * 
		 * 根据相关信息生成JSON对象
		 * */
		JSONObject generateJsonObj(Object errorCode, String errorMessage){
			JSONObject joError = new JSONObject();
			 
		    try {
		      // The code is stored as a string, e.g. errorCode 401 becomes "401", matching the
		      // "200" string used on success.
		      joError.put("code",  String.valueOf(errorCode));
		      joError.put("message", errorMessage);
		    } catch (JSONException e) {
		      
		      e.printStackTrace();
		    }
		    return  joError;
		}

		/** 
		 * 监听程序抛出一些错误时的执行操作,详细的SnsError对象
		 */
		@Override
		public void onErrorDetail(SnsError snsError) {
			
			JSONObject joError = generateJsonObj(snsError.errorCode, snsError.errorMsg);
		    UnityPlayer.UnitySendMessage(gameObj, callbackMethod, joError.toString());
		}

	}
}
