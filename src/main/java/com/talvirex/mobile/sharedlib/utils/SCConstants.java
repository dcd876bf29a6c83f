/*
 * Defines shared string constants for the AE and SE domains, the app ID and the AE channel.
 */
package com.talvirex.mobile.sharedlib.utils;

public class SCConstants {
	public static final String AUG_AE_DOMAIN = "AEDomain";
	public static final String AUG_SE_DOMAIN = "SEDomain";

	public static final String AUG_CLOUD_APPID = "TalviRexAppId";

	public static final String AUG_AE_CHANEL = "AEChannel";
}
