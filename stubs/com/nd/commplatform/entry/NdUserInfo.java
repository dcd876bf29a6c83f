package com.nd.commplatform.entry;

/** Stand-in for the 91 SDK's user. */
public class NdUserInfo {
	private final String uin;
	private final String nickName;

	public NdUserInfo(String uin, String nickName) {
		this.uin = uin;
		this.nickName = nickName;
	}

	public String getUin() {
		return uin;
	}

	public String getNickName() {
		return nickName;
	}
}
