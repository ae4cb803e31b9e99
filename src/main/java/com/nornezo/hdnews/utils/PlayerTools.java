package com.nornezo.hdnews.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.WindowManager;

/**
 * 播放器工具
 */
public class PlayerTools {

    /**
     * 播放地址是否有效: not null and not blank.
     */
    public static boolean isInputTextValid(String text) {
        return text != null && !TextUtils.isEmpty(text.trim());
    }

    /**
     * 控制屏幕常亮: keeps the screen on while playing, and lets it go off again otherwise.
     */
    public static void controlBackLight(Activity activity, boolean keepOn) {
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
