package com.briralix.basketball;

/**
 * 网页登录和支付时比对的URL特征, 由 AugPayCoolpadAgent.init 从 coolpad_pay.properties 读入
 */
public class MyConfig {
	/**
	 * All four fields stay null until the properties file has been read.
	 */
	public static String loginPattern;
	public static String paymentCancel;
	public static String merchantPattern;
	public static String paymentDown;
	// 小写, 含这些串的页面不进后退历史
	public static String[] urlFilters = new String[0];
}
