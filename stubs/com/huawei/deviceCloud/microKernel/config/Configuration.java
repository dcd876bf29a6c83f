package com.huawei.deviceCloud.microKernel.config;

/** Stand-in for the Huawei micro-kernel's configuration: only the release switch that the Huawei agent sets. */
public class Configuration {
	public static boolean releaseMode;

	public static void setReleaseMode(boolean release) {
		releaseMode = release;
	}
}
