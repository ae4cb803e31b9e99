/*
 * Shows short or long toasts; the overloads without a Context read MyApplication.mContext at the
 * time of the call.
 */
package com.nornezo.hdnews.utils;

import android.content.Context;
import android.widget.Toast;

import com.nornezo.hdnews.MyApplication;

/**
 * 提示信息. Calls without a Context use the application's.
 */
public class ShowMessage {

    public static void showToast(String msg) {
        showToast(MyApplication.mContext, msg);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike showToast, this shows for LENGTH_LONG.
     */
    public static void TostMsg(String msg) {
        Toast.makeText(MyApplication.mContext, msg, Toast.LENGTH_LONG).show();
    }
}
