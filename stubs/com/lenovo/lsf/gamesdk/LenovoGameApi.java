package com.lenovo.lsf.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the Lenovo game SDK: answers not signed in (onFinished false) and not paid (1003, cancel). Only tests
 * set {@link #accountId}/{@link #userName} (a signed-in account: the Lenovo account service, accountServer in
 * lenovo_pay.properties, issues its lpsust) or {@link #paid} (1001 with a sign that isLegalSign accepts).
 */
public class LenovoGameApi {
	public static String accountId;
	public static String userName;
	public static boolean paid;

	public interface IAuthResult {
		void onFinished(boolean ret, String data);
	}

	public interface IPayResult {
		void onPayResult(int resultCode, String signValue, String resultInfo);
	}

	public static class GamePayRequest {
		private final Map<String, Object> params = new LinkedHashMap<String, Object>();

		public void addParam(String key, Object value) {
			params.put(key, value);
		}

		public String genSignedUrlParamString(String appKey) {
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, Object> e : params.entrySet()) {
				text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
			}
			return text + "&sign=" + md5(text + appKey);
		}

		public static boolean isLegalSign(String signValue, String appKey) {
			int at = signValue.lastIndexOf("&sign=");
			return at > 0 && signValue.substring(at + 6).equals(md5(signValue.substring(0, at) + appKey));
		}
	}

	public static void doInit(Activity activity, String appId) {
	}

	public static void doAutoLogin(final Activity activity, final IAuthResult result) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				String lpsust = null;
				if (accountId != null) {
					try {
						Properties settings = new Properties();
						InputStream in = activity.getAssets().open("lenovo_pay.properties");
						settings.load(in);
						in.close();
						HttpURLConnection conn = (HttpURLConnection) new URL(settings.getProperty("accountServer") + "login?accountId="
								+ URLEncoder.encode(accountId, "UTF-8") + "&userName=" + URLEncoder.encode(userName, "UTF-8")).openConnection();
						lpsust = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				final String token = lpsust;
				main.post(new Runnable() {
					public void run() {
						result.onFinished(token != null, token);
					}
				});
			}
		}).start();
	}

	public static void doPay(Activity activity, String appKey, GamePayRequest request, IPayResult result) {
		if (paid) {
			result.onPayResult(1001, request.genSignedUrlParamString(appKey), "paid");
		} else {
			result.onPayResult(1003, null, "cancel");
		}
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
