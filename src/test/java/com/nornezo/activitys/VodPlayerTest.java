/*
 * Starts the VOD player with the extras its callers pass and checks playback, title, play history,
 * the control buttons, the quality popup and touch gestures. until polls a condition while
 * advancing the main looper's clock 50 ms per poll, so delayed work the player posts gets to run.
 * open builds the activity from an intent, swipe feeds a down-move-up gesture straight to
 * onTouchEvent, and history reads the first play-history row whose column equals a value.
 */
package com.nornezo.activitys;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.nornezo.R;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.hdnews.StandIn;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.PlayHistoryDO;
import com.nornezo.widget.media.IjkVideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library VOD player, started with the extras its callers send.
 */
@RunWith(RobolectricTestRunner.class)
public class VodPlayerTest extends StandIn {

    /** Waits for the condition while the clock moves on 50 ms a step. */
    private static boolean until(final Callable<Boolean> condition) throws Exception {
        // The idle sits inside the condition, so time moves on between polls; the 20000 passed on
        // bounds the whole wait.
        return StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return condition.call();
            }
        }, 20000);
    }

    private static VodPlayerActivity open(Intent intent) {
        // The intent must name the player class before Robolectric builds the activity from it.
        intent.setClass(RuntimeEnvironment.getApplication(), VodPlayerActivity.class);
        return Robolectric.buildActivity(VodPlayerActivity.class, intent).setup().get();
    }

    private static IjkVideoView video(VodPlayerActivity player) {
        return (IjkVideoView) player.findViewById(R.id.view_video);
    }

    private static void swipe(VodPlayerActivity player, float x0, float y0, float x1, float y1) {
        // All three events share one timestamp; only the coordinates differ between them.
        long t = SystemClock.uptimeMillis();
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Queries the table the player writes when it plays, filtering with an equality on the given
     * column.
     */
    private static PlayHistoryDO history(String column, String value) throws Exception {
        return DataBaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .findFirst(Selector.from(PlayHistoryDO.class).where(column, "=", value));
    }

    @Test
    public void playsFromTheDetailWithItsBars() throws Exception {
        // As the library detail page starts it: the play URL, the episode id and the title.
        VodDetailInfo subset = new VodDetailInfo(new JSONObject()
                .put("name", "好习惯小卫士").put("pic", "http://api.example/pic/vod/1006.jpg")
                .put("related", "http://clientapi.example/Phone/relatedVod/id/1006"), null, false);
        // mDetailSubset carries the detail object whose name becomes the title and whose picture
        // is saved in history.
        Intent intent = new Intent().putExtra("URL", "http://vod.example/media/1006.mp4")
                .putExtra("mSelectId", "1006").putExtra("mDetailSubset", subset);
        final VodPlayerActivity player = open(intent);
        assertTrue(until(() -> video(player).isPlaying()));
        assertEquals("好习惯小卫士", ((TextView) player.findViewById(R.id.tvTitleP)).getText().toString());
        // The history row found by episode id 1006 holds the picture from the detail subset.
        assertEquals("http://api.example/pic/vod/1006.jpg", history("episode", "1006").pic);

        // The play button toggles pause and play at once, with no looper idle needed between the
        // clicks.
        player.findViewById(R.id.btnPlayL).performClick();
        assertFalse(video(player).isPlaying());
        player.findViewById(R.id.btnPlayL).performClick();
        assertTrue(video(player).isPlaying());

        player.findViewById(R.id.btn_land_definition).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView().findViewById(R.id.lvSelection);
        // The popup lists one row per entry of the display settings array.
        assertEquals(player.getResources().getStringArray(R.array.player_setting_display_items).length,
                items.getAdapter().getCount());

        // Left side up: the window brightens and the system keeps its automatic brightness.
        ContentResolver settings = player.getContentResolver();
        // Automatic mode is set first, so the check after the swipe shows the player leaves the
        // system setting unchanged.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // A 200-pixel upward drag at x = 5, from y 300 to y 100.
        swipe(player, 5, 300, 5, 100);
        assertTrue(player.getWindow().getAttributes().screenBrightness > 0.6f);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));

        int position = video(player).getCurrentPosition();
        // A 200-pixel drag to the right along y = 200 must move playback forward by more than
        // 10000 ms.
        swipe(player, 20, 200, 220, 200);
        assertTrue(video(player).getCurrentPosition() > position + 10000);
        // After the end a swipe across seeks nothing and the player stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        swipe(player, 20, 200, 220, 200);
        assertFalse(player.isFinishing());

        // Locking hides the top bar.
        player.findViewById(R.id.btnLock).performClick();
        assertEquals(android.view.View.GONE, player.findViewById(R.id.view_top_bar).getVisibility());
    }

    @Test
    public void localFileAssetUrlAndBadUrl() throws Exception {
        // A finished download, as the library download lists start it: path and name only.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1007.mp4");
        // Creates an empty file so that the path passed as URL exists.
        new FileOutputStream(file).close();
        final VodPlayerActivity local = open(new Intent().putExtra("URL", file.getPath()).putExtra("NAME", "三字经动画"));
        assertTrue(until(() -> video(local).isPlaying()));
        // A local play is recorded under its NAME extra.
        assertNotNull(history("name", "三字经动画"));

        // A detail URL: its first episode is fetched and played.
        final VodPlayerActivity asset = open(new Intent().putExtra("ASSERT_URL", "http://clientapi.example/Phone/vodinfo/id/2003"));
        assertTrue(until(() -> video(asset).isPlaying()));

        // An unplayable URL makes the player finish itself rather than stay open.
        final VodPlayerActivity bad = open(new Intent().putExtra("URL", "http://vod.example/media/9999.mp4").putExtra("NAME", "x"));
        assertTrue(until(() -> bad.isFinishing()));
    }
}
