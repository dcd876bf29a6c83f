package cn.uc.gamesdk;

/** Stand-in for the UC SDK's login UI types. */
public enum UCLoginFaceType {
	USE_WIDGET
}
