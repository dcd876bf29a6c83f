/*
 * Loads the rich media page for a tapped notification. The URL arrives in the push-rich-media
 * extra, and a progress dialog covers the download. A background request through RegisterAssistant
 * fetches the HTML, and its callback shows the page in a zoomable WebView that fills the activity.
 */
package com.pelvavia.android.richmedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.register.RegisterAssistant;

import java.io.UnsupportedEncodingException;

/**
 * Shows the rich media page of a notification in a WebView.
 */
public class RichMediaActivity extends Activity {

	/**
	 * Shown in the progress dialog while the page downloads; the failure text below is shown as a
	 * long toast when the request reports a non-zero ack code.
	 */
	public static final String RICH_MEDIA_PROGRESS_TEXT = "数据加载中...";
	public static final String RICH_MEDIA_FAIL_TEXT = "网络请求超时，请重试";
	private ProgressDialog mProgressDialog;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWebView = new WebView(this);
		mWebView.getSettings().setBuiltInZoomControls(true);
		setContentView(mWebView);
		loadData();
	}

	@Override
	protected void onDestroy() {
		// The request may still answer later; dismissing a dismissed dialog does nothing.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void loadData() {
		// Declared outside the try so the catch below can log it.
		String url = "";
		try {
			url = getIntent().getStringExtra("push-rich-media");
			mProgressDialog = ProgressDialog.show(this, null, RICH_MEDIA_PROGRESS_TEXT);

			RegisterAssistant.instance().runRequestInBackground(RegisterAssistant.DOWNLOAD_RICH_MEDIA, url,
					new RegisterAssistant.PushRequestCallBack() {

						@Override
						public void onFinishRequest(PushResponse ackResponse) {
							// Any non-zero ack code counts as failure; only code 0 carries the
							// page body in the message.
							if (ackResponse.getAckCode() != 0) {
								Toast.makeText(getApplicationContext(), RICH_MEDIA_FAIL_TEXT,
										Toast.LENGTH_LONG).show();
							} else {
								String data = ackResponse.getMessage().toString();

								try {
									// The HTML is passed as base64 so that characters such as # or
									// % in the page are not read as URL syntax by
									// WebView.loadData.
									String encodedHtml = Base64.encodeToString(data.getBytes("UTF-8"), Base64.DEFAULT);
									mWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
								} catch (UnsupportedEncodingException e) {
									LogUtil.error("com.pelvavia.android.notification", "RichMedia encoding wrong. source data:" + data
											+ " and url:" + getIntent().getStringExtra("push-rich-media"));
								}
							}
							// Runs on both outcomes, so the dialog shown before the request closes
							// once the answer arrives.
							mProgressDialog.dismiss();
						}
					});
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push", "the richmedia url is: " + url + "  and the error is:", e);
		}

	}
}
