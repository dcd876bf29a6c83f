package com.talvirex.mobile.sharedlib.utils;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class PropertyUtils {
    static Properties properties = new Properties();

    public static void init(Context ctx, String... filepaths) {
        loadProperties(ctx, filepaths);
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    private static void loadProperties(Context ctx, String... filepaths) {
        try {
            // Files load in order into one shared table, so a later file overrides earlier keys.
            for (String filepath : filepaths) {
                InputStream is = ctx.getAssets().open(filepath);
                properties.load(is);
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
