/*
 * Routes calls from the AIR side to AugSnsSDK: the first argument names the operation, and the
 * remaining arguments either fill an SnsInfo or are passed straight through. The first call
 * initializes the SDK with the activity and config file, tracked by a static flag. Asynchronous
 * operations report back through an AirSnsListener. It sends a status event whose code is the
 * operation name and whose level is a JSON string. Only the token and user id queries return a
 * value directly; every other path returns null.
 */
package com.talvirex.mobile.socialengine.air;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.common.utils.Logger;
import com.talvirex.mobile.socialengine.common.utils.StrUtils;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.SnsInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SeFunction implements FREFunction{

	/**
	 * Static, so it is shared by every SeFunction instance and initialization runs once for the
	 * class.
	 */
	private static boolean mHasInit = false;
	/**
	 * Separator for getListForJson, so "a,b" becomes ["a","b"].
	 */
	private static final String SPLIT_REGULAR_EXPRESSION = ",";
	
	/**
	 * Argument order is title, content, link, image; callers pass "" for fields an operation does
	 * not use.
	 */
	private static SnsInfo getSnsInfo(String mTitle, String mContent, String mLink, String mImage){
		return new SnsInfo(mTitle, mContent, mLink, mImage);
	}
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Activity ctx = context.getActivity();
		
		if(!mHasInit){
			// The flag is set before init runs, so if init throws, later calls do not run it
			// again.
			mHasInit = true;
			AugSnsSDK.init(ctx, "sns_app_config.xml");
		}
		
		// Stays null except for getUserToken and getUserId.
		FREObject result = null;
		// Any exception, including an index past the end of args or a failed FREObject conversion,
		// is printed and the call returns null.
		try{
			String method = args[0].getAsString();
			Logger.debug("SeAir", "===========" + method);
			
			if("logger".equals(method)){
				System.out.println(args[1].getAsString());
				
			}else if("bindPlatform".equals(method)){
				AugSnsSDK.doSnsOauthVerify(ctx, args[1].getAsString(), true, new AirSnsListener(method,context));
				
			}else if("presentSnsIconSheetView".equals(method)){
				// args[1] is the content and args[2] the image; title and link stay empty.
				SnsInfo snsInfo = getSnsInfo("", args[1].getAsString(), "", args[2].getAsString());
				AugSnsSDK.openPopupWindowToShareOrInvite(ctx, snsInfo, true, new AirSnsListener(method,context));
				
			}else if("presentInviteSnsIconSheetView".equals(method)){
				SnsInfo snsInfo = getSnsInfo(args[1].getAsString(), args[2].getAsString(), args[3].getAsString(), args[4].getAsString());
				// false opens the same popup in invite mode.
				AugSnsSDK.openPopupWindowToShareOrInvite(ctx, snsInfo, false, new AirSnsListener(method,context));
				
			}else if("shareText".equals(method)){
				// The platform is args[2], between content args[1] and image args[3].
				SnsInfo snsInfo = getSnsInfo("", args[1].getAsString(), "", args[3].getAsString());
				AugSnsSDK.shareToSns(ctx, args[2].getAsString(), snsInfo, new AirSnsListener(method,context));
				
			}else if("shareData".equals(method)){
				SnsInfo snsInfo = getSnsInfo(args[1].getAsString(), args[2].getAsString(), "", args[3].getAsString());
				// Title, content and image are args 1 to 3, and the platform is last in args[4].
				AugSnsSDK.shareToSns(ctx, args[4].getAsString(), snsInfo, new AirSnsListener(method,context));
				
			}else if("postSNSWithType".equals(method)){
				// The image comes from args[3] and the link from args[4], the reverse of their
				// order in SnsInfo.
				SnsInfo snsInfo = getSnsInfo("", args[2].getAsString(), args[4].getAsString(), args[3].getAsString());
				// args[1] is a comma-separated platform list; an empty string gives null instead
				// of an empty list.
				AugSnsSDK.shareToSnsDirectly(ctx, getListForJson(args[1].getAsString()),
						snsInfo, new AirSnsListener(method,context));
				
			}else if("postSNSWithTypes".equals(method)){
				SnsInfo snsInfo = getSnsInfo("", args[2].getAsString(), args[4].getAsString(), args[3].getAsString());
				AugSnsSDK.shareToSnsDirectly(ctx, getListForJson(args[1].getAsString()), 
						snsInfo, new AirSnsListener(method,context));
				
			}else if("inviteText".equals(method)){
				// Content is args[1] and the platform args[2], then title, link and image in args
				// 3 to 5.
				SnsInfo snsInfo = getSnsInfo(args[3].getAsString(), args[1].getAsString(), args[4].getAsString(), args[5].getAsString());
				AugSnsSDK.inviteToSns(ctx, args[2].getAsString(), snsInfo,
						new AirSnsListener(method,context));
				
			}else if("inviteFriend".equals(method)){
				
				AugSnsSDK.inviteFriend(args[1].getAsString(), args[2].getAsString(), 
						args[3].getAsString(), args[4].getAsString(), args[5].getAsString(), 
						new AirSnsListener(method,context));
				
			}else if("requestSnsFriends".equals(method)){
				// "all" asks for every friend without filtering.
				AugSnsSDK.getFriendsList(args[1].getAsString(), "all", 
						new AirSnsListener(method,context));
				
			}else if("requestSnsFriendsInApp".equals(method)){
				// args[2] true maps to "in" and false to "notIn".
				AugSnsSDK.getFriendsList(args[1].getAsString(), args[2].getAsBool()?"in":"notIn", 
						new AirSnsListener(method,context));
				
			}else if("unbindPlatform".equals(method)){
				AugSnsSDK.disconnectWithSns(args[1].getAsString(), new AirSnsListener(method, context));
				
			}else if("listSocialAccountWithCompletion".equals(method)){
				AugSnsSDK.getUserAccounts(new AirSnsListener(method, context));
				
			}else if("logout".equals(method)){
				AugSnsSDK.logoutSnsAccount();
				
			}else if("getUserToken".equals(method)){
				// The value is the return of this call rather than an event.
				result = FREObject.newObject(AugSnsSDK.getTalviRexScToken());
				
			}else if("getUserId".equals(method)){
				result = FREObject.newObject(AugSnsSDK.getTalviRexUserId());
				
			}else{
				// Unknown names are only logged and no event is dispatched.
				Logger.error("SeAir", "error paramters method: " + method);
				
			}

		}catch(Exception e){
			e.printStackTrace();
			
		}
		
		return result;
	}

	/**
	 * 把以逗号分隔的string转换成list，为空时返回null
	 * */
	public static List<String> getListForJson(String tag){
		// Returning early means split never runs on null or "".
		if(StrUtils.isEmpty(tag)){
			return null;
		}
		
		// The list has a fixed size. For example, "a,,b" gives ["a","","b"], and split drops
		// trailing empty fields.
		return Arrays.asList(tag.split(SPLIT_REGULAR_EXPRESSION));
	}
	
	
	
	/**
	 * Air端实现的SnsListener监听类.
	 */
	static class AirSnsListener implements SnsListeners.SnsListener{
		
		/**
		 * Used as the event code, so the AIR side can match a result to its request.
		 */
		private String callbackMethod;
		private FREContext context;

		/**
		 * @param methodName 回调事件名称
		 * @param context Air扩展上下文
		 */
		public AirSnsListener(String methodName, FREContext context) {
			super();
			this.callbackMethod = methodName;
			this.context = context;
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
		
			String result ;
			// A JSONObject is forwarded as it is, without the code/message wrapper that every
			// other result gets.
			if(data instanceof JSONObject){
				result = data.toString();
			} else {
				if(data == null){
					result = "";
				}else if(data instanceof ArrayList){
					Gson gson = new Gson();
					// Gson makes the payload a JSON array instead of ArrayList.toString text.
					result = gson.toJson(data);
				}else {
					result = data.toString();
				}
				
				JsonObject jsonObj = new JsonObject();
				// Null data gives "", so the wrapper is sent without a data member:
				// {"code":"200","message":"OK"}.
				if(!StrUtils.isEmpty(result)){
					// Non-JSON text from toString is sent as a JSON string.
					JsonElement json;
					try {
						json = new JsonParser().parse(result);
					} catch (JsonParseException e) {
						// Text that fails to parse is kept as a JSON string.
						json = new JsonPrimitive(result);
					}
					jsonObj.add("data", json);
				}
				jsonObj.addProperty("code", "200");
				jsonObj.addProperty("message", "OK");
				result = jsonObj.toString();
			}
			
			// Posts the event asynchronously, with the operation name as code and the JSON text as
			// level.
			context.dispatchStatusEventAsync(callbackMethod, result);
			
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
		      // String.valueOf turns a null code into "null".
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
			// Errors use the same event code as successes, so the receiver tells them apart by the
			// code inside the JSON.
			context.dispatchStatusEventAsync(callbackMethod, joError.toString());
		}

	}

}
