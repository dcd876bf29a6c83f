package com.nd.commplatform.entry;

/** Stand-in for the 91 SDK's details of the signed-in user. */
public class NdMyUserInfoDetail {
	private final NdUserInfo userInfo;

	public NdMyUserInfoDetail(NdUserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public NdUserInfo getUserInfo() {
		return userInfo;
	}
}
