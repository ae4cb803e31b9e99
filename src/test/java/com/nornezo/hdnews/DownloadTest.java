/*
 * Exercises the series download picker, the download manager with its downloading and finished
 * tabs, the folder page and DownloadService, with FileDownloader fetching media from the server
 * StandIn answers for. Tests seed DownloadStoreDO rows through AssertUtils and the downloading
 * helpers, start screens with start and the service with service, then watch row states, files on
 * disk, list rows and the notification with id 1. Every screen and service opened through those
 * helpers is recorded in ACTIVITIES or SERVICES and torn down by finishAll after each test, so no
 * listener from one test reacts to the next test's rows.
 */
package com.nornezo.hdnews;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.common.utils.Tools;
import com.nornezo.hdnews.components.PlayerVideoView;
import com.nornezo.hdnews.fragment.DownFinishFragment;
import com.nornezo.hdnews.fragment.DowningFragment;
import com.nornezo.hdnews.service.DownloadService;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.DownloadStoreDO;
import com.nornezo.models.item.DownloadStoreSubDO;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Series picker, download manager and download service of the app package, on the stand-in server's media. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends StandIn {
    /**
     * Controllers opened by start. Being static, they outlive a test instance and must be emptied
     * after every test, which finishAll does.
     */
    private static final List<ActivityController<?>> ACTIVITIES = new ArrayList<>();
    /**
     * Controllers opened by service(type, intent), destroyed by finishAll.
     */
    private static final List<ServiceController<?>> SERVICES = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Runs after failing tests too, so a broken test still releases its screens and service.
        finishAll();
    }

    /** Ends the screens and services a test started, so none of them hears the next test's downloads. */
    public static void finishAll() throws Exception {
        for (ActivityController<?> controller : ACTIVITIES) {
            try {
                // Each activity is taken down in lifecycle order: pause, stop, destroy.
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the screen itself
            }
        }
        for (ServiceController<?> controller : SERVICES) {
            controller.destroy();
        }
        // Clearing after both loops keeps a later test from tearing the same controllers down
        // again.
        ACTIVITIES.clear();
        SERVICES.clear();
    }

    @Test
    public void seriesPickerQueuesEpisodesAndTheServiceDownloadsThemInTurn() throws Exception {
        // As the detail page opens it (showTvDownload): CATEGORY, DATA and pid.
        Bundle bd = new Bundle();
        // These three extras are what the picker reads: the category, the VodDetailInfo fetched
        // from the server for title 2001, and the series id.
        bd.putSerializable("CATEGORY", Constants.getCategory("动漫电视剧", null, null));
        bd.putSerializable("DATA", detail("2001"));
        bd.putString("pid", "2001");
        ActivityController<TvDownloadActivity> controller = start(TvDownloadActivity.class, bd);
        TvDownloadActivity picker = controller.get();
        AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.series_download_episode_gridview);
        TextView startButton = (TextView) picker.findViewById(R.id.delete_count);
        // Series 2001 has 25 episodes, all shown in one grid.
        assertEquals(25, grid.getAdapter().getCount());
        tap(grid, 0);
        tap(grid, 1);
        // The start button's label counts the selection: two taps give (2).
        assertEquals("开始下载(2)", startButton.getText().toString());

        startButton.performClick();
        // The press must have started DownloadService; service() checks that and runs it so it can
        // take over the queue.
        service(DownloadService.class);
        // The picker also writes a group row for the series, keyed by pid and carrying the series
        // name.
        DownloadStoreSubDO group = db().findFirst(Selector.from(DownloadStoreSubDO.class).where("pid", "=", "2001"));
        assertEquals("拼音乐园", group.pName);
        // Episode rows are named as the series name, two spaces, then the episode label.
        assertEquals("拼音乐园  第2集", row("2001002").name);
        // Waiting on the second episode is the test's signal that both are done; the loop below
        // then checks each row.
        assertTrue(StandIn.waitFor(() -> "下载已完成".equals(row("2001002").process), 15000));

        // The picker fetched the first episode; the service moved on to the second after it completed.
        for (String cid : new String[]{"2001001", "2001002"}) {
            // Every picked episode must end in the done state, saved as cid.mp4 and 4096 bytes
            // long.
            assertEquals("下载已完成", row(cid).process);
            assertEquals(cid + ".mp4", new File(row(cid).path).getName());
            assertEquals(4096, new File(row(cid).path).length());
        }
        Notification done = notification();
        assertEquals("拼音乐园  第2集", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("下载完成", done.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap intent carries id 1, the same value tab(1) passes to open the
        // manager on its finished tab.
        assertEquals(1, shadowOf(done.contentIntent).getSavedIntent().getIntExtra("id", 0));

        // Pausing and resuming makes the picker refresh its counts from the database.
        controller.pause().resume();
        assertEquals("2", ((TextView) picker.findViewById(R.id.local_count)).getText().toString());
        // The pattern demands a leading nonzero digit for both the free and the total space, so a
        // zero or empty figure fails.
        assertTrue(((TextView) picker.findViewById(R.id.local_disk_count_text)).getText().toString()
                .matches("剩余空间 [1-9].* / 总空间 [1-9].*"));
        // The status mark shows on downloaded episodes: position 1 (episode 2) has it, position 2
        // (episode 3, never picked) does not.
        assertEquals(View.VISIBLE, status(grid, 1));
        assertEquals(View.GONE, status(grid, 2));
    }

    @Test
    public void downloadManagerStartsAllAndPlaysOrOpensTheFinished() throws Exception {
        // Titles queued by the detail page and the player, not yet started.
        AssertUtils.addDownloadSub(db(), "拼音乐园", "2001");
        // The episodes pass series id 2001 and its name where the single title 1001 passes empty
        // strings; the finished tab later groups only the episodes into a folder row.
        AssertUtils.addDownload(app(), db(), "2001001", "拼音乐园  第1集", "", "", "2001", "拼音乐园");
        AssertUtils.addDownload(app(), db(), "2001002", "拼音乐园  第2集", "", "", "2001", "拼音乐园");
        AssertUtils.addDownload(app(), db(), "1001", "小熊学拼音", "", "", "", "");
        DownloadActivity manager = start(DownloadActivity.class, null).get();
        service(DownloadService.class);
        AdapterView<?> downing = list(manager, DowningFragment.class);
        assertEquals(3, downing.getAdapter().getCount());
        // Rows queued but not yet started show the waiting label.
        assertEquals("等待下载", rowText(downing, 0));

        manager.findViewById(R.id.btn_start_or_select).performClick();
        // Start-all is judged complete only when all three rows read as done.
        assertTrue(StandIn.waitFor(() -> db().count(Selector.from(DownloadStoreDO.class)
                .where("process", "=", "下载已完成")) == 3, 15000));
        manager.findViewById(R.id.tabDownBtn).performClick();
        // A condition that is never true makes the wait last its full 100 ms, giving the tab
        // switch time to load its list.
        StandIn.waitFor(() -> false, 100);
        AdapterView<?> finished = list(manager, DownFinishFragment.class);
        // Three finished rows show as two: the folder for series 2001 holding two episodes, and
        // the film.
        assertEquals(2, finished.getAdapter().getCount());
        assertEquals("拼音乐园", rowTitle(finished, 0));
        assertEquals("已下载2集", rowText(finished, 0));
        assertEquals("小熊学拼音", rowTitle(finished, 1));

        // A finished single title opens the player with its cid as sid, not a folder page.
        tap(finished, 1);
        Intent play = StandIn.next(manager);
        assertEquals(WasuDetailPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("1001", play.getStringExtra("sid"));
        WasuDetailPlayerActivity player = start(WasuDetailPlayerActivity.class, play.getExtras()).get();
        PlayerVideoView video = (PlayerVideoView) player.findViewById(R.id.videoView);
        // The player opens a local file after a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Polling the video state confirms the local file actually plays, not merely that the
        // player opened.
        assertTrue(StandIn.waitFor(() -> video.getCurrentState() == WasuDetailPlayerActivity.PLAYING_STATE.STATE_PLAYING, 5000));

        // The folder row opens DownloadSubActivity instead of a player; its list holds the series'
        // two episodes, and a tap on the second plays 2001002.
        tap(finished, 0);
        Intent folder = StandIn.next(manager);
        assertEquals(DownloadSubActivity.class.getName(), folder.getComponent().getClassName());
        DownloadSubActivity sub = start(DownloadSubActivity.class, folder.getExtras()).get();
        AdapterView<?> episodes = (AdapterView<?>) sub.findViewById(R.id.local_listview);
        assertEquals(2, episodes.getAdapter().getCount());
        assertEquals("拼音乐园  第1集", rowTitle(episodes, 0));
        tap(episodes, 1);
        assertEquals("2001002", StandIn.next(sub).getStringExtra("sid"));
    }

    @Test
    public void queuedEpisodesAreMarkedAndOnlyQueuedWhileAnotherDownloads() throws Exception {
        AssertUtils.addDownload(app(), db(), "2001001", "拼音乐园  第1集", "", "", "2001", "拼音乐园");
        AssertUtils.addDownload(app(), db(), "2001003", "拼音乐园  第3集", "", "", "2001", "拼音乐园");
        // Episode 1 is marked downloading and episode 3 stays queued, so the picker opens while
        // another download is running.
        DownloadStoreDO downloading = row("2001001");
        downloading.process = "正在下载";
        db().saveOrUpdate(downloading);
        Bundle bd = new Bundle();
        bd.putSerializable("CATEGORY", Constants.getCategory("动漫电视剧", null, null));
        bd.putSerializable("DATA", detail("2001"));
        bd.putString("pid", "2001");
        TvDownloadActivity picker = start(TvDownloadActivity.class, bd).get();
        AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.series_download_episode_gridview);
        // Positions count from zero: 0 is episode 1 and 2 is episode 3, both marked; episode 2 at
        // position 1 is not.
        assertEquals(View.VISIBLE, status(grid, 0));
        assertEquals(View.GONE, status(grid, 1));
        assertEquals(View.VISIBLE, status(grid, 2));

        // Select-all leaves out the queued ones and adds a tapped one once; a tap on a queued one
        // selects nothing.
        tap(grid, 4);
        picker.findViewById(R.id.select_text).performClick();
        // 25 episodes minus the 2 already queued give 23; episode 5, tapped beforehand, is not
        // counted a second time.
        assertEquals("开始下载(23)", ((TextView) picker.findViewById(R.id.delete_count)).getText().toString());
        picker.findViewById(R.id.select_text).performClick();
        tap(grid, 4);
        tap(grid, 2);
        // The second select-all press and the two taps leave one selection, position 4 (episode
        // 5), because the tap on queued position 2 selects nothing.
        assertEquals("开始下载(1)", ((TextView) picker.findViewById(R.id.delete_count)).getText().toString());

        picker.findViewById(R.id.delete_count).performClick();
        // With 2001001 still downloading, the press only queues: the toast confirms the task and
        // row 2001005 stays waiting.
        assertEquals("已添加缓存任务", ShadowToast.getTextOfLatestToast());
        StandIn.waitFor(() -> false, 300);
        assertEquals("等待下载", row("2001005").process);
        // The newly queued episode is marked in the grid without reopening the picker.
        assertEquals(View.VISIBLE, status(grid, 4));
    }

    @Test
    public void theDownloadingListPausesResumesAndQueuesOnTap() throws Exception {
        AssertUtils.addDownload(app(), db(), "1001", "小熊学拼音", "", "", "", "");
        AssertUtils.addDownload(app(), db(), "1002", "数字王国历险记", "", "", "", "");
        DownloadActivity manager = start(DownloadActivity.class, null).get();
        service(DownloadService.class);
        AdapterView<?> downing = list(manager, DowningFragment.class);
        // Tapping the first row pauses it at 0%; pause-all then pauses the second as well.
        tap(downing, 0);
        assertEquals("暂停中,已完成0%", rowText(downing, 0));
        manager.findViewById(R.id.btn_pause_or_delete).performClick();
        assertEquals("暂停中,已完成0%", rowText(downing, 1));

        // A paused row resumes on a tap; the other, paused, is not taken by the queue.
        tap(downing, 1);
        // Resuming 1002 lets it finish; 1001 is checked after a further 300 ms, so a late pick-up
        // by the queue would show.
        assertTrue(StandIn.waitFor(() -> "下载已完成".equals(row("1002").process), 10000));
        StandIn.waitFor(() -> false, 300);
        assertEquals("暂停中", row("1001").process);

        // While another row downloads, a tap on a paused one queues it, and the queue takes it next.
        AssertUtils.addDownload(app(), db(), "1003", "字母小火车", "", "", "", "");
        // Marks 1003 as downloading so the next tap finds another download running.
        downloading("1003");
        tap(downing, 0);
        // Row 0 is 1001, so the tap turns it from paused to waiting instead of starting it.
        assertEquals("等待下载", row("1001").process);
        // Starts 1003's download as downloadQueued would; once it completes, the queue must take
        // 1001 next.
        FileDownloader.start(playUrl("1003"));
        assertTrue(StandIn.waitFor(() -> "下载已完成".equals(row("1001").process), 10000));
        assertEquals("下载已完成", row("1003").process);
    }

    @Test
    public void rowsWithNoDownloadRecordFetchTheirPlayUrl() throws Exception {
        // Marked downloading, but its download never got a record.
        AssertUtils.addDownload(app(), db(), "1001", "小熊学拼音", "", "", "", "");
        // downloading only edits the row, so FileDownloader holds no record for 1001 when
        // start-all runs and the manager must fetch the play URL itself.
        downloading("1001");
        ActivityController<DownloadActivity> controller = start(DownloadActivity.class, null);
        service(DownloadService.class);
        controller.get().findViewById(R.id.btn_start_or_select).performClick();
        assertTrue(StandIn.waitFor(() -> "下载已完成".equals(row("1001").process), 10000));

        // A paused title the server no longer has: its reply fails after the user has left.
        AssertUtils.addDownload(app(), db(), "1099", "下架的节目", "", "", "", "");
        // After setPauseAll and a refresh, the tap asks for 1099; the screen is destroyed before
        // the reply, and a second later the row must still read paused.
        AssertUtils.setPauseAll(db());
        controller.pause().resume();
        tap(list(controller.get(), DowningFragment.class), 0);
        controller.pause().stop().destroy();
        StandIn.waitFor(() -> false, 1000);
        assertEquals("暂停中", row("1099").process);
    }

    @Test
    public void aDownloadTheServerKeepsRefusingIsNotStartedAgainUnderTheSameUrl() throws Exception {
        // The service is built from an explicit intent here, since no screen starts it in this
        // test.
        service(DownloadService.class, new Intent(app(), DownloadService.class));
        List<String> asked = new CopyOnWriteArrayList<>();
        // A local server answering 403 to everything; stopped in the finally so its port does not
        // outlive the test.
        HttpServer refusing = refusing(asked);
        try {
            AssertUtils.addDownload(app(), db(), "1002", "数字王国历险记", "", "", "", "");
            // The row's url points at the refusing server, and the download starts from the play
            // URL built from that url.
            downloading("1002", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/media/1002.mp4");
            FileDownloader.start(Tools.getPlayUrl(app(), row("1002").url, false, "", null, "1002", true));
            assertTrue(StandIn.waitFor(() -> notification() != null
                    && "下载失败,下载请求被拒绝".equals(notification().extras.getString(Notification.EXTRA_TEXT)), 10000));
            StandIn.waitFor(() -> false, 1000);
            // A set of the asked URLs as large as the list means no URL was requested twice: asked
            // [a, b] passes, [a, a] fails.
            assertEquals(new HashSet<>(asked).size(), asked.size());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void aFailedDownloadIsRetriedWithAFreshUrlFromTheRowsPlayUrl() throws Exception {
        service(DownloadService.class, new Intent(app(), DownloadService.class));
        AssertUtils.addDownload(app(), db(), "1002", "数字王国历险记", "", "", "", "");
        downloading("1002");
        // The url the download was started with no longer answers.
        FileDownloader.start("http://vod.example:9/media/1002.mp4?key=old");
        // The retry must come from the row's own url: the record that finishes holds
        // playUrl("1002"), not the old address with key=old.
        assertTrue(StandIn.waitFor(() -> "下载已完成".equals(row("1002").process), 15000));
        DownloadFileInfo info = FileDownloader.getDownloadFileBySavePath(row("1002").path);
        assertEquals(playUrl("1002"), info.getUrl());
        assertEquals(4096, new File(row("1002").path).length());
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsMarkedFileMissingAndATapRemovesIt() throws Exception {
        service(DownloadService.class, new Intent(app(), DownloadService.class));
        downloadSingle("1001", "小熊学拼音");
        // Removes the file behind a finished row while the row itself stays.
        new File(row("1001").path).delete();
        // tab(1) opens the manager on its finished tab.
        ActivityController<DownloadActivity> controller = start(DownloadActivity.class, tab(1));
        AdapterView<?> finished = list(controller.get(), DownFinishFragment.class);
        assertEquals("文件不存在,请手动删除", rowText(finished, 0));
        tap(finished, 0);
        // Tapping a row whose file is missing starts no player.
        assertNull(StandIn.next(controller.get()));

        // Queued again as the network drops: the download's earlier bytes are gone, so the row is marked.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current NetworkInfo is kept so it can be restored once the failure has been seen.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the device report no connection while the download is
        // restarted.
        shadowOf(cm).setActiveNetworkInfo(null);
        AssertUtils.addDownload(app(), db(), "1001", "小熊学拼音", "", "", "", "");
        downloading("1001");
        FileDownloader.start(playUrl("1001"));
        assertTrue(StandIn.waitFor(() -> notification().extras.getString(Notification.EXTRA_TEXT).startsWith("下载失败"), 10000));
        // The failed restart leaves the row in the file-missing state, since its earlier bytes
        // were deleted.
        assertEquals("文件不存在", row("1001").process);
        shadowOf(cm).setActiveNetworkInfo(network);
        controller.get().findViewById(R.id.tabStillDownBtn).performClick();
        AdapterView<?> downing = list(controller.get(), DowningFragment.class);
        assertTrue(rowText(downing, 0).startsWith("文件不存在"));
        tap(downing, 0);
        // In the downloading tab a tap on such a row deletes it, and the empty-list view all_none
        // appears.
        assertNull(row("1001"));
        assertEquals(View.VISIBLE, fragment(controller.get(), DowningFragment.class).getView().findViewById(R.id.all_none).getVisibility());
    }

    @Test
    public void deleteRemovesFilesRowsAndRecords() throws Exception {
        service(DownloadService.class, new Intent(app(), DownloadService.class));
        AssertUtils.addDownloadSub(db(), "拼音乐园", "2001");
        for (String cid : new String[]{"2001001", "2001002", "2001003"}) {
            // cid.substring(6) takes the last digit: 2001001 gives 1, so the names run from 第1集 to
            // 第3集.
            AssertUtils.addDownload(app(), db(), cid, "拼音乐园  第" + cid.substring(6) + "集", "", "", "2001", "拼音乐园");
            downloadQueued(cid);
        }
        downloadSingle("1001", "小熊学拼音");
        AssertUtils.addDownload(app(), db(), "1002", "数字王国历险记", "", "", "", "");
        String episode1 = row("2001001").path;
        String film = row("1001").path;
        // A finished episode the downloader no longer has a record of.
        AssertUtils.addDownload(app(), db(), "2001004", "拼音乐园  第4集", "", "", "2001", "拼音乐园");
        // A finished row with a path but no downloader record, to check that deletion still
        // removes it.
        DownloadStoreDO unrecorded = row("2001004");
        unrecorded.process = "下载已完成";
        unrecorded.path = new File(downloadDir(), "2001004.mp4").getPath();
        db().saveOrUpdate(unrecorded);

        // Two episodes from the folder page.
        Bundle pid = new Bundle();
        pid.putString("pid", "2001");
        DownloadSubActivity sub = start(DownloadSubActivity.class, pid).get();
        AdapterView<?> episodes = (AdapterView<?>) sub.findViewById(R.id.local_listview);
        sub.findViewById(R.id.edit_still).performClick();
        tap(episodes, 0);
        // Positions 0 and 3 are episodes 1 and 4; deleting them leaves two of four rows.
        tap(episodes, 3);
        sub.findViewById(R.id.btn_select_delete).performClick();
        StandIn.waitFor(() -> false, 200);
        assertNull(row("2001001"));
        assertNull(row("2001004"));
        assertFalse(new File(episode1).exists());
        // The downloader's record for the deleted file must be gone as well as the file.
        assertNull(FileDownloader.getDownloadFileBySavePath(episode1));
        assertEquals(2, episodes.getAdapter().getCount());

        // Select-all in the finished tab: the folder (two files) and the film.
        DownloadActivity manager = start(DownloadActivity.class, tab(1)).get();
        AdapterView<?> finished = list(manager, DownFinishFragment.class);
        manager.findViewById(R.id.edit_finish).performClick();
        manager.findViewById(R.id.btn_select_all).performClick();
        TextView delete = (TextView) manager.findViewById(R.id.btn_select_delete);
        // The count is 3: the folder's two remaining episode files plus the film.
        assertEquals("删除 (3 )", delete.getText().toString());
        delete.performClick();
        StandIn.waitFor(() -> false, 200);
        assertEquals(0, db().count(Selector.from(DownloadStoreDO.class).where("process", "=", "下载已完成")));
        assertFalse(new File(film).exists());
        // The download folder must end up empty, so no file escaped deletion.
        assertEquals(0, new File(downloadDir()).list().length);
        assertEquals(0, finished.getAdapter().getCount());

        // The downloading tab: edit, select-all, delete.
        manager.findViewById(R.id.tabStillDownBtn).performClick();
        list(manager, DowningFragment.class);
        manager.findViewById(R.id.edit_still).performClick();
        // In edit mode the start-all button selects all; only 1002 is left, hence (1 ).
        manager.findViewById(R.id.btn_start_or_select).performClick();
        TextView deleteQueued = (TextView) manager.findViewById(R.id.btn_pause_or_delete);
        assertEquals("删除 (1 )", deleteQueued.getText().toString());
        deleteQueued.performClick();
        // Every DownloadStoreDO row is now gone.
        assertEquals(0, db().count(DownloadStoreDO.class));

        // New downloads after that: neither tab is left in edit mode.
        downloadSingle("1003", "字母小火车");
        AssertUtils.addDownload(app(), db(), "1004", "月亮上的兔子", "", "", "", "");
        manager.findViewById(R.id.tabDownBtn).performClick();
        tap(list(manager, DownFinishFragment.class), 0);
        assertEquals(WasuDetailPlayerActivity.class.getName(), StandIn.next(manager).getComponent().getClassName());
        manager.findViewById(R.id.tabStillDownBtn).performClick();
        AdapterView<?> downing = list(manager, DowningFragment.class);
        // Both tabs must have left edit mode: the labels read edit and start-all again, and a tap
        // pauses a row instead of selecting it.
        assertEquals("编辑", ((TextView) manager.findViewById(R.id.edit_still)).getText().toString());
        assertEquals("全部开始", ((TextView) manager.findViewById(R.id.btn_start_or_select)).getText().toString());
        tap(downing, 0);
        assertEquals("暂停中", row("1004").process);
    }

    @Test
    public void theNotificationsTabReachesTheManagerAlreadyOnTop() throws Exception {
        ActivityController<DownloadActivity> controller = start(DownloadActivity.class, null);
        service(DownloadService.class);
        downloadSingle("1001", "小熊学拼音");
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        // The tap intent must carry FLAG_ACTIVITY_SINGLE_TOP so it reaches the manager already on
        // top through newIntent.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        assertTrue(fragment(controller.get(), DowningFragment.class).isVisible());
        // Delivering that intent to the running manager must switch it from the downloading tab to
        // the finished tab.
        controller.pause().newIntent(tap).resume();
        StandIn.waitFor(() -> false, 100);
        assertTrue(fragment(controller.get(), DownFinishFragment.class).isVisible());
        assertFalse(fragment(controller.get(), DowningFragment.class).isVisible());
    }

    // ---- the callers' parts and small look-ups ----

    /** A single title as the detail page queues and starts it, run to its end. */
    public static void downloadSingle(String cid, String name) throws Exception {
        AssertUtils.addDownload(app(), db(), cid, name, "", "", "", "");
        downloadQueued(cid);
    }

    /** As the pickers do for a queued row when nothing downloads: the row gets its play url, the download starts. */
    public static void downloadQueued(String cid) throws Exception {
        downloading(cid);
        FileDownloader.start(playUrl(cid));
        // Waits up to ten seconds for the row to leave the downloading state, done or failed;
        // callers check which.
        StandIn.waitFor(() -> !"正在下载".equals(row(cid).process), 10000);
    }

    public static void downloading(String cid) throws Exception {
        // The media URL on vod.example for the cid; playUrl turns it into the address actually
        // fetched.
        downloading(cid, "http://vod.example/media/" + cid + ".mp4");
    }

    public static void downloading(String cid, String url) throws Exception {
        DownloadStoreDO row = row(cid);
        // Only the row's state and url change and nothing is started, so callers start
        // FileDownloader themselves or leave it to the screens.
        row.process = "正在下载";
        row.url = url;
        db().saveOrUpdate(row);
    }

    /** A media server that refuses every request (403), noting each url asked. */
    public static HttpServer refusing(List<String> asked) throws Exception {
        // Port 0 asks the system for a free port; callers read it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            // A length of -1 sends the 403 with no body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String playUrl(String cid) {
        // Tests compare URLs built through this one call with these arguments, so a record's url
        // can be matched as a plain string.
        return Tools.getPlayUrl(app(), "http://vod.example/media/" + cid + ".mp4", false, "", null, cid, true);
    }

    /** A title as the detail page has it from the server. */
    public static VodDetailInfo detail(String id) throws Exception {
        // Reads the reply over HTTP and builds VodDetailInfo from it as the detail page would.
        return new VodDetailInfo(new JSONObject(fetch("http://api.example/Phone/vodinfo/id/" + id)), null, true);
    }

    public static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter matches only the start of input, so next() returns the whole stream
            // as one token; an empty body makes next() throw.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    public static Bundle tab(int id) {
        Bundle bd = new Bundle();
        // id picks the manager's tab: 1 opens the finished tab.
        bd.putInt("id", id);
        return bd;
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> type, Bundle extras) throws Exception {
        Intent intent = new Intent(app(), type);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() runs the activity up to resumed; the controller is recorded for finishAll.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ACTIVITIES.add(controller);
        // A 100 ms wait lets the screen's first loads settle before callers read its views.
        StandIn.waitFor(() -> false, 100);
        return controller;
    }

    /** The service as the screens started it. */
    public static <T extends Service> T service(Class<T> type) {
        // Takes the next service start the app requested, so each call consumes one start request.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return service(type, started);
    }

    public static <T extends Service> T service(Class<T> type, Intent intent) {
        // startCommand with flags 0 and start id 1 delivers the start as a real one would.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        SERVICES.add(controller);
        return controller.get();
    }

    public static AdapterView<?> list(FragmentActivity manager, Class<?> type) {
        // Idles the main looper so pending fragment transactions and posted list updates finish
        // before the list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(manager, type).getView().findViewById(R.id.local_listview);
    }

    public static Fragment fragment(FragmentActivity manager, Class<?> type) {
        // Returns the first attached fragment of the type, or null if there is none.
        for (Fragment f : manager.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    public static void tap(AdapterView<?> list, int position) {
        // populateItems builds the child views, so the row view passed to the click exists.
        shadowOf(list).populateItems();
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        // Idling after the click runs whatever the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View row(AdapterView<?> list, int position) {
        shadowOf(list).populateItems();
        // Children are indexed from the first visible position, so the position is shifted by it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static int status(AdapterView<?> grid, int position) {
        return row(grid, position).findViewById(R.id.download_status).getVisibility();
    }

    public static String rowText(AdapterView<?> list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.local_more_download_progress)).getText().toString();
    }

    public static String rowTitle(AdapterView<?> list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.local_more_item_title)).getText().toString();
    }

    public static Notification notification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's download notification is read under id 1; null when none has been posted.
        return shadowOf(nm).getNotification(1);
    }

    public static DownloadStoreDO row(String cid) throws Exception {
        return db().findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", cid));
    }

    public static String downloadDir() {
        // The download folder is the path stored under DOWNLOAD_PATH.
        return SharedPreferencesUtils.getInstance(app()).get("DOWNLOAD_PATH");
    }

    public static DbUtils db() {
        return DataBaseHelper.getInstance(app());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
