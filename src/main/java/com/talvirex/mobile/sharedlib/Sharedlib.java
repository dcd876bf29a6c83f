/*
 * Offers one facade over the library's shared services. init loads talvirex.properties from the
 * app assets, stores an application context in TalvirexMobileManager and builds a UI Handler. The
 * instance methods then forward to TalvirexMobilePreference for device and user identity, to
 * LocationUtils for location and address lookups, and to PropertyUtils for configuration. The
 * location methods bind the service with the context that init stores, so init comes first.
 */
package com.talvirex.mobile.sharedlib;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.talvirex.mobile.sharedlib.utils.PropertyUtils;

import java.util.List;
import java.util.Locale;

public class Sharedlib {
    private static Sharedlib mSharedlib = null;
    protected static Handler mUiHandler = null;

    private Sharedlib() {
    }

    /**
     * Setup runs only while the manager has no context, so repeated calls do nothing. An Activity
     * is replaced by its application context so the stored context does not keep the Activity.
     */
    public static void init(Context ctx) {
        if (TalvirexMobileManager.getInstance().getContext() == null) {
            if (ctx instanceof Activity)
                ctx = ctx.getApplicationContext();
            PropertyUtils.init(ctx, "talvirex.properties");
            TalvirexMobileManager.getInstance().initContext(ctx);
            // A Handler built without a Looper argument uses the calling thread's looper, so
            // Runnables sent through it run on the thread that called init. Any exception a
            // Runnable throws is printed rather than passed on.
            mUiHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try {
                        if(msg.obj instanceof Runnable) {
                            Runnable runnable = (Runnable) msg.obj;
                            runnable.run();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

    public static Sharedlib getInstance() {
        if (mSharedlib == null) {
            mSharedlib = new Sharedlib();
        }
        return mSharedlib;
    }

    public String getDeviceIdentifier() {
        return TalvirexMobilePreference.getInstance().generateUDID();
    }

    public void setUserId(String userId) {
        TalvirexMobilePreference.getInstance().setUserId(userId);
    }

    public String getUserId() {
        return TalvirexMobilePreference.getInstance().getUserId();
    }

    public String getAppId() {
        return TalvirexMobilePreference.getInstance().getAppId();
    }

    public Location getCachedLocation() {
        return LocationUtils.mCachedLocation;
    }

    /**
     * Binds the location service on first use, then hands the callback to LocationUtils to receive
     * the last known location.
     */
    public void getRealLocation(LocationWatcher callBack) {
        if (LocationUtils.mILocationService == null) { //未绑定时
            LocationUtils.bindService(TalvirexMobileManager.getInstance().getContext());
        }
        LocationUtils.getLastKnownLocation(callBack);
    }

    /**
     * 用于更新地址信息和cache location
     */
    public void setLocationUpdatedListener(LocationWatcher listener) {
        if (LocationUtils.mILocationService == null) { //未绑定时
            LocationUtils.bindService(TalvirexMobileManager.getInstance().getContext());
        }
        LocationUtils.registLocationWAtcher(listener);
    }

    public void removeLocationUpdatedListener(LocationWatcher listener) {
        LocationUtils.unRegistLocationWAtcher(listener);
    }

    public List<Address> getAddressViaGeocoder(Context context, Location currentLocation, Locale locale) {
        return LocationUtils.getAddressViaGeocoder(context, currentLocation, locale);
    }

    public List<Address> getAddressViaGoogleMapApi(Context context, Location currentLocation, Locale locale) {
        return LocationUtils.getAddressViaGoogleMapApi(context, currentLocation, locale);
    }

    public void setLocationInterval(int interval) {
        LocationUtils.setCircleInterval(interval);
    }

    /**
     * A missing key comes back as an empty string, never null. Values are trimmed, so an entry
     * "x=5 " yields "5".
     */
    public String getProperty(String key) {
        String result = PropertyUtils.getProperty(key);
        if (result == null)
            result = "";
        return result.trim();
    }
}
