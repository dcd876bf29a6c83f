package com.iapppay.mpay;

/** Stand-in for the IAppPay SDK's pay callback. */
public interface IPayResultCallback {
	void onPayResult(int resultCode, String signValue, String resultInfo);
}
