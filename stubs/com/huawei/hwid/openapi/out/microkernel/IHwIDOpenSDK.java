package com.huawei.hwid.openapi.out.microkernel;

import android.app.Activity;
import android.os.Bundle;

import com.huawei.hwid.openapi.out.IHwIDCallBack;

/** Stand-in for the HwID plugin's interface, as the micro-kernel stand-in serves it. */
public interface IHwIDOpenSDK {
	void setLoginProxy(Activity activity, String clientId, IHwIDCallBack callback, Bundle options);

	void login(Bundle options);

	void logout();
}
