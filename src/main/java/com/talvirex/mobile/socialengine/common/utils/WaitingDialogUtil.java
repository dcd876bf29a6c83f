/*
 * Shows and hides one shared progress dialog by posting to a main-thread handler, so init must run
 * first, and calls from any thread run in the order they were posted.
 */
package com.talvirex.mobile.socialengine.common.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 等待对话框；stop 可在任何线程调用，没有对话框时无作用
 */
public class WaitingDialogUtil {

	private static Handler mHandler;

	private static ProgressDialog mDialog;

	public static void init(Context context) {
		mHandler = new Handler(Looper.getMainLooper());
	}

	public static void startWaitingDialog(final Context context) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A second start while a dialog is showing does nothing, and no dialog opens on a
				// finishing activity.
				if (mDialog == null && !(context instanceof Activity && ((Activity) context).isFinishing())) {
					mDialog = ProgressDialog.show(context, null, "Loading...", true, true);
				}
			}
		});
	}

	public static void stopWaitingDialog(Context context) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null) {
					try {
						mDialog.dismiss();
					} catch (Exception e) {
						Logger.error("WaitingDialogUtil", e);
					}
					// Cleared even if dismiss threw, so the next start can show a new dialog.
					mDialog = null;
				}
			}
		});
	}
}
