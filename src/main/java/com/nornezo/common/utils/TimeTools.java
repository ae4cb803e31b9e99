package com.nornezo.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeTools {

    /**
     * The day of the given time as yyyyMMdd, e.g. "20170315", so it can be parsed as an int.
     */
    public static String getDateLong(long time) {
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(time));
    }

    /**
     * A play position in ms as "mm:ss", or "hh:mm:ss" from one hour on.
     */
    public static String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * A time in ms given as text, as "yyyy-MM-dd"; throws NumberFormatException for other text.
     */
    public static String GetTimeStrFromMimSYMD(String timeMs) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(Long.parseLong(timeMs.trim())));
    }
}
