package com.sina.weibo.sdk.exception;

/** Stand-in for the Sina Weibo SDK's error; its text is the API's answer. */
public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
