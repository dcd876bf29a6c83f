package com.tencent.weibo.sdk.android.component.sso;

import java.io.Serializable;

/** Stand-in for the Tencent Weibo SDK's token: access token, expiry in seconds, open id. */
public class WeiboToken implements Serializable {
	public String accessToken;
	public long expiresIn;
	public String openID;
}
