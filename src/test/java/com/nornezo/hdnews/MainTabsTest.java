/*
 * Exercises MainActivity under Robolectric: its ViewPager of three fragments reached through
 * TabAdapter, the double back press, the home catalogue with its disk-cache fallback, the cartoon
 * wall's tiles, and the mine tab's list buttons and eye-protection picker stored under
 * protected_eye. Tests seed state through DataBaseHelper, DiskCacheHelper and
 * SharedPreferencesUtils, drive views with clicks and key and touch events, and read each launch
 * through StandIn.next. StandIn.stop and StandIn.start take the server down and bring it back;
 * each test that stops it restarts it in a finally block. The two tests that seed the WALL cache
 * blank it again in finally.
 */
package com.nornezo.hdnews;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.DiskCacheHelper;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.hdnews.adapter.TabAdapter;
import com.nornezo.hdnews.components.BannerHomeItemView;
import com.nornezo.hdnews.components.HistoryItemView;
import com.nornezo.hdnews.fragment.CartoonFragment;
import com.nornezo.hdnews.fragment.MineFragment;
import com.nornezo.hdnews.fragment.SchoolFragment;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.item.PlayHistoryDO;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.Permission;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its three tabs (home, cartoon wall, mine) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends StandIn {
    /**
     * Base of every URL the tests expect in Intents and in the tile JSON built by wall.
     */
    private static final String API = "http://api.example";
    /**
     * Cache key of the home catalogue; tests blank it to force a fetch, or read it to see that a
     * fetch landed.
     */
    private static final String HOME = API + "/Child/home";
    /**
     * Titles of the three home rows; ROWS[2] appearing is taken as the catalogue being fully
     * drawn.
     */
    private static final String[] ROWS = {"运营专区1-新片抢先看", "运营专区2-睡前故事", "运营专区3-动画电影"};

    @Test
    public void tabsPageThroughTabAdapter() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.mViewPager);
        TabAdapter tabs = (TabAdapter) pager.getAdapter();
        // TabAdapter holds exactly three pages, in the order home, cartoon wall, mine.
        assertEquals(3, tabs.getCount());
        assertTrue(tabs.getItem(0) instanceof SchoolFragment);
        assertTrue(tabs.getItem(1) instanceof CartoonFragment);
        assertTrue(tabs.getItem(2) instanceof MineFragment);

        // tab_post_icon selects page 1, tab_mine page 2 and tab_school page 0.
        main.findViewById(R.id.tab_post_icon).performClick();
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.tab_mine).performClick();
        assertEquals(2, pager.getCurrentItem());
        main.findViewById(R.id.tab_school).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second press ends the process as well: the exit is stopped here so the test run goes on.
        SecurityManager before = System.getSecurityManager();
        // checkPermission is overridden empty so that installing and later restoring the manager
        // are allowed; checkExit throws, so System.exit raises instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            back(main);
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            // Waits past two seconds, so the second press counts as a fresh first press and shows
            // the toast again.
            Thread.sleep(2100);
            // Clears the latest toast so the next assertion can only see a newly shown one.
            ShadowToast.reset();
            back(main);
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            // A third press within two seconds of the second calls System.exit(0), which checkExit
            // turns into the exception caught below.
            try {
                back(main);
                fail("no exit");
            } catch (SecurityException expected) {
                assertEquals("exit 0", expected.getMessage());
            }
        } finally {
            // Restores the previous manager even when an assertion fails, so later tests can exit
            // normally.
            System.setSecurityManager(before);
        }
        // The activity is already finishing, so finish ran before the exit call that threw.
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeTabShowsCatalogueAndOpensWhatItShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DbUtils db = DataBaseHelper.getInstance(app);
        // Clears all history so the single play seeded next is the only recent row.
        db.deleteAll(db.findAll(PlayHistoryDO.class));
        AssertUtils.addHistory(db, "拼音乐园 第3集", API + "/pic/2001.jpg", "2001", "2001003", 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = home(main);
        // The home tab loads asynchronously; polls for up to 20 s for its last row title.
        assertTrue(StandIn.waitFor(() -> texts(home).contains(ROWS[2]), 20000));
        assertTrue(texts(home).contains("拼音乐园 第3集"));

        // The first visible banner opens the player with the series vodinfo URL inside its
        // AssetItem.
        views(home, BannerHomeItemView.class).get(0).performClick();
        Intent play = StandIn.next(main);
        assertEquals(WasuDetailPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(API + "/Phone/vodinfo/id/2001", ((AssetItem) play.getSerializableExtra("DETAIL")).info);

        // icons and names pair by index; each column icon opens AssertListActivity with its name
        // as CATEGORY.
        int[] icons = {R.id.column_py, R.id.column_math, R.id.column_english, R.id.column_gs,
                R.id.column_art, R.id.column_xg, R.id.column_gx, R.id.column_qs};
        String[] names = {"拼音", "数学", "英语", "故事", "艺术", "习惯", "国学", "情商"};
        for (int i = 0; i < icons.length; i++) {
            home.findViewById(icons[i]).performClick();
            Intent list = StandIn.next(main);
            assertEquals(AssertListActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(names[i], list.getStringExtra("CATEGORY"));
        }

        // The recent-play item opens the detail page with the stored episode id 2001003, unsynced.
        views(home, HistoryItemView.class).get(0).performClick();
        Intent detail = StandIn.next(main);
        assertEquals(WasuDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(API + "/Phone/vodinfo/id/2001", detail.getStringExtra("DETAIL_URL"));
        assertEquals("2001003", detail.getStringExtra("mSelectId"));

        // With recent plays there are four headers above the rows.
        ListView list = (ListView) home.findViewById(R.id.listview_recomm);
        assertEquals(4, list.getHeaderViewsCount());
        // tapRow skips the headers, so row 0 is list position 4 here.
        Intent column = tapRow(list, 0, main);
        assertEquals(ColumnListActivity.class.getName(), column.getComponent().getClassName());
        assertEquals(API + "/Child/listed/cid/9705401", column.getStringExtra("info"));

        // Blanking the cache, then pulling to refresh, shows that the refresh writes the fresh
        // reply back under HOME.
        DiskCacheHelper.getInstatnce(app).saveDataToCache(HOME, "");
        assertTrue(StandIn.pull((PtrFrameLayout) home.findViewById(R.id.ptr_recommend), () -> true));
        assertTrue(DiskCacheHelper.getInstatnce(app).getDataFromCache(HOME).contains(ROWS[0]));
        assertTrue(texts(home).contains(ROWS[0]));
    }

    @Test
    public void homeRowsOpenTheirOwnColumnWithoutRecentPlays() throws Exception {
        DbUtils db = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.deleteAll(db.findAll(PlayHistoryDO.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = home(main);
        assertTrue(StandIn.waitFor(() -> texts(home).contains(ROWS[2]), 20000));
        ListView list = (ListView) home.findViewById(R.id.listview_recomm);
        // Without recent plays there is one header fewer, so row i sits at position 3+i.
        assertEquals(3, list.getHeaderViewsCount());
        for (int i = 0; i < 3; i++) {
            // Row i opens column cid 970540 followed by i+1: i=0 gives 9705401 and i=2 gives
            // 9705403.
            assertEquals(API + "/Child/listed/cid/970540" + (i + 1), tapRow(list, i, main).getStringExtra("info"));
        }
    }

    @Test
    public void homeFallsBackToCacheWhenServerIsDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Blanks the home cache so that nothing can be shown while the server is down.
        DiskCacheHelper.getInstatnce(app).saveDataToCache(HOME, "");
        StandIn.stop();
        try {
            // Nothing cached: the empty view is shown and a tap on it fetches again once the server is back.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View home = home(main);
            // The data_loading_error toast is the sign that the fetch failed; polls up to 20 s for
            // it.
            assertTrue(StandIn.waitFor(() -> app.getString(R.string.data_loading_error)
                    .equals(ShadowToast.getTextOfLatestToast()), 20000));
            assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());
            StandIn.start();
            // A tap on the empty view retries the fetch, which now succeeds and draws ROWS[0].
            home.findViewById(R.id.empty_view).performClick();
            assertTrue(StandIn.waitFor(() -> texts(home).contains(ROWS[0]), 20000));

            // Cached: a later start shows the cached rows, and a failed refresh keeps them.
            StandIn.stop();
            ShadowToast.reset();
            // A new activity reads the rows cached by the retry, with the server down again.
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            View cached = home(again);
            assertTrue(StandIn.waitFor(() -> texts(cached).contains(ROWS[0]), 5000));
            // The refresh fails and shows the error toast, but the drawn rows stay and the empty
            // view stays GONE.
            assertTrue(StandIn.pull((PtrFrameLayout) cached.findViewById(R.id.ptr_recommend), () -> true));
            assertEquals(app.getString(R.string.data_loading_error), ShadowToast.getTextOfLatestToast());
            assertTrue(texts(cached).contains(ROWS[0]));
            assertEquals(View.GONE, cached.findViewById(R.id.empty_view).getVisibility());
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void cartoonTilesAllOpenTheirAlbum() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_post_icon).performClick();
        View wall = tab(main, 1).getView();
        int[] tiles = {R.id.iv_cartoon_1, R.id.iv_cartoon_2, R.id.iv_cartoon_3, R.id.iv_cartoon_4,
                R.id.iv_cartoon_5, R.id.iv_cartoon_6, R.id.iv_cartoon_7, R.id.iv_cartoon_8,
                R.id.iv_cartoon_9, R.id.iv_cartoon_item_1, R.id.iv_cartoon_item_2, R.id.iv_cartoon_item_3};
        // The last item tile appearing marks the wall reply as drawn.
        assertTrue(StandIn.waitFor(() -> wall.findViewById(R.id.iv_cartoon_item_3) != null, 20000));
        // cids pair with tiles by index: nine fixed tiles, then three item tiles.
        String[] cids = {"9705390", "9705391", "9705392", "9705393", "9705394", "9705395", "9705396",
                "9705397", "9705398", "9705382", "9705383", "9705384"};
        for (int i = 0; i < tiles.length; i++) {
            wall.findViewById(tiles[i]).performClick();
            Intent album = StandIn.next(main);
            assertEquals(AssertListActivity.class.getName(), album.getComponent().getClassName());
            // Wall tiles pass the list URL under the "url" extra, where home rows use "info".
            assertEquals(API + "/Child/listed/cid/" + cids[i], album.getStringExtra("url"));
        }
    }

    @Test
    public void mineTabOpensListsAndStoresEyeTime() {
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        // Blanks the stored time so the mine tab starts at 未设置.
        prefs.put("protected_eye", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine).performClick();
        View mine = tab(main, 2).getView();
        // screens and buttons pair by index: collect, history and download.
        Class<?>[] screens = {CollectActivity.class, PlayHistoryActivity.class, DownloadActivity.class};
        int[] buttons = {R.id.iv_collect, R.id.iv_history, R.id.iv_down};
        for (int i = 0; i < buttons.length; i++) {
            mine.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), StandIn.next(main).getComponent().getClassName());
        }

        TextView time = (TextView) mine.findViewById(R.id.tv_time);
        assertEquals("未设置", time.getText().toString());
        // Dragging one row up from the unset start selects 10分钟, which is both saved and shown.
        pickEyeTime(mine, -1);
        assertEquals("10分钟", prefs.get("protected_eye"));
        assertEquals("10分钟", time.getText().toString());
    }

    @Test
    public void eyeTimeComesBackCentredAndUnsetIsStoredAsZero() {
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        // Presets 30分钟 so the picker opens with it in the centre row.
        prefs.put("protected_eye", "30分钟");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View mine = tab(main, 2).getView();
        assertEquals("30分钟", ((TextView) mine.findViewById(R.id.tv_time)).getText().toString());
        // The stored time is the centre row again, so three rows down from it is "未设置".
        pickEyeTime(mine, 3);
        // Choosing 未设置 stores "0", not an empty string, and a new activity reads it back as 未设置.
        assertEquals("0", prefs.get("protected_eye"));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("未设置", ((TextView) tab(again, 2).getView().findViewById(R.id.tv_time)).getText().toString());
    }

    /** Opens the eye-protection picker, drags it by the given number of rows (down is positive) and confirms. */
    private static void pickEyeTime(View mine, int rows) {
        // The tap shows a PopupWindow, fetched through Robolectric's shadow of the application as
        // the latest one shown.
        mine.findViewById(R.id.layout_eye).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View picker = popup.getContentView().findViewById(R.id.picker);
        // One picker row is taken as 44 dp, converted to pixels with the display density.
        float row = 44 * picker.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp at x 10; y starts at 80 and moves by rows times
        // row px, so negative rows drag upward.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 80, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 80 + rows * row, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 80 + rows * row, 0));
        popup.getContentView().findViewById(R.id.tv_confirm).performClick();
        // Confirm must close the popup as well as store the choice.
        assertFalse(popup.isShowing());
    }

    private static void back(MainActivity main) {
        // Only a key-down event is sent; the tests show that alone triggers the back handling.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static Intent tapRow(ListView list, int row, MainActivity main) {
        // List positions count header views first; getChildAt indexes visible children, hence the
        // subtraction of getFirstVisiblePosition.
        int position = list.getHeaderViewsCount() + row;
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        return StandIn.next(main);
    }

    private static Fragment tab(MainActivity main, int index) {
        // Reaches a fragment through the pager's TabAdapter by page index.
        return ((TabAdapter) ((ViewPager) main.findViewById(R.id.mViewPager)).getAdapter()).getItem(index);
    }

    private static View home(MainActivity main) {
        return tab(main, 0).getView();
    }

    private static List<String> texts(View view) {
        // Text of every visible TextView in the subtree, in depth-first order.
        List<String> texts = new ArrayList<>();
        for (TextView text : views(view, TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() == View.VISIBLE) {
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    found.addAll(views(((ViewGroup) view).getChildAt(i), type));
                }
            }
        }
        return found;
    }

    @Test
    public void eyeTimeCancelledIsNotSavedByALaterConfirm() {
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        prefs.put("protected_eye", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View mine = tab(main, 2).getView();
        mine.findViewById(R.id.layout_eye).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View picker = popup.getContentView().findViewById(R.id.picker);
        long t = SystemClock.uptimeMillis();
        float row = 44 * picker.getResources().getDisplayMetrics().density;
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 80, 0));
        // Drags one row up, the same move that selects 10分钟 in mineTabOpensListsAndStoresEyeTime.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 80 - row, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 80 - row, 0));
        // Cancel closes the popup without storing the dragged choice.
        popup.getContentView().findViewById(R.id.tv_cancle).performClick();

        // Opened again and confirmed untouched: the cancelled "10分钟" is not taken.
        mine.findViewById(R.id.layout_eye).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_confirm).performClick();
        // The store keeps the empty value from the start, and the label still reads 未设置.
        assertEquals("", prefs.get("protected_eye"));
        assertEquals("未设置", ((TextView) mine.findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void cartoonWallDropsTheRowsItsNewReplyLacks() throws Exception {
        DiskCacheHelper cache = DiskCacheHelper.getInstatnce(RuntimeEnvironment.getApplication());
        // An earlier reply of 18 tiles is cached; the server's wall now has 12.
        cache.saveDataToCache(WALL, wall(18));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(StandIn.waitFor(() -> texts(home(main)).contains(ROWS[2]), 20000));
            main.findViewById(R.id.tab_post_icon).performClick();
            View wall = tab(main, 1).getView();
            // 18 cached tiles fill the nine fixed tiles and items 1 to 9.
            assertNotNull(wall.findViewById(R.id.iv_cartoon_item_9));
            // The refresh draws the server's 12 tiles, which reach only items 1 to 3, so items 4
            // to 9 must be removed.
            assertTrue(StandIn.pull((PtrFrameLayout) wall.findViewById(R.id.ptr_cartoon), () -> true));
            assertNotNull(wall.findViewById(R.id.iv_cartoon_item_3));
            assertNull(wall.findViewById(R.id.iv_cartoon_item_4));
            assertNull(wall.findViewById(R.id.iv_cartoon_item_7));
        } finally {
            // Blanks the wall cache so that later tests fetch the wall again.
            cache.saveDataToCache(WALL, "");
        }
    }

    @Test
    public void tabsTakeTapsBeforeTheirDataAndLateFailuresAfterLeaving() throws Exception {
        DiskCacheHelper cache = DiskCacheHelper.getInstatnce(RuntimeEnvironment.getApplication());
        cache.saveDataToCache(HOME, "");
        cache.saveDataToCache(WALL, "");
        StandIn.stop();
        try {
            // A slow network: the requests are taken and get no answer until the screen is gone.
            try (ServerSocket slow = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
                MainActivity main = controller.get();
                main.findViewById(R.id.tab_post_icon).performClick();
                // A tile tap made before the wall data arrives launches nothing.
                tab(main, 1).getView().findViewById(R.id.iv_cartoon_1).performClick();
                assertNull(StandIn.next(main));
                // Tears the activity down while its requests are still unanswered; closing the
                // socket afterwards makes them fail.
                controller.pause().stop().destroy();
            }
            // The requests now fail on tabs that are gone.
            StandIn.waitFor(() -> false, 3000);
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void homeReplyAfterLeavingIsCachedNotDrawn() throws Exception {
        DbUtils db = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Seeds a recent play so the home tab has something to draw.
        AssertUtils.addHistory(db, "拼音乐园 第3集", API + "/pic/2001.jpg", "2001", "2001003", 0, 0);
        DiskCacheHelper cache = DiskCacheHelper.getInstatnce(RuntimeEnvironment.getApplication());
        // Blanks the home cache so the only way ROWS[0] can reach it is the late reply.
        cache.saveDataToCache(HOME, "");
        // The wall comes from its cache, so the home request is the tabs' only one.
        cache.saveDataToCache(WALL, wall(12));
        List<Socket> held = new ArrayList<>();
        try {
            StandIn.stop();
            // A slow network: the request is taken and gets no answer until the screen is gone.
            try (ServerSocket slow = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
                // The activity is built and destroyed at once, so its home request is still
                // pending at the socket.
                Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
                // accept gives up after 500 ms with no new connection and throws
                // SocketTimeoutException, which ends the loop.
                slow.setSoTimeout(500);
                while (true) {
                    // Accepted connections are kept open so their requests stay unanswered.
                    held.add(slow.accept());
                }
            } catch (SocketTimeoutException allTaken) {
                // every request made so far is held
            } finally {
                StandIn.start();
            }
            // Dropped now, the request is tried again and answered by the server.
            for (Socket socket : held) {
                socket.close();
            }
            // The reply that arrives after destroy is written to the cache under HOME, polled for
            // up to 10 s.
            assertTrue(StandIn.waitFor(() -> cache.getDataFromCache(HOME).contains(ROWS[0]), 10000));
        } finally {
            cache.saveDataToCache(WALL, "");
        }
    }

    /**
     * Cache key of the cartoon wall reply, seeded by the tests to control what the wall shows
     * first.
     */
    private static final String WALL = "http://clientapi.videoportal.example/Child/cartoonWall";

    /** A cartoon wall reply of the given number of tiles, each opening the first wall album. */
    private static String wall(int count) throws Exception {
        JSONArray tiles = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Each tile has its own title and picture, but all of them open cid 9705390.
            tiles.put(new JSONObject().put("title", "卡通墙" + i).put("pic", API + "/pic/wall/" + i + ".png")
                    .put("info", API + "/Child/listed/cid/9705390"));
        }
        // The tiles are wrapped under "datas", the field the wall reads.
        return new JSONObject().put("datas", tiles).toString();
    }
}
