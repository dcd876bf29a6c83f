/*
 * Turns location fixes into push data. startLocation registers this listener with each enabled
 * provider among GPS and network. Each fix is saved through XgcmPreference as a record of
 * longitude, latitude and UTC time, and is also sent as a location intent to the configured
 * notification service. sendLocationsToServer posts a JSON body for a device and wraps the reply,
 * or its absence, in a PushResponse.
 */
package com.pelvavia.android.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.pelvavia.android.PushConfig;
import com.pelvavia.android.PushManager;
import com.pelvavia.android.common.PushResponse;
import com.pelvavia.android.http.request.BaseRequest;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.service.CoreMsgIntentService;
import com.pelvavia.android.util.HttpUtil;
import com.pelvavia.android.util.StrUtil;
import com.pelvavia.android.xgcm.XgcmPreference;

import org.json.JSONObject;

import java.util.Date;

/**
 * 记录位置变化，交给通知服务(LOCATION)，并上传位置记录
 */
public class PushLocationListener implements LocationListener {
	public static final int LOCATION_STATUS_SUCCESS = 0;
	public static final int LOCATION_STATUS_ERROR = 1;
	public static final int LOCATION_STATUS_OUT_OF_SERVICE = 2;

	public enum LocationType {
		LocationTypeHybrid
	}

	private final Context mContext;

	public PushLocationListener(Context context) {
		mContext = context;
	}

	/**
	 * 使用GPS和网络定位中开启的那些；都未开启时返回false
	 */
	public boolean startLocation(LocationType type, long minTime, float minDistance) {
		// Becomes true once any provider is registered. If GPS registers and the network request
		// then throws, the result is still true with only GPS active.
		boolean started = false;
		try {
			LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
					started = true;
				}
			}
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.location", e);
		}
		return started;
	}

	public static PushResponse sendLocationsToServer(String token, String paramsJson) {
		// The URL is the device URL plus /locations, i.e. server address, v2/sdk/devices/, token,
		// /locations.
		return new PushResponse(new BaseRequest("POST", HttpUtil.getDeviceUrl(token) + "/locations", paramsJson).execute());
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			JSONObject record = new JSONObject();
			record.put("lng", location.getLongitude());
			record.put("lat", location.getLatitude());
			// The time comes from the fix itself, not the clock; e.g. a fix at epoch millisecond 0
			// gives "1970-01-01T00:00:00Z".
			record.put("at", StrUtil.getTimeStringISO8601(new Date(location.getTime())));
			// The record is stored before the intent is sent, so a failure while sending still
			// keeps it; a failure while building the record skips both steps.
			XgcmPreference.instance().addLocation(record);

			Intent intent = new Intent(PushManager.ACTION_LOCATION);
			// Location is Parcelable, so the whole fix travels in the extra named push-location.
			intent.putExtra("push-location", location);
			CoreMsgIntentService.runIntentInService(mContext, intent, PushConfig.instance().getNotificationIntentServicePath());
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.location", e);
		}
	}

	/**
	 * Provider status changes are ignored; startLocation checks whether providers are enabled only
	 * once.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
