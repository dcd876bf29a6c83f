package com.snailgame.mobilesdk;

/** Stand-in for the Snail SDK's init callback. */
public interface OnInitCompleteListener {
	void onComplete(int snailFlag);
}
