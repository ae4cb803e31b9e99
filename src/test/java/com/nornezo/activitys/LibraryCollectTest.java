/*
 * Robolectric tests of CollectActivity's favourites list. setUp stores two favourites through
 * AssertUtils.addFav, and each test opens the activity. The tests check the list after the sync
 * reply, with no network, and when a row is deleted before the reply arrives. The first test also
 * opens a row's detail page and exercises the select-all and delete buttons. Rows are read through
 * row(), which lays the list out first.
 */
package com.nornezo.activitys;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.lidroid.xutils.DbUtils;
import com.nornezo.R;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.hdnews.FavouritesHistoryTest;
import com.nornezo.hdnews.StandIn;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.CollectDO;
import com.nornezo.models.datas.VodDetailInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's favourites screen (activitys.CollectActivity) on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCollectTest extends StandIn {
    private Application app;
    /**
     * The same database the activity reads and deletes from, so db.count shows the activity's
     * deletes.
     */
    private DbUtils db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = DataBaseHelper.getInstance(app);
        // Both favourites are filed under this category, whose cid the detail intent later carries
        // as 600.
        CategoryDO kids = Constants.getCategory("少儿", null, null);
        // This favourite is added first but shows as row 1. The one added next, with "1", shows as
        // row 0.
        AssertUtils.addFav(db, false, kids, "0", vod("2001", "拼音乐园"), vod("2001003", "拼音乐园 第3集"), app);
        AssertUtils.addFav(db, false, kids, "1", vod("2002", "快乐数学课"), vod("2002005", "快乐数学课 第5集"), app);
    }

    @Test
    public void favouritesListSyncOpenAndDeleteAll() throws Exception {
        CollectActivity act = Robolectric.buildActivity(CollectActivity.class).setup().get();
        // The sync reply gives each row a newer episode: 2002012 at row 0 and 2001025 at row 1.
        // The wait allows up to 10 s.
        assertTrue(StandIn.waitFor(() -> "2002012".equals(act.colls.get(0).episode)
                && "2001025".equals(act.colls.get(1).episode), 10000));
        ListView list = (ListView) act.findViewById(R.id.history_listview);
        // Row 0, added with "1", shows the episode name. Row 1, added with "0", shows the
        // programme name.
        assertEquals("快乐数学课 第5集", ((TextView) row(list, 0).findViewById(R.id.local_more_item_title)).getText().toString());
        assertEquals("拼音乐园", ((TextView) row(list, 1).findViewById(R.id.local_more_item_title)).getText().toString());

        // Clicking row 1 opens the detail page for programme 2001 in its stored category.
        list.performItemClick(row(list, 1), 1, 1);
        Intent detail = StandIn.next(act);
        assertEquals(WasuDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(((AssetItem) detail.getSerializableExtra("DETAIL")).info.endsWith("/Phone/vodinfo/id/2001"));
        assertEquals("600", ((CategoryDO) detail.getSerializableExtra("DATA")).cid);

        act.findViewById(R.id.edit).performClick();
        Button all = (Button) act.findViewById(R.id.btn_select_all);
        // Two clicks select all and then none, so the button reads "全选" again and the delete that
        // follows removes nothing.
        all.performClick();
        all.performClick();
        assertEquals("全选", all.getText().toString());
        act.findViewById(R.id.btn_select_delete).performClick();
        assertEquals(2, db.count(CollectDO.class));
        // After a single select-all, the delete empties the table and the empty view appears.
        all.performClick();
        act.findViewById(R.id.btn_select_delete).performClick();
        assertEquals(0, db.count(CollectDO.class));
        assertEquals(View.VISIBLE, act.findViewById(R.id.all_none).getVisibility());
    }

    @Test
    public void failedSyncLeavesListIntact() throws Exception {
        // The activity sees no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CollectActivity act = Robolectric.buildActivity(CollectActivity.class).setup().get();
        // The condition is never true, so this only lets 300 ms pass in case a reply arrives.
        StandIn.waitFor(() -> false, 300);
        // Without a sync, the row keeps the episode id exactly as addFav stored it.
        assertEquals("zhj2001003", act.colls.get(1).episode);
        assertEquals(2, ((ListView) act.findViewById(R.id.history_listview)).getAdapter().getCount());
    }

    @Test
    public void rowDeletedBeforeTheSyncReplyLeavesTheOtherItsEpisode() throws Exception {
        // The newest row is deleted while the sync request waits in the held queue.
        RequestQueue queue = FavouritesHistoryTest.heldQueue(app);
        CollectActivity act = Robolectric.buildActivity(CollectActivity.class).setup().get();
        ListView list = (ListView) act.findViewById(R.id.history_listview);
        act.findViewById(R.id.edit).performClick();
        row(list, 0).findViewById(R.id.local_more_item_check).performClick();
        act.findViewById(R.id.btn_select_delete).performClick();
        // Releasing the queue only now means the sync reply arrives after the delete.
        queue.start();
        // The remaining row, now at index 0, still takes its new episode, and the deleted row does
        // not come back.
        assertTrue(StandIn.waitFor(() -> "2001025".equals(act.colls.get(0).episode), 10000));
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Builds a programme whose picture and related-list URLs embed its id. The other constructor
     * arguments are null and false.
     */
    private static VodDetailInfo vod(String id, String name) throws Exception {
        return new VodDetailInfo(new JSONObject().put("name", name).put("pic", "http://api.example/pic/" + id + ".jpg")
                .put("related", "http://clientapi.example/Phone/relatedVod/id/" + id), null, false);
    }

    /**
     * A ListView only creates child views after layout, so it is first measured and laid out at
     * 480 by 1600 px. i is an adapter position, which is turned into a child index.
     */
    private static View row(ListView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }
}
