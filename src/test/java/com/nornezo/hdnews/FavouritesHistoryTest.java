/*
 * Drives CollectActivity and PlayHistoryActivity under Robolectric against the server that StandIn
 * runs. Before each screen is built, the test seeds favourites with AssertUtils.addFav and plays
 * with AssertUtils.addHistory into the shared DbUtils database. Each test polls StandIn.waitFor
 * until the screen's sync has replaced the stored episode ids (2001003 becomes 2001025, 2002005
 * becomes 2002012). It then checks the rows, the Intent that StandIn.next reports for a tap, and
 * the database after edit-mode deletes. heldQueue stops the app's Volley queue so a sync can be
 * delayed until rows are gone; vod, row and text build titles and read laid-out rows.
 */
package com.nornezo.hdnews;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.nornezo.common.request.Request;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.CollectDO;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.PlayHistoryDO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites (CollectActivity) and play history (PlayHistoryActivity) on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesHistoryTest extends StandIn {
    /**
     * Robolectric application of the current run, passed to the database helper, to addFav and to
     * the connectivity service lookup.
     */
    private Application app;
    /**
     * Database both screens list from; what the tests seed here is what the activities show and
     * sync.
     */
    private DbUtils db;
    /**
     * Category looked up by name with both other arguments null, used for most addFav calls.
     */
    private CategoryDO kids;

    /**
     * Runs before each test, so each test starts from a fresh application, database helper
     * instance and category lookup.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = DataBaseHelper.getInstance(app);
        kids = Constants.getCategory("少儿", null, null);
    }

    @Test
    public void favouritesListSyncOpenAndDelete() throws Exception {
        // A charged category (isCharge 1, cid 600); favourites added with it show the VIP badge,
        // those under the kids category do not.
        CategoryDO charged = new CategoryDO();
        charged.cid = "600";
        charged.isCharge = 1;
        // Favoured on the detail page at episode 3 of series 2001, then in the player at episode 5 of 2002.
        AssertUtils.addFav(db, false, kids, "0", vod("2001", "拼音乐园"), vod("2001003", "拼音乐园 第3集"), app);
        // Added second, so it is listed first once the screen sorts its favourites: colls index 0
        // is series 2002 and index 1 is 2001.
        AssertUtils.addFav(db, false, charged, "1", vod("2002", "快乐数学课"), vod("2002005", "快乐数学课 第5集"), app);

        // setup() runs create, start and resume, which starts the sync; its reply arrives
        // asynchronously, so the episodes are checked by polling.
        CollectActivity act = Robolectric.buildActivity(CollectActivity.class).setup().get();
        // Polls for up to 10 s until both rows carry the server's newer episode ids instead of the
        // stored 2002005 and 2001003.
        assertTrue(StandIn.waitFor(() -> "2002012".equals(act.colls.get(0).episode)
                && "2001025".equals(act.colls.get(1).episode), 10000));
        ListView list = (ListView) act.findViewById(R.id.history_listview);
        // Row 0 shows the favoured episode's name, row 1 the series name, as each was stored by
        // addFav.
        assertEquals("快乐数学课 第5集", text(row(list, 0), R.id.local_more_item_title));
        assertEquals("拼音乐园", text(row(list, 1), R.id.local_more_item_title));
        // Only the row added under the charged category shows imgv_vip; the kids row hides it as
        // GONE.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imgv_vip).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.imgv_vip).getVisibility());

        // Row 0 was added with "1" and opens the player; row 1 was added with "0" and opens the
        // detail page, each carrying the synced episode id.
        list.performItemClick(row(list, 0), 0, 0);
        Intent player = StandIn.next(act);
        assertEquals(WasuDetailPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The vodinfo URL ends in the series id 2002, and sid carries the synced episode 2002012,
        // not the favoured 2002005.
        assertEquals("http://api.example/Phone/vodinfo/id/2002", player.getStringExtra("url"));
        assertEquals("2002012", player.getStringExtra("sid"));
        list.performItemClick(row(list, 1), 1, 1);
        Intent detail = StandIn.next(act);
        assertEquals(WasuDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://api.example/Phone/vodinfo/id/2001", ((AssetItem) detail.getSerializableExtra("DETAIL")).info);
        // The detail Intent carries an AssetItem with the series vodinfo URL, a CategoryDO whose
        // cid is 600, and the synced episode as mSelectId.
        assertEquals("600", ((CategoryDO) detail.getSerializableExtra("DATA")).cid);
        assertEquals("2001025", detail.getStringExtra("mSelectId"));

        // Edit mode, tick row 0, delete: the adapter drops to one row and the table keeps only
        // series 2001.
        act.findViewById(R.id.edit).performClick();
        row(list, 0).findViewById(R.id.local_more_item_check).performClick();
        act.findViewById(R.id.btn_select_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2001", ((CollectDO) db.findFirst(CollectDO.class)).cid);
        assertEquals(1, db.count(CollectDO.class));
    }

    @Test
    public void historyListSyncOpenDeleteAndEmpty() throws Exception {
        // Position 150000 of duration 600000 is a quarter, shown later as 观看至25%.
        AssertUtils.addHistory(db, "拼音乐园 第3集", null, "2001", "2001003", 600000, 150000);
        // Keeps the two additions apart in time so the second is the newer one and is listed
        // first.
        Thread.sleep(5);
        // Position equals duration, so this row reads 已看完.
        AssertUtils.addHistory(db, "快乐数学课 第5集", null, "2002", "2002005", 600000, 600000);

        PlayHistoryActivity act = Robolectric.buildActivity(PlayHistoryActivity.class).setup().get();
        assertTrue(StandIn.waitFor(() -> "2002012".equals(act.histories.get(0).episode)
                && "2001025".equals(act.histories.get(1).episode), 10000));
        ListView list = (ListView) act.findViewById(R.id.history_listview);
        assertEquals("快乐数学课 第5集", text(row(list, 0), R.id.local_more_item_title));
        assertEquals("已看完", text(row(list, 0), R.id.local_more_item_text));
        assertEquals("观看至25%", text(row(list, 1), R.id.local_more_item_text));

        // A history row opens the detail page by a DETAIL_URL string and mSelectId rather than by
        // an AssetItem.
        list.performItemClick(row(list, 1), 1, 1);
        Intent detail = StandIn.next(act);
        assertEquals(WasuDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://clientapi.tvnews.example/Phone/vodinfo/id/2001", detail.getStringExtra("DETAIL_URL"));
        assertEquals("2001025", detail.getStringExtra("mSelectId"));

        // Select all then delete empties the table; the list is hidden and all_none is shown in
        // its place.
        act.findViewById(R.id.edit).performClick();
        act.findViewById(R.id.btn_select_all).performClick();
        act.findViewById(R.id.btn_select_delete).performClick();
        assertEquals(0, db.count(PlayHistoryDO.class));
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.all_none).getVisibility());
    }

    @Test
    public void favouritesKeepFiftyAndToggleOff() throws Exception {
        VodDetailInfo series = vod("2001", "拼音乐园");
        // Adds 51 favourites of one series, episodes 5001 to 5051, one more than the 50 the table
        // keeps.
        for (int i = 1; i <= 51; i++) {
            AssertUtils.addFav(db, false, kids, "1", series, vod(String.valueOf(5000 + i), "第" + i + "集"), app);
        }
        assertEquals(50, db.count(CollectDO.class));
        // The oldest favourite, 5001, is the one dropped to stay at 50.
        assertNull(db.findFirst(Selector.from(CollectDO.class).where("episode", "=", "5001")));

        VodDetailInfo episode = vod("5051", "第51集");
        // addFav with true on an existing favourite removes it and returns false.
        assertTrue(AssertUtils.isFavor(db, series, episode));
        assertFalse(AssertUtils.addFav(db, true, kids, "1", series, episode, app));
        assertFalse(AssertUtils.isFavor(db, series, episode));
        VodDetailInfo third = vod("2001003", "拼音乐园 第3集");
        // With false the favourite is added and true returned; the one-argument isFavor finds it
        // by episode alone.
        assertTrue(AssertUtils.addFav(db, false, kids, "0", series, third, app));
        assertTrue(AssertUtils.isFavor(db, third));
        assertFalse(AssertUtils.addFav(db, true, kids, "0", series, third, app));
        assertFalse(AssertUtils.isFavor(db, third));
        // 50 after the loop, minus 5051, plus third, minus third: 49.
        assertEquals(49, db.count(CollectDO.class));
    }

    @Test
    public void failedSyncLeavesListsIntact() throws Exception {
        AssertUtils.addFav(db, false, kids, "1", vod("2002", "快乐数学课"), vod("2002005", "快乐数学课 第5集"), app);
        AssertUtils.addHistory(db, "拼音乐园 第3集", null, "2001", "2001003", 600000, 150000);
        // With no active network the sync cannot succeed, and the stored episodes and row counts
        // must stay as seeded.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        CollectActivity favs = Robolectric.buildActivity(CollectActivity.class).setup().get();
        PlayHistoryActivity history = Robolectric.buildActivity(PlayHistoryActivity.class).setup().get();
        // The condition is never true, so this is a plain 300 ms wait that lets queued work run.
        StandIn.waitFor(() -> false, 300);
        assertEquals("2002005", favs.colls.get(0).episode);
        assertEquals(1, ((ListView) favs.findViewById(R.id.history_listview)).getAdapter().getCount());
        assertEquals("2001003", history.histories.get(0).episode);
        assertEquals(1, ((ListView) history.findViewById(R.id.history_listview)).getAdapter().getCount());
    }

    @Test
    public void historySyncGivesEachSeriesRowItsOwnEpisode() throws Exception {
        // Newest first: series 2001 at row 1, series 2002 at row 16, single titles without cid elsewhere.
        for (int i = 17; i >= 0; i--) {
            // i counts down from 17 and each addition is 2 ms after the last, so once the list is
            // newest first the row index equals i.
            if (i == 16) {
                AssertUtils.addHistory(db, "快乐数学课 第1集", null, "2002", "2002001", 0, 0);
            } else if (i == 1) {
                AssertUtils.addHistory(db, "拼音乐园 第3集", null, "2001", "2001003", 0, 0);
            } else {
                // Single titles carry no cid and get ids 9000+i, so only rows 1 and 16 belong to a
                // series.
                AssertUtils.addHistory(db, "影片" + i, null, null, String.valueOf(9000 + i), 0, 0);
            }
            Thread.sleep(2);
        }
        PlayHistoryActivity act = Robolectric.buildActivity(PlayHistoryActivity.class).setup().get();
        // Waits until row 1 no longer holds its stored id, then checks that each series row got
        // its own synced episode and not the other's.
        assertTrue(StandIn.waitFor(() -> !"2001003".equals(act.histories.get(1).episode), 10000));
        assertEquals("2001025", act.histories.get(1).episode);
        assertEquals("2002012", act.histories.get(16).episode);
    }

    @Test
    public void rowsDeletedBeforeTheSyncReplyLeaveTheOthersTheirEpisodes() throws Exception {
        AssertUtils.addFav(db, false, kids, "0", vod("2001", "拼音乐园"), vod("2001003", "拼音乐园 第3集"), app);
        AssertUtils.addFav(db, false, kids, "1", vod("2002", "快乐数学课"), vod("2002005", "快乐数学课 第5集"), app);
        AssertUtils.addHistory(db, "拼音乐园 第3集", null, "2001", "2001003", 600000, 150000);
        Thread.sleep(5);
        AssertUtils.addHistory(db, "快乐数学课 第5集", null, "2002", "2002005", 600000, 600000);

        // The newest row is deleted on each screen while its sync request waits in the held queue.
        RequestQueue queue = heldQueue(app);
        // Both screens are built while the queue is stopped, so each sync request is added but not
        // sent until queue.start().
        CollectActivity favs = Robolectric.buildActivity(CollectActivity.class).setup().get();
        // Deletes series 2002, the newest row, on the favourites screen before its sync reply
        // exists.
        deleteFirstRow(favs);
        PlayHistoryActivity history = Robolectric.buildActivity(PlayHistoryActivity.class).setup().get();
        deleteFirstRow(history);
        // Restarting the queue sends the held syncs, whose requests were built before the deletes.
        queue.start();
        // The surviving 2001 row, now at index 0, still gets 2001025, and the deleted row does not
        // come back.
        assertTrue(StandIn.waitFor(() -> "2001025".equals(favs.colls.get(0).episode)
                && "2001025".equals(history.histories.get(0).episode), 10000));
        assertEquals(1, ((ListView) favs.findViewById(R.id.history_listview)).getAdapter().getCount());
        assertEquals(1, ((ListView) history.findViewById(R.id.history_listview)).getAdapter().getCount());
    }

    /** The app's request queue, stopped: what is added waits until it starts again. */
    public static RequestQueue heldQueue(Application app) throws Exception {
        // Reads Request's private mQueue field by reflection from the instance Request.getInstance
        // returns for this application.
        Field field = Request.class.getDeclaredField("mQueue");
        field.setAccessible(true);
        RequestQueue queue = (RequestQueue) field.get(Request.getInstance(app));
        // RequestQueue.stop halts Volley's dispatchers; requests added afterwards stay queued
        // until start() is called.
        queue.stop();
        return queue;
    }

    /**
     * The same edit, tick and delete steps work on either screen because both layouts use these
     * ids.
     */
    private static void deleteFirstRow(android.app.Activity act) {
        ListView list = (ListView) act.findViewById(R.id.history_listview);
        act.findViewById(R.id.edit).performClick();
        row(list, 0).findViewById(R.id.local_more_item_check).performClick();
        act.findViewById(R.id.btn_select_delete).performClick();
    }

    /** A title as the vodinfo reply describes it (name, picture, related link ending in its id). */
    static VodDetailInfo vod(String id, String name) throws Exception {
        // pic and related both end in the id, so each title built here is distinct; null and false
        // fill VodDetailInfo's remaining constructor arguments.
        return new VodDetailInfo(new JSONObject().put("name", name).put("pic", "http://api.example/pic/" + id + ".jpg")
                .put("related", "http://clientapi.example/Phone/relatedVod/id/" + id), null, false);
    }

    /** The list laid out, then its row at position i. */
    static View row(ListView list, int i) {
        // Measures and lays out at 480 by 1600 px so the rows exist as child views before one is
        // read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // getChildAt indexes only the visible children, hence the offset by the first visible
        // position.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        // The view with that id must be a TextView inside the row, or the cast fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
