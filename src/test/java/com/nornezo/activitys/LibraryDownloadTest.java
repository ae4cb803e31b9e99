/*
 * Exercises the download pickers, the download manager screens and DownloadService under
 * Robolectric, judging each outcome by download database rows, saved files, started intents and
 * the latest notification. A test opens screens through DownloadTest.start, taps rows or buttons,
 * starts a service with service(...), then polls with waitFor until enough rows read 下载已完成
 * (download finished). Several tests expect every finished file to be 4096 bytes long. tearDown
 * runs DownloadTest.finishAll after every test.
 */
package com.nornezo.activitys;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.nornezo.R;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.Tools;
import com.nornezo.fragments.DownFinishFragment;
import com.nornezo.fragments.DowningFragment;
import com.nornezo.hdnews.DownloadTest;
import com.nornezo.hdnews.StandIn;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.SonListDO;
import com.nornezo.models.item.DownloadStoreDO;
import com.nornezo.models.item.DownloadStoreSubDO;
import com.nornezo.models.item.PlayHistoryDO;
import com.nornezo.services.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.wlf.filedownloader.FileDownloader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.nornezo.hdnews.DownloadTest.app;
import static com.nornezo.hdnews.DownloadTest.db;
import static com.nornezo.hdnews.DownloadTest.list;
import static com.nornezo.hdnews.DownloadTest.row;
import static com.nornezo.hdnews.DownloadTest.rowText;
import static com.nornezo.hdnews.DownloadTest.rowTitle;
import static com.nornezo.hdnews.DownloadTest.service;
import static com.nornezo.hdnews.DownloadTest.status;
import static com.nornezo.hdnews.DownloadTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's download pickers, download manager and download service. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDownloadTest extends StandIn {

    /**
     * JUnit runs this after each test, whether it passed or failed.
     */
    @After
    public void tearDown() throws Exception {
        DownloadTest.finishAll();
    }

    /**
     * The picker here holds 12 episodes, and every one of them must finish, get a file, and appear
     * in the manager's finished list.
     */
    @Test
    public void seriesPickerOpenedByThePlayerDownloadsAllEpisodes() throws Exception {
        // As the player opens it (showTvDownload): CATEGORY, DETAIL and DATA, no pid.
        AssetItem asset = new AssetItem();
        asset.info = "http://clientapi.example/Phone/vodinfo/id/2002";
        Bundle bd = new Bundle();
        bd.putSerializable("CATEGORY", Constants.getCategory("动漫电视剧", null, null));
        bd.putSerializable("DETAIL", asset);
        bd.putSerializable("DATA", DownloadTest.detail("2002"));
        TvDownloadActivity picker = DownloadTest.start(TvDownloadActivity.class, bd).get();
        AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.series_download_episode_gridview);
        // A tapped episode is counted once by select-all.
        tap(grid, 0);
        picker.findViewById(R.id.select_text).performClick();
        TextView startButton = (TextView) picker.findViewById(R.id.delete_count);
        // With 12 episodes, tapping position 0 and then pressing select-all must give 12; counting
        // the tapped one twice would show 13.
        assertEquals("开始下载(12)", startButton.getText().toString());
        startButton.performClick();
        service(DownloadService.class);
        // waitFor returns a boolean and polls for up to 30000 ms, so the assertion fails if fewer
        // than 12 rows finish in that time.
        assertTrue(StandIn.waitFor(() -> db().count(Selector.from(DownloadStoreDO.class)
                .where("process", "=", "下载已完成")) == 12, 30000));
        // A cid is the series id followed by a three-digit episode number, so 2002012 is the
        // twelfth episode and grid position 11.
        assertEquals(4096, new File(row("2002012").path).length());
        assertEquals("12", ((TextView) picker.findViewById(R.id.local_count)).getText().toString());
        // The status view of the last grid cell, position 11, must be visible once its episode is
        // stored.
        assertEquals(View.VISIBLE, status(grid, 11));

        // The manager is opened with the extras from DownloadTest.tab(1), and its finished list is
        // read through DownFinishFragment.
        DownloadActivity manager = DownloadTest.start(DownloadActivity.class, DownloadTest.tab(1)).get();
        AdapterView<?> finished = list(manager, DownFinishFragment.class);
        assertEquals(12, finished.getAdapter().getCount());
        // Episode titles join the series name and 第N集 with two spaces.
        assertEquals("快乐数学课  第1集", rowTitle(finished, 0));
    }

    /**
     * Two services named DownloadService, the app's and the one in com.nornezo.services, run at
     * once, and each of the three episodes must still end with one file named after its cid.
     */
    @Test
    public void withBothServicesRunningEachEpisodeGetsItsOwnFileOnce() throws Exception {
        // 我的下载 on the Mine tab starts the app's service and is left; the player's picker starts this one.
        DownloadTest.start(com.nornezo.hdnews.DownloadActivity.class, null).pause().stop().destroy();
        service(com.nornezo.hdnews.service.DownloadService.class);
        Bundle bd = new Bundle();
        bd.putSerializable("CATEGORY", Constants.getCategory("动漫电视剧", null, null));
        bd.putSerializable("DATA", DownloadTest.detail("2002"));
        TvDownloadActivity picker = DownloadTest.start(TvDownloadActivity.class, bd).get();
        AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.series_download_episode_gridview);
        // Grid positions 1 to 3 map to cids 2002002 to 2002004, the second to fourth episodes.
        for (int i = 1; i <= 3; i++) {
            tap(grid, i);
        }
        picker.findViewById(R.id.delete_count).performClick();
        service(DownloadService.class);
        // The result is not asserted here; the loop below checks each row itself.
        StandIn.waitFor(() -> db().count(Selector.from(DownloadStoreDO.class)
                .where("process", "=", "下载已完成")) == 3, 15000);
        // The condition is never true, so this simply waits the full 500 ms, which gives any late
        // second download from either service time to change a row or file before the checks.
        StandIn.waitFor(() -> false, 500);
        for (String cid : new String[]{"2002002", "2002003", "2002004"}) {
            assertEquals("下载已完成", row(cid).process);
            assertEquals(cid + ".mp4", new File(row(cid).path).getName());
        }
        // The latest notification must name 第4集, the last of the three episodes, in its title.
        assertEquals("快乐数学课  第4集", DownloadTest.notification().extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * The son list is one JSON array per month tab, and each month is an array of items turned
     * into SonListDO.
     */
    @Test
    public void varietyPickerQueuesItemsFromBothMonthTabs() throws Exception {
        // As the detail page opens it (showVarietyDownload), with the son list it loaded.
        JSONArray months = new JSONArray(DownloadTest.fetch("http://clientapi.vendor.example/Phone/sonlist/id/3701"));
        List<List<SonListDO>> sons = new ArrayList<>();
        for (int i = 0; i < months.length(); i++) {
            List<SonListDO> month = new ArrayList<>();
            for (int j = 0; j < months.getJSONArray(i).length(); j++) {
                month.add(new SonListDO(months.getJSONArray(i).getJSONObject(j)));
            }
            sons.add(month);
        }
        Bundle bd = new Bundle();
        bd.putString("name", "亲子运动会");
        bd.putString("pid", "3701");
        bd.putString("pic", "http://api.example/pic/3701.jpg");
        bd.putSerializable("CATEGORY", Constants.getCategory("综艺", null, null));
        // The cast is needed because putSerializable takes a Serializable; the outer list is an
        // ArrayList.
        bd.putSerializable("URL_VIDEO_LIST", (Serializable) sons);
        VarietyDownloadActivity picker = DownloadTest.start(VarietyDownloadActivity.class, bd).get();
        ViewGroup tabs = (ViewGroup) picker.findViewById(R.id.series_detail_episode_range);
        AdapterView<?> items = (AdapterView<?>) picker.findViewById(R.id.listview_detail_amuse);
        TextView startButton = (TextView) picker.findViewById(R.id.download_count);
        // The son list gives two month tabs, and the first month holds 4 items.
        assertEquals(2, tabs.getChildCount());
        assertEquals(4, items.getAdapter().getCount());

        // Item 1 of the first month is chosen before switching to the second month, which has 3
        // items.
        tap(items, 1);
        tabs.getChildAt(1).performClick();
        assertEquals(3, items.getAdapter().getCount());
        // A tapped item is counted once by select-all.
        tap(items, 0);
        picker.findViewById(R.id.select_text).performClick();
        // One item from the first month plus the 3 from the second gives 4, and the already tapped
        // second-month item is not counted twice.
        assertEquals("开始下载(4)", startButton.getText().toString());
        startButton.performClick();
        service(DownloadService.class);
        // Starting the downloads must create a group row for pid 3701 that carries the name passed
        // in the bundle.
        DownloadStoreSubDO group = db().findFirst(Selector.from(DownloadStoreSubDO.class).where("pid", "=", "3701"));
        assertEquals("亲子运动会", group.pName);
        assertTrue(StandIn.waitFor(() -> db().count(Selector.from(DownloadStoreDO.class)
                .where("process", "=", "下载已完成")) == 4, 15000));
        // 370102 is the item picked in the first month, and 370105 to 370107 are the second
        // month's three items.
        for (String cid : new String[]{"370102", "370105", "370106", "370107"}) {
            assertEquals("3701", row(cid).pid);
            assertEquals(4096, new File(row(cid).path).length());
        }
        // Back on the first month, only item 1, the one that was downloaded, shows its status
        // view, and item 0 stays hidden.
        assertEquals(View.VISIBLE, status(items, 0));
        tabs.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, status(items, 1));
        assertEquals(View.GONE, status(items, 0));
    }

    /**
     * The data is a series folder 2001 with two episodes and a single title 1001 with an empty
     * pid, so the finished list shows one folder row and one title row.
     */
    @Test
    public void downloadManagerStartsAllAndOpensTheFinished() throws Exception {
        AssertUtils.addDownloadSub(db(), "拼音乐园", "2001");
        AssertUtils.addDownload(app(), db(), "2001001", "拼音乐园  第1集", "", "", "2001", "拼音乐园");
        AssertUtils.addDownload(app(), db(), "2001002", "拼音乐园  第2集", "", "", "2001", "拼音乐园");
        AssertUtils.addDownload(app(), db(), "1001", "小熊学拼音", "", "", "", "");
        DownloadActivity manager = DownloadTest.start(DownloadActivity.class, null).get();
        service(DownloadService.class);
        AdapterView<?> downing = list(manager, DowningFragment.class);
        // Before start-all, row 2 of the downloading list reads 等待下载 (waiting to download).
        assertEquals("等待下载", rowText(downing, 2));
        manager.findViewById(R.id.btn_start_or_select).performClick();
        assertTrue(StandIn.waitFor(() -> db().count(Selector.from(DownloadStoreDO.class)
                .where("process", "=", "下载已完成")) == 3, 15000));

        manager.findViewById(R.id.tabDownBtn).performClick();
        AdapterView<?> finished = list(manager, DownFinishFragment.class);
        // Row 0 of the finished list is the 2001 folder, which reads 已下载2集 for its two episodes;
        // row 1 is title 1001.
        assertEquals("已下载2集", rowText(finished, 0));
        tap(finished, 1);
        Intent play = StandIn.next(manager);
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player intent carries the local file path of the row as URL, not a network address.
        assertEquals(row("1001").path, play.getStringExtra("URL"));
        assertEquals(4096, new File(play.getStringExtra("URL")).length());

        tap(finished, 0);
        // The sub screen is started with the extras of the intent that the folder tap produced.
        DownloadSubActivity sub = DownloadTest.start(DownloadSubActivity.class, StandIn.next(manager).getExtras()).get();
        AdapterView<?> episodes = (AdapterView<?>) sub.findViewById(R.id.local_listview);
        assertEquals(2, episodes.getAdapter().getCount());
        tap(episodes, 1);
        Intent episodePlay = StandIn.next(sub);
        assertEquals(row("2001002").path, episodePlay.getStringExtra("URL"));
        // The downloaded episode's history row is keyed by its download row: episode id, series as cid.
        DownloadTest.start(VodPlayerActivity.class, episodePlay.getExtras());
        // The history row is matched on episode 2001002 and cid 2001.
        Selector history = Selector.from(PlayHistoryDO.class).where("episode", "=", "2001002").and("cid", "=", "2001");
        assertTrue(StandIn.waitFor(() -> db().findFirst(history) != null, 10000));
        // The path is read before deletion because the row no longer exists afterwards.
        String episode = row("2001002").path;
        // In edit mode, selecting row 1 and deleting it must remove both the file and the row,
        // leaving one episode in the list.
        sub.findViewById(R.id.edit_still).performClick();
        tap(episodes, 1);
        sub.findViewById(R.id.btn_select_delete).performClick();
        assertFalse(new File(episode).exists());
        assertNull(row("2001002"));
        assertEquals(1, episodes.getAdapter().getCount());
    }

    /**
     * After everything in both tabs is deleted in edit mode, new downloads must find neither tab
     * still in edit mode.
     */
    @Test
    public void deletingEverythingInEditModeEndsEditMode() throws Exception {
        // This service is started with an explicit intent, unlike the plain service(...) calls in
        // other tests.
        service(DownloadService.class, new Intent(app(), DownloadService.class));
        DownloadTest.downloadSingle("1001", "小熊学拼音");
        AssertUtils.addDownload(app(), db(), "1002", "数字王国历险记", "", "", "", "");
        // A finished episode the downloader no longer has a record of, deleted from its folder
        // page after the screen is turned.
        AssertUtils.addDownloadSub(db(), "拼音乐园", "2001");
        AssertUtils.addDownload(app(), db(), "2001001", "拼音乐园  第1集", "", "", "2001", "拼音乐园");
        // The row is marked finished by hand and given a path in the download folder, so only the
        // database knows about it.
        DownloadStoreDO unrecorded = row("2001001");
        unrecorded.process = "下载已完成";
        unrecorded.path = new File(DownloadTest.downloadDir(), "2001001.mp4").getPath();
        db().saveOrUpdate(unrecorded);
        Bundle pid = new Bundle();
        pid.putString("pid", "2001");
        // recreate() rebuilds the activity as a screen rotation does, and exactly one fragment
        // must remain afterwards.
        ActivityController<DownloadSubActivity> folder = DownloadTest.start(DownloadSubActivity.class, pid).recreate();
        assertEquals(1, folder.get().getSupportFragmentManager().getFragments().size());
        folder.get().findViewById(R.id.edit_still).performClick();
        tap((AdapterView<?>) folder.get().findViewById(R.id.local_listview), 0);
        folder.get().findViewById(R.id.btn_select_delete).performClick();
        assertNull(row("2001001"));

        // Finished tab: enter edit mode, select all, delete. Downloading tab: enter edit mode,
        // select with btn_start_or_select, delete with btn_pause_or_delete. Afterwards no download
        // rows may remain.
        DownloadActivity manager = DownloadTest.start(DownloadActivity.class, DownloadTest.tab(1)).get();
        list(manager, DownFinishFragment.class);
        manager.findViewById(R.id.edit_finish).performClick();
        manager.findViewById(R.id.btn_select_all).performClick();
        manager.findViewById(R.id.btn_select_delete).performClick();
        manager.findViewById(R.id.tabStillDownBtn).performClick();
        list(manager, DowningFragment.class);
        manager.findViewById(R.id.edit_still).performClick();
        manager.findViewById(R.id.btn_start_or_select).performClick();
        manager.findViewById(R.id.btn_pause_or_delete).performClick();
        assertEquals(0, db().count(DownloadStoreDO.class));

        // New downloads after that: neither tab is left in edit mode.
        DownloadTest.downloadSingle("1003", "字母小火车");
        AssertUtils.addDownload(app(), db(), "1004", "月亮上的兔子", "", "", "", "");
        manager.findViewById(R.id.tabDownBtn).performClick();
        tap(list(manager, DownFinishFragment.class), 0);
        assertEquals(row("1003").path, StandIn.next(manager).getStringExtra("URL"));
        manager.findViewById(R.id.tabStillDownBtn).performClick();
        AdapterView<?> downing = list(manager, DowningFragment.class);
        // The labels are back to 编辑 (edit) and 全部开始 (start all), which shows the downloading tab
        // has left edit mode.
        assertEquals("编辑", ((TextView) manager.findViewById(R.id.edit_still)).getText().toString());
        assertEquals("全部开始", ((TextView) manager.findViewById(R.id.btn_start_or_select)).getText().toString());
        tap(downing, 0);
        // Outside edit mode, tapping row 0 must leave row 1004 in 暂停中 (paused) instead of
        // selecting it.
        assertEquals("暂停中", row("1004").process);
    }

    @Test
    public void rowsWithNoDownloadRecordFetchTheirPlayUrl() throws Exception {
        // Marked downloading, but its download never got a record.
        AssertUtils.addDownload(app(), db(), "1001", "小熊学拼音", "", "", "", "");
        // DownloadTest.downloading marks the row as downloading without any downloader record, so
        // start-all has to fetch a play URL for it.
        DownloadTest.downloading("1001");
        ActivityController<DownloadActivity> controller = DownloadTest.start(DownloadActivity.class, null);
        service(DownloadService.class);
        controller.get().findViewById(R.id.btn_start_or_select).performClick();
        assertTrue(StandIn.waitFor(() -> "下载已完成".equals(row("1001").process), 10000));

        // A paused title the server no longer has: its reply fails after the user has left.
        AssertUtils.addDownload(app(), db(), "1099", "下架的节目", "", "", "", "");
        AssertUtils.setPauseAll(db());
        // Pausing and resuming the screen reloads the list so that it includes row 1099.
        controller.pause().resume();
        tap(list(controller.get(), DowningFragment.class), 0);
        // The screen is destroyed before the server replies, and after a 1000 ms wait row 1099
        // must still read 暂停中.
        controller.pause().stop().destroy();
        StandIn.waitFor(() -> false, 1000);
        assertEquals("暂停中", row("1099").process);
    }

    /**
     * The refusing server adds every URL requested from it to asked, which the test then checks
     * for repeats.
     */
    @Test
    public void aDownloadTheServerKeepsRefusingIsNotStartedAgainUnderTheSameUrl() throws Exception {
        service(DownloadService.class, new Intent(app(), DownloadService.class));
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer refusing = DownloadTest.refusing(asked);
        try {
            AssertUtils.addDownload(app(), db(), "1002", "数字王国历险记", "", "", "", "");
            // The row's url is pointed at the refusing server on its actual port.
            DownloadTest.downloading("1002", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/media/1002.mp4");
            FileDownloader.start(Tools.getPlayUrl(app(), row("1002").url, false, "", null, "1002", true));
            assertTrue(StandIn.waitFor(() -> DownloadTest.notification() != null && "下载失败,下载请求被拒绝"
                    .equals(DownloadTest.notification().extras.getString(Notification.EXTRA_TEXT)), 10000));
            StandIn.waitFor(() -> false, 1000);
            // Equal set and list sizes mean no URL was requested twice; for example [a, b] passes
            // and [a, a] fails.
            assertEquals(new HashSet<>(asked).size(), asked.size());
        } finally {
            // stop(0) in finally shuts the server down even when an assertion fails.
            refusing.stop(0);
        }
    }

    /**
     * A download whose URL stops answering must finish from a URL rebuilt from the row.
     */
    @Test
    public void aFailedDownloadIsRetriedWithAFreshUrlFromTheRowsPlayUrl() throws Exception {
        service(DownloadService.class, new Intent(app(), DownloadService.class));
        AssertUtils.addDownload(app(), db(), "1002", "数字王国历险记", "", "", "", "");
        DownloadTest.downloading("1002");
        // The url the download was started with no longer answers.
        FileDownloader.start("http://vod.example:9/media/1002.mp4?key=old");
        assertTrue(StandIn.waitFor(() -> "下载已完成".equals(row("1002").process), 15000));
        // The file record must carry the URL from DownloadTest.playUrl("1002"), not the old
        // ...?key=old one.
        assertEquals(DownloadTest.playUrl("1002"), FileDownloader.getDownloadFileBySavePath(row("1002").path).getUrl());
    }

    /**
     * Tapping the notification must reach the DownloadActivity that is already running, through
     * newIntent, and switch it to the finished tab.
     */
    @Test
    public void theNotificationsTabReachesTheManagerAlreadyOnTop() throws Exception {
        ActivityController<DownloadActivity> controller = DownloadTest.start(DownloadActivity.class, null);
        service(DownloadService.class);
        DownloadTest.downloadSingle("1001", "小熊学拼音");
        Intent tap = shadowOf(DownloadTest.notification().contentIntent).getSavedIntent();
        assertEquals(DownloadActivity.class.getName(), tap.getComponent().getClassName());
        controller.pause().newIntent(tap).resume();
        // This waits 100 ms so the fragment switch caused by the new intent can take effect before
        // visibility is checked.
        StandIn.waitFor(() -> false, 100);
        assertTrue(DownloadTest.fragment(controller.get(), DownFinishFragment.class).isVisible());
        assertFalse(DownloadTest.fragment(controller.get(), DowningFragment.class).isVisible());
    }
}
