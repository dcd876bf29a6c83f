/*
 * Builds two JSON snapshots for outgoing records. getClientInfo gathers app identity, package
 * version, hardware, display and locale country. getSessionInfo gathers values that can change
 * between sessions: language, UTC offset, carrier, network type, the stored location and the
 * stored user id. Each method creates an empty JSONObject and fills it field by field inside one
 * outer try, so an exception stops the filling at that point and the partly filled object is
 * returned instead of null. The app id and channel come from Sharedlib properties, and the
 * location and user id come from SharedPreferencesUtil.
 */
package com.briralix.analytics.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talvirex.mobile.sharedlib.Sharedlib;
import com.talvirex.mobile.sharedlib.TalvirexMobilePreference;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class DeviceUtil {
    
    // One hour in milliseconds
    private static int ONE_HOUR_MILLIS = 1000 * 60 * 60;    
    
    /**
     * Return a JSONObject storing app and device related data.
     */
    public static JSONObject getClientInfo(Context ctx) {
        
        // Created before the try, so the method returns a non-null object even if the first lookup
        // throws.
        JSONObject clientInfo = new JSONObject();
        
        // A single outer try guards every put. An exception at any step skips all later fields, so
        // the order of the puts decides which fields survive a failure.
        try {
            
            // Agent specific.
            String appId = Sharedlib.getInstance().getProperty(Constants.AE_APP_KEY);
            
            // A missing app id is only logged, and the value is still passed to put below.
            if (StringUtil.isEmpty(appId)) {
                Log.e("talvirex", "please config " + Constants.AE_APP_KEY + " at assets/talvirex.properties");
            }        
            String channel = Sharedlib.getInstance().getProperty(Constants.AE_CHANNEL);        
            if (StringUtil.isEmpty(channel)) {
                channel = "Android";
            }        
            clientInfo.put(Constants.APP_KEY, appId);
            clientInfo.put(Constants.CHANNEL, channel);
            
            // App info
            try {
                // The package lookup has its own try, so a failure here loses only the two version
                // fields and the device fields are still written.
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                clientInfo.put(Constants.APP_VERSION, packageInfo.versionCode);
                clientInfo.put(Constants.VERSION_NAME, packageInfo.versionName);
            } catch (Exception e) {
                Logger.w("error when get client info." , e);
            }
            
            // Device info
            clientInfo.put(Constants.DEVICE_BOARD, Build.BOARD);
            clientInfo.put(Constants.DEVICE_BRAND, Build.BRAND);
            clientInfo.put(Constants.DEVICE_NAME, Build.DEVICE);
            clientInfo.put(Constants.DEVICE_MODEL, Build.MODEL);
            clientInfo.put(Constants.CPU, Build.CPU_ABI);
            clientInfo.put(Constants.DEVICE_MANUID, Build.ID);
            clientInfo.put(Constants.DEVICE_MANUFACTURE, Build.MANUFACTURER);
            
            // getDeviceId is called twice: once for the raw id and once as input to the Md5 call
            // that produces CID.
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);            
            clientInfo.put(Constants.DEVICE_ID, telephonyManager.getDeviceId());
            clientInfo.put(Constants.CID, TalvirexMobilePreference.getInstance().Md5(telephonyManager.getDeviceId()));
            
            // ctx must be an Activity. For any other context the cast below throws
            // ClassCastException, the outer catch handles it, and the resolution, OS, platform,
            // SDK and country fields are left out.
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Width comes first, then height. A display of 1080 by 1920 pixels gives "1080*1920".
            clientInfo.put(Constants.RESOLUTION, new StringBuilder().append(dm.widthPixels).append("*").append(dm.heightPixels).toString());
            
            // OS and platform
            clientInfo.put(Constants.OS, "Android");
            // The OS, platform and SDK fields are fixed to "Android"; only the OS release string
            // varies by device.
            clientInfo.put(Constants.OS_VERSION, Build.VERSION.RELEASE);
            clientInfo.put(Constants.PLATFORM, "Android");
            clientInfo.put(Constants.SDK, "Android");
            
            // Country
            clientInfo.put(Constants.COUNTRY, ctx.getResources().getConfiguration().locale.getCountry());
            
        } catch (Exception e) {
            Logger.w("error while get client info.", e);
        }
        
        return clientInfo;
    }
    
    /**
     * Return a JSONObject storing session related data.
     */
    public static JSONObject getSessionInfo (Context ctx) {
        
        // Created before the try so that a non-null object is always returned.
        JSONObject sessionInfo = new JSONObject();
        try {
            
            // language
            String lang = ctx.getResources().getConfiguration().locale.getLanguage();
            sessionInfo.put(Constants.LANGUAGE, lang);
            
            // Time zone
            TimeZone tz = TimeZone.getDefault();
            // The offset is kept in whole hours, and integer division drops any partial hour. A
            // raw offset of +5:30 (19,800,000 ms) gives 5.
            int offsetHours = 0;
            // During daylight time the DST saving is added to the raw offset. A zone with raw +1 h
            // and a 1 h saving gives 2 in summer and 1 otherwise.
            if (tz.inDaylightTime(new Date())) {
                offsetHours = tz.getDSTSavings() / ONE_HOUR_MILLIS;
                offsetHours += tz.getRawOffset() / ONE_HOUR_MILLIS;
            } else {
                offsetHours = tz.getRawOffset() / ONE_HOUR_MILLIS;
            }
            sessionInfo.put(Constants.TIMEZONE, StringUtil.formatTimeZone(offsetHours));
            
            //Network 
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);  
            String carrierName = telephonyManager.getNetworkOperatorName();
            // Only an exactly empty string is replaced with "Unknown".
            if (Constants.EMPTY_STR.equals(carrierName)) {
                carrierName = Constants.UNKNOWN; 
            }
            sessionInfo.put(Constants.CARRIER, carrierName);
            
            ConnectivityManager connectivityManager = (ConnectivityManager) 
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // With no active network, both access fields are left out entirely rather than set to
            // "Unknown".
            if (netInfo != null) { // if device is offline, netInfo is null
                String accessName = netInfo.getTypeName();
                if (Constants.EMPTY_STR.equals(accessName)) {
                    accessName = Constants.UNKNOWN;
                }
                sessionInfo.put(Constants.ACCESS, accessName);
                String accessSubtype = netInfo.getSubtypeName();
                if (Constants.EMPTY_STR.equals(accessSubtype)) {
                    accessSubtype = Constants.UNKNOWN;
                }
                sessionInfo.put(Constants.ACCESS_SUBTYPE, accessSubtype);
            }
            
            // Location
            SharedPreferencesUtil prefsUtil = SharedPreferencesUtil.getInstance(ctx);
            
            // The stored floats are widened to double for latitude and longitude. All three
            // location values are put even if none was ever stored, using whatever getFloat
            // returns.
            double latitude = prefsUtil.getFloat(Constants.LATITUDE);
            double longitude = prefsUtil.getFloat(Constants.LONGITUDE);            
            float locationAccuracy = prefsUtil.getFloat(Constants.LOCATION_ACCURACY);
            
            sessionInfo.put(Constants.LATITUDE, latitude);
            sessionInfo.put(Constants.LONGITUDE, longitude);
            sessionInfo.put(Constants.LOCATION_ACCURACY, locationAccuracy);
            
            // user id
            String userId = prefsUtil.getString(Constants.USER_ID);
            // user_id is added only when the stored string is non-empty.
            if (!StringUtil.isEmpty(userId)) {
                sessionInfo.put(Constants.USER_ID, userId);
            }
        } catch (Exception e) {
            // Session failures are logged at error level, while getClientInfo logs its failures at
            // warn level.
            Logger.e("error while get session info", e);
        }
        
        return sessionInfo;
    }    
}
