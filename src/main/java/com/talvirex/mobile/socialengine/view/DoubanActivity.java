/*
 * Runs Douban's OAuth authorization-code login in a WebView. The page loaded is the configured
 * Douban URL plus DoubanHandler.AUTH_URL; when a load starts at the redirect URL, the code is read
 * from it and exchanged for tokens through AugSnsClient.postDoubanAsync. The token response
 * becomes an SnsAccount, which is passed to APIConnectionManager either to bind (connectWithToken)
 * or to log in (saveAccessToken), chosen by the "bind" intent extra. Results go to the static
 * mListener. A ProgressDialog covers page loads, and a separate waiting dialog covers the token
 * exchange.
 */
package com.talvirex.mobile.socialengine.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talvirex.mobile.socialengine.common.MKEY;
import com.talvirex.mobile.socialengine.common.SnsError;
import com.talvirex.mobile.socialengine.common.utils.ResourceUtil;
import com.talvirex.mobile.socialengine.common.utils.WaitingDialogUtil;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager.ConnectionHandler;
import com.talvirex.mobile.socialengine.connection.APIConnectionManager.ConnectionResult;
import com.talvirex.mobile.socialengine.connection.AugSnsClient;
import com.talvirex.mobile.socialengine.connection.JSONObjectAsyncHandle;
import com.talvirex.mobile.socialengine.connection.Param;
import com.talvirex.mobile.socialengine.controller.handler.DoubanHandler;
import com.talvirex.mobile.socialengine.controller.handler.SnsSsoHandler;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.SnsAccount;
import com.talvirex.mobile.socialengine.model.UserInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class DoubanActivity extends Activity {
	
	/**
	 * Takes "code=" and the letters, digits, underscores and hyphens after it; for
	 * "...?code=ab_12-x&state=1" the match is "code=ab_12-x", which stops at the '&'.
	 */
	private static final Pattern PATTERN = Pattern.compile("code=[a-zA-Z0-9_\\-]*");
	private static FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	/**
	 * Static, so its value is shared by all instances; onCreate sets it again from the intent each
	 * time, with false as the default.
	 */
	private static boolean mBind = false;
	private WebView mWebView;
	private String mUrl;
	private ProgressDialog mSpinner;
	/**
	 * Public and static, and every result path calls it, so the caller must assign it before it
	 * starts this activity.
	 */
	public static SnsListeners.SnsSsoListener mListener;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		
		mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		mSpinner.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only the back key stops and destroys the WebView; returning false lets the
				// dialog still handle the key.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					onBack();
				}
				return false;
			}
		});
		
		// Android needs window features requested before any content is added, so this call has to
		// run before addContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		
		mUrl = getString(ResourceUtil.getResource("R.string.se_douban_url")) + DoubanHandler.AUTH_URL;
		
		setUpWebView();

		// Read before the WebView is attached; it only matters once the redirect is handled, which
		// decides between bind and login.
		mBind = getIntent().getBooleanExtra("bind", false);
		addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}	
	
	/**
	 * Creates the WebView and loads the authorization url.
	 */
	private void setUpWebView(){
		mWebView = new WebView(this);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new DoubanWebViewClient());
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		// The view stays invisible until onPageFinished shows it, and the spinner shown in
		// onPageStarted covers the gap.
		mWebView.setVisibility(View.INVISIBLE);
	}
	
	private class DoubanWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode,
        		String description, String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
        	// Any load error ends the activity at once.
        	finish();
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
        	// A load that begins at the redirect URL is handled and then stopped, so the redirect
        	// page itself never renders; every other page shows the spinner while it loads.
        	if(url.startsWith(MKEY.SNS_DOUBAN_REDIRECT_URL)){
        		handleRedirectUrl(view, url);
        		view.stopLoading();
        	} else{
        		mSpinner.show();
        	}
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
            if (mSpinner.isShowing()) {
            	mSpinner.dismiss();
            }
            mWebView.setVisibility(View.VISIBLE);
        }
        
        @Override
    	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); 
    	}
}

	/**
	 * 处理重定向url
	 */
	private void handleRedirectUrl(WebView view, String url) {
		Matcher m = PATTERN.matcher(url);
		if(m.find()){
			// Splitting the match "code=ab_12-x" on "=" gives "code" and "ab_12-x", so index 1 is
			// the code value.
			String code = m.group().split("=")[1];
			
			// These five fields make the authorization-code token request that postDoubanAsync
			// sends along with the handler.
			Param key = new Param("client_id",MKEY.SNS_DOUBAN_API_KEY);
			Param secretKey = new Param("client_secret",MKEY.SNS_DOUBAN_SECRET_KEY);
			Param redirect = new Param("redirect_uri",MKEY.SNS_DOUBAN_REDIRECT_URL);
			Param grantType = new Param("grant_type","authorization_code");
			Param codeParam = new Param("code",code);
		
			// This waiting dialog is closed either in the connection handler's onFinish or in
			// endWithError.
			WaitingDialogUtil.startWaitingDialog(DoubanActivity.this);
			AugSnsClient.postDoubanAsync(new JSONObjectAsyncHandle(){

				@Override
				public void onSuccessCallBack(JSONObject response) {
					// expires_in is read as seconds. The access expiry is now plus expires_in×1000
					// ms, and the refresh expiry is now plus twice that; with "3600" at time T
					// they come to T+3,600,000 and T+7,200,000.
					final SnsAccount account = new SnsAccount(
								response.optString("access_token"),
								System.currentTimeMillis() + Long.parseLong(response.optString("expires_in"))*1000,
								response.optString("douban_user_id"),
								response.optString("refresh_token"),
								System.currentTimeMillis() + Long.parseLong(response.optString("expires_in"))*2000
							);
					//bind
					if(mBind) {
						// Bind path: the expiry time in milliseconds goes across as a decimal
						// string together with the open id and both tokens.
						APIConnectionManager.connectWithToken("douban", account.getOpenId(), account.getAccessToken(), String.valueOf(account.getExpriedIn()), account.getRefreshToken(), false, new ConnectionHandler() {
							
							@Override
							public void onStart() {
								mListener.onStart();
							}
							
							@Override
							public void onFinish(ConnectionResult result, Object responseObj) {
								WaitingDialogUtil.stopWaitingDialog(DoubanActivity.this);
								if(ConnectionResult.OK == result){
									// saveAccount runs both before and after setUserInfo, so the
									// last state saved includes the UserInfo returned by the
									// connection call.
									account.saveAccount("douban");
									account.setUserInfo((UserInfo)responseObj);
									account.saveAccount("douban");
									mListener.onFinish(responseObj);
									DoubanActivity.this.finish();
								} else{
									mListener.onError(responseObj);
									DoubanActivity.this.finish();
								}
							}
						});
					}
					//login
					else{
						// Login path: it takes the same arguments as the bind call, and its
						// handler body is the same.
						APIConnectionManager.saveAccessToken("douban", account.getOpenId(), account.getAccessToken(), String.valueOf(account.getExpriedIn()), account.getRefreshToken(), false, new ConnectionHandler() {
							@Override
							public void onStart() {
								mListener.onStart();
							}
							
							@Override
							public void onFinish(ConnectionResult result, Object responseObj) {
								WaitingDialogUtil.stopWaitingDialog(DoubanActivity.this);
								if(ConnectionResult.OK == result){
									account.saveAccount("douban");
									account.setUserInfo((UserInfo)responseObj);
									account.saveAccount("douban");
									mListener.onFinish(responseObj);
									DoubanActivity.this.finish();
								} else{
									mListener.onError(responseObj);
									DoubanActivity.this.finish();
								}
							}
						});
					}
				}

				@Override
				public void onFailure(int statusCode) {
					// Failure closes the waiting dialog, reports the HTTP status and finishes.
					endWithError(statusCode);
				}

				@Override
				public void onFailure(JSONObject response) {
					endWithError(response);
				}

				@Override
				public void onException(Exception e) {
					endWithError(e);
				}
				
			}, key, secretKey, redirect, grantType, codeParam);
		}
	}

	/** Closes the waiting dialog, answers the listener with the error and finishes. */
	private void endWithError(Object error) {
		WaitingDialogUtil.stopWaitingDialog(this);
		mListener.onError(error);
		finish();
	}
	
    @Override
    protected void onPause() {
    	super.onStop();
    	// When the activity leaves the foreground the flow ends: the waiting dialog is closed and
    	// the activity finishes.
    	WaitingDialogUtil.stopWaitingDialog(DoubanActivity.this);
    	finish();
    }	
    
    /**
     * Called from the spinner's back-key listener; it stops and destroys the WebView, and any
     * exception is printed and then ignored.
     */
    protected void onBack(){
    	try {
    		mSpinner.dismiss();
    		if(mWebView!=null){
    			mWebView.stopLoading();
        		mWebView.destroy();
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// The default back handling finishes the activity first; after that, the listener gets the
    	// OAuth cancel code and message through SnsError.onErrorCallback.
    	SnsError.onErrorCallback(mListener, SnsSsoHandler.OAUTH_CANCEL_CODE, SnsSsoHandler.OAUTH_CANCEL_MSG);
    }
}
