/*
 * Connects Unity to the Qihoo game SDK's Matrix class for init, login, logout, payment and exit,
 * and reports each outcome to Unity as a JSON string through UnityPlayer.UnitySendMessage posted
 * to the main looper. Login is a chain of callbacks: the SDK activity returns an authorization
 * code, TokenInfoTask exchanges it for a token, and QihooUserInfoTask fetches the user. The token
 * and user are then saved in SharedPreferences. Payment reloads that saved token and user,
 * refreshes the token first when its stored expiry has passed, and then opens the SDK pay
 * activity. One progress dialog, mProgress, is shared by the chained requests and is retitled
 * between them.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talvirex.mobile.pay.agent.qihoo.ProgressUtil;
import com.talvirex.mobile.pay.agent.qihoo.QihooUserInfo;
import com.talvirex.mobile.pay.agent.qihoo.QihooUserInfoListener;
import com.talvirex.mobile.pay.agent.qihoo.QihooUserInfoTask;
import com.talvirex.mobile.pay.agent.qihoo.RefreshTokenInfoListener;
import com.talvirex.mobile.pay.agent.qihoo.RefreshTokenInfoTask;
import com.talvirex.mobile.pay.agent.qihoo.SdkAccountListener;
import com.talvirex.mobile.pay.agent.qihoo.TokenInfo;
import com.talvirex.mobile.pay.agent.qihoo.TokenInfoListener;
import com.talvirex.mobile.pay.agent.qihoo.TokenInfoTask;
import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AugPayQihooAgent extends AugPayBaseAgent implements SdkAccountListener, TokenInfoListener, QihooUserInfoListener, RefreshTokenInfoListener {

	/**
	 * SharedPreferences file holding the logout flag and, from saveTokenInfo, the access token,
	 * absolute expiry, refresh token, user id and user name that getTokenInfo reads back.
	 */
	public static final String PREFS_NAME = "360Qihoo";
	/**
	 * Set by init, login, startPay and logout; the intent builders, preference helpers and
	 * property readers all use it, so one of those calls must come before them.
	 */
	private Activity activity;

	private TokenInfoTask mTokenTask;
	private QihooUserInfoTask mUserInfoTask;
	private RefreshTokenInfoTask mRefreshTokenTask;
	/**
	 * Filled by the login chain or reloaded from preferences by getTokenInfo; getPayIntent,
	 * saveTokenInfo and sendLoginSuccess dereference these two fields.
	 */
	private TokenInfo mTokenInfo;
	private QihooUserInfo mQihooUserInfo;
	private HashMap<String, String> mMap;
	/**
	 * One dialog is shared across chained requests: it is opened by onGotAuthorizationCode or
	 * refreshToken, retitled by onGotTokenInfo and dismissed by whichever callback ends the chain.
	 */
	private ProgressDialog mProgress;
	private String TAG = AugPayQihooAgent.class.getName();
	/**
	 * Sent to the SDK as the requested response_type, and also used as the key for reading the
	 * returned code out of the login result.
	 */
	protected static final String RESPONSE_TYPE_CODE = "code";
	JSONObject jsonOnFinish = new JSONObject();

	@Override
	public void login(Activity activity) {
		// If logout recorded a flag, the switch-account screen opens and the flag is cleared, so
		// the next login goes back to the normal screen.
		this.activity = activity;
		Intent intent;
		if (!getLogoutStatus()) {
			intent = getLoginIntent(true, true);
		} else {
			intent = getSwitchAccountIntent(true, true);
			setLogoutStatus(false);
		}
		Matrix.invokeActivity(activity, intent, new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
				Log.d(TAG, "mLoginCallback, data is " + data);
				try {
					if (data != null) {
						JSONObject json = new JSONObject(data);
						// A missing errno defaults to -1 and counts as failure; only 0 continues.
						// A missing "code" makes getString throw, and that ends in the catch
						// below.
						int errCode = json.optInt("errno", -1);
						switch (errCode) {
						case 0: // success
							JSONObject jsonData = json.optJSONObject("data");
							String authorizationCode = jsonData.getString(RESPONSE_TYPE_CODE);
							onGotAuthorizationCode(authorizationCode);
							break;
						default: // fail

							sendLoginError();

							break;
						}

					} else {

						sendLoginError();

					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());

					sendLoginError();

				}
			}
		});

	}

	@Override
	public void exit(final Activity activity) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", true);
		bundle.putInt("function_code", 9);
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);

		// 声明回调
		Matrix.invokeActivity(activity, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(final String data) {
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						int which = -1;
						try {
							JSONObject jsonRes = new JSONObject(data);
							// A "which" of 0 reports "cancel". Any other value, including -1 when
							// the key is missing, destroys the SDK and reports "ok". A parse
							// failure is only printed, and Unity gets no message.
							which = jsonRes.optInt("which", -1);
							switch (which) {
							case 0: // 退出取消
								UnityPlayer.UnitySendMessage(exitGameObj, exitCallbackMethod, JsonUtil.generateJsonStatus("cancel").toString());
								break;
							default:
								Matrix.destroy(activity);
								UnityPlayer.UnitySendMessage(exitGameObj, exitCallbackMethod, JsonUtil.generateJsonStatus("ok").toString());
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
			}
		});
	}

	@Override
	public void startPay(Activity activity, HashMap<String, String> map) {
		this.activity = activity;
		mMap = map;
		getTokenInfo();

		// The loaded expiresIn holds the absolute expiry in milliseconds written by saveTokenInfo,
		// not seconds. Example: a 7200 s token saved at time T stores T+7,200,000, so paying
		// before that moment goes straight to doPay and paying after it refreshes first. A stored
		// 0 skips the check.
		if (mTokenInfo.getExpiresIn() == 0 || mTokenInfo.getExpiresIn() >= new Date().getTime()) {
			doPay();
		} else {
			Handler mainThread = new Handler(Looper.getMainLooper());
			mainThread.post(new Runnable() {

				@Override
				public void run() {
					refreshToken();
				}
			});

		}

	}

	/**
	 * Shows a cancelable dialog whose cancel calls doCancel on the task; the result comes back
	 * through onRefreshTokenInfo.
	 */
	private void refreshToken() {
		mRefreshTokenTask = RefreshTokenInfoTask.newInstance();
		mProgress = ProgressUtil.show(activity, "正在刷新token", "正在请求应用服务器,请稍候……", new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mRefreshTokenTask != null) {
					mRefreshTokenTask.doCancel();
				}
			}
		});

		// Comes from preferences via getTokenInfo, so it is empty if no login was ever saved.
		String refresh_token = mTokenInfo.getRefreshToken();

		String app_key = Matrix.getAppKey(activity);

		String secret = getClientSecret();

		mRefreshTokenTask.doRequest(activity, refresh_token, app_key, secret, this);
	}

	private void doPay() {
		Intent intent = getPayIntent(mMap);
		// Function code 2 selects the SDK payment screen; the order data comes from getPayIntent.
		intent.putExtra("function_code", 2); // 设置函数码
		intent.putExtra("login_bg_transparent", true);
		Matrix.invokeActivity(activity, intent, new IDispatcherCallback() {

			@Override
			public void onFinished(final String data) {
				Log.d(TAG, "mPayCallback, data is " + data);
				JSONObject json;
				try {
					if (data != null) {
						JSONObject jsonRes = new JSONObject(data);

						// error_code 状态码： 0 支付成功， -1 支付取消， 1 支付失败， -2 支付进行中
						int error_code = jsonRes.getInt("error_code");
						String error_msg = jsonRes.getString("error_msg");

						switch (error_code) {
						case 0: // 支付成功
							json = JsonUtil.generateJsonPay("ok", generateJsonBody(error_code, error_msg));
							break;
						case -1: // 支付取消
							json = JsonUtil.generateJsonPay("failed", generateJsonBody(error_code, error_msg));
							break;
						case 1: // 支付失败
							json = JsonUtil.generateJsonPay("failed", generateJsonBody(error_code, error_msg));
							break;
						case -2:
						{
							json = JsonUtil.generateJsonPay("failed", generateJsonBody(error_code, error_msg));
						}
						default:
							json = JsonUtil.generateJsonPay("failed", generateJsonBody(error_code, error_msg));
							break;
						}

					} else {
						json = JsonUtil.generateJsonPay("failed", new JSONObject());
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					json = JsonUtil.generateJsonPay("failed", new JSONObject());
				}

				// Captured as a final string so that the runnable posted to the main looper can
				// send it.
				final String result = json.toString();

				new Handler(Looper.getMainLooper()).post(new Runnable() {

					public void run() {
						UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, result);
					}
				});
			}
		});

	}

	@Override
	public void init(Activity activity) {
		this.activity = activity;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				/**
				 * 初始化SDK，并输出初始化回调信息
				 */
				Matrix.init(activity, true, new IDispatcherCallback() {
					@Override
					public void onFinished(String data) {
						if (data != null) {
							Log.i(TAG, data);
						}
					}
				});

			}
		});

	}

	@Override
	public void logout(Activity activity) {
		this.activity = activity;
		setLogoutStatus(true);

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			public void run() {
				JSONObject json = generateJsonStatus("ok");

				UnityPlayer.UnitySendMessage(logoutGameObj, logoutCallbackMethod, json.toString());
			}
		});

	}

	/**
	 * 获得跳转登录界面的Intent
	 */
	private Intent getLoginIntent(boolean isLandScape, boolean isBgTransparent) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		bundle.putString("response_type", RESPONSE_TYPE_CODE);
		bundle.putInt("function_code", 1);
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Builds the same bundle as getLoginIntent except for function code 14, the switch-account
	 * screen.
	 */
	private Intent getSwitchAccountIntent(boolean isLandScape, boolean isBgTransparent) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		bundle.putString("response_type", RESPONSE_TYPE_CODE);
		bundle.putInt("function_code", 14);
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * 获得支付Intent
	 * 
	 * @param map
	 *            订单信息：orderId、price、productName、productCode
	 */
	protected Intent getPayIntent(HashMap<String, String> map) {
		// A key missing from the map leaves its field as an empty string; "productCode" becomes
		// product_id.
		String cpOrderId = "";
		String price = "";
		String productName = "";
		String productId = "";

		if (map.containsKey("orderId")) {
			cpOrderId = map.get("orderId");
		}
		if (map.containsKey("price")) {
			price = map.get("price");
		}
		if (map.containsKey("productName")) {
			productName = map.get("productName");
		}
		if (map.containsKey("productCode")) {
			productId = map.get("productCode");
		}

		Bundle bundle = new Bundle();

		bundle.putBoolean("screen_orientation", true);
		// mTokenInfo and mQihooUserInfo must already be set, which startPay ensures through
		// getTokenInfo; the user id is sent both as qihoo_user_id and as app_user_id.
		bundle.putString("access_token", mTokenInfo.getAccessToken());
		bundle.putString("qihoo_user_id", mQihooUserInfo.getId());
		// The price string is passed through unchanged, with rate fixed at "1".
		bundle.putString("amount", price); // 价格
		bundle.putString("rate", "1");
		bundle.putString("product_name", productName); // 商品名称
		bundle.putString("product_id", productId); // 商品ID
		// Read from the properties file on every call; it is empty when the file or the key is
		// missing.
		bundle.putString("notify_uri", getNotifyUrl()); // 应用服务器结果通知页面
		bundle.putString("app_name", "最篮球");
		bundle.putString("app_user_name", mQihooUserInfo.getName());
		bundle.putString("app_user_id", mQihooUserInfo.getId()); // 登录的用户ID
		bundle.putString("app_order_id", cpOrderId); // 游戏中对应的订单号
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * 获得AccessToken
	 * 
	 * @param authorizationCode
	 *            Authorization Code
	 */
	@Override
	public void onGotAuthorizationCode(String authorizationCode) {
		// A null or empty code fails the login at once, without any server request.
		if (TextUtils.isEmpty(authorizationCode)) {
			Log.e(TAG, "获取code错误");

			sendLoginError();

		} else {
			// Starts the progress chain; the dialog stays up until onGotUserInfo or a failure
			// callback dismisses it.
			mTokenTask = TokenInfoTask.newInstance();
			mProgress = ProgressUtil.show(activity, "获取Access Token", "正在请求应用服务器,请稍候……", new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mTokenTask != null) {
						mTokenTask.doCancel();
					}
				}
			});

			String app_key = Matrix.getAppKey(activity);

			String secret = getClientSecret();

			mTokenTask.doRequest(activity, authorizationCode, app_key, secret, this);
		}
	}

	/**
	 * Builds the {"msg", "code"} body used in pay results; a failed put is only printed, so the
	 * object may be partial.
	 */
	private JSONObject generateJsonBody(int code, String msg) {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("msg", msg);
			jsonObj.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Used only by logout; exit uses JsonUtil's version instead.
	 */
	private JSONObject generateJsonStatus(String status) {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * TokenInfoTask 成功和失败的回调
	 */
	@Override
	public void onGotError(int errCode) {
		// 发送Token错误

		mTokenInfo = null;
		// Clears both cached objects so that no earlier token or user survives a failed login.
		mQihooUserInfo = null;
		ProgressUtil.dismiss(mProgress);
		Log.e(TAG, "获取token失败！");

		sendLoginError();

	}

	@Override
	public void onGotTokenInfo(TokenInfo tokenInfo) {
		// A null token or an empty access token ends the chain here, dismissing the dialog and
		// reporting login failure.
		if (tokenInfo == null || TextUtils.isEmpty(tokenInfo.getAccessToken())) {
			ProgressUtil.dismiss(mProgress);
			Log.e(TAG, "获取token失败！");
			sendLoginError();

		} else {
			mTokenInfo = tokenInfo;

			mUserInfoTask = QihooUserInfoTask.newInstance();
			// Reuses the same dialog, changing its text and pointing its cancel action at the
			// user-info task.
			ProgressUtil.setText(mProgress, "获取Qihoo UserInfo", "正在请求应用服务器,请稍候……", new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mUserInfoTask != null) {
						mUserInfoTask.doCancel();
					}
				}
			});

			mUserInfoTask.doRequest(activity, tokenInfo.getAccessToken(), this);
		}
	}

	/**
	 * Reports a refresh failure to the pay callback with code -1 and a message asking the user to
	 * log in again.
	 */
	private void sendPayError() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			public void run() {
				JSONObject json = JsonUtil.generateJsonPay("failed", generateJsonBody(-1, "刷新token失败，请重新登陆"));
				UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, json.toString());
			}
		});
	}

	/**
	 * Login failure carries empty id, name and token strings.
	 */
	private void sendLoginError() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			public void run() {
				JSONObject json = JsonUtil.generateJsonLogin("failed", "", "", "");
				UnityPlayer.UnitySendMessage(loginGameObj, loginCallbackMethod, json.toString());
			}
		});
	}

	/**
	 * The runnable reads both fields when it runs, after onGotUserInfo has stored the user.
	 */
	private void sendLoginSuccess() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			public void run() {
				JSONObject json = JsonUtil.generateJsonLogin("ok", mQihooUserInfo.getId(), mQihooUserInfo.getName(), mTokenInfo.getAccessToken());
				UnityPlayer.UnitySendMessage(loginGameObj, loginCallbackMethod, json.toString());
			}
		});

	}

	@Override
	public void onGotUserInfo(QihooUserInfo userInfo) {
		// The dialog is dismissed first, so it closes on every outcome.
		ProgressUtil.dismiss(mProgress);

		if (userInfo == null || !userInfo.isValid()) {
			Log.e(TAG, "获取用户失败！");
			sendLoginError();

		} else {
			mQihooUserInfo = userInfo;
			sendLoginSuccess();
			// Saves the token and user so that a later startPay can reload them without logging in
			// again.
			saveTokenInfo();
		}
	}

	/**
	 * commit writes synchronously, so the flag is stored before this method returns and a later
	 * login reads it.
	 */
	private void setLogoutStatus(boolean status) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("logoutStatus", status);

		editor.commit();
	}

	private boolean getLogoutStatus() {
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);
		return settings.getBoolean("logoutStatus", false);
	}

	private void saveTokenInfo() {
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("accessToken", mTokenInfo.getAccessToken());

		// Converts the token's lifetime in seconds into an absolute time in milliseconds: with now
		// = 1,000,000 and expiresIn = 3600, it stores 4,600,000.
		long expiresTime = new Date().getTime() + mTokenInfo.getExpiresIn() * 1000;
		editor.putLong("expires", expiresTime);
		editor.putString("refreshToken", mTokenInfo.getRefreshToken());

		editor.putString("userId", mQihooUserInfo.getId());
		editor.putString("userName", mQihooUserInfo.getName());

		editor.commit();
	}

	private void getTokenInfo() {
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);

		TokenInfo tokenInfo = new TokenInfo();
		tokenInfo.setAccessToken(settings.getString("accessToken", ""));
		tokenInfo.setRefreshToken(settings.getString("refreshToken", ""));
		// When no expiry was saved, the default is the time of this read.
		tokenInfo.setExpiresIn(settings.getLong("expires", new Date().getTime()));
		mTokenInfo = tokenInfo;

		QihooUserInfo qihooUserInfo = new QihooUserInfo();
		qihooUserInfo.setId(settings.getString("userId", ""));
		qihooUserInfo.setName(settings.getString("userName", ""));

		mQihooUserInfo = qihooUserInfo;
	}

	@Override
	public void onRefreshTokenInfo(TokenInfo tokenInfo) {
		// A failure here reports a pay error, not a login error. A success persists the new token
		// and retries doPay, which keeps the user reloaded by getTokenInfo.
		ProgressUtil.dismiss(mProgress);

		if (tokenInfo == null || TextUtils.isEmpty(tokenInfo.getAccessToken())) {
			Log.e(TAG, "获取token失败！");
			sendPayError();
		} else {
			mTokenInfo = tokenInfo;
			saveTokenInfo();
			doPay();
		}
	}

	private String getClientSecret() {
		// Reads qihoo_pay.properties on every call; a missing file or key yields an empty string.
		Properties properties = ReadFileUtil.readProperties("qihoo_pay.properties", activity);
		if (properties == null || properties.getProperty("appsecret") == null) {
			return "";
		}

		return properties.getProperty("appsecret");

	}

	private String getNotifyUrl() {
		Properties properties = ReadFileUtil.readProperties("qihoo_pay.properties", activity);
		if (properties == null || properties.getProperty("notifyurl") == null) {
			return "";
		}

		return properties.getProperty("notifyurl");

	}
}
