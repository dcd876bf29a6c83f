package com.paojiao.sdk;

import android.content.Context;
import android.os.Bundle;

/** Stand-in for the Paojiao SDK's callback; the game overrides what it needs. */
public class CallbackListener {
	public CallbackListener(Context context) {
	}

	public void onError(Throwable error) {
	}

	public void onLoginSuccess(Bundle bundle) {
	}

	public void onLoginError(PJError error) {
	}

	public void onLogoutSuccess() {
	}

	public void onLogoutError(PJError error) {
	}

	public void onPaymentSuccess(String result) {
	}

	public void onPaymentError(PJError error, String result) {
	}

	public void onPaymentCancel(Bundle args) {
	}

	public void onOpenError(PJError error) {
	}
}
