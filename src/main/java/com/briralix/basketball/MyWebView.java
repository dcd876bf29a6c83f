/*
 * Shows the given layout resource in a Dialog without a title bar; the title feature must be
 * dropped before the content is set.
 */
package com.briralix.basketball;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * 显示给定布局的网页对话框
 */
public class MyWebView extends Dialog {

	public MyWebView(Context context, int layoutResId) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutResId);
	}
}
