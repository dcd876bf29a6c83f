package com.duoku.platform;

/** Stand-in for the Duoku SDK's settings. */
public class DkPlatformSettings {
	public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;

	public enum GameCategory {
		WEAKLINE_Game
	}

	public void setGameCategory(GameCategory category) {
	}

	public void setmAppid(String appId) {
	}

	public void setmAppkey(String appKey) {
	}
}
