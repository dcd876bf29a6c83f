package com.nd.commplatform;

import android.app.Activity;

/** Stand-in for the 91 SDK's exit and pause page callbacks. */
public class NdPageCallbackListener {
	public abstract static class OnExitCompleteListener {
		public OnExitCompleteListener(Activity activity) {
		}

		public abstract void onComplete();
	}

	public abstract static class OnPauseCompleteListener {
		public OnPauseCompleteListener(Activity activity) {
		}

		public abstract void onComplete();
	}
}
