package com.briralix.analytics.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * A flat JSON object as a map of strings; text that is no JSON object gives an empty map.
     */
    public static HashMap<String, String> parseJSON2Map(String json) {
        // Entries read before a parse failure stay in the returned map. Text that is not JSON
        // gives an empty map.
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject jo = new JSONObject(json);
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, jo.getString(key));
            }
        } catch (JSONException e) {
            Logger.w("not a json object: " + json, e);
        }
        return map;
    }

    /**
     * The whole trace, including causes, in the same text printStackTrace writes to the console.
     */
    public static String getStackTraceAsString(Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Whole hours from UTC as sign and two digits (Constants.TIMEZONE_REG), e.g. 8 gives "+08", -5 gives "-05".
     */
    public static String formatTimeZone(int hours) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is. Zero gives "+00".
        return String.format(Locale.ENGLISH, "%s%02d", hours < 0 ? "-" : "+", Math.abs(hours));
    }
}
