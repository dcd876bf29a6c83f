/*
 * Helpers to show, update and dismiss one ProgressDialog, where update and dismiss accept a null
 * dialog.
 */
package com.talvirex.mobile.pay.agent.qihoo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 请求应用服务器时的进度框
 */
public class ProgressUtil {

	public static ProgressDialog show(Context context, String title, String message, DialogInterface.OnCancelListener listener) {
		// Indeterminate and cancelable, so the listener runs when the user cancels, for example
		// with the back key.
		return ProgressDialog.show(context, title, message, true, true, listener);
	}

	public static void setText(ProgressDialog dialog, String title, String message, DialogInterface.OnCancelListener listener) {
		if (dialog != null) {
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setOnCancelListener(listener);
		}
	}

	public static void dismiss(ProgressDialog dialog) {
		// The isShowing check makes a second dismiss, or dismissing a dialog that is not shown, do
		// nothing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
