/*
 * Exercises ConfigHelper from a plain Activity. checkConfig fetches and stores the remote config,
 * the getters read it back, and checkVersion offers an update whose upgrade button enqueues an APK
 * download with DownloadManager. The id and file name of that download are kept in settings under
 * apkdownloadId and apkdownloadName, which is how the tests find the enqueued request. upgrade
 * writes the single stored version itself, so the retry test makes no config request.
 */
package com.nornezo.common.configs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.os.Looper;

import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.SettingUtils;
import com.nornezo.models.item.AppVersion;
import com.nornezo.hdnews.StandIn;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's config check, used as a screen of the app would use it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryConfigTest extends StandIn {

    @Test
    public void checkStoresConfigAndOffersUpdate() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the callback lambda store its result; null means the callback
        // has not run yet.
        Boolean[] result = new Boolean[1];
        ConfigHelper.getInstance(caller).checkConfig(Constants.versionCode, Constants.appkey, Constants.channel + "",
                succ -> result[0] = succ);
        assertTrue(StandIn.waitFor(() -> result[0] != null, 20000));
        assertTrue(result[0]);

        ConfigHelper config = ConfigHelper.getInstance(caller);
        // Version code 106 is the one the server's config carries.
        assertEquals(106, (int) config.getVersion(Constants.versionCode).getVersioncode());
        assertTrue(config.getFunction("download"));
        assertFalse(config.getShowAd("show_ad"));
        assertEquals("9705383", config.getColumn("数学").getCid());
        assertEquals("拼音", config.getColumnByCid("9705382").getTitle());
        // The stored config holds two columns, one message and one parameter.
        assertEquals(2, config.getColumns().size());
        assertEquals("欢迎来到儿童乐园", config.getMessage("notice"));
        assertEquals(1, config.getMessages().size());
        assertEquals("30", config.getParam("protected_eye"));
        assertEquals(1, config.getParams().size());

        config.checkVersion(Constants.versionCode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新提示", shadowOf(dialog).getTitle().toString());
        assertEquals("稍后再去", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's posted work run, so the dialog dismisses and the
        // download is enqueued.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        long id = SettingUtils.getSettingsLong(caller, "apkdownloadId");
        // The saved name is the last path segment of the APK URL.
        assertEquals("hdnews-106.apk", SettingUtils.getSettingsString(caller, "apkdownloadName"));
        // Shadow.extract reaches the shadow of the request DownloadManager recorded, so its URI
        // can be read.
        ShadowDownloadManager.ShadowRequest enqueued = Shadow.extract(
                shadowOf(caller.getSystemService(DownloadManager.class)).getRequest(id));
        assertEquals("http://config.example/apk/hdnews-106.apk", enqueued.getUri().toString());
    }

    @Test
    public void upgradeRetriesAFailedDownloadAndFetchesANewerVersion() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowDownloadManager downloads = shadowOf(caller.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest first = Shadow.extract(downloads.getRequest(upgrade(caller, 1, 106)));
        // The system reports that download failed: the next upgrade starts it again.
        first.setStatus(DownloadManager.STATUS_FAILED);
        // Because the first request was marked failed, the next upgrade enqueues a fresh request
        // instead of reusing it.
        ShadowDownloadManager.ShadowRequest again = Shadow.extract(downloads.getRequest(upgrade(caller, 1, 106)));
        assertTrue(again != first);
        assertEquals("http://config.example/apk/hdnews-106.apk", again.getUri().toString());

        // That one succeeded, then a newer version came out: it is fetched instead of the older file.
        again.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Writes a small file at the request's destination so the successful download also exists
        // on disk.
        File apk = new File(again.getDestination().getPath());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        // Two steps above the app with APK 107: the earlier successful 106 download is not reused
        // and 107 is fetched.
        ShadowDownloadManager.ShadowRequest newer = Shadow.extract(downloads.getRequest(upgrade(caller, 2, 107)));
        assertEquals("http://config.example/apk/hdnews-107.apk", newer.getUri().toString());
    }

    /** Stores a version the given steps above the app's, offers it and taps upgrade; returns the download id then saved. */
    private static long upgrade(Activity caller, int steps, int apk) {
        // Deletes every stored AppVersion first, so the one created below, keyed by versionCode +
        // steps, is the only version.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.delete(AppVersion.class);
        realm.createObject(AppVersion.class, Constants.versionCode + steps).setApkurl("http://config.example/apk/hdnews-" + apk + ".apk");
        realm.commitTransaction();
        ConfigHelper.getInstance(caller).checkVersion(Constants.versionCode);
        // Taps the positive button of the latest dialog, which checkVersion has just shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return SettingUtils.getSettingsLong(caller, "apkdownloadId");
    }
}
