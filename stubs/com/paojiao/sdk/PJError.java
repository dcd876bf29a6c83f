package com.paojiao.sdk;

/** Stand-in for the Paojiao SDK's error. */
public class PJError {
	private final int code;
	private final String message;

	public PJError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return code + " " + message;
	}
}
