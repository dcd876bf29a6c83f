/*
 * Keeps one SharedPreferences file as a process-wide singleton. getInstance builds it once, and
 * the typed getters and setters each read or write a single key, with every write committed
 * synchronously. The two getAndRemove methods read a value and delete its key under the instance
 * lock. Between two callers of those methods, only one gets a stored value, and the other gets the
 * missing-key default.
 */
package com.briralix.analytics.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The agent's state in the preferences file agent_state.com.briralix.analytics; a missing key reads as "" or 0.
 */
public class SharedPreferencesUtil {

    private static SharedPreferencesUtil instance;

    private SharedPreferences prefs;

    private SharedPreferencesUtil(Context ctx) {
        // The application context is used, so the cached instance does not keep the caller's own
        // Context alive.
        prefs = ctx.getApplicationContext().getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; on later calls the ctx
     * argument is ignored.
     */
    public static synchronized SharedPreferencesUtil getInstance(Context ctx) {
        if (instance == null) {
            instance = new SharedPreferencesUtil(ctx);
        }
        return instance;
    }

    public String getString(String key) {
        return prefs.getString(key, Constants.EMPTY_STR);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public float getFloat(String key) {
        return prefs.getFloat(key, 0);
    }

    public void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).commit();
    }

    public synchronized String getStringAndRemove(String key) {
        String value = getString(key);
        prefs.edit().remove(key).commit();
        return value;
    }

    public synchronized long getLongAndRemove(String key) {
        long value = getLong(key);
        prefs.edit().remove(key).commit();
        return value;
    }
}
