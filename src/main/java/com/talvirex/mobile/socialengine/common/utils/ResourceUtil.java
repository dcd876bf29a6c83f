/*
 * Looks up a resource id by name in the host app's package.
 */
package com.talvirex.mobile.socialengine.common.utils;

import android.content.Context;

import com.talvirex.mobile.socialengine.AugSnsSDK;

/**
 * 按名字取应用包中的资源 id，如 "R.layout.se_activity_bridge"；没有时为 0
 */
public class ResourceUtil {

	public static int getResource(String name) {
		String[] parts = name.split("\\.");
		Context context = AugSnsSDK.getAppContext();
		// The second dot-separated part is the resource type and the third is the entry; fewer
		// than three parts throws.
		return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
	}
}
