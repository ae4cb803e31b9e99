// Stand-in for the buried-point analytics agent: no analytics service is reached; events are only logged.
package com.android.buriedpoint.api;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static String sTicketId;

    public static void onFolderClick(Context context, String id, String name, String extra) {
        log("onFolderClick", id, name, extra);
    }

    public static void onAppPageLevel(Context context, String page, int column, int index, String title,
                                      String target, String md5) {
        log("onAppPageLevel", page, column, index, title, target, md5);
    }

    public static void onFolderContentClick(Context context, String a1, String a2, String a3, String a4,
                                            String a5, String a6, String a7, String a8) {
        log("onFolderContentClick", a1, a2, a3, a4, a5, a6, a7, a8);
    }

    public static void onContentPlay(Context context, String a1, String a2, String a3, String a4, String a5,
                                     String a6, String a7, String a8, String a9, String a10, String a11,
                                     String a12, String a13) {
        log("onContentPlay", a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13);
    }

    /** An id made once per process, which play events carry. */
    public static synchronized String getTicketId(Context context) {
        if (sTicketId == null) {
            sTicketId = UUID.randomUUID().toString();
        }
        return sTicketId;
    }

    private static void log(String event, Object... values) {
        Log.d(TAG, event + " " + Arrays.toString(values));
    }
}
