package com.snailgame.mobilesdk;

/** Stand-in for the Snail SDK's pay callback. */
public interface OnPayProcessListener {
	void finishPayProcess(int code);
}
