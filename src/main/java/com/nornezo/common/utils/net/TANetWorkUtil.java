/*
 * Reads the active network from ConnectivityManager and reports whether it is available, whether
 * it is connected, and what kind it is. All three public checks go through getActiveNetworkInfo,
 * so a missing service or no active network gives false or noneNet.
 */
package com.nornezo.common.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class TANetWorkUtil {

    public enum netType {
        wifi, CMNET, CMWAP, noneNet
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the system service is missing or there is no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isAvailable();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * wifi, CMNET / CMWAP for mobile data (by the APN name), or noneNet.
     */
    public static netType getAPNType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return netType.noneNet;
        }
        // Checked before the extra info, so Wi-Fi never maps to CMWAP or CMNET, while any other
        // connected type, ethernet included, does.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return netType.wifi;
        }
        String extraInfo = info.getExtraInfo();
        // Extra info containing "wap" in any letter case, for example "cmwap", gives CMWAP; null
        // or any other text falls through to CMNET.
        if (extraInfo != null && extraInfo.toLowerCase().contains("wap")) {
            return netType.CMWAP;
        }
        return netType.CMNET;
    }
}
