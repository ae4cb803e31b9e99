/*
 * Static access to the private preference file "settings", kept apart from SharedPreferencesUtils'
 * "share_data". Missing keys read as "" or 0.
 */
package com.nornezo.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingUtils {
    private static final String FILE_NAME = "settings";

    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getSettingsString(Context context, String key) {
        // A missing key and a stored empty string both return "", so callers can't tell them
        // apart.
        return getSettings(context).getString(key, "");
    }

    public static long getSettingsLong(Context context, String key) {
        return getSettings(context).getLong(key, 0L);
    }

    public static void saveSettings(Context context, String key, String value) {
        // commit writes synchronously on the calling thread before returning.
        getSettings(context).edit().putString(key, value).commit();
    }

    public static void saveSettings(Context context, String key, long value) {
        getSettings(context).edit().putLong(key, value).commit();
    }
}
