/*
 * Holds push settings as a process-wide singleton. init loads push.properties from assets, after
 * which each getter reads one key from it. Every getter returns null for an absent key or before a
 * successful init. The service mode comes from the mode key and can be overridden with
 * setServiceType. The app version can be overridden with setAppVersion; otherwise it, like the
 * version code, is asked from the PackageManager on each call.
 */
package com.pelvavia.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.pelvavia.android.log.LogUtil;

import java.io.InputStream;
import java.util.Properties;

/**
 * 推送配置，读取assets/push.properties：服务模式、应用key和id、处理消息的服务类名、推送服务器地址。
 */
public final class PushConfig {
	public enum ServiceType {
		tps, hybrid, mipush
	}

	private static final PushConfig mInstance = new PushConfig();

	private Properties mProperties = null;
	/**
	 * Stays tps before init, and also when the file has no mode key.
	 */
	private ServiceType mServiceType = ServiceType.tps;
	private String mAppVersion = null;

	private PushConfig() {
	}

	public static PushConfig instance() {
		return mInstance;
	}

	/**
	 * 只在第一次调用时读取配置文件
	 */
	public synchronized boolean init(Context context) {
		// Only a successful earlier load short-circuits; a failed load leaves mProperties null, so
		// the next call reads the file again.
		if (mProperties != null) {
			return true;
		}
		try {
			InputStream in = context.getAssets().open("push.properties");
			Properties properties = new Properties();
			properties.load(in);
			in.close();
			// valueOf throws for a mode that is not an exact enum name, e.g. "MiPush", which lands
			// in the catch and returns false. Because mProperties is assigned after this line, a
			// bad mode leaves every key getter returning null.
			mServiceType = ServiceType.valueOf(properties.getProperty("mode", "tps"));
			mProperties = properties;
			return true;
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push", "Failed to load push.properties", e);
			return false;
		}
	}

	private String get(String key) {
		return mProperties == null ? null : mProperties.getProperty(key);
	}

	public boolean isMiPushService() {
		return mServiceType == ServiceType.mipush;
	}

	public boolean isTPSService() {
		return mServiceType == ServiceType.tps;
	}

	public ServiceType getServiceType() {
		return mServiceType;
	}

	public void setServiceType(ServiceType serviceType) {
		mServiceType = serviceType;
	}

	public String getServiceString() {
		return mServiceType.name();
	}

	public String getAppKey() {
		return get("appKey");
	}

	public String getAppId() {
		return get("appId");
	}

	public String getMiPushAppId() {
		return get("miPushAppId");
	}

	public String getMiPushAppKey() {
		return get("miPushAppKey");
	}

	public String getGCMProjectID() {
		return get("gcmProjectId");
	}

	/**
	 * parseBoolean is true only for "true" in any case; a missing key or any other text gives
	 * false.
	 */
	public boolean getLocationEnable() {
		return Boolean.parseBoolean(get("location"));
	}

	public String getAppIntentServicePath() {
		return get("appIntentService");
	}

	public String getNotificationIntentServicePath() {
		return get("notificationIntentService");
	}

	/** 推送服务器地址，以/结尾 */
	public String getServer() {
		return get("server");
	}

	/** 逆地理编码服务地址 */
	public String getGeocoder() {
		return get("geocoder");
	}

	/** setAppVersion设置的版本号，未设置时为应用的versionName */
	public String getAppVersion(Context context) {
		if (mAppVersion != null) {
			return mAppVersion;
		}
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// A lookup failure gives "" here and 0 in getAppCode.
			return "";
		}
	}

	public void setAppVersion(String version) {
		mAppVersion = version;
	}

	public int getAppCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public ApplicationInfo getAppInfo(Context context) {
		return context.getApplicationInfo();
	}

	public String getAppName(Context context) {
		return context.getPackageManager().getApplicationLabel(getAppInfo(context)).toString();
	}
}
