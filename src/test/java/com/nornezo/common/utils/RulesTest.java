/*
 * Checks helper rules against fixed input: VodDetailInfo parsing, the URL, sorting and progress
 * rules in Tools, the category lookup in Constants, and the defaults of SharedPreferencesUtils.
 * Only the preference test needs the Robolectric application context.
 */
package com.nornezo.common.utils;

import com.nornezo.hdnews.StandIn;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.PlayUrlInfo;
import com.nornezo.models.datas.VodDetailInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on in the detail data, the category table, Tools and the preferences. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends StandIn {

    @Test
    public void detailOfAFilmAndOfASeries() throws Exception {
        VodDetailInfo film = new VodDetailInfo(new JSONObject("{\"name\":\"小熊学拼音\",\"type\":\"儿童电影\","
                + "\"related\":\"http://clientapi.example/Phone/relatedVod/id/1001\",\"playurl\":\"http://vod.example/media/1001.mp4\","
                + "\"vods\":[{\"playurl\":\"http://vod.example/media/1001.mp4?bitrate=sd\",\"bitrate\":\"标清\"},"
                + "{\"playurl\":\"http://vod.example/media/1001.mp4?bitrate=hd\",\"bitrate\":\"高清\"}],\"dramadatas\":[],\"actor\":null}"),
                "Thu, 17 Dec 2026 13:00:00 GMT", true);
        // An empty dramadatas array parses to an empty list, and a JSON null actor parses to null.
        assertTrue(film.dramadatas.isEmpty());
        assertNull(film.actor);
        // The id is the last path segment of related: ".../relatedVod/id/1001" gives "1001".
        assertEquals("1001", Tools.getVideoIdFromUrl(film.related));
        PlayUrlInfo picked = Tools.getPlayUrl(film.vods);
        // Of the two bitrates the second entry is picked. With only one entry that entry is
        // returned, and an empty list gives null.
        assertEquals("高清", picked.bitrate);
        assertEquals("标清", Tools.getPlayUrl(film.vods.subList(0, 1)).bitrate);
        assertNull(Tools.getPlayUrl(film.vods.subList(0, 0)));

        VodDetailInfo series = new VodDetailInfo(new JSONObject("{\"name\":\"拼音乐园\",\"type\":\"动漫\",\"dramadatas\":["
                + "{\"episode_no\":\"10\",\"episodeid\":\"2001010\"},{\"episode_no\":\"2\",\"episodeid\":\"2001002\"},"
                + "{\"episode_no\":\"1\",\"episodeid\":\"2001001\"}]}"), null, true);
        // Episodes arrive as 10, 2, 1 and are ordered by numeric episode number, giving 1, 2, 10;
        // a text sort would put 10 before 2.
        assertEquals(Arrays.asList("2001001", "2001002", "2001010"), Arrays.asList(series.dramadatas.get(0).episodeid,
                series.dramadatas.get(1).episodeid, series.dramadatas.get(2).episodeid));
        // With false the order is reversed, so episode 10 comes first.
        Tools.sortDramadatas(series.dramadatas, false);
        assertEquals("2001010", series.dramadatas.get(0).episodeid);
    }

    @Test
    public void watchedShareAndCategories() {
        // 15000 of 60000 ms is 25 percent.
        assertEquals("观看至25%", Tools.playPresent(60000, 15000));
        assertFalse(Tools.isPlayFinish(60000, 49000));
        // The finish line lies above 49000 and at most 50000 ms of a 60000 ms video; at or past it
        // the label reports the video as finished.
        assertTrue(Tools.isPlayFinish(60000, 50000));
        assertEquals("已看完", Tools.playPresent(60000, 50000));
        // A zero duration yields 0 percent.
        assertEquals("观看至0%", Tools.playPresent(0, 0));
        assertEquals("", Tools.getVideoIdFromUrl(null));

        CategoryDO kids = Constants.getCategory("少儿", null, null);
        assertEquals("600", kids.cid);
        // Looking up by cid returns a category equal to the one found by name.
        assertEquals(kids, Constants.getCategory(null, "600", null));
        assertNull(Constants.getCategory("资讯", null, null));
    }

    @Test
    public void preferencesGiveEmptyForAnAbsentKey() {
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        // An absent key reads as an empty string, while the static get returns the caller's
        // default instead.
        assertEquals("", prefs.get("never_written"));
        prefs.put("isFirstIn", "FALSE");
        assertEquals("FALSE", prefs.get("isFirstIn"));
        assertTrue(prefs.contains("isFirstIn"));
        assertEquals("fallback", SharedPreferencesUtils.get(RuntimeEnvironment.getApplication(), "never_written", "fallback"));
    }
}
