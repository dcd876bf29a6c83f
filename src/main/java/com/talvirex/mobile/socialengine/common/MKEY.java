/*
 * Static holders for each social platform's credentials, filled by setSnsConfigs according to a
 * numeric appId. They are plain mutable statics, so readers see null until the matching id has
 * been configured.
 */
package com.talvirex.mobile.socialengine.common;

/**
 * 各平台的 key，由 AugSnsSDK.init 按配置文件中的 appId 填入
 */
public class MKEY {

	public static String SNS_SINA_WEIBO_APP_KEY;
	public static String SNS_SINA_REDIRECT_URL;
	/**
	 * The only constant here; setSnsConfigs never changes it.
	 */
	public static final String SNS_SINA_WEIBO_SCOPE = "all";

	public static String SNS_QWEIBO_APP_ID;
	public static String SNS_QWEIBO_APP_SECRET;
	public static String SNS_QWEIBO_REDIRECT_URL;

	public static String SNS_QQ_APP_ID;

	public static String SNS_WECHAT_APP_ID;

	public static String SNS_RENREN_APP_ID;
	public static String SNS_RENREN_API_KEY;
	public static String SNS_RENREN_SECRET_KEY;

	public static String SNS_DOUBAN_API_KEY;
	public static String SNS_DOUBAN_SECRET_KEY;
	public static String SNS_DOUBAN_REDIRECT_URL;

	public static void setSnsConfigs(int appId, String appKey, String appSecret, String apiKey, String redirectURI) {
		// Each id fills only its own platform's fields; for example 1001 sets the three QWEIBO
		// values from appKey, appSecret and redirectURI. 1002 and 1005 both set the QQ id, 1003
		// and 1004 both set the WeChat id, and unknown ids change nothing.
		switch (appId) {
		case 1000:
			SNS_SINA_WEIBO_APP_KEY = appKey;
			SNS_SINA_REDIRECT_URL = redirectURI;
			break;
		case 1001:
			SNS_QWEIBO_APP_ID = appKey;
			SNS_QWEIBO_APP_SECRET = appSecret;
			SNS_QWEIBO_REDIRECT_URL = redirectURI;
			break;
		case 1002:
		case 1005:
			SNS_QQ_APP_ID = appKey;
			break;
		case 1003:
		case 1004:
			SNS_WECHAT_APP_ID = appKey;
			break;
		case 1006:
			SNS_RENREN_APP_ID = appKey;
			SNS_RENREN_API_KEY = apiKey;
			SNS_RENREN_SECRET_KEY = appSecret;
			break;
		case 1007:
			SNS_DOUBAN_API_KEY = apiKey;
			SNS_DOUBAN_SECRET_KEY = appSecret;
			SNS_DOUBAN_REDIRECT_URL = redirectURI;
			break;
		default:
			break;
		}
	}
}
