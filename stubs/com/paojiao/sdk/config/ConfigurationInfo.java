package com.paojiao.sdk.config;

import android.content.Context;

import com.paojiao.sdk.PJApi;

/** Stand-in for the Paojiao SDK's stored account data. */
public class ConfigurationInfo {
	public static String getNickName(Context context) {
		return PJApi.userName;
	}
}
