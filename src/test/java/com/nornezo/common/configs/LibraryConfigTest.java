package com.nornezo.common.configs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.os.Looper;

import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.SettingUtils;
import com.nornezo.hdnews.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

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
        Boolean[] result = new Boolean[1];
        ConfigHelper.getInstance(caller).checkConfig(Constants.versionCode, Constants.appkey, Constants.channel + "",
                succ -> result[0] = succ);
        assertTrue(StandIn.waitFor(() -> result[0] != null, 20000));
        assertTrue(result[0]);

        ConfigHelper config = ConfigHelper.getInstance(caller);
        assertEquals(106, (int) config.getVersion(Constants.versionCode).getVersioncode());
        assertTrue(config.getFunction("download"));
        assertFalse(config.getShowAd("show_ad"));
        assertEquals("9705383", config.getColumn("数学").getCid());
        assertEquals("拼音", config.getColumnByCid("9705382").getTitle());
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
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        long id = SettingUtils.getSettingsLong(caller, "apkdownloadId");
        assertEquals("hdnews-106.apk", SettingUtils.getSettingsString(caller, "apkdownloadName"));
        ShadowDownloadManager.ShadowRequest enqueued = Shadow.extract(
                shadowOf(caller.getSystemService(DownloadManager.class)).getRequest(id));
        assertEquals("http://config.example/apk/hdnews-106.apk", enqueued.getUri().toString());
    }
}
