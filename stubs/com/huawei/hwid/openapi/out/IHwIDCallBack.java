package com.huawei.hwid.openapi.out;

import java.util.HashMap;

/** Stand-in for the HwID SDK's login callback. */
public interface IHwIDCallBack {
	void onUserInfo(HashMap userInfo);
}
