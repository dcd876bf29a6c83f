package com.dorsarel.autoupgrade;

import org.json.JSONObject;

/**
 * 解析服务器端返回的更新信息
 * 
 */
public class UpdataInfoParser {

	/**
	 * 解析json数据, 格式为 {"jsonResponse": {"response": {"description", "version",
	 * "versionCode", "url"}}}
	 * 
	 * @param input
	 *            服务器返回的json字符串
	 * @return 更新信息
	 * @throws Exception
	 */
	public static UpdataInfo getUpdataInfo(String input) throws Exception {

		UpdataInfo info = new UpdataInfo();
		JSONObject rootObj = new JSONObject(input);
		JSONObject response = rootObj.getJSONObject("jsonResponse")
				.getJSONObject("response");
		info.setDescription(response.getString("description"));
		info.setVersion(response.getString("version"));
		// versionCode is read as text and parsed, so a value that is not an integer throws here; a
		// missing key makes the getters throw.
		info.setVersionCode(Integer.parseInt(response.getString("versionCode")));
		info.setUrl(response.getString("url"));

		return info;
	}

}
