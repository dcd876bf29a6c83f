package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import org.json.JSONObject;

/**
 * Stand-in for the UC game SDK: login answers -10 (not signed in), pay -500 (pay screen left, not paid), the exit
 * dialog -702 (exit confirmed), logout 0 to the logout listener. Only tests set {@link #sid} (a signed-in account's
 * session id: login 0) or {@link #paid} (pay 0 with the order).
 */
public class UCGameSDK {
	public static String sid;
	public static boolean paid;
	private static final UCGameSDK instance = new UCGameSDK();
	private UCCallbackListener<String> logoutListener;

	public static UCGameSDK defaultSDK() {
		return instance;
	}

	public void setOrientation(UCOrientation orientation) {
	}

	public void setLoginUISwitch(UCLoginFaceType type) {
	}

	public void initSDK(Context ctx, UCLogLevel level, boolean debug, GameParamInfo info, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException {
		listener.callback(0, "init ok");
	}

	public void login(Context ctx, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		listener.callback(sid != null ? 0 : -10, sid != null ? "login ok" : "not signed in");
	}

	public String getSid() {
		return sid;
	}

	public void submitExtendData(String type, JSONObject data) {
	}

	public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException, UCFloatButtonCreateException {
	}

	public void showFloatButton(Activity activity, double x, double y, boolean visible) throws UCCallbackListenerNullException {
	}

	public void destoryFloatButton(Activity activity) {
	}

	public void pay(Context ctx, PaymentInfo info, UCCallbackListener<OrderInfo> listener) throws UCCallbackListenerNullException {
		listener.callback(paid ? 0 : -500, paid ? new OrderInfo("UC" + System.currentTimeMillis(), info.getAmount()) : null);
	}

	public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		logoutListener = listener;
	}

	public void logout() throws UCCallbackListenerNullException {
		if (logoutListener == null) {
			throw new UCCallbackListenerNullException();
		}
		logoutListener.callback(0, "logout ok");
	}

	public void exitSDK(Activity activity, UCCallbackListener<String> listener) {
		listener.callback(-702, "exit");
	}
}
