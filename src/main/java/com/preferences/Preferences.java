/*
 * Reads and writes strings, ints and booleans by key in one SharedPreferences file opened with
 * MODE_PRIVATE; each getter returns the given default when the key is absent, and each put
 * replaces the value under its key.
 */
package com.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static key/value store of the app, kept in one SharedPreferences file.
 */
public class Preferences {

    private static final String PREFERENCES_NAME = ".appPreferences";

    /**
     * Fetched by name on each call rather than held in a field, so no Context is kept between
     * calls.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return get(context).getString(key, defaultValue);
    }

    /**
     * Each put uses commit(), which writes the change to disk before the method returns.
     */
    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return get(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).commit();
    }
}
