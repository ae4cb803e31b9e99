/*
 * Robolectric tests that drive AssertListActivity, the category grid, and WasuDetailActivity, the
 * detail page, against the server that the StandIn base class controls. Grid tests reach each
 * tab's LoadMoreGridView through the pager fragment, load the next page by scrolling to the end,
 * and refresh by pulling the PtrFrameLayout. Detail tests check which fragment a film, series or
 * variety title gets, the play intent for VodPlayerActivity, the favourite toggle and the download
 * picker. StandIn.stop and start take the server down and bring it back to cover failed pages, and
 * the waitFor helpers poll with a time limit.
 */
package com.nornezo.activitys;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.nornezo.R;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.widgets.LoadMoreGridView;
import com.nornezo.fragments.FilmDetailFragment;
import com.nornezo.fragments.TVDetailFragment;
import com.nornezo.fragments.VarietyDetaiLFragment;
import com.nornezo.hdnews.DetailTest;
import com.nornezo.hdnews.StandIn;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.CollectDO;
import com.nornezo.models.item.PlayHistoryDO;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's category grid (time and hot tabs, paging, refresh, fee list) and its detail page. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDetailTest extends StandIn {

    /**
     * show_type is 2 for every category built here. isCharge 1 makes the grid load the fee list,
     * as chargedCategoryLoadsTheFeeList shows.
     */
    private static CategoryDO category(String cid, String name, int isCharge) {
        CategoryDO category = new CategoryDO();
        category.cid = cid;
        category.name = name;
        category.show_type = 2;
        category.isCharge = isCharge;
        return category;
    }

    private static AssertListActivity grid(CategoryDO category) {
        // The activity reads the category and its display name from these extras, and setup() runs
        // it to the resumed state.
        return Robolectric.buildActivity(AssertListActivity.class, new Intent()
                .putExtra("CATEGORY", category).putExtra("name", category.name)).setup().get();
    }

    /** The grid of tab 0 (time) or 1 (hot), once it holds data. */
    private static LoadMoreGridView tab(AssertListActivity activity, int index) throws Exception {
        // The pager fragment sits in content_assert, and each tab's list fragment holds the grid.
        Fragment pagers = activity.getSupportFragmentManager().findFragmentById(R.id.content_assert);
        ViewPager pager = (ViewPager) pagers.getView().findViewById(R.id.pager);
        Fragment list = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index);
        LoadMoreGridView grid = (LoadMoreGridView) list.getView().findViewById(R.id.grid_series);
        // Fails the test if no rows arrive within 10 s.
        assertTrue(StandIn.waitFor(() -> grid.getAdapter() != null && grid.getCount() > 0, 10000));
        return grid;
    }

    private static String titleAt(AdapterView<?> grid, int position) {
        // Grid items are AssetItem objects.
        return ((AssetItem) grid.getItemAtPosition(position)).title;
    }

    private static void scrollToEnd(LoadMoreGridView grid) throws Exception {
        // Selecting the last item scrolls it into view, and the wait allows 2 s for that.
        grid.setSelection(grid.getCount() - 1);
        StandIn.waitFor(() -> grid.getLastVisiblePosition() == grid.getCount() - 1, 2000);
        // Reporting an idle scroll at the end is what makes the grid ask for the next page.
        grid.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static WasuDetailActivity detail(Intent intent) throws Exception {
        WasuDetailActivity activity = Robolectric.buildActivity(WasuDetailActivity.class, intent).setup().get();
        // A non-empty title marks the detail as loaded. On timeout the activity is returned
        // anyway.
        StandIn.waitFor(() -> title(activity).length() > 0, 10000);
        return activity;
    }

    private static String title(WasuDetailActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title_tv)).getText().toString();
    }

    private static Fragment shown(WasuDetailActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameDetail);
    }

    /**
     * Polls StandIn.next for up to 10 s and returns null on timeout. The one-element array lets
     * the lambda store the intent it finds.
     */
    private static Intent started(WasuDetailActivity activity) throws Exception {
        final Intent[] next = new Intent[1];
        StandIn.waitFor(() -> (next[0] = StandIn.next(activity)) != null, 10000);
        return next[0];
    }

    @Test
    public void categoryGridShowsTimeAndHotTabsAndOpensTheDetail() throws Exception {
        AssertListActivity activity = grid(category("600", "少儿", 0));
        assertEquals("少儿", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        LoadMoreGridView time = tab(activity, 0);
        LoadMoreGridView hot = tab(activity, 1);
        // The first page holds 18 items.
        assertEquals(18, time.getCount());
        assertEquals("好习惯小卫士", titleAt(time, 2));
        // The two tabs put different titles at the same position, so each orders the category
        // differently.
        assertEquals("快乐数学课", titleAt(hot, 2));

        // The second tab label switches the pager to page 1.
        activity.findViewById(R.id.tv_tab2).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // Clicking the first cell of the time tab opens the detail with the category as DATA and
        // the item as DETAIL.
        time.performItemClick(null, 0, 0);
        Intent next = StandIn.next(activity);
        assertEquals(WasuDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("600", ((CategoryDO) next.getSerializableExtra("DATA")).cid);
        assertEquals("拼音乐园", ((AssetItem) next.getSerializableExtra("DETAIL")).title);
    }

    @Test
    public void pagingAppendsUntilTheLastPageAndRefreshStartsOver() throws Exception {
        AssertListActivity activity = grid(category("600", "少儿", 0));
        LoadMoreGridView time = tab(activity, 0);
        assertEquals(18, time.getCount());

        scrollToEnd(time);
        // Scrolling to the end after the first page adds the single item of page two, at index 18.
        assertTrue(StandIn.waitFor(() -> time.getCount() == 19, 10000));
        assertEquals("小熊的生日", titleAt(time, 18));
        // past the last page the grid keeps what it has
        scrollToEnd(time);
        // Lets 1.5 s pass so that any further load would have time to change the count.
        StandIn.waitFor(() -> false, 1500);
        assertEquals(19, time.getCount());

        // Pull to refresh must bring the grid back to the first page's 18 items.
        assertTrue(StandIn.pull((PtrFrameLayout) activity.findViewById(R.id.rotate_header_grid_view_frame), () -> time.getCount() == 18));
        assertEquals(18, time.getCount());
        assertEquals("拼音乐园", titleAt(time, 0));
    }

    @Test
    public void chargedCategoryLoadsTheFeeList() throws Exception {
        LoadMoreGridView time = tab(grid(category("21", "动漫电视剧", 1)), 0);
        // The fee list holds 3 titles.
        assertEquals(3, time.getCount());
        assertEquals("拼音乐园", titleAt(time, 0));
    }

    @Test
    public void filmPlaysInTheVodPlayerAndTogglesItsFavourite() throws Exception {
        AssetItem item = new AssetItem();
        item.info = "http://clientapi.example/Phone/vodinfo/id/1004";
        WasuDetailActivity activity = detail(new Intent()
                .putExtra("DATA", category("600", "少儿", 0)).putExtra("DETAIL", item));
        assertEquals("月亮上的兔子", title(activity));
        // A film gets FilmDetailFragment.
        assertTrue(shown(activity) instanceof FilmDetailFragment);

        activity.findViewById(R.id.btnPlay_tv).performClick();
        Intent play = StandIn.next(activity);
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("URL").startsWith("http://vod.example/media/1004.mp4"));
        // The film's history row is keyed by its own id.
        ActivityController<VodPlayerActivity> player = Robolectric.buildActivity(VodPlayerActivity.class, play).setup();
        Selector history = Selector.from(PlayHistoryDO.class).where("episode", "=", "1004").and("cid", "=", "1004");
        assertTrue(StandIn.waitFor(() -> DataBaseHelper.getInstance(activity).findFirst(history) != null, 10000));
        // The player is torn down before the favourite checks.
        player.pause().stop().destroy();

        ImageView fav = (ImageView) activity.findViewById(R.id.iv_collect);
        Selector row = Selector.from(CollectDO.class).where("episode", "=", "1004");
        // Each click toggles both the row and the icon: collect_p while the row exists and
        // collect_n once it is gone.
        fav.performClick();
        assertNotNull(DataBaseHelper.getInstance(activity).findFirst(row));
        assertEquals(R.mipmap.collect_p, shadowOf(fav.getDrawable()).getCreatedFromResId());
        fav.performClick();
        assertNull(DataBaseHelper.getInstance(activity).findFirst(row));
        assertEquals(R.mipmap.collect_n, shadowOf(fav.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void seriesPlaysThePickedEpisodeAndOpensTheEpisodePicker() throws Exception {
        AssetItem item = new AssetItem();
        item.info = "http://clientapi.example/Phone/vodinfo/id/2002";
        WasuDetailActivity activity = detail(new Intent()
                .putExtra("DATA", category("21", "动漫电视剧", 0)).putExtra("DETAIL", item));
        // A series gets TVDetailFragment, with 12 episode cells.
        assertTrue(shown(activity) instanceof TVDetailFragment);
        AdapterView<?> episodes = (AdapterView<?>) shown(activity).getView().findViewById(R.id.series_detail_episode_gridview);
        assertEquals(12, episodes.getAdapter().getCount());
        // The page loads its first episode as it opens; that load ends before an episode is picked.
        assertEquals("2002001", DetailTest.play(activity).getStringExtra("mSelectId"));

        // Position 4 is the fifth cell, so episode 2002005 is played.
        episodes.performItemClick(null, 4, 4);
        // The new play intent is polled for instead of being read at once.
        Intent play = started(activity);
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("2002005", play.getStringExtra("mSelectId"));
        assertTrue(play.getStringExtra("URL"), play.getStringExtra("URL").startsWith("http://vod.example/media/2002005.mp4"));

        // External storage is reported as mounted before the download button is clicked, and the
        // picker then gets the programme id 2002 as pid.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.btnDown_tv).performClick();
        Intent picker = StandIn.next(activity);
        assertEquals(TvDownloadActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("2002", picker.getStringExtra("pid"));
    }

    @Test
    public void varietyCellOpensItsMonthTabsAndTheVarietyPicker() throws Exception {
        // Category 37's first cell is opened through the grid rather than through a built intent.
        AssertListActivity list = grid(category("37", "综艺", 0));
        tab(list, 0).performItemClick(null, 0, 0);
        WasuDetailActivity activity = detail(StandIn.next(list));
        assertEquals("亲子运动会", title(activity));
        // The variety fragment can appear only after the detail loads, so the test waits for it.
        assertTrue(StandIn.waitFor(() -> shown(activity) instanceof VarietyDetaiLFragment, 10000));
        LinearLayout tabs = (LinearLayout) shown(activity).getView().findViewById(R.id.series_detail_episode_range);
        // Child 1 of the range bar holds a month label.
        assertEquals("2017-03", ((TextView) tabs.getChildAt(1)).getText().toString());
        AdapterView<?> issues = (AdapterView<?>) shown(activity).getView().findViewById(R.id.listview_detail_amuse);
        // As for a series, the page's load of its first issue ends before an issue is picked.
        assertEquals("370101", DetailTest.play(activity).getStringExtra("mSelectId"));
        // Position 1 is the second issue, 370102.
        issues.performItemClick(null, 1, 1);
        Intent play = started(activity);
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("370102", play.getStringExtra("mSelectId"));

        // The issue's favourite is kept under the programme, and reopens it from the favourites list.
        activity.findViewById(R.id.iv_collect).performClick();
        CollectDO row = DataBaseHelper.getInstance(activity).findFirst(Selector.from(CollectDO.class).where("episode", "=", "370102"));
        // The favourite is stored under the programme's cid, 3701, not under the issue's id.
        assertEquals("3701", row.cid);
        CollectActivity favourites = Robolectric.buildActivity(CollectActivity.class).setup().get();
        // Lets 300 ms pass for the favourites list to fill.
        StandIn.waitFor(() -> false, 300);
        ((AdapterView<?>) favourites.findViewById(R.id.history_listview)).performItemClick(null, 0, 0);
        WasuDetailActivity again = detail(StandIn.next(favourites));
        assertEquals("亲子运动会", title(again));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.btnDown_tv).performClick();
        Intent picker = StandIn.next(activity);
        assertEquals(VarietyDownloadActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("3701", picker.getStringExtra("pid"));
        // The picker opens as an activity, and no service is started.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void unknownTitleShowsTheLoadingError() throws Exception {
        AssetItem item = new AssetItem();
        item.info = "http://clientapi.example/Phone/vodinfo/id/9999";
        // No DATA extra is given, and the unknown id ends in the loading-error toast.
        WasuDetailActivity activity = Robolectric.buildActivity(WasuDetailActivity.class, new Intent()
                .putExtra("DETAIL", item)).setup().get();
        assertTrue(StandIn.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(activity.getString(R.string.data_loading_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridRefreshAndPagingEndOnAnEmptyOrFailedPage() throws Exception {
        // A category without titles: its refresh ends on the empty page.
        AssertListActivity empty = grid(category("999", "空", 0));
        // The condition is always true, so the pull only checks that the refresh ends.
        assertTrue(StandIn.pull((PtrFrameLayout) empty.findViewById(R.id.rotate_header_grid_view_frame), () -> true));

        AssertListActivity activity = grid(category("600", "少儿", 0));
        LoadMoreGridView time = tab(activity, 0);
        // Stops the server so that the second page fails.
        StandIn.stop();
        try {
            // A failed second page is asked for again on the next scroll.
            scrollToEnd(time);
            // Allows 3 s for the failed request to end before the server comes back.
            StandIn.waitFor(() -> false, 3000);
            StandIn.start();
            scrollToEnd(time);
            assertTrue(StandIn.waitFor(() -> time.getCount() == 19, 10000));
            // A failed refresh ends too.
            StandIn.stop();
            assertTrue(StandIn.pull((PtrFrameLayout) activity.findViewById(R.id.rotate_header_grid_view_frame), () -> true));
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void recreatedGridShowsOnePager() throws Exception {
        ActivityController<AssertListActivity> controller = Robolectric.buildActivity(AssertListActivity.class,
                new Intent().putExtra("CATEGORY", category("600", "少儿", 0)).putExtra("name", "少儿")).setup();
        // After recreate the container must hold exactly one pager.
        controller.recreate();
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.content_assert)).getChildCount());
    }

    @Test
    public void relatedSeriesPlaysItsOwnEpisode() throws Exception {
        AssetItem item = new AssetItem();
        item.info = "http://clientapi.example/Phone/vodinfo/id/2002";
        WasuDetailActivity activity = detail(new Intent()
                .putExtra("DATA", category("21", "动漫电视剧", 0)).putExtra("DETAIL", item));
        AdapterView<?> episodes = (AdapterView<?>) shown(activity).getView().findViewById(R.id.series_detail_episode_gridview);
        episodes.performItemClick(null, 4, 4);
        // Episode 2002005 is picked first, so the related click has to replace that choice.
        assertEquals("2002005", started(activity).getStringExtra("mSelectId"));

        AdapterView<?> related = (AdapterView<?>) shown(activity).getView().findViewById(R.id.gridview_detail_related);
        assertTrue(StandIn.waitFor(() -> related.getAdapter() != null, 10000));
        assertEquals("拼音乐园", titleAt(related, 0));
        related.performItemClick(null, 0, 0);
        // The related title loads into the same activity and plays its own first episode, 2001001.
        assertTrue(StandIn.waitFor(() -> title(activity).equals("拼音乐园"), 10000));
        assertEquals("2001001", DetailTest.play(activity).getStringExtra("mSelectId"));
    }
}
