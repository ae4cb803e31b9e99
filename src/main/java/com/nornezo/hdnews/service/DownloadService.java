/*
 * Runs as a background service that listens to every FileDownloader status event and keeps the
 * DownloadStoreDO table, reached through DbUtils, in step with the downloader. Each row's process
 * text moves between waiting (等待下载), downloading (正在下载) and completed (下载已完成), and its path holds
 * the temp file and later the final file. When a download pauses or completes, the first waiting
 * row is resumed from its known temp file, or its URL is fetched through getDownloadUrl, whose
 * JSON handler marks the row downloading and starts it. On a retry or a refused response, the URL
 * is rebuilt from the stored row and written back to the downloader's own table before restarting,
 * and a single notification that opens DownloadActivity reports progress and outcomes.
 */
package com.nornezo.hdnews.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.NotifyUtil;
import com.nornezo.common.utils.ShowMessage;
import com.nornezo.common.utils.Tools;
import com.nornezo.hdnews.DownloadActivity;
import com.nornezo.hdnews.R;
import com.nornezo.models.datas.PlayUrlInfo;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.DownloadStoreDO;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.db.ContentDbDao;
import org.wlf.filedownloader.file_download.db_recorder.DownloadFileDbHelper;
import org.wlf.filedownloader.file_download.http_downloader.HttpDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnRetryableFileDownloadStatusListener;
import org.wlf.filedownloader.util.FileUtil;

/**
 * 后台下载服务
 */
public class DownloadService extends Service implements
        OnRetryableFileDownloadStatusListener,
        OnDeleteDownloadFileListener {

    private static final String TAG = "DownloadService";
    /**
     * Set in onCreate from DataBaseHelper; every handler below reads and writes DownloadStoreDO
     * rows through it, and DbException from it is only printed.
     */
    private DbUtils dbUtils = null;
    private PendingIntent contentIntent;
    /**
     * Points at the downloader's own "tb_download_file" table, so a rebuilt URL can be saved into
     * the downloader's record keyed by _id.
     */
    private ContentDbDao dao;

    /**
     * contentText and contentTitle are shared across handlers: the title set by the prepared,
     * downloading and completed handlers is reused by the paused and failed notifications.
     */
    private String contentText = "";
    private String contentTitle = "";
    private String ticker = "您有一条新通知";
    private int smallIcon = R.drawable.ic_launcher;
    /**
     * One fixed id for NotifyUtil, so each progress, pause, completion or failure notice replaces
     * the previous one.
     */
    public static final int NOTICE_ID = 1;
    /**
     * Public and static, so code outside the service can read it; most status handlers clear it on
     * entry and set it true once their database and restart work is done.
     */
    public static boolean isCompleted = false;
    private NotifyUtil mNotifyUtil;
    /**
     * A single Intent is reused; its "id" extra is overwritten with 2 while downloading or paused
     * and 1 on completion, and FLAG_UPDATE_CURRENT with request code 1 makes the PendingIntent
     * carry the latest value.
     */
    private Intent intent;
    private Bundle mBundle;

    @Override
    public void onCreate() {
        super.onCreate();
        dbUtils = DataBaseHelper.getInstance(this);
        // The table name must match the one the downloader records into, or the URL updates below
        // would touch no rows.
        dao = new DownloadFileDbHelper(getBaseContext()).getContentDbDao("tb_download_file");
        mNotifyUtil = new NotifyUtil(this, NOTICE_ID);
        intent = new Intent(this, DownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mBundle = new Bundle();
        // Registered last, so status callbacks only arrive once dbUtils, dao, the notifier, the
        // intent and the bundle all exist.
        FileDownloader.registerDownloadStatusListener(this);
    }


    @Override
    public ComponentName startService(Intent service) {

        return super.startService(service);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        // Asks the system to recreate the service and redeliver the last Intent if the process is
        // killed; the Intent itself is not read here.
        return Service.START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; callers work through FileDownloader and the shared database instead.
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // Unregistering before pauseAll keeps the pause events it triggers from reaching
        // onFileDownloadStatusPaused here, which would otherwise start the next waiting row.
        FileDownloader.unregisterDownloadStatusListener(this);
        FileDownloader.pauseAll();
    }

    /**
     * Holds the last DownloadFileInfo whose URL was rebuilt by the retrying or failed handler.
     */
    DownloadFileInfo restartFileInfo;

    //动态改变url值
    @Override
    public void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes) {
        Log.e(TAG, "onFileDownloadStatusRetrying");
        isCompleted = false;
        if (downloadFileInfo == null) {
            Log.e(TAG, "downloadFileInfo is Null");
        } else {
            restartFileInfo = downloadFileInfo;
            String downloadUrl;
            try {
                // The row is found by temp file path, which only matches after the waiting or
                // downloading handler has stored that path on it.
                DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("path", "=", downloadFileInfo.getTempFilePath()));
                if (storeDO != null) {
                    // An empty stored URL leaves the retry running under its current URL.
                    if (!storeDO.url.equals("")) {
                        Log.e(TAG, "storeDO.url is not null");
                        // The new URL is built from the row's source url, name and cid; it is set
                        // on the info, saved to the downloader's table by _id, and then started,
                        // so the record and the request agree.
                        downloadUrl = Tools.getPlayUrl(getBaseContext(), storeDO.url, false,
                                storeDO.name, null, storeDO.cid, true);
                        restartFileInfo.setUrl(downloadUrl);
                        values = restartFileInfo.getContentValues();
                        if (dao != null) {
                            dao.update(values, "_id=?", new String[]{restartFileInfo.getId() + ""});
                        }
                        FileDownloader.start(downloadUrl);
                        isCompleted = true;
                    }
                } else {
                    Log.e(TAG, "storeDO.url is null");
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
        Log.e(TAG, "onFileDownloadStatusWaiting");
        isCompleted = false;
        try {
            // Takes the first row marked downloading and stamps it with the temp path, which the
            // retry, failed, preparing and completed handlers later search by.
            DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "正在下载"));
            if (storeDO != null) {
                storeDO.path = downloadFileInfo.getTempFilePath();
                dbUtils.saveOrUpdate(storeDO);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        isCompleted = true;
    }

    @Override
    public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
        // A missing temp file with a downloaded size above zero means the partial file vanished
        // outside the downloader, so the row is marked 文件不存在 (file does not exist); a fresh start
        // with zero bytes is left alone.
        if (!FileUtil.isFileExist(downloadFileInfo.getTempFilePath())) {
            Log.e(TAG, "file is not exist");
            if (downloadFileInfo.getDownloadedSizeLong() > 0) {
                Log.e(TAG, "downloadFileInfo's size is" + downloadFileInfo.getDownloadedSizeLong());
                try {
                    DownloadStoreDO downloadStoreDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                            .where("path", "=", downloadFileInfo.getTempFilePath()));
                    if (downloadStoreDO != null) {
                        downloadStoreDO.process = "文件不存在";
                        dbUtils.saveOrUpdate(downloadStoreDO);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
        //准备下载(已经读取到下载信息)
        Log.e(TAG, "onFileDownloadStatusPrepared");
        isCompleted = false;
        try {
            // With no row marked downloading, the download has no owner in the app table, so it is
            // deleted together with its file (true), using this service as the delete listener.
            DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "正在下载"));
            if (storeDO != null) {
                contentTitle = storeDO.name;
            } else {
                FileDownloader.delete(downloadFileInfo.getUrl(), true, this);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        isCompleted = true;
    }

    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {
        //文件正在下载中
        try {
            DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "正在下载"));
            if (storeDO != null) {
                // The path is saved on every progress event, keeping the row matched to the
                // downloader's current temp file.
                storeDO.path = downloadFileInfo.getTempFilePath();
                dbUtils.saveOrUpdate(storeDO);
                contentTitle = storeDO.name;
                contentText = "正在下载中";
                // Sizes are taken in KiB so they fit an int: a 3,000,000,000-byte file gives max
                // 2929687, where the raw byte count would overflow an int.
                int max = (int) (downloadFileInfo.getFileSizeLong() / 1024L);
                int progress = (int) (downloadFileInfo.getDownloadedSizeLong() / 1024L);
                mBundle.putInt("id", 2);
                intent.putExtras(mBundle);
                contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotifyUtil.notify_progress(contentIntent, smallIcon, max, progress, ticker, contentTitle, contentText, false, false, false);
            } else {
                Log.e(TAG, "downloading and downloadStoreDO is null");
                // Progress for a file no row claims stops it and removes its data, as in the
                // prepared handler.
                FileDownloader.delete(downloadFileInfo.getUrl(), true, this);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        isCompleted = true;
    }

    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        //文件暂停下载
        contentText = "暂停中";
        mBundle.putInt("id", 2);
        intent.putExtras(mBundle);
        contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyUtil.notify_normal_singline(contentIntent, smallIcon, ticker, contentTitle, contentText, false, false, false);
        isCompleted = false;
        try {
            // A pause hands the queue on to the first row still waiting.
            DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "等待下载"));
            if (storeDO != null) {
                DownloadFileInfo fileInfo = null;
                // An empty path means the row never started; a path the downloader no longer knows
                // also falls through to fetching a fresh URL.
                if (!storeDO.path.equals("")) {
                    fileInfo = FileDownloader.getDownloadFileByTempPath(storeDO.path);
                }
                if (fileInfo == null) {
                    Log.e(TAG, "数据从未下载过");
                    getDownloadUrl(storeDO.cid);
                } else {
                    Log.e(TAG, "数据库中已经有信息了");
                    try {
                        // The row is marked downloading before start, so the waiting and
                        // downloading handlers find it by its process value.
                        storeDO.process = "正在下载";
                        dbUtils.saveOrUpdate(storeDO);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    FileDownloader.start(fileInfo.getUrl());
                    isCompleted = true;
                }
            } else {
                isCompleted = true;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
        //文件下载完成(整个下载过程完成)
        Log.e(TAG, "下载完成");
        contentText = "下载完成";
        isCompleted = false;
        try {
            // Matched by temp path; the path is then switched to the final file path, so later
            // temp-path searches no longer match this row.
            DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("path", "=", downloadFileInfo.getTempFilePath()));
            if (storeDO != null) {
                storeDO.process = "下载已完成";
                storeDO.path = downloadFileInfo.getFilePath();
                dbUtils.saveOrUpdate(storeDO);
                contentTitle = storeDO.name;
            } else {
                // No row holds this temp path: another listener has handled the completion.
                isCompleted = true;
                return;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Subscribers receive the plain string "download_complete" on the default EventBus.
        EventBus.getDefault().post("download_complete");
        // An id of 1 here, against 2 while downloading or paused, tells the opened activity that
        // the download finished.
        mBundle.putInt("id", 1);
        intent.putExtras(mBundle);
        contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyUtil.notify_normal_singline(contentIntent, smallIcon, ticker, contentTitle, contentText, false, false, false);
        try {
            // The same queue step as in the paused handler: resume the first waiting row from its
            // record, or fetch its URL by cid.
            DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "等待下载"));
            if (storeDO != null) {
                DownloadFileInfo fileInfo = null;
                if (!storeDO.path.equals("")) {
                    fileInfo = FileDownloader.getDownloadFileByTempPath(storeDO.path);
                }
                if (fileInfo == null) {
                    Log.e(TAG, "数据从未下载过");
                    getDownloadUrl(storeDO.cid);
                } else {
                    storeDO.process = "正在下载";
                    dbUtils.saveOrUpdate(storeDO);
                    FileDownloader.start(fileInfo.getUrl());
                    isCompleted = true;
                }
            } else {
                isCompleted = true;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        isCompleted = true;
    }

    ContentValues values;

    @Override
    public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo,
                                           OnFileDownloadStatusListener.FileDownloadStatusFailReason failReason) {
        isCompleted = false;
        // The text starts with 下载失败, (download failed) and gets one string resource per failure
        // type, tested in the order shown.
        contentText = "下载失败,";
        if (failReason != null) {
            if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_NETWORK_DENIED.equals(failReason.getType())) {
                contentText += getString(R.string.main__check_network);
            } else if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_URL_ILLEGAL.equals(failReason.getType())) {
                contentText += getString(R.string.main__url_illegal);
            } else if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT.equals(failReason.getType())) {
                contentText += getString(R.string.main__network_timeout);
            } else if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL.equals(failReason.getType())) {
                contentText += getString(R.string.main__storage_space_is_full);
            } else if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_CAN_NOT_WRITE.equals(failReason.getType())) {
                contentText += getString(R.string.main__storage_space_can_not_write);
            } else if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_FILE_NOT_DETECT.equals(failReason.getType())) {
                contentText += getString(R.string.main__file_not_detect);
            } else if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_BAD_HTTP_RESPONSE_CODE.equals(failReason.getType())) {
                contentText += getString(R.string.main__http_bad_response_code);
            } else if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_HTTP_FILE_NOT_EXIST.equals(failReason.getType())) {
                contentText += getString(R.string.main__http_file_not_exist);
            } else if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST.equals(failReason.getType())) {
                contentText += getString(R.string.main__save_file_not_exist);
            } else if (HttpDownloader.HttpDownloadException.TYPE_RESPONSE_CODE_ERROR.equals(failReason.getType())) {
                contentText += "下载请求被拒绝";
                restartFileInfo = downloadFileInfo;
                String downloadUrl;
                DownloadStoreDO storeDO = null;
                try {
                    storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("path", "=", downloadFileInfo.getTempFilePath()));
                    // With no row for the temp path, downloadUrl stays null and the check below
                    // stops at storeDO != null.
                    downloadUrl = storeDO == null ? null : Tools.getPlayUrl(getBaseContext(), storeDO.url, false,
                            storeDO.name, null, storeDO.cid, true);
                    // Restarted only under a rebuilt URL (a new key): the refused URL itself would
                    // only be refused again.
                    if (storeDO != null && !downloadUrl.equals(url)) {
                        storeDO.process = "正在下载";
                        dbUtils.saveOrUpdate(storeDO);
                        restartFileInfo.setUrl(downloadUrl);
                        values = restartFileInfo.getContentValues();
                        if (dao != null) {
                            dao.update(values, "_id=?", new String[]{restartFileInfo.getId() + ""});
                        }
                        FileDownloader.start(downloadUrl);
                        isCompleted = true;
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
            } else {
                // Any other type appends the library's own failure message.
                contentText += failReason.getMessage();
                isCompleted = true;
            }
        } else {
            contentText += "failReason is null";
            isCompleted = true;
        }
        Log.e(TAG, contentText);
        // Reuses the PendingIntent from the last handler that built one; the text is then cleared.
        mNotifyUtil.notify_normal_singline(contentIntent, smallIcon, ticker, contentTitle, contentText, false, false, false);
        contentText = "";
    }


    @Override
    public boolean stopService(Intent name) {
        Log.e(TAG, "stopService");
        return super.stopService(name);
    }


    /**
     * The delete callbacks exist because this service is passed as the listener to
     * FileDownloader.delete; only success is logged.
     */
    @Override
    public void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileNeedDelete) {

    }

    @Override
    public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileDeleted) {
        Log.e(TAG, "onDeleteDownloadFileSuccess");
    }

    @Override
    public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo,
                                           OnDeleteDownloadFileListener.DeleteDownloadFileFailReason failReason) {

    }


    /**
     * Asynchronous GET for the video info by cid; the queue moves on only when
     * videoInfoResponseHandler.onSuccess runs.
     */
    private void getDownloadUrl(String id) {
        String url = "http://clientapi.example/Phone/vodinfo/id/" + id;
        RequestParams params = new RequestParams();
        HttpDataClient.get(url, params, videoInfoResponseHandler);
    }

    /**
     * One handler instance serves every getDownloadUrl request.
     */
    AsyncHttpResponseHandler videoInfoResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (response != null && response.length() > 0) {
                String datatime = null;
                // The response's Date header, when present, is passed along with the JSON to
                // VodDetailInfo.
                for (Header header : headers) {
                    if ("Date".equals(header.getName())) {
                        datatime = header.getValue();
                        break;
                    }
                }
                VodDetailInfo detailInfo = null;
                try {
                    detailInfo = new VodDetailInfo(response, datatime, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (detailInfo != null) {
                    // The cid used to find the waiting row comes from detailInfo.related, not from
                    // the id that was requested.
                    String videoId = Tools
                            .getVideoIdFromUrl(detailInfo.related);
                    String playUrl = detailInfo.playurl;
                    if (detailInfo.vods != null
                            && detailInfo.vods.size() > 0) {
                        // The default playurl is replaced by the entry Tools.getPlayUrl picks from
                        // vods when that entry has a non-null playurl.
                        PlayUrlInfo playUrlInfo = Tools.getPlayUrl(detailInfo.vods);
                        if (playUrlInfo != null && playUrlInfo.playurl != null) {
                            playUrl = playUrlInfo.playurl;
                        }
                    }
                    if (playUrl != null) {
                        try {
                            DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", videoId).and("process", "=", "等待下载"));
                            // The row is started only while it is still waiting and no other row
                            // is downloading; otherwise the handler returns without starting
                            // anything.
                            if (storeDO != null && dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "正在下载")) == null) {
                                storeDO.process = "正在下载";
                                // The raw play URL is stored, and the retry and failed handlers
                                // later rebuild download URLs from it.
                                storeDO.url = playUrl;
                                dbUtils.saveOrUpdate(storeDO);
                            } else {
                                return;
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        // Built with the same Tools.getPlayUrl arguments as the retry and failed
                        // handlers, so a later rebuild comes from the same inputs.
                        String downloadUrl =
                                Tools.getPlayUrl(getApplicationContext(), playUrl, false,
                                        detailInfo.name, null, videoId, true);
                        FileDownloader.start(downloadUrl);
                    }
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
            // The failure only shows a toast; the waiting row keeps its state until another pause
            // or completion runs the queue step again.
            ShowMessage.showToast(getApplicationContext(), getString(R.string.data_loading_error));
            isCompleted = true;
        }

        @Override
        public void onFinish() {
            // Runs after both success and failure, so the flag ends true whichever way the request
            // went.
            isCompleted = true;
        }
    };
}
