/*
 * Looks up the account behind an lpsust token with a GET to the accountServer from
 * lenovo_pay.properties plus "accountinfo". It returns a LenovoModel whose accountId and userName
 * keep their initial empty strings on null input, a non-200 answer or any exception.
 */
package com.talvirex.mobile.pay.agent.lenovo;

import android.util.Log;

import com.talvirex.mobile.pay.util.HttpUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 向联想账号服务(lenovo_pay.properties 的 accountServer)查询 lpsust 属于哪个账号
 */
public class LenovoHttpUtil {

	public static LenovoModel getIndentityInfo(String lpsust, String realm) {
		LenovoModel model = new LenovoModel();
		if (lpsust == null) {
			return model;
		}
		try {
			// Both query values are URL-encoded; a null realm becomes the text "null" through
			// String.valueOf.
			String url = ReadFileUtil.readProperties("lenovo_pay.properties", UnityPlayer.currentActivity).getProperty("accountServer")
					+ "accountinfo?lpsust=" + URLEncoder.encode(lpsust, "UTF-8") + "&realm=" + URLEncoder.encode(String.valueOf(realm), "UTF-8");
			String answer = HttpUtil.get(url);
			if (answer != null) {
				JSONObject json = new JSONObject(answer);
				model.setAccountId(json.optString("AccountID"));
				model.setUserName(json.optString("Username"));
			}
		} catch (Exception e) {
			Log.e("LenovoHttpUtil", e.toString());
		}
		return model;
	}
}
