/*
 * Keeps SDK settings in a private SharedPreferences file: a device id made once and then reused,
 * the app id from properties, and a user id. getInstance must run before the other methods, since
 * it opens the preferences and captures the context they use, and
 * TalvirexMobileManager.initContext has to precede it. All fields are static, so the singleton
 * shares them with every caller.
 */
package com.talvirex.mobile.sharedlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talvirex.mobile.sharedlib.utils.PropertyUtils;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * AguCloudMobile SDK preference manager
 */
public class TalvirexMobilePreference {
    private static final String APP_UDID_PREFERENCE = "app_udid";
    private static final String AUG_CLOUD_MOBILE_PREFERENCE = "com.talvirex.mobile.preference";
    private static final String LOG_TAG = "TalvirexMobilePreference";
    private static TalvirexMobilePreference mTalvirexMobilePreference = null;

    private static String mAppId;
    private static Context mContext;
    private static SharedPreferences mSharedPreferences = null;
    private static String mUserId = null;


    private TalvirexMobilePreference() {
    }

    /**
     * The first call captures the context from TalvirexMobileManager and the app id from
     * properties, and both stay fixed afterwards. initContext must run earlier, or mContext is
     * null and opening the preferences throws.
     */
    public synchronized static TalvirexMobilePreference getInstance() {
        if (mTalvirexMobilePreference == null) {
            mTalvirexMobilePreference = new TalvirexMobilePreference();
            mContext = TalvirexMobileManager.getInstance().getContext();
            mSharedPreferences = mContext.getSharedPreferences(
                    AUG_CLOUD_MOBILE_PREFERENCE, android.content.Context.MODE_PRIVATE);
            mAppId = PropertyUtils
                    .getProperty("TalviRexAppId");

        }
        return mTalvirexMobilePreference;
    }

    /**
     * generate app unifed device identification
     */
    public String generateUDID() {

        // A stored id wins, so the device values are read only on the first call and later changes
        // to them do not change the id.
        String udid = getInstance().getUdid();
        if (isEmpty(udid)) {
            final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            final String tmDevice, tmSerial;
            // needs READ_PHONE_STATE permission; a device without telephony gives null
            if (tm.getDeviceId() == null) {
                tmDevice = "";
            } else {
                tmDevice = tm.getDeviceId();
            }

            if (tm.getSimSerialNumber() == null) {
                tmSerial = "";
            } else {
                tmSerial = tm.getSimSerialNumber();
            }

            final String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The device hash fills the high half of the low long, the SIM hash is ORed in below.
            UUID deviceUuid = new UUID(androidId.hashCode(),
                    (long) tmDevice.hashCode() << 32 | tmSerial.hashCode());
            // In the UUID above each int hash is widened to long, so a negative SIM hash such as
            // -1 sets all upper 32 bits too. The UUID's 36-character text is then hashed and
            // stored before returning.
            udid = Md5(deviceUuid.toString());
            setUdid(udid);
            Log.d(LOG_TAG, udid);
        }

        return udid;
    }

    public boolean isEmpty(String str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unused")
    public String Md5(String InputString) {
        // Starts as the input, so the same string comes back if MD5 is unavailable or anything
        // else fails.
        String mOutput = InputString;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // The byte count is the character count, which matches for ASCII input such as UUID
            // text.
            m.update(InputString.getBytes(), 0, InputString.length());
            byte[] p_md5Data = m.digest();
            mOutput = new String();
            int i;
            for (i = 0; i < p_md5Data.length; i++) {

                int b = (0xFF & p_md5Data[i]);

                // Bytes below 16 get a leading zero, so 0x0A becomes "0a"; each byte gives two
                // digits, 32 in all for MD5's 16 bytes, uppercased below.
                if (b <= 0xF)
                    mOutput += "0";

                mOutput += Integer.toHexString(b);
            }
            mOutput = mOutput.toUpperCase();

        } catch (Exception e) {
            mOutput = InputString;
        }
        return mOutput;
    }

    public void setUdid(String udid) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(APP_UDID_PREFERENCE, udid);
        // commit writes synchronously, so the id is on disk before generateUDID returns.
        editor.commit();
    }

    public String getUdid() {
        // The empty default lets isEmpty treat a missing id like an unset one.
        return mSharedPreferences.getString(APP_UDID_PREFERENCE, "");
    }

    /**
     * read metadata of given name
     */
    private String getApplicationMetaData(String name) {
        try {
            // Reads a meta-data entry of this app's own package; a NameNotFoundException prints
            // its trace and gives null.
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(),
                    PackageManager.GET_META_DATA);

            Log.d(LOG_TAG, ai.metaData.getString(name));
            return ai.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAppId() {
        // An empty id is logged as an error but still returned, null included.
        if (isEmpty(mAppId)) {
            Log.e(LOG_TAG, "TalviRexAppId must be configured at asserts/talvirex.properties");
        }
        return mAppId;
    }

    /**
     * read user id from TalviRex account
     */
    public String getUserId() {
        // A value set in this process wins; otherwise the stored one, or null if none was stored.
        if (!isEmpty(mUserId)) {
            return mUserId;
        } else {
            return mSharedPreferences.getString("userId", null);
        }
    }

    /**
     * store user id from TalviRex account
     */
    public void setUserId(String userId) {
        // Kept in memory and in the file, so it outlives a restart of the process.
        mUserId = userId;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("userId", userId);
        editor.commit();
    }


}
