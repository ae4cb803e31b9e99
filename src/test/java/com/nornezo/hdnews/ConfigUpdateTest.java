/*
 * Covers the app's own config and update flow. The splash screen fetches config into Realm, and
 * the main screen offers a newer stored version in an UpdateDialog. The upgrade button enqueues
 * the APK with DownloadManager and saves its id and file name in settings, and a download-complete
 * broadcast carrying that id starts the installer. Tests pick a case by writing versions straight
 * into Realm with store, use restart to make Realm reopen its files as a new process would, and
 * find the dialog among all dialogs Robolectric recorded as shown.
 */
package com.nornezo.hdnews;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.nornezo.common.components.UpdateDialog;
import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.SettingUtils;
import com.nornezo.hdnews.config.ConfigHelper;
import com.nornezo.models.item.AppVersion;
import com.nornezo.models.item.Appparam;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote config from the splash, and the update offered by the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest extends StandIn {

    @Test
    public void splashStoresConfigThatOutlastsRestart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Building the splash screen starts the config request; the wait ends once a version has
        // been stored.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(StandIn.waitFor(() -> ConfigHelper.getInstance(app).getVersion(0) != null, 20000));

        // With Realm's cached instances cleared, the reads below come from the stored files, which
        // shows the config was persisted.
        restart();
        ConfigHelper config = ConfigHelper.getInstance(app);
        AppVersion version = config.getVersion(Constants.versionCode);
        assertEquals(106, (int) version.getVersioncode());
        assertEquals("http://config.example/apk/hdnews-106.apk", version.getApkurl());
        assertTrue(config.getFunction("download"));
        assertFalse(config.getShowAd("show_ad"));
        assertEquals("9705383", config.getColumn("数学").getCid());
        assertEquals("拼音", config.getColumnByCid("9705382").getTitle());
        // The first column is the same one found by cid above.
        assertEquals("拼音", config.getColumns().get(0).getTitle());
        assertEquals("欢迎来到儿童乐园", config.getMessage("notice"));
        assertEquals(1, config.getMessages().size());
        assertEquals("30", config.getParam("protected_eye"));
        assertEquals(1, config.getParams().size());
    }

    @Test
    public void updateDialogDownloadsAndReceiverInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null callback is accepted, so the wait below polls the stored version instead of a
        // result.
        ConfigHelper.getInstance(app).checkConfig(Constants.versionCode, Constants.appkey, Constants.channel + "", null);
        assertTrue(StandIn.waitFor(() -> ConfigHelper.getInstance(app).getVersion(0) != null, 20000));

        // Setting up the main screen compares the stored version with the app's and shows the
        // dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = updateDialog();
        assertTrue(dialog.isShowing());
        assertEquals("更新提示", shadowOf(dialog).getTitle().toString());
        // The prompt and the version notes are separated by a blank line.
        assertEquals("有新版可供升级,是否升级？\n\n1. 新增护眼提醒\n2. 修复已知问题", shadowOf(dialog).getMessage().toString());
        assertEquals("稍后再去", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("立即升级", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work: the dialog dismisses and the download is enqueued.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        long id = SettingUtils.getSettingsLong(app, "apkdownloadId");
        assertEquals("hdnews-106.apk", SettingUtils.getSettingsString(app, "apkdownloadName"));
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id);
        ShadowDownloadManager.ShadowRequest enqueued = Shadow.extract(request);
        assertEquals("http://config.example/apk/hdnews-106.apk", enqueued.getUri().toString());

        // The system's part: fetch the file into the destination and announce it.
        File apk = new File(enqueued.getDestination().getPath());
        apk.getParentFile().mkdirs();
        // The test reads the APK from the server into the request's destination itself.
        try (InputStream in = new URL(enqueued.getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath());
        }
        // The broadcast carries the saved id, which the receiver matches before it starts the
        // installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer intent points at the downloaded file through a file URI with the APK MIME
        // type.
        assertEquals(Uri.parse("file://" + apk.getAbsolutePath()), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedCheckKeepsStoredConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Seeds a stored version and a parameter that the failed check must leave in place.
        store(106, "http://config.example/apk/hdnews-106.apk");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(param("protected_eye", "30"));
        realm.commitTransaction();

        // A t the body was not encoded with: the server cannot decode it and answers retcode 1.
        Boolean[] result = new Boolean[1];
        ConfigHelper.getInstance(app).checkConfig(Constants.versionCode, Constants.appkey + "&t=1", Constants.channel + "",
                succ -> result[0] = succ);
        assertTrue(StandIn.waitFor(() -> result[0] != null, 20000));
        // A failed check reports false to the callback, and the stored version and parameter
        // remain readable below.
        assertFalse(result[0]);
        ConfigHelper config = ConfigHelper.getInstance(app);
        assertEquals(106, (int) config.getVersion(0).getVersioncode());
        assertEquals("30", config.getParam("protected_eye"));
    }

    @Test
    public void updateRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Not newer than the app: no dialog.
        store(Constants.versionCode, "http://config.example/apk/hdnews-105.apk");
        Robolectric.buildActivity(MainActivity.class).setup();
        // updateDialog returns the first UpdateDialog among the shown dialogs, or null when there
        // is none.
        assertNull(updateDialog());

        // Newer, put off: dismissed, nothing downloaded.
        store(Constants.versionCode + 1, "http://config.example/apk/hdnews-106.apk");
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = updateDialog();
        // The negative button only dismisses the dialog, so the request count stays zero.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());

        // Another download's completion installs nothing.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hdnews-106.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        // The saved id 7 and name match the file on disk, but the broadcast carries id 8, so the
        // receiver starts no installer.
        SettingUtils.saveSettings(app, "apkdownloadName", apk.getName());
        SettingUtils.saveSettings(app, "apkdownloadId", 7L);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 8L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void upgradeRetriesAFailedDownloadAndFetchesANewerVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        store(Constants.versionCode + 1, "http://config.example/apk/hdnews-106.apk");
        // Each upgrade call opens a new main screen, taps its dialog and returns the download id
        // saved by the click.
        ShadowDownloadManager.ShadowRequest first = Shadow.extract(downloads.getRequest(upgrade()));
        // The system reports that download failed: the next upgrade starts it again.
        first.setStatus(DownloadManager.STATUS_FAILED);
        ShadowDownloadManager.ShadowRequest again = Shadow.extract(downloads.getRequest(upgrade()));
        // A distinct request object shows that a new download was enqueued after the failure.
        assertTrue(again != first);
        assertEquals("http://config.example/apk/hdnews-106.apk", again.getUri().toString());

        // That one succeeded, then a newer version came out: it is fetched, the older file is not installed.
        again.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File apk = new File(again.getDestination().getPath());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        // Two above the app with APK 107: the successful 106 file is not installed and 107 is
        // fetched instead.
        store(Constants.versionCode + 2, "http://config.example/apk/hdnews-107.apk");
        ShadowDownloadManager.ShadowRequest newer = Shadow.extract(downloads.getRequest(upgrade()));
        assertEquals("http://config.example/apk/hdnews-107.apk", newer.getUri().toString());
        // No installer was started at any point, so the finished older file was not installed.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Opens the main screen and taps its update dialog's upgrade button; returns the download id then saved. */
    private static long upgrade() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog offer = null;
        // Shown dialogs accumulate across screens within a test, so the loop keeps the last
        // UpdateDialog, the one from the screen just opened.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            offer = dialog instanceof UpdateDialog ? (AlertDialog) dialog : offer;
        }
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the download id that the click stored in settings.
        return SettingUtils.getSettingsLong(main, "apkdownloadId");
    }

    private static AlertDialog updateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof UpdateDialog) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Replaces the stored version, as a config reply does. */
    private static void store(int versioncode, String apkurl) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Deleting every AppVersion leaves the created one, keyed by versioncode, as the only
        // stored version.
        realm.delete(AppVersion.class);
        realm.createObject(AppVersion.class, versioncode).setApkurl(apkurl);
        realm.commitTransaction();
    }

    private static Appparam param(String title, String value) {
        // The object is not yet in Realm; the caller copies it in inside its own transaction.
        Appparam param = new Appparam();
        param.setTitle(title);
        param.setValue(value);
        return param;
    }

    /** A new process: the Realm files are read again. */
    private static void restart() throws Exception {
        // STORES is Realm's private static cache. Reflection empties it so that the next
        // getDefaultInstance opens the files again.
        Field stores = Realm.class.getDeclaredField("STORES");
        stores.setAccessible(true);
        ((Map<?, ?>) stores.get(null)).clear();
    }
}
