package com.nornezo.hdnews.utils;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * 统计
 */
public class StatisticsTools {

    /**
     * Page report for the Pgyer service, which this build does not link; nothing is sent.
     */
    public static void sendPgy(Activity activity) {
    }

    /**
     * 自定义事件
     */
    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }
}
