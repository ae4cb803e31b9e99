/*
 * Shows toasts: showToast uses the short duration and TostMsg the long one.
 */
package com.nornezo.common.utils;

import android.content.Context;
import android.widget.Toast;

public class ShowMessage {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void TostMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
