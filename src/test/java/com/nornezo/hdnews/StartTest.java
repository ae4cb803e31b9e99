package com.nornezo.hdnews;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.DiskCacheHelper;
import com.nornezo.common.utils.DisplayUtil;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.hdnews.receivers.UpdateCompleteReceiver;
import com.nornezo.models.item.AppVersion;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the Application, the splash, the first-run guide, and which screen a later start opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandIn {
    /**
     * Key under which DiskCacheHelper keeps the home reply; the splash test empties this entry
     * first and parses it afterwards.
     */
    private static final String HOME = "http://api.example/Child/home";

    @Test
    public void applicationSetsUpTheProcess() throws Exception {
        // Robolectric creates the Application before the test body runs, so these asserts read the
        // state its creation left behind.
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, DisplayUtil.screen_width);
        assertEquals("hdnews_appkey", Constants.appkey);
        assertEquals("hdnews_message_secret", Constants.secretkey);
        assertEquals(10001, Constants.channel);
        assertEquals(105, Constants.versionCode);
        assertNotNull(Fresco.getImagePipeline());
        // Opening and closing the default Realm fails unless a default configuration was set up.
        Realm.getDefaultInstance().close();
        assertTrue(SharedPreferencesUtils.getInstance(app).get("DOWNLOAD_PATH").endsWith("/tvnews/download/"));
        // get(0) takes the first receiver that matches the download-complete intent, and it throws
        // if none is registered.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                .get(0) instanceof UpdateCompleteReceiver);
        // WasuPlayUtil.initConfig fetches a fresh play key from the server and saves it.
        assertTrue(StandIn.waitFor(() -> app.getSharedPreferences("play_key", Context.MODE_PRIVATE)
                .getString("safe_key", "").matches("[0-9a-f]{16}"), 20000));
    }

    @Test
    public void splashCachesHomeChecksConfigAndOpensGuideOnFirstRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty value, unlike the FALSE that the guide writes, makes the splash choose the
        // guide.
        SharedPreferencesUtils.getInstance(app).put("isFirstIn", "");
        // Clearing the cached reply and the AppVersion rows means the later checks can only pass
        // on data fetched during this test.
        DiskCacheHelper.getInstatnce(app).saveDataToCache(HOME, "");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.delete(AppVersion.class);
        realm.commitTransaction();
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("v1.0.5", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());

        final Intent[] next = new Intent[1];
        // The intent is kept in the array because getNextStartedActivity removes it, so a second
        // call would return null.
        assertTrue(StandIn.waitFor(() -> (next[0] = StandIn.next(splash)) != null, 20000));
        assertEquals(GuideActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        JSONObject home = new JSONObject(DiskCacheHelper.getInstatnce(app).getDataFromCache(HOME));
        assertEquals(3, home.getJSONArray("banners").length());
        assertEquals("运营专区1-新片抢先看", home.getJSONArray("datas").getJSONObject(0).getString("title"));
        // The config check started by the splash stores the server's version in Realm.
        assertTrue(StandIn.waitFor(() -> realm.where(AppVersion.class).findFirst() != null, 20000));
        assertEquals(106, (int) realm.where(AppVersion.class).findFirst().getVersioncode());
        // Closes the instance opened above; until now the waitFor lambda was still using it.
        realm.close();
    }

    @Test
    public void splashWithoutNetworkSaysSoAndStillMovesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline; the toast is checked right after
        // setup, before any waiting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(app.getString(R.string.net_data_loading_error), ShadowToast.getTextOfLatestToast());
        assertTrue(StandIn.waitFor(() -> StandIn.next(splash) != null, 20000));
    }

    @Test
    public void guideButtonEndsFirstRunAndLaterStartsOpenMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtils.getInstance(app).put("isFirstIn", "");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // Jumps straight to the second and last page, without smooth scrolling.
        pager.setCurrentItem(1, false);
        guide.findViewById(R.id.btnDownload).performClick();
        // The return value is ignored; if the guide does not finish within two seconds, the
        // asserts below fail instead.
        StandIn.waitFor(() -> guide.isFinishing(), 2000);

        assertEquals("FALSE", SharedPreferencesUtils.getInstance(app).get("isFirstIn"));
        assertEquals(MainActivity.class.getName(), StandIn.next(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // The preference persists for the rest of this test, so this splash sees FALSE and goes to
        // MainActivity instead of the guide.
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        assertTrue(StandIn.waitFor(() -> (next[0] = StandIn.next(splash)) != null, 20000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
