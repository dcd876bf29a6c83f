package cn.uc.gamesdk.info;

/** Stand-in for the UC SDK's feature switches. */
public class FeatureSwitch {
	public FeatureSwitch(boolean payHistory, boolean logout) {
	}
}
