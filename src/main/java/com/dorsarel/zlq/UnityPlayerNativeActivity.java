/*
 * Makes a UnityPlayer the whole content view of this Activity; subclasses reach it through the
 * protected field.
 */
package com.dorsarel.zlq;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Unity的宿主Activity, 由VersionActivity启动.
 */
public class UnityPlayerNativeActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		// Focus is requested so that key input goes to the player view.
		mUnityPlayer.requestFocus();
	}
}
