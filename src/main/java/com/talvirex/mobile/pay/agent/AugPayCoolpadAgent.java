/*
 * Adapts one platform to AugPayAgent by using a web view helper for login and the
 * SDKApi/PayRequest payment library for purchases. init must run first: it loads
 * coolpad_pay.properties into the key, id and login URL fields, fills static MyConfig fields, and
 * initializes SDKApi in landscape. Pay results are signature-checked with the same appkey before
 * being reported to Unity through send.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.briralix.basketball.MyConfig;
import com.iapppay.mpay.IPayResultCallback;
import com.iapppay.mpay.PayRequest;
import com.iapppay.mpay.SDKApi;
import com.talvirex.mobile.pay.agent.coolpad.CoolpadLoginWebView;
import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 酷派: 在 CoolpadLoginWebView 中网页登录, 用爱贝(IAppPay)支付. 配置在 coolpad_pay.properties
 */
public class AugPayCoolpadAgent extends AugPayBaseAgent {

	private String appkey;
	private String appid;
	private String loginUrl;
	private CoolpadLoginWebView helper;

	public AugPayCoolpadAgent() {
		helper = new CoolpadLoginWebView();
	}

	@Override
	public void init(final Activity activity){
		Properties properties = ReadFileUtil.readProperties("coolpad_pay.properties", activity);
		appkey = properties.getProperty("appkey");
		appid = properties.getProperty("appid");
		loginUrl = properties.getProperty("loginUrl");
		MyConfig.loginPattern = properties.getProperty("loginPattern");
		MyConfig.paymentCancel = properties.getProperty("paymentCancel");
		MyConfig.merchantPattern = properties.getProperty("merchantPattern");
		MyConfig.paymentDown = properties.getProperty("paymentDown");
		// urlFilters must be present in the properties file, because split is called on it
		// directly. The value is comma-separated, so "a,b" becomes two entries.
		MyConfig.urlFilters = properties.getProperty("urlFilters").split(",");
		SDKApi.init(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, appid);
	}

	@Override
	public void login(final Activity activity) {
		// The login target is copied into the helper here, so setLoginListener has to run before
		// login for the result to reach the right Unity object.
		helper.setGameObjectName(loginGameObj);
		helper.setCallbackFunc(loginCallbackMethod);
		helper.initWebView(activity, loginUrl);
	}

	@Override
	public void logout(final Activity activity) {
		// There is no platform call. Logout is simply reported as successful.
		send(logoutGameObj, logoutCallbackMethod, JsonUtil.generateJsonStatus("ok"));
	}

	@Override
	public void startPay(final Activity activity, final HashMap<String, String> payInfo) {
		// Builds a k=v&k=v string that startPayCoolpad later splits again. For example, orderId
		// "A1", price "600" and cpprivateinfo "x" give "exorderno=A1&price=600&cpprivateinfo=x". A
		// missing key is concatenated as the text "null".
		String payLoads = "exorderno=" + payInfo.get("orderId") + "&price=" + payInfo.get("price") + "&cpprivateinfo=" + payInfo.get("cpprivateinfo");
		if (payInfo.containsKey("notifyurl")) {
			payLoads += "&notifyurl=" + payInfo.get("notifyurl");
		}
		// The ware id defaults to 1 when "wareid" is absent. A non-numeric value makes
		// Integer.valueOf throw NumberFormatException before any payment starts.
		startPayCoolpad(payInfo.containsKey("wareid") ? Integer.valueOf(payInfo.get("wareid")) : 1, payLoads, activity);
	}
	
	// waresId: 道具id, payLoads: 订单参数 k=v&k=v
	public void startPayCoolpad(final int waresId ,final String payLoads,final Activity activity){
		PayRequest payRequest = new PayRequest();
		payRequest.addParam("appid", appid);
		payRequest.addParam("waresid", waresId);
		// The limit 2 keeps any '=' inside a value, so "k=a=b" gives key "k" and value "a=b". A
		// value containing '&', or a pair with no '=', breaks the split; the second case throws
		// ArrayIndexOutOfBoundsException.
		for (String pair : payLoads.split("&")) {
			String[] item = pair.split("=", 2);
			payRequest.addParam(item[0], item[1]);
		}
		SDKApi.startPay(activity, payRequest.genSignedUrlParamString(appkey), new IPayResultCallback() {
			@Override
			public void onPayResult(int resultCode, String signValue, String resultInfo) {
				String status = "failed";
				String msg = "计费失败";
				// Success is reported as "ok" only when the result code is success and the
				// returned signature checks out against appkey. Cancel and every other code stay
				// "failed" and differ only in msg.
				if (SDKApi.PAY_SUCCESS == resultCode) {
					boolean legal = signValue != null && PayRequest.isLegalSign(signValue, appkey);
					status = legal ? "ok" : "failed";
					msg = legal ? "合法签名值，支付成功" : "非法签名值";
				} else if (SDKApi.PAY_CANCEL == resultCode) {
					msg = "取消支付";
				}
				JSONObject body = new JSONObject();
				try {
					body.put("resultCode", resultCode).put("resultInfo", resultInfo).put("msg", msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sent even if building the body failed part-way, so Unity always gets a reply,
				// though the body may be incomplete.
				send(payGameObj, payCallbackMethod, JsonUtil.generateJsonPay(status, body));
			}
		});
	}
}
