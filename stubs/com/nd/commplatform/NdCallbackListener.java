package com.nd.commplatform;

/** Stand-in for the 91 SDK's result callback. */
public abstract class NdCallbackListener<T> {
	public abstract void callback(int responseCode, T result);
}
