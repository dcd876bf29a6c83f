package com.nearme.gamecenter.open.api;

/** Stand-in for the Nearme SDK's settings, with the callbacks that the game provides. */
public abstract class GameCenterSettings {
	public static boolean isOritationPort = true;

	public GameCenterSettings(String appKey, String appSecret) {
	}

	public abstract void onForceUpgradeCancel();

	public abstract void onForceReLogin();
}
