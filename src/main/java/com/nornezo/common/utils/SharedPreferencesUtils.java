/*
 * The instance and the static methods use the same FILE_NAME, so a value written through one is
 * seen by the other. The instance also writes booleans, which contains can detect.
 */
package com.nornezo.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preference file for the app, read and written either through an instance
 * (String values, "" when absent) or through the static methods (String values).
 */
public class SharedPreferencesUtils {
    public static final String FILE_NAME = "share_data";

    private static SharedPreferencesUtils instance;
    private final SharedPreferences sp;

    private SharedPreferencesUtils(Context context) {
        // Uses the application context, so the single instance doesn't hold an activity.
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesUtils(context);
        }
        return instance;
    }

    public String get(String key) {
        // A missing key gives ""; Tools.isLogin treats that as logged out.
        return sp.getString(key, "");
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    /**
     * True even when the stored value is an empty string.
     */
    public boolean contains(String key) {
        return sp.contains(key);
    }

    /**
     * Unlike the instance get, the caller chooses what a missing key returns.
     */
    public static String get(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void put(Context context, String key, String value) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        // After this, contains returns false for the key.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().remove(key).commit();
    }
}
