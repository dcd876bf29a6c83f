/*
 * Shows a dialog with a WebView and back, forward and close buttons, and reports login and payment
 * results to a Unity game object by inspecting the URLs of finished pages. loadUrl, goBack and
 * goForward keep their own back and forward URL stacks around currentUrl, and every link the page
 * follows is routed through loadUrl. A URL matching the login pattern has its query parsed into
 * login JSON, and the dialog is then dismissed. A payment-done URL's query becomes a receipt, and
 * the dialog closes five seconds later on a timer. Every message goes to gameObjectName and
 * callback, so both setters should be called before initWebView.
 */
package com.talvirex.mobile.pay.agent.coolpad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.talvirex.mobile.pay.util.JsonUtil;
import com.briralix.basketball.MyConfig;
import com.briralix.basketball.MyWebView;
import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
public class CoolpadLoginWebView {

	private String gameObjectName;
	private String callback;
	private Activity unityActivity;
	private WebView webView;
	private ProgressDialog progress;
	private Dialog dialog;
	private Button back;
	private Button forward;
	private Button close;
	// Holds pages left through loadUrl or goForward; goBack pops from it.
	private Stack<String> backStack = new Stack<String>();
	private Stack<String> forwardStack = new Stack<String>();
	// Stays null until the first loadUrl, so the first load pushes nothing onto backStack.
	private String currentUrl;

	// Set only by getPaymentReceipt; dismissDialog cancels it and clears it to null.
	private Timer timer;
	private TimerTask task;

	public CoolpadLoginWebView() {
	}

	public void setGameObjectName(String name) {
		this.gameObjectName = name;
	}

	public void setCallbackFunc(String callback) {
		this.callback = callback;
	}

	// Ignores its argument; login matching always uses MyConfig.loginPattern.
	public void setLoginPattern(String str) {
	}

	public void initWebView(final Activity activity, final String url) {
		// The dialog is always built on UnityPlayer.currentActivity, read on the first call and
		// kept for later calls.
		if (unityActivity == null)
			unityActivity = UnityPlayer.currentActivity;
		backStack.clear();
		forwardStack.clear();
		unityActivity.runOnUiThread(new Runnable() {

			public void run() {
				// Ids are looked up by name through reflection, and a missing resource yields 0.
				int mywebviewId = getResourceId("layout", "mywebview");
				int withStateId = getResourceId("style", "withState");
				int webViewId = getResourceId("id", "webView");

				// The theme is set before the dialog is constructed so that it applies to the
				// dialog.
				unityActivity.setTheme(withStateId);
				dialog = new MyWebView(unityActivity, mywebviewId);
				dialog.show();
				webView = (WebView) dialog.findViewById(webViewId);
				WebSettings setting = webView.getSettings();
				setting.setJavaScriptEnabled(true);
				setting.setSupportZoom(true);
				setting.setBuiltInZoomControls(true);
				setting.setLoadWithOverviewMode(true);
				setting.setUseWideViewPort(false);
				Log.e("WebView","there is so wrong");
				// Returning true after loadUrl keeps every link click inside the custom history
				// stacks and progress dialog.
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						Log.e("WebView","shouldOverrideUrlLoading");
						loadUrl(url);
						return true;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						Log.d("webview", "========== " + url);
						// The three checks are independent, so one URL can trigger more than one.
						// A cancel URL closes the view only when the merchant pattern is absent.
						if (url.indexOf(MyConfig.loginPattern) > -1) {
							getUserInfo(url);
							dismissDialog();
						}
						if (url.indexOf(MyConfig.paymentCancel) > -1
								&& url.indexOf(MyConfig.merchantPattern) == -1)
							closeWebView();
						if (url.indexOf(MyConfig.paymentDown) > -1) {
							getPaymentReceipt(url);
						}

						// hide, not dismiss, keeps the ProgressDialog so that loadUrl can show it
						// again.
						if (progress != null && progress.isShowing())
							progress.hide();
					}

				});

				int backId = getResourceId("id", "back");
				int closeId = getResourceId("id", "close");
				int forwardId = getResourceId("id", "forward");

				back = (Button) dialog.findViewById(backId);
				back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goBack();
					}
				});
				forward = (Button) dialog.findViewById(forwardId);
				forward.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goForward();
					}
				});
				close = (Button) dialog.findViewById(closeId);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// closeWebView already sends "__CLOSEDBYUSER__", so this button delivers
						// two messages: that marker, then a failed login JSON.
						closeWebView();
						JSONObject jsonObj = JsonUtil.generateJsonLogin("failed", "", "", "");
						UnityPlayer.UnitySendMessage(gameObjectName, callback,
								jsonObj.toString());
					}
				});
				if (url != null && url.length() > 0)
					loadUrl(url);
			}
		});
	}


	@SuppressLint("DefaultLocale")
	public void loadUrl(String url) {
		// The page being left is pushed, then popped again if its lowercased form contains any
		// MyConfig.urlFilters entry. For example, with a filter "pay", ".../Pay/step" becomes
		// ".../pay/step", matches, and cannot be returned to with back.
		if (currentUrl != null) {
			backStack.push(currentUrl);
			// filtered pages are not kept in the back history
			for (String str : MyConfig.urlFilters) {
				if (currentUrl.toLowerCase().contains(str)) {
					backStack.pop();
					break;
				}
			}
		}

		if (progress == null) {
			progress = ProgressDialog.show(unityActivity, null, "Loading...");
		}
		progress.show();
		currentUrl = url;
		// A new navigation discards forward history, as in a browser.
		forwardStack.clear();
		webView.loadUrl(url);
	}

	public void closeWebView() {
		sendMessage("__CLOSEDBYUSER__");
		dismissDialog();
	}

	private void dismissDialog() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (dialog != null)
			dialog.dismiss();
	}

	private void goBack() {
		// Loads through webView directly, not loadUrl, so the stacks only swap one entry, forward
		// history is kept, and no progress dialog is shown.
		if (backStack.size() > 0) {
			String str = backStack.pop();
			forwardStack.push(currentUrl);
			currentUrl = str;
			webView.loadUrl(str);
		}
	}

	private void goForward() {
		if (forwardStack.size() > 0) {
			String str = forwardStack.pop();
			backStack.push(currentUrl);
			currentUrl = str;
			webView.loadUrl(str);
		}
	}

	private void getUserInfo(String content) {
		String userId = "";
		String userName = "";
		String gameToken = "";
		// If there is no "?", indexOf returns -1, +1 gives 0, and the whole URL is split.
		content = content.substring(content.indexOf("?") + 1);
		String[] values = content.split("&");
		String[] item;
		for (String str : values) {
			// Appending "=" guarantees an item[1]. For example, "userId=42" becomes
			// ["userId","42",""] and a bare "userId" becomes ["userId",""]. A value that itself
			// contains "=" is cut at its first "=".
			item = (str + "=").split("=", -1); // "key=" and "key" read as ""
			if (item[0].equals("userId"))
				userId = item[1];
			else if (item[0].equals("userName")) {
				try {
					userName = URLDecoder.decode(item[1], "utf-8");
				} catch (Exception ex) {
					Log.d("webview", "decode error: " + item[1]);
				}
			} else if (item[0].equals("gameToken"))
				gameToken = item[1];
		}
		// All three values must be non-empty; a userName that fails to decode stays "" and
		// produces "failed". The failed path calls UnitySendMessage directly, so it is not logged.
		if (userId.length() > 0 && userName.length() > 0
				&& gameToken.length() > 0) {
			JSONObject jsonObj = JsonUtil.generateJsonLogin("ok", String
					.valueOf(userId), String.valueOf(userName), String
					.valueOf(gameToken));
			sendMessage(jsonObj.toString());
		} else {
			JSONObject jsonObj = JsonUtil.generateJsonLogin("failed",
					"", "", "");
			UnityPlayer.UnitySendMessage(gameObjectName, callback,
					jsonObj.toString());
		}
	}

	private void getPaymentReceipt(String content) {
		String outTradeId = "";
		String sign = "";
		String tradeNo = "";
		String[] values = content.substring(content.indexOf("?") + 1).split(
				"&");
		String[] item;
		for (String str : values) {
			item = (str + "=").split("=", -1); // "key=" and "key" read as ""
			if (item[0].equals("out_trade_no"))
				outTradeId = item[1];
			else if (item[0].equals("trade_no"))
				tradeNo = item[1];
			else if (item[0].equals("sign"))
				sign = item[1];
		}
		if (outTradeId.length() > 0 && tradeNo.length() > 0
				&& sign.length() > 0) {
			// Values are inserted as they appear in the URL, still URL-encoded, unlike userName in
			// getUserInfo.
			String msg = "{\"out_trade_no\":\"" + outTradeId
					+ "\",\"trade_no\":\"" + tradeNo + "\",\"sign\":\"" + sign
					+ "\"}";
			sendMessage(msg);
		}

		// close the dialog after five seconds
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		task = new TimerTask() {
			public void run() {
				// Runs on the Timer's own background thread, not the UI thread.
				dismissDialog();
			}
		};
		timer.schedule(task, 5000);
	}

	private void sendMessage(String str) {
		Log.d("webview", str);
		UnityPlayer.UnitySendMessage(gameObjectName, callback, str);
	}

	// Scans the nested classes of the R class for one whose name ends with resourceType, e.g.
	// "...R$id" for "id", and reads the named static int field. Any failure, including a missing
	// class or field, returns 0.
	private int getResourceId(String resourceType, String resourceName) {
		try {
			Class<?> r = Class.forName("com.dorsarel.zlq.R");
			Class<?>[] children = r.getDeclaredClasses();
			for (Class<?> child : children) {
				if (child.getName().endsWith(resourceType)) {
					return child.getField(resourceName).getInt(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}
}
