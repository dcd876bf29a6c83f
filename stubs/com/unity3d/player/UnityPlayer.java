package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Unity engine's player view: no engine runs here. It shows a plain label in place of the game
 * and prints each message sent to the engine's scripts.
 */
public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(ContextWrapper context) {
		super(context);
		if (context instanceof Activity) {
			currentActivity = (Activity) context;
		}
		TextView label = new TextView(context);
		label.setText("Unity player");
		addView(label);
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
	}
}
