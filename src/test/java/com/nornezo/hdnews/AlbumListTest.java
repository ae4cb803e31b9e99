/*
 * Opens the album list and column screens against the server data and checks titles, rows, taps
 * and error handling. album builds the list screen from one extra and waits until the list has an
 * adapter or a toast appears, so it returns once loading settles on either path. Taps are checked
 * through the intent that StandIn.next reports as started, with null meaning nothing was started.
 */
package com.nornezo.hdnews;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album list (by category name or url) and the column page, on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class AlbumListTest extends StandIn {
    private static final String API = "http://api.example";

    private static AssertListActivity album(String key, String value) throws Exception {
        AssertListActivity activity = Robolectric.buildActivity(AssertListActivity.class,
                new Intent().putExtra(key, value)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_assert_list);
        // The wait's result is not asserted, because the error cases end on the toast and never
        // get an adapter.
        StandIn.waitFor(() -> list.getAdapter() != null || ShadowToast.getLatestToast() != null, 10000);
        return activity;
    }

    @Test
    public void albumByCategoryOpensTheDetail() throws Exception {
        AssertListActivity activity = album("CATEGORY", "拼音");
        ListView list = (ListView) activity.findViewById(R.id.lv_assert_list);
        assertEquals("拼音", ((TextView) activity.findViewById(R.id.tv_title_top)).getText().toString());
        // header, four rows of album 9705382, footer
        assertEquals(6, list.getAdapter().getCount());
        // Position 0 is the header row, which holds the album description.
        TextView desc = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_desc_assert);
        assertEquals("声母韵母，轻松学拼音", desc.getText().toString());
        // A tap on the description row opens nothing.
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (10, 10) land on the header. The one-second idle lets
        // any click handling run before the test checks that nothing was started.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(StandIn.next(activity));

        // Position 2 is the first album item; its detail URL, id 1001, is built on the API base.
        list.performItemClick(null, 2, 2);
        Intent next = StandIn.next(activity);
        assertEquals(WasuDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(API + "/Phone/vodinfo/id/1001", next.getStringExtra("DETAIL_URL"));
    }

    @Test
    public void albumByUrlTakesItsCidAndStripsTheWallPrefix() throws Exception {
        // The screen takes its cid, 9705391, from the URL's last segment.
        AssertListActivity activity = album("url", API + "/Child/listed/cid/9705391");
        ListView list = (ListView) activity.findViewById(R.id.lv_assert_list);
        assertEquals("数学王国", ((TextView) activity.findViewById(R.id.tv_title_top)).getText().toString());
        View header = list.getAdapter().getView(0, null, list);
        // This album's header hides its description view.
        assertEquals(View.GONE, header.findViewById(R.id.tv_desc_assert).getVisibility());
        // Here position 1 opens item 1002.
        list.performItemClick(null, 1, 1);
        assertEquals(API + "/Phone/vodinfo/id/1002", StandIn.next(activity).getStringExtra("DETAIL_URL"));
    }

    @Test
    public void unknownAlbumShowsTheLoadingError() throws Exception {
        AssertListActivity activity = album("url", API + "/Child/listed/cid/404");
        assertEquals(activity.getString(R.string.data_loading_error), ShadowToast.getTextOfLatestToast());
        // After a failed load the empty view shows and no adapter is set.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertNull(((ListView) activity.findViewById(R.id.lv_assert_list)).getAdapter());
    }

    @Test
    public void columnPageShowsItsTitleAndFourHotspots() throws Exception {
        ColumnListActivity activity = Robolectric.buildActivity(ColumnListActivity.class, new Intent()
                .putExtra("info", API + "/Child/listed/cid/9705401")
                .putExtra("icon", API + "/pic/column/9705401_bg.jpg")).setup().get();
        TextView title = (TextView) activity.findViewById(R.id.tv_title_top);
        // Waits on the title because the column data arrives after setup.
        assertTrue(StandIn.waitFor(() -> title.getText().length() > 0, 10000));
        assertEquals("新片抢先看", title.getText().toString());

        int[] spots = {R.id.iv_column_1, R.id.iv_column_2, R.id.iv_column_3, R.id.iv_column_4};
        // Tile i opens the detail of ids[i], in the order of spots.
        String[] ids = {"2001", "1006", "2004", "1003"};
        for (int i = 0; i < spots.length; i++) {
            activity.findViewById(spots[i]).performClick();
            Intent next = StandIn.next(activity);
            assertEquals(WasuDetailActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(API + "/Phone/vodinfo/id/" + ids[i], next.getStringExtra("DETAIL_URL"));
        }
    }

    @Test
    public void emptyAlbumEndsItsRefresh() throws Exception {
        AssertListActivity activity = album("url", API + "/Child/listed/cid/9705399");
        assertEquals(activity.getString(R.string.data_loading_error), ShadowToast.getTextOfLatestToast());
        // An album with no items still shows the loading error, and a pull to refresh on its frame
        // must be reported as finished.
        assertTrue(StandIn.pull((PtrFrameLayout) activity.findViewById(R.id.ptr_assert_list), () -> true));
    }

    @Test
    public void columnTilesOpenNothingBeforeTheirData() throws Exception {
        ColumnListActivity activity = Robolectric.buildActivity(ColumnListActivity.class, new Intent()
                .putExtra("info", API + "/Child/listed/cid/404")).setup().get();
        // while the first load runs, and after it failed
        activity.findViewById(R.id.iv_column_1).performClick();
        // The toast marks the failed load before the second tile is clicked.
        assertTrue(StandIn.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
        activity.findViewById(R.id.iv_column_2).performClick();
        // Neither tile started a screen, since the column data never arrived.
        assertNull(StandIn.next(activity));
    }
}
