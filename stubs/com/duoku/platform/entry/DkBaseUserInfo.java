package com.duoku.platform.entry;

/** Stand-in for the Duoku SDK's signed-in user. */
public class DkBaseUserInfo {
	private final String uid;
	private final String userName;

	public DkBaseUserInfo(String uid, String userName) {
		this.uid = uid;
		this.userName = userName;
	}

	public String getUid() {
		return uid;
	}

	public String getUserName() {
		return userName;
	}
}
