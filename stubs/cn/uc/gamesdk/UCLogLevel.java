package cn.uc.gamesdk;

/** Stand-in for the UC SDK's log levels. */
public enum UCLogLevel {
	DEBUG
}
