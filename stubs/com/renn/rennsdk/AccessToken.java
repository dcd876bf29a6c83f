package com.renn.rennsdk;

/** Stand-in for the Renren SDK's token: access token, expiry in seconds, refresh token. */
public class AccessToken {
	public String accessToken;
	public long expiresIn;
	public String refreshToken;
}
