package com.duoku.platform;

/** Stand-in for the Duoku SDK's callbacks. */
public class DkProCallbackListener {
	public interface OnLoginProcessListener {
		void onLoginProcess(int action);
	}

	public interface OnUserLogoutLister {
		void onUserLogout();
	}

	public interface OnExitChargeCenterListener {
		void doOrderCheck(boolean needcheck, String orderid);
	}
}
