/*
 * An AsyncTask that treats a non-null result string as an APK download URL and asks the user in an
 * update dialog whether to upgrade. On confirmation it queues a Wi-Fi-only download with the
 * system DownloadManager, saved under the file name held in the apkdownloadName setting. The
 * returned download id is stored in settings as apkdownloadId, so the download can be looked up
 * later without this object. The constructor's key is only kept in objectId.
 */
package com.nornezo.common.configs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.nornezo.common.components.UpdateDialog;
import com.nornezo.common.utils.SettingUtils;

public class CheckVersionAsyncTask extends AsyncTask<Void, Void, String> {

    private long mDownloadId;
    private Context mContext;
    private String objectId;

    private String mDownloadUrl;
    private DownloadManager mDownloadManager;


    public CheckVersionAsyncTask(Context context, String key) {
        mContext = context;
        objectId = key;
    }

    @Override
    protected String doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result shows no dialog; mDownloadUrl must be set before updateDialog because the
        // positive button's startDownload parses it.
        if (result != null) {
            mDownloadUrl = result;
            updateDialog();
        }
        super.onPostExecute(result);
    }

    protected void updateDialog() {
        UpdateDialog.Builder builder = new UpdateDialog.Builder(
                mContext);
        builder.setMessage("有新版可供升级,是否升级？");
        builder.setTitle("更新提示");
        builder.setPositiveButton("立即升级", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The download is queued before the dialog is dismissed; "稍后再去" only dismisses, so
                // nothing is queued.
                startDownload();
                dialog.dismiss();
            }

        });

        builder.setNegativeButton("稍后再去", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void startDownload() {
        Uri downloadUri = Uri.parse(mDownloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setTitle("下载文件");

        // The visibility setter only exists from Honeycomb on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }

        request.setDescription("正在下载中");
        // With Wi-Fi only and roaming disallowed, a device on mobile data leaves the download
        // pending rather than failing it.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);//	设置仅WIFI
        request.setAllowedOverRoaming(false);	//	不允许漫游

        //设置本地保存文件
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, SettingUtils.getSettingsString(mContext, "apkdownloadName"));
        //获取系统管理器
        mDownloadManager = (DownloadManager) mContext.getSystemService(android.app.Service.DOWNLOAD_SERVICE);
        // 把任务入队
        //在enqueue方法后 会返回一个long类型的downloadId
        mDownloadId = mDownloadManager.enqueue(request);
        //把downloadId存起来 ，方便之后用其查询下载状态 进度等
        SettingUtils.saveSettings(mContext, "apkdownloadId", mDownloadId);

    }

}
