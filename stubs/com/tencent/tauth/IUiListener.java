package com.tencent.tauth;

/** Stand-in for the Tencent Open SDK's callback. */
public interface IUiListener {
	void onComplete(Object values);

	void onError(UiError e);

	void onCancel();
}
