package com.nornezo.common.count;

import android.content.Context;

import com.nornezo.common.utils.LogUtil;

/**
 * Start-up count. No counting service is at hand, so the count is only logged.
 */
public class CountHelper {
    private static final String TAG = "CountHelper";
    private static CountHelper instance;

    private CountHelper(Context context) {
    }

    public static synchronized CountHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CountHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void sendCount(boolean isWifi) {
        LogUtil.d(TAG, "sendCount isWifi=" + isWifi);
    }
}
