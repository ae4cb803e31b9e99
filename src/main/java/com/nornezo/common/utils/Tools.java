package com.nornezo.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.nornezo.common.WasuPlayUtil;
import com.nornezo.models.datas.AssetDramaItem;
import com.nornezo.models.datas.PlayUrlInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Tools {
    /** The definition picked by default, as the player's definition button starts. */
    private static final String DEFAULT_BITRATE = "高清";
    /** A position this close to the end (ms) counts as watched to the end. */
    private static final long FINISH_MARGIN = 10 * 1000;

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isLogin(Context context) {
        return !StringUtils.isEmpty(SharedPreferencesUtils.getInstance(context).get("USERID"));
    }

    /**
     * The text after the last '/', e.g. ".../vodinfo/id/12345" gives "12345"; "" for null.
     */
    public static String getVideoIdFromUrl(String url) {
        if (url == null) {
            return "";
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static boolean isPlayFinish(long duration, long current) {
        return duration > 0 && current >= duration - FINISH_MARGIN;
    }

    /**
     * How far a title was watched, for the history list.
     */
    public static String playPresent(long duration, long current) {
        if (isPlayFinish(duration, current)) {
            return "已看完";
        }
        int percent = duration > 0 ? (int) (current * 100 / duration) : 0;
        return "观看至" + percent + "%";
    }

    /**
     * Sorts the episodes by episode number (numerically where both are numbers).
     */
    public static List<AssetDramaItem> sortDramadatas(List<AssetDramaItem> list, final boolean asc) {
        if (list == null) {
            return null;
        }
        Collections.sort(list, new Comparator<AssetDramaItem>() {
            @Override
            public int compare(AssetDramaItem lhs, AssetDramaItem rhs) {
                int result = compareEpisodeNo(lhs.episode_no, rhs.episode_no);
                return asc ? result : -result;
            }
        });
        return list;
    }

    private static int compareEpisodeNo(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return Long.valueOf(Long.parseLong(a.trim())).compareTo(Long.parseLong(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * The entry with the default definition, else the first one; null for an empty list.
     */
    public static PlayUrlInfo getPlayUrl(List<PlayUrlInfo> vods) {
        if (vods == null || vods.isEmpty()) {
            return null;
        }
        for (PlayUrlInfo info : vods) {
            if (DEFAULT_BITRATE.equals(info.bitrate)) {
                return info;
            }
        }
        return vods.get(0);
    }

    /**
     * Turns a play url from the detail data into the url that is streamed or downloaded.
     */
    public static String getPlayUrl(Context context, String playUrl, boolean isLive, String name, String cateId,
                                     String videoId, boolean forDownload) {
        return WasuPlayUtil.getInstance(context).getRealPlayUrl(cateId, null, videoId, playUrl,
                forDownload ? "download" : "play", true);
    }
}
