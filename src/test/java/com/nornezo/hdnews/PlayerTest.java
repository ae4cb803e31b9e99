/*
 * Drives WasuDetailPlayerActivity under Robolectric through the ways its callers start it: a
 * DETAIL AssetItem holding only an info url, with optional sid and home extras, a lone url extra,
 * or the Intent the detail page builds. Helpers set up the activity and then move the main looper
 * clock in small steps until the title text and the PlayerVideoView state both show play. Each
 * test then presses controls, opens popups or sends touch events, and checks the effects in the
 * view states, the history, download and favourite tables, shared preferences and the Intent read
 * back through StandIn.next.
 */
package com.nornezo.hdnews;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.hdnews.WasuDetailPlayerActivity.PLAYING_STATE;
import com.nornezo.hdnews.components.PlayerVideoView;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CollectDO;
import com.nornezo.models.item.DownloadStoreDO;
import com.nornezo.models.item.PlayHistoryDO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app player, started with the extras its callers send, on the stand-in server's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends StandIn {
    /**
     * Detail url prefix. Tests append a series or title id, as in INFO + "2001", and the
     * eye-protection test expects the same full string back as the DETAIL_URL extra.
     */
    private static final String INFO = "http://clientapi.example/Phone/vodinfo/id/";

    /** Waits for the condition while the clock moves on by step ms at a time. */
    private static boolean until(final Callable<Boolean> condition, final long step) throws Exception {
        // Each poll first idles the main looper by step ms, so delayed posts due in that window
        // run before the condition is read. 20000 is the limit passed to StandIn.waitFor.
        return StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                return condition.call();
            }
        }, 20000);
    }

    /** Started as the detail page (sid, DETAIL) or, with home, as the home banner (DETAIL, home). */
    private static WasuDetailPlayerActivity open(String info, String sid, boolean home) {
        // setup() has already taken the activity through create, start and resume, so the returned
        // player has begun loading its detail.
        return start(info, sid, home).get();
    }

    /**
     * Returns the controller rather than the activity, so a test can drive pause and resume
     * itself.
     */
    private static ActivityController<WasuDetailPlayerActivity> start(String info, String sid, boolean home) {
        // Only info is filled in, so the player must fetch everything else from that url.
        AssetItem detail = new AssetItem();
        detail.info = info;
        Bundle bd = new Bundle();
        // A null sid leaves the extra out, as the single-title and home starts do.
        if (sid != null) {
            bd.putString("sid", sid);
        }
        if (home) {
            bd.putBoolean("home", true);
        }
        // DETAIL is always put, unlike sid and home.
        bd.putSerializable("DETAIL", detail);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WasuDetailPlayerActivity.class);
        intent.putExtras(bd);
        return Robolectric.buildActivity(WasuDetailPlayerActivity.class, intent).setup();
    }

    private static PlayerVideoView video(WasuDetailPlayerActivity player) {
        return (PlayerVideoView) player.findViewById(R.id.videoView);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits until the title reads name and the view plays. */
    private static void playing(final WasuDetailPlayerActivity player, final String name) throws Exception {
        // Title and state are checked together at each 50 ms poll, so a title shown before
        // playback starts does not end the wait. The name doubles as the failure message.
        assertTrue(name, until(() -> text(player.getWindow().getDecorView(), R.id.tvTitleP).equals(name)
                && video(player).getCurrentState() == PLAYING_STATE.STATE_PLAYING, 50));
    }

    private static View popup() {
        // getLatestPopupWindow returns the most recently shown popup, so asserting isShowing fails
        // when that popup has already been dismissed.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    private static void swipe(WasuDetailPlayerActivity player, float x0, float y0, float x1, float y1) {
        // All three events share one timestamp, and the move jumps straight from the start point
        // to the end point. The whole gesture is therefore one step of (x1 - x0, y1 - y0), handed
        // to the activity's onTouchEvent rather than dispatched through the views.
        long t = SystemClock.uptimeMillis();
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static PlayHistoryDO history(String episode) throws Exception {
        // findFirst gives null when no row matches; callers either assert non-null or read cid
        // straight away.
        return DataBaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .findFirst(Selector.from(PlayHistoryDO.class).where("episode", "=", episode));
    }

    /** A finished download row for a single title, as the download service leaves it. */
    private static void downloaded(String cid, String name, String path) throws Exception {
        DownloadStoreDO row = new DownloadStoreDO();
        row.cid = cid;
        row.name = name;
        row.path = path;
        // The completion text as the download service stores it; cid is the key that the player
        // and tests match on.
        row.process = "下载已完成";
        DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).save(row);
    }

    @Test
    public void playsAnEpisodeWithItsBars() throws Exception {
        // Set before the activity starts, so it already holds during create.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Series 2001 with sid 2001002 selects episode 2. Episode ids here are the series id
        // followed by a three-digit episode number.
        final WasuDetailPlayerActivity player = open(INFO + "2001", "2001002", false);
        View guide = player.findViewById(R.id.view_player_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        playing(player, "拼音乐园 第2集");
        // 60000 ms formats as 01:00.
        assertEquals("01:00", text(player.getWindow().getDecorView(), R.id.tvDurationL));
        assertNotNull(history("2001002"));
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the guide overlay is enough to hide it.
        guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, guide.getVisibility());

        player.findViewById(R.id.btnPlayL).performClick();
        assertEquals(PLAYING_STATE.PAUSED, video(player).getCurrentState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        player.findViewById(R.id.btnPlayL).performClick();
        assertEquals(PLAYING_STATE.STATE_PLAYING, video(player).getCurrentState());
        player.findViewById(R.id.btnPlayNext).performClick();
        playing(player, "拼音乐园 第3集");

        // Episodes in pages of 20: the second page holds 21-25; a pick plays it.
        player.findViewById(R.id.btnRightEpisodes).performClick();
        // With pages of 20, child 0 is 1-20 and child 1 is 21-25.
        LinearLayout pages = (LinearLayout) popup().findViewById(R.id.series_detail_episode_range);
        assertEquals("21-25", ((TextView) pages.getChildAt(1)).getText().toString());
        pages.getChildAt(1).performClick();
        GridView episodes = (GridView) popup().findViewById(R.id.series_detail_episode_gridview);
        // 25 - 20 = 5 episodes on the second page.
        assertEquals(5, episodes.getAdapter().getCount());
        // populateItems lays out the grid's children so performItemClick can act; position 2 on
        // this page is episode 21 + 2 = 23.
        shadowOf(episodes).populateItems();
        shadowOf(episodes).performItemClick(2);
        playing(player, "拼音乐园 第23集");

        // Download mode opens on the page of the episode playing and queues a pick under its series.
        player.findViewById(R.id.btnRightDown).performClick();
        // The grid now opens on the page holding episode 23, so position 0 is episode 21, cid
        // 2001021.
        episodes = (GridView) popup().findViewById(R.id.series_detail_episode_gridview);
        shadowOf(episodes).populateItems();
        shadowOf(episodes).performItemClick(0);
        DbUtils db = DataBaseHelper.getInstance(player);
        DownloadStoreDO queued = db.findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", "2001021"));
        assertEquals("2001", queued.pid);
        // The top bar's download opens the series picker of the app's own category, with the series pid.
        player.findViewById(R.id.btnDownP).performClick();
        // The Intent StandIn.next returns for the player is checked for the picker's class and the
        // series pid.
        Intent picker = StandIn.next(player);
        assertEquals(com.nornezo.activitys.TvDownloadActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("2001", picker.getStringExtra("pid"));

        player.findViewById(R.id.btnRightFav).performClick();
        // The button's text switches to the favourited label, and the CollectDO row is keyed by
        // the playing episode, 2001023.
        assertEquals("已收藏", text(player.getWindow().getDecorView(), R.id.btnRightFav));
        assertNotNull(db.findFirst(Selector.from(CollectDO.class).where("episode", "=", "2001023")));

        player.findViewById(R.id.btnLock).performClick();
        // While locked, the top bar hides and the left bar stays visible. The second click unlocks
        // before the swipes below.
        assertEquals(View.GONE, player.findViewById(R.id.view_top_bar).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.view_left_bar).getVisibility());
        player.findViewById(R.id.btnLock).performClick();

        // Gestures: right side up raises the volume, left side up the brightness, across seeks.
        int width = player.getResources().getDisplayMetrics().widthPixels;
        AudioManager audio = (AudioManager) player.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        swipe(player, width - 5, 300, width - 5, 100);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        ContentResolver settings = player.getContentResolver();
        // Automatic mode is set first; the check below shows that the swipe changes only the
        // window's brightness and leaves the system mode unchanged.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        swipe(player, 5, 300, 5, 100);
        assertTrue(player.getWindow().getAttributes().screenBrightness > 0.6f);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
        int position = video(player).getCurrentPosition();
        // A 200 px swipe to the right must seek forward by more than 10000 ms.
        swipe(player, 20, 200, 220, 200);
        assertTrue(video(player).getCurrentPosition() > position + 10000);
    }

    @Test
    public void downloadedFilePlaysFromDisk() throws Exception {
        // An empty file is enough here: the test checks only that the title plays from the stored
        // path and that history records cid 1003.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1003.mp4");
        new FileOutputStream(file).close();
        downloaded("1003", "字母小火车", file.getPath());
        // As the finished-downloads list starts it.
        WasuDetailPlayerActivity player = open("http://api.example/Phone/vodinfo/id/1003", "1003", false);
        playing(player, "字母小火车");
        assertEquals("1003", history("1003").cid);
    }

    @Test
    public void historyWrittenThenUpdatedAndResumed() throws Exception {
        WasuDetailPlayerActivity player = open(INFO + "1002", null, true);
        playing(player, "数字王国历险记");
        assertEquals("1002", history("1002").cid);
        // 20 s of play before Back, so the saved current_time reaches at least 20000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        player.findViewById(R.id.btnBackP).performClick();
        assertTrue(player.isFinishing());
        // Back finishes the player and opens WasuDetailActivity, checked through the Intent from
        // StandIn.next.
        assertEquals(WasuDetailActivity.class.getName(), StandIn.next(player).getComponent().getClassName());
        PlayHistoryDO row = history("1002");
        // duration holds the full 60000 ms length, as shown by 01:00 in the bar.
        assertEquals(60000, row.duration);
        assertTrue(row.current_time >= 20000);

        // Same extras again; the new player must resume from the stored current_time.
        WasuDetailPlayerActivity again = open(INFO + "1002", null, true);
        playing(again, "数字王国历险记");
        assertTrue(video(again).getCurrentPosition() >= 20000);
    }

    @Test
    public void nextEpisodeLoopAndEndOfList() throws Exception {
        WasuDetailPlayerActivity player = open(INFO + "2004", "2004008", false);
        playing(player, "情绪小怪兽 第8集");
        // With the loop on, a tap on Next still moves on; the end of an episode replays it.
        player.findViewById(R.id.btnXunHuan).performClick();
        player.findViewById(R.id.btnPlayNext).performClick();
        playing(player, "情绪小怪兽 第9集");
        // 61 s passes the 60 s episode end. With looping on, the title stays at episode 9 and the
        // position falls back under 30000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        playing(player, "情绪小怪兽 第9集");
        assertTrue(video(player).getCurrentPosition() < 30000);
        // Loop off: the end moves to the next episode, and after the last one play stops.
        player.findViewById(R.id.btnXunHuan).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        playing(player, "情绪小怪兽 第10集");
        // Episode 10 is the last, so reaching its end leaves the view IDLE while the title still
        // names episode 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(PLAYING_STATE.IDLE, video(player).getCurrentState());
        assertEquals("情绪小怪兽 第10集", text(player.getWindow().getDecorView(), R.id.tvTitleP));
    }

    @Test
    public void eyeProtectionStopsPlayAndOpensTheDetail() throws Exception {
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        // Sets the eye-protection limit that the comments below treat as one minute.
        prefs.put("protected_eye", "1分钟");
        try {
            ActivityController<WasuDetailPlayerActivity> controller = start(INFO + "2002", "2002001", false);
            final WasuDetailPlayerActivity player = controller.get();
            playing(player, "快乐数学课 第1集");
            // Leaving and coming back a few times keeps one timer: 40 s more play stay under the minute.
            for (int i = 0; i < 3; i++) {
                // Three pause and resume cycles; the later timing checks show they do not add
                // extra timers.
                controller.pause().resume();
            }
            player.findViewById(R.id.btnPlayL).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            assertFalse(player.isFinishing());
            // Only playing seconds count: the timer outlasts the first episode and goes on with the next.
            assertTrue(until(() -> player.isFinishing(), 1000));
            assertEquals(PLAYING_STATE.IDLE, video(player).getCurrentState());
            // The timer leaves stop_time set to "1".
            assertEquals("1", prefs.get("stop_time"));
            Intent detail = StandIn.next(player);
            assertEquals(WasuDetailActivity.class.getName(), detail.getComponent().getClassName());
            // The detail page is reopened with the same info url the player was started with.
            assertEquals(INFO + "2002", detail.getStringExtra("DETAIL_URL"));
        } finally {
            // Both keys are cleared even when an assertion fails, so a leftover limit cannot stop
            // playback in other tests.
            prefs.put("protected_eye", "");
            prefs.put("stop_time", "");
        }
    }

    @Test
    public void startedWithoutItsAssetOrDetail() throws Exception {
        // A url extra alone, with no DETAIL: the series still plays its first episode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WasuDetailPlayerActivity.class)
                .putExtra("url", INFO + "2001");
        // Built without the open helper, so there is no DETAIL, sid or home; the series is found
        // from the url extra alone.
        playing(Robolectric.buildActivity(WasuDetailPlayerActivity.class, intent).setup().get(), "拼音乐园 第1集");
        // A title whose detail does not load: download queues nothing.
        WasuDetailPlayerActivity player = open(INFO + "9999", null, false);
        player.findViewById(R.id.btnDownP).performClick();
        // With no loaded detail, the download button leaves no row for cid 9999.
        assertNull(DataBaseHelper.getInstance(player).findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", "9999")));
    }

    @Test
    public void deletedDownloadShowsThePlayError() throws Exception {
        // The path points at a file that does not exist, while the row still reads as finished.
        downloaded("1004", "月亮上的兔子", "/nonexistent/1004.mp4");
        WasuDetailPlayerActivity player = open(INFO + "1004", "1004", false);
        final View center = player.findViewById(R.id.view_center_loading);
        // The message is compared with the string resource rather than a literal, then checked as
        // shown on screen with the view IDLE.
        assertTrue(until(() -> text(center, R.id.tvPlayMsg).equals(player.getString(R.string.player_play_error)), 50));
        assertTrue(center.findViewById(R.id.tvPlayMsg).isShown());
        assertEquals(PLAYING_STATE.IDLE, video(player).getCurrentState());
    }

    @Test
    public void downloadedFilmPlaysFromDiskFromItsDetailPage() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1006.mp4");
        new FileOutputStream(file).close();
        downloaded("1006", "好习惯小卫士", file.getPath());
        WasuDetailActivity detail = Robolectric.buildActivity(WasuDetailActivity.class,
                new Intent().putExtra("DETAIL_URL", INFO + "1006")).setup().get();
        // The detail page has loaded once its title is non-empty, so the play click has data to
        // pass on.
        assertTrue(StandIn.waitFor(() -> text(detail.getWindow().getDecorView(), R.id.tv_title_tv).length() > 0, 10000));
        detail.findViewById(R.id.btnPlay_tv).performClick();
        // The player is started from the Intent the detail page issued, covering the extras that
        // page builds.
        WasuDetailPlayerActivity player = Robolectric.buildActivity(WasuDetailPlayerActivity.class, StandIn.next(detail)).setup().get();
        playing(player, "好习惯小卫士");
        // Reads IjkVideoView's private mPath from the player's view, showing that the local file
        // path was opened rather than a url.
        Field path = com.nornezo.widget.media.IjkVideoView.class.getDeclaredField("mPath");
        path.setAccessible(true);
        assertEquals(file.getPath(), path.get(video(player)));
    }

    @Test
    public void definitionPickIsHighlightedAndResumes() throws Exception {
        WasuDetailPlayerActivity player = open(INFO + "1005", null, false);
        playing(player, "彩虹画笔");
        // 10 s of play before switching, so the resumed position must be at least 10000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        player.findViewById(R.id.btn_land_definition).performClick();
        ListView list = (ListView) popup().findViewById(R.id.lvSelection);
        shadowOf(list).populateItems();
        // Row 0 holds the first definition label, and row 1's circle marks the one playing.
        assertEquals("标清", text(list.getChildAt(0), R.id.pop_epi_itemname));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.pop_view_circle).getVisibility());
        shadowOf(list).performItemClick(0);
        // 300 ms after the pick the view is PREPARING again, so switching definition restarts the
        // stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(PLAYING_STATE.PREPARING, video(player).getCurrentState());
        // Repopulated so the rows show the new marks: the circle moves to row 0 and the button
        // shows the picked label.
        shadowOf(list).populateItems();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.pop_view_circle).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.pop_view_circle).getVisibility());
        assertEquals("标清", text(player.getWindow().getDecorView(), R.id.btn_land_definition));
        playing(player, "彩虹画笔");
        assertTrue(video(player).getCurrentPosition() >= 10000);
        assertFalse(player.isFinishing());
    }
}
