/*
 * Opens the device's mail or SMS app with a prefilled message through an ACTION_SENDTO intent, and
 * the user still sends it from that app.
 */
package com.talvirex.mobile.socialengine.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * 通过系统的邮件和短信应用分享
 */
public class CommonShareUtils {

	public static void shareViaEmail(Activity activity, String title, String content) {
		// The bare mailto: URI carries no address, so only mail apps are offered and the user
		// fills in the recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		activity.startActivity(intent);
	}

	public static void shareViaMessage(Activity activity, String content) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", content);
		activity.startActivity(intent);
	}
}
