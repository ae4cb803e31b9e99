/*
 * Opens the xUtils database named DB_NAME on first use and then returns that same handle.
 */
package com.nornezo.common.utils;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * The app's one database (favourites, downloads, play history).
 */
public class DataBaseHelper {
    public static final String DB_NAME = "hdnews.db";

    private static DbUtils dbUtils;

    public static synchronized DbUtils getInstance(Context context) {
        if (dbUtils == null) {
            // Uses the application context, so the shared handle doesn't keep an activity alive.
            dbUtils = DbUtils.create(context.getApplicationContext(), DB_NAME);
        }
        return dbUtils;
    }
}
