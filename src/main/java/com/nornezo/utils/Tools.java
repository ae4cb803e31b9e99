/*
 * Keeps a key and its save time in private shared preferences, tells whether the key must be
 * fetched again, and appends it with content ids to a stream URL. saveKey writes both values, and
 * isUpdateKey and getUrl read them back from the same preferences file.
 */
package com.nornezo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Tools {
    private static final String FILE_NAME = "play_key";
    private static final String KEY = "safe_key";
    private static final String KEY_TIME = "safe_key_time";
    /** A saved key is fetched again after one day. */
    private static final long KEY_PERIOD = 24L * 60 * 60 * 1000;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the trimmed key and the current time in one commit, which writes synchronously. A
     * null key throws.
     */
    public static void saveKey(Context context, String key) {
        getPrefs(context).edit()
                .putString(KEY, key.trim())
                .putLong(KEY_TIME, System.currentTimeMillis())
                .commit();
    }

    public static boolean isUpdateKey(Context context) {
        SharedPreferences sp = getPrefs(context);
        // An empty or missing saved key always needs a fetch.
        if (StringUtils.isEmpty(sp.getString(KEY, ""))) {
            return true;
        }
        // A key saved 25 hours ago gives an age of 90,000,000 ms, which is above 86,400,000, so
        // the key is stale. A negative age means the saved time is ahead of the clock, and that
        // also counts as stale.
        long age = System.currentTimeMillis() - sp.getLong(KEY_TIME, 0L);
        return age < 0 || age > KEY_PERIOD;
    }

    /**
     * The stream url: playId with the ids and the saved key as query parameters, e.g.
     * "http://vod.example/media/1.mp4?cid=600&aid=&vid=12&extra=play&key=abc".
     */
    public static String getUrl(Context context, String cateId, String albumId, String videoId, String playId,
                                String extra, boolean isHistory) {
        StringBuilder url = new StringBuilder(playId);
        // Joins with & when playId already has a query, and otherwise starts one with ?. playId
        // must not be null.
        url.append(playId.indexOf('?') >= 0 ? '&' : '?');
        url.append("cid=").append(encode(cateId));
        url.append("&aid=").append(encode(albumId));
        url.append("&vid=").append(encode(videoId));
        url.append("&extra=").append(encode(extra));
        // With no saved key the parameter is sent empty, as key=.
        url.append("&key=").append(encode(getPrefs(context).getString(KEY, "")));
        return url.toString();
    }

    /**
     * Null becomes an empty value. UTF-8 is always supported in Java, so the catch only satisfies
     * the checked exception.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
