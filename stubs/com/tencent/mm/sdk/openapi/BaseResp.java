package com.tencent.mm.sdk.openapi;

/** Stand-in for the WeChat SDK's answer. */
public class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
	}

	public int errCode;
	public String errStr;
	public String transaction;
}
