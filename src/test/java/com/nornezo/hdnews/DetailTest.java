/*
 * Drives the detail screen under Robolectric against the server StandIn answers for. It checks
 * film, series and variety pages, the favourite toggle, downloads, the expandable description, a
 * failed load and a failed refresh. Each test opens WasuDetailActivity through open or
 * openVariety, which wait until the title is filled in or a toast appears, then reaches into the
 * shown fragment by view id. Started activities and services are read back from the Robolectric
 * shadows, and database rows through DataBaseHelper, so the assertions see what the screen did
 * rather than its internals.
 */
package com.nornezo.hdnews;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.nornezo.activitys.VarietyDownloadActivity;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.fragments.FilmDetailFragment;
import com.nornezo.fragments.TVDetailFragment;
import com.nornezo.fragments.VarietyDetaiLFragment;
import com.nornezo.hdnews.service.DownloadService;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.CollectDO;
import com.nornezo.models.item.DownloadStoreDO;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's detail page: film, series and variety replies, favourite, download, play. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends StandIn {
    /**
     * Prefix of the detail URL; tests append a title id, and the same full URL comes back as the
     * info of the AssetItem handed to the player.
     */
    private static final String VOD = "http://api.example/Phone/vodinfo/id/";

    private static WasuDetailActivity open(Intent intent) throws Exception {
        // setup() carries the activity through create, start and resume, so the detail request is
        // already under way when the wait begins.
        WasuDetailActivity activity = Robolectric.buildActivity(WasuDetailActivity.class, intent).setup().get();
        // Either condition ends the wait: a title for a good reply, a toast for a failed one, as
        // with id 9999. The result is not asserted here, so a page that shows neither within ten
        // seconds is returned as it stands and the caller's own assertions fail.
        StandIn.waitFor(() -> title(activity).length() > 0 || ShadowToast.getLatestToast() != null, 10000);
        return activity;
    }

    /** The detail page of a variety column, opened in the variety category. */
    private static WasuDetailActivity openVariety(String title, String id) throws Exception {
        // The category and the item travel as the DATA and DETAIL extras, instead of the
        // DETAIL_URL extra that open gets for films and series.
        CategoryDO category = new CategoryDO();
        category.cid = "37";
        category.name = "综艺";
        AssetItem item = new AssetItem();
        item.title = title;
        // The column address is set both as info and as column_url, so the page finds the same
        // address in either field.
        item.info = "http://clientapi.vendor.example/Phone/columninfo/id/" + id;
        item.column_url = item.info;
        item.pic = "http://api.example/pic/vod/" + id + ".jpg";
        return open(new Intent().putExtra("DATA", category).putExtra("DETAIL", item));
    }

    private static String title(WasuDetailActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title_tv)).getText().toString();
    }

    private static Fragment shown(WasuDetailActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameDetail);
    }

    /**
     * Waits up to ten seconds for an adapter with at least one row and fails the test otherwise,
     * so callers can read counts and items at once.
     */
    private static AdapterView<?> filled(Fragment fragment, int id) throws Exception {
        AdapterView<?> view = (AdapterView<?>) fragment.getView().findViewById(id);
        assertTrue(StandIn.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0, 10000));
        return view;
    }

    /** The player (or picker) the page started last, after the looper ran the replies. */
    private static Intent started(WasuDetailActivity activity) throws Exception {
        // A one-slot array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        final Intent[] next = new Intent[1];
        // If nothing starts within ten seconds, next[0] stays null and the caller gets null.
        StandIn.waitFor(() -> (next[0] = StandIn.next(activity)) != null, 10000);
        return next[0];
    }

    /**
     * Presses Play until the page has its episode. The episode loads alongside the related titles,
     * and the HTTP library can lose one of two requests that overlap: a lost load is pulled again.
     */
    public static Intent play(Activity activity) throws Exception {
        Intent[] play = new Intent[1];
        // At most two rounds: the first presses Play on the page as it stands, the second first
        // pulls to refresh so the title is asked for again. The loop ends as soon as an intent has
        // been caught.
        for (int pull = 0; pull < 2 && play[0] == null; pull++) {
            if (pull > 0) {
                // The pull reloads the page, so a load lost in the first round is requested again
                // before Play is retried.
                StandIn.pull((PtrFrameLayout) activity.findViewById(R.id.ptr_wasu_detail), () -> true);
            }
            StandIn.waitFor(() -> {
                // Play is pressed on every poll, because a press made before the episode has
                // loaded starts nothing; polling stops at the first started intent.
                activity.findViewById(R.id.btnPlay_tv).performClick();
                return (play[0] = StandIn.next(activity)) != null;
            }, 10000);
        }
        return play[0];
    }

    @Test
    public void filmShowsRelatedTitlesAndPlays() throws Exception {
        WasuDetailActivity activity = open(new Intent().putExtra("DETAIL_URL", VOD + "1004"));
        assertEquals("月亮上的兔子", title(activity));
        assertTrue(shown(activity) instanceof FilmDetailFragment);
        AdapterView<?> related = filled(shown(activity), com.nornezo.R.id.gridview_film_related);
        // The film reply carries six related titles.
        assertEquals(6, related.getAdapter().getCount());

        activity.findViewById(R.id.btnPlay_tv).performClick();
        Intent play = StandIn.next(activity);
        assertEquals(WasuDetailPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player's DETAIL extra is an AssetItem whose info is the very URL the page was opened
        // with.
        assertEquals(VOD + "1004", ((AssetItem) play.getSerializableExtra("DETAIL")).info);

        // picking a related title loads that title in place
        AssetItem pick = (AssetItem) related.getAdapter().getItem(0);
        // Position 0 is the item read just above, so the title to wait for is known before the
        // click.
        related.performItemClick(null, 0, 0);
        assertTrue(StandIn.waitFor(() -> title(activity).equals(pick.title), 10000));
    }

    @Test
    public void seriesShowsEpisodePagesAndPlaysThePickedEpisode() throws Exception {
        // mSelectId names the episode to preselect; 2001023 lies on the second page, 21-25, of
        // this 25-episode series.
        WasuDetailActivity activity = open(new Intent().putExtra("DETAIL_URL", VOD + "2001")
                .putExtra("mSelectId", "2001023"));
        assertEquals("拼音乐园", title(activity));
        assertTrue(shown(activity) instanceof TVDetailFragment);
        LinearLayout pages = (LinearLayout) shown(activity).getView().findViewById(com.nornezo.R.id.series_detail_episode_range);
        // Episode pages hold twenty each: 25 episodes give the ranges 01-20 and 21-25.
        assertEquals("01-20", ((TextView) pages.getChildAt(0)).getText().toString());
        assertEquals("21-25", ((TextView) pages.getChildAt(1)).getText().toString());
        // the page holding the selected episode is shown
        AdapterView<?> episodes = filled(shown(activity), com.nornezo.R.id.series_detail_episode_gridview);
        // Five rows, the 21-25 page, show that the page holding the preselected episode is the one
        // displayed.
        assertEquals(5, episodes.getAdapter().getCount());

        // Position 3 on the 21-25 page is episode 24, hence the sid 2001024 below.
        episodes.performItemClick(null, 3, 3);
        Intent play = started(activity);
        assertEquals(WasuDetailPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("2001024", play.getStringExtra("sid"));

        // A series' download button opens the episode picker for the whole series rather than
        // queuing anything; pid carries the series id.
        activity.findViewById(R.id.btnDown_tv).performClick();
        Intent picker = StandIn.next(activity);
        assertEquals(TvDownloadActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("2001", picker.getStringExtra("pid"));
    }

    @Test
    public void varietyShowsMonthTabsAndPlaysThePickedIssue() throws Exception {
        WasuDetailActivity activity = openVariety("亲子运动会", "3701");
        assertEquals("亲子运动会", title(activity));
        // The variety fragment is swapped in once the column reply arrives, so it is waited for
        // instead of checked at once.
        assertTrue(StandIn.waitFor(() -> shown(activity) instanceof VarietyDetaiLFragment, 10000));
        LinearLayout tabs = (LinearLayout) shown(activity).getView().findViewById(com.nornezo.R.id.series_detail_episode_range);
        assertEquals(2, tabs.getChildCount());
        // Months appear as tabs, the first being 2017-02 with four issues.
        assertEquals("2017-02", ((TextView) tabs.getChildAt(0)).getText().toString());
        AdapterView<?> issues = filled(shown(activity), com.nornezo.R.id.listview_detail_amuse);
        assertEquals(4, issues.getAdapter().getCount());
        // After switching to the second month the same list holds that month's three issues, so
        // the click below picks the first of those.
        tabs.getChildAt(1).performClick();
        assertEquals(3, issues.getAdapter().getCount());

        issues.performItemClick(null, 0, 0);
        Intent play = started(activity);
        assertEquals(WasuDetailPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("370105", play.getStringExtra("sid"));

        // a variety opens its own download picker and queues nothing itself
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is reported mounted before the press, so this covers the case where
        // storage is available.
        activity.findViewById(R.id.btnDown_tv).performClick();
        Intent picker = StandIn.next(activity);
        assertEquals(VarietyDownloadActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("3701", picker.getStringExtra("pid"));
        // Nothing further is started after the picker, and no service at all, so the page itself
        // queued no download.
        assertNull(StandIn.next(activity));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void longDescriptionExpandsAndShrinks() throws Exception {
        WasuDetailActivity activity = open(new Intent().putExtra("DETAIL_URL", VOD + "1007"));
        TextView desc = (TextView) activity.findViewById(R.id.tv_content);
        View shrink = activity.findViewById(R.id.btn_shrink);
        // The shrink button is awaited rather than checked, as it appears once the long
        // description is in place.
        assertTrue(StandIn.waitFor(() -> shrink.getVisibility() == View.VISIBLE, 5000));
        // Collapsed, the description is held to two lines; a press lifts the limit to
        // Integer.MAX_VALUE and a second press restores two.
        assertEquals(2, desc.getMaxLines());
        shrink.performClick();
        assertEquals(Integer.MAX_VALUE, desc.getMaxLines());
        shrink.performClick();
        assertEquals(2, desc.getMaxLines());
    }

    @Test
    public void singleTitleFavouriteTogglesItsRowAndIcon() throws Exception {
        WasuDetailActivity activity = open(new Intent().putExtra("DETAIL_URL", VOD + "1002"));
        ImageView fav = (ImageView) activity.findViewById(R.id.iv_collect);
        // The favourite row is matched by its episode column; the same selector checks both the
        // insert and the removal.
        Selector row = Selector.from(CollectDO.class).where("episode", "=", "zhj1002");

        fav.performClick();
        CollectDO saved = DataBaseHelper.getInstance(activity).findFirst(row);
        assertNotNull(saved);
        assertEquals("数字王国历险记", saved.name);
        // The icon is compared by the resource it was created from: collect_p after saving,
        // collect_n after removal.
        assertEquals(R.mipmap.collect_p, shadowOf(fav.getDrawable()).getCreatedFromResId());

        fav.performClick();
        assertNull(DataBaseHelper.getInstance(activity).findFirst(row));
        assertEquals(R.mipmap.collect_n, shadowOf(fav.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void singleTitleDownloadIsQueued() throws Exception {
        // Storage is reported mounted before the page opens; the press must then show the queued
        // toast, start DownloadService and write a DownloadStoreDO row keyed by cid 1003.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WasuDetailActivity activity = open(new Intent().putExtra("DETAIL_URL", VOD + "1003"));
        activity.findViewById(R.id.btnDown_tv).performClick();
        assertEquals("已添加到下载队列", ShadowToast.getTextOfLatestToast());
        assertEquals(DownloadService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        DownloadStoreDO row = DataBaseHelper.getInstance(activity).findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", "1003"));
        assertEquals("字母小火车", row.name);
        // A row queued from a single title starts in the downloading state and carries the title's
        // name.
        assertEquals("正在下载", row.process);
    }

    @Test
    public void unknownTitleShowsTheLoadingErrorAndPlaysNothing() throws Exception {
        // No title answers to id 9999, so open returns on the error toast rather than on a title.
        WasuDetailActivity activity = open(new Intent().putExtra("DETAIL_URL", VOD + "9999"));
        assertEquals(activity.getString(R.string.data_loading_error), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnPlay_tv).performClick();
        // With no episode loaded, Play shows a wait toast and starts no activity.
        assertEquals("请耐心等待，加载资源", ShadowToast.getTextOfLatestToast());
        assertNull(StandIn.next(activity));
    }

    @Test
    public void relatedSeriesPlaysItsOwnEpisode() throws Exception {
        WasuDetailActivity activity = open(new Intent().putExtra("DETAIL_URL", VOD + "2001")
                .putExtra("mSelectId", "2001023"));
        AdapterView<?> related = filled(shown(activity), com.nornezo.R.id.gridview_detail_related);
        // The first related title of series 2001 is itself a series; picking it reloads the page
        // in place.
        assertEquals("情绪小怪兽", ((AssetItem) related.getAdapter().getItem(0)).title);
        related.performItemClick(null, 0, 0);
        assertTrue(StandIn.waitFor(() -> title(activity).equals("情绪小怪兽"), 10000));
        // Play opens the episode the page loaded: the new series' own first one.
        assertEquals("2004001", play(activity).getStringExtra("sid"));
    }

    @Test
    public void failedRefreshEndsThePull() throws Exception {
        WasuDetailActivity activity = open(new Intent().putExtra("DETAIL_URL", VOD + "1004"));
        assertEquals("月亮上的兔子", title(activity));
        // The finally restores with StandIn.start whatever StandIn.stop changed, so a failed
        // assertion does not carry it into later tests.
        StandIn.stop();
        try {
            // The pull must finish, and the refresh failure must surface as the same loading-error
            // toast the first load uses.
            assertTrue(StandIn.pull((PtrFrameLayout) activity.findViewById(R.id.ptr_wasu_detail), () -> true));
            assertEquals(activity.getString(R.string.data_loading_error), ShadowToast.getTextOfLatestToast());
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void longIssueMonthKeepsItsFirstFourWhenAnIssueIsPicked() throws Exception {
        WasuDetailActivity activity = openVariety("周末手工坊", "3702");
        assertTrue(StandIn.waitFor(() -> shown(activity) instanceof VarietyDetaiLFragment, 10000));
        View page = shown(activity).getView();
        AdapterView<?> issues = filled(shown(activity), com.nornezo.R.id.listview_detail_amuse);
        assertEquals(4, issues.getAdapter().getCount());
        // Four issues are shown and the more row is visible, so this month holds more than four.
        assertEquals(View.VISIBLE, page.findViewById(com.nornezo.R.id.ll_more).getVisibility());

        issues.performItemClick(null, 1, 1);
        assertEquals("370202", started(activity).getStringExtra("sid"));
        // Picking an issue leaves the list at four rows and keeps the more row; pressing more then
        // shows five.
        assertEquals(4, issues.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(com.nornezo.R.id.ll_more).getVisibility());
        page.findViewById(com.nornezo.R.id.btn_more).performClick();
        assertEquals(5, issues.getAdapter().getCount());
    }
}
