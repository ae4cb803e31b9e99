/*
 * A lazily created single instance that opens the system installer for a given file.
 */
package com.nornezo.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ApkControlHelper {
    private static ApkControlHelper instance;
    private final Context mContext;

    private ApkControlHelper(Context context) {
        // Uses the application context, so the long-lived instance holds no activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized ApkControlHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ApkControlHelper(context);
        }
        return instance;
    }

    /**
     * Opens the system installer for the APK at path; the user confirms there.
     */
    public void install(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Required because the activity is started from the application context rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
