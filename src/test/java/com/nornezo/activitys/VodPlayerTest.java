package com.nornezo.activitys;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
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
        return StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return condition.call();
            }
        }, 20000);
    }

    private static VodPlayerActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), VodPlayerActivity.class);
        return Robolectric.buildActivity(VodPlayerActivity.class, intent).setup().get();
    }

    private static IjkVideoView video(VodPlayerActivity player) {
        return (IjkVideoView) player.findViewById(R.id.view_video);
    }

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
        Intent intent = new Intent().putExtra("URL", "http://vod.example/media/1006.mp4")
                .putExtra("mSelectId", "1006").putExtra("mDetailSubset", subset);
        final VodPlayerActivity player = open(intent);
        assertTrue(until(() -> video(player).isPlaying()));
        assertEquals("好习惯小卫士", ((TextView) player.findViewById(R.id.tvTitleP)).getText().toString());
        assertEquals("http://api.example/pic/vod/1006.jpg", history("episode", "1006").pic);

        player.findViewById(R.id.btnPlayL).performClick();
        assertFalse(video(player).isPlaying());
        player.findViewById(R.id.btnPlayL).performClick();
        assertTrue(video(player).isPlaying());

        player.findViewById(R.id.btn_land_definition).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView().findViewById(R.id.lvSelection);
        assertEquals(player.getResources().getStringArray(R.array.player_setting_display_items).length,
                items.getAdapter().getCount());

        int position = video(player).getCurrentPosition();
        long t = SystemClock.uptimeMillis();
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 220, 200, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 220, 200, 0));
        assertTrue(video(player).getCurrentPosition() > position + 10000);

        player.findViewById(R.id.btnLock).performClick();
        assertEquals(android.view.View.GONE, player.findViewById(R.id.view_top_bar).getVisibility());
    }

    @Test
    public void localFileAssetUrlAndBadUrl() throws Exception {
        // A finished download, as the library download lists start it: path and name only.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1007.mp4");
        new FileOutputStream(file).close();
        final VodPlayerActivity local = open(new Intent().putExtra("URL", file.getPath()).putExtra("NAME", "三字经动画"));
        assertTrue(until(() -> video(local).isPlaying()));
        assertNotNull(history("name", "三字经动画"));

        // A detail URL: its first episode is fetched and played.
        final VodPlayerActivity asset = open(new Intent().putExtra("ASSERT_URL", "http://clientapi.example/Phone/vodinfo/id/2003"));
        assertTrue(until(() -> video(asset).isPlaying()));

        final VodPlayerActivity bad = open(new Intent().putExtra("URL", "http://vod.example/media/9999.mp4").putExtra("NAME", "x"));
        assertTrue(until(() -> bad.isFinishing()));
    }
}
