/*
 * Wraps android.util.Log so that every call does nothing while isDebug is false; the methods
 * without a tag argument use the fixed tag "LogUtil".
 */
package com.nornezo.common.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "LogUtil";

    /**
     * Public and changeable at run time; setting it to false silences all methods here.
     */
    public static boolean isDebug = true;

    public static void i(String msg) {
        if (isDebug) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        if (isDebug) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
