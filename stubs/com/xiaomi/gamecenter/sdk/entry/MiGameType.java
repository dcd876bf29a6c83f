package com.xiaomi.gamecenter.sdk.entry;

/** Stand-in for the Xiaomi SDK's game types. */
public enum MiGameType {
	offline
}
