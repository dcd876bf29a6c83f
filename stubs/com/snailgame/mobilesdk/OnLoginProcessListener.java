package com.snailgame.mobilesdk;

/** Stand-in for the Snail SDK's login callback. */
public interface OnLoginProcessListener {
	void finishLoginProcess(int code);
}
