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
        // Files load in order into one shared table, so a later file overrides earlier keys; a
        // file that can't be read is skipped.
        for (String filepath : filepaths) {
            try {
                InputStream is = ctx.getAssets().open(filepath);
                properties.load(is);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
