/*
 * Matches the finished download's id against the one saved under apkdownloadId, builds the file
 * path from the public Downloads folder and the name saved under apkdownloadName, and passes that
 * path to installNormal. Other actions and other downloads are ignored.
 */
package com.nornezo.hdnews.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.nornezo.common.utils.SettingUtils;
import com.nornezo.hdnews.config.ConfigHelper;

/**
 * 升级包下载完成. When the DownloadManager finishes the update download started by ConfigHelper,
 * the downloaded apk is handed to the installer.
 */
public class UpdateCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        // -1 when the extra is missing, and the check below rejects that value even if it were the
        // stored id.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id != -1 && id == SettingUtils.getSettingsLong(context, "apkdownloadId")) {
            // The file is expected directly inside public Downloads under its stored name.
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/" + SettingUtils.getSettingsString(context, "apkdownloadName");
            ConfigHelper.getInstance(context).installNormal(context, filePath);
        }
    }
}
