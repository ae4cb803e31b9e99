/*
 * Runs as a started Android service that listens to FileDownloader status callbacks and keeps the
 * DownloadStoreDO rows in the app database in step with them. It also shows the task's state in a
 * single notification. Rows move through the process strings "等待下载", "正在下载", "下载已完成" and "文件不存在".
 * The row marked "正在下载" is the one that the waiting, prepared and downloading callbacks attach to.
 * When a task pauses or completes, the next waiting row is started, either from the library record
 * found by its stored temp path or, if there is none, after getDownloadUrl fetches video info and
 * videoInfoResponseHandler builds the URL. Retried and refused downloads get a rebuilt URL, which
 * is written to the library's tb_download_file table before restarting, and the static isCompleted
 * flag is cleared as most callbacks begin and set again as they finish.
 */
package com.nornezo.services;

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
import com.nornezo.R;
import com.nornezo.activitys.DownloadActivity;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.NotifyUtil;
import com.nornezo.common.utils.ShowMessage;
import com.nornezo.common.utils.Tools;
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
 * Registered with FileDownloader as the status listener in onCreate, and also passed as the delete
 * listener when a task has no matching downloading row.
 */
public class DownloadService extends Service implements OnRetryableFileDownloadStatusListener,
                                                        OnDeleteDownloadFileListener{
    private static final String TAG = "DownloadService";
    /**
     * Holds the app database with DownloadStoreDO rows; every callback queries it, so it must be
     * set in onCreate before any callback arrives.
     */
    private DbUtils dbUtils = null;
    /**
     * Reads the library's own download records; it is used only to write a rebuilt URL into the
     * record with the task's _id.
     */
    private ContentDbDao dao;
    /*
     * 通知id 避免重复
     */
    public static final int NOTICE_ID = 1;
    /*
     * 通知
     */
    private NotifyUtil mNotifyUtil;

    /**
     * Rebuilt by the downloading, paused and completed callbacks; the failure notification reuses
     * whichever intent was built last.
     */
    private PendingIntent contentIntent;
    /**
     * 通知内容，单行
     */
    private String contentText = "";
    /**
     * 通知标题
     */
    private String contentTitle = "";
    /**
     * 通知提示文字
     */
    private String ticker = "您有一条新通知";
    /**
     * 小图标
     */
    private int smallIcon = R.drawable.ic_launcher;
    /**
     * Reused for every notification; the "id" extra in mBundle is 2 while downloading or paused
     * and 1 once a download completes.
     */
    private Intent intent;
    private Bundle mBundle;
    //标记下载任务是否请求完毕
    public static boolean isCompleted = false;

    @Override
    public void onCreate(){
        super.onCreate();
        //仅在第一次创建的时候调用，如果service已经在运行了，就不会再调用onCreate
        dbUtils = DataBaseHelper.getInstance(this);
        //初始化操作数据库的dao
        dao = new DownloadFileDbHelper(getBaseContext()).getContentDbDao("tb_download_file");
        //通知的初始化
        mNotifyUtil = new NotifyUtil(this, NOTICE_ID);

        intent = new Intent(this, DownloadActivity.class);
        // SINGLE_TOP makes a tap on the notification reuse a DownloadActivity already on top
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mBundle = new Bundle();

        // From here on, every status change of every FileDownloader task is delivered to the
        // callbacks below.
        FileDownloader.registerDownloadStatusListener(this);
    }

    @Override
    public ComponentName startService(Intent service){
        return super.startService(service);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        return Service.START_REDELIVER_INTENT;
        //如果返回START_STICKY，表示service运行的进程被android系统强制杀掉之后，android系统会将该service依然设置为started状态
        // （运行状态），但是不再保存onStartCommand方法传入的intent对象，然后android系统会尝试再次重新创建该service，并执行
        //onStartCommand回调方法，但是onStartComand方法的intent参数为null，也就是onStartCommand方法虽然会执行但是获取不到intent信息
        //如果返回START_NOT_STICKY，表示service运行的进程被android系统强制杀掉之后，系统不会再重新创建该service
        //如果返回START_REDELIVER_INTENT，表示service运行的进程被android系统强制杀掉之后，会重新创建该service，并执行onStartCommand回调方法，
        // 但是onStartCommand方法的intent参数为被干掉前的intent（最后的一个）
    }

    @Override
    public boolean stopService(Intent name){
        Log.e(TAG, "stopService");
        return super.stopService(name);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent){
        // Binding is not supported; the service only works as a started service.
        return null;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        //反注册，并暂停下载
        Log.e(TAG, "onDestroy");
        // Unregistering first means the paused callbacks that pauseAll triggers no longer reach
        // onFileDownloadStatusPaused, which would otherwise start the next waiting row.
        FileDownloader.unregisterDownloadStatusListener(this);
        //暂停所有下载
        FileDownloader.pauseAll();
    }

    /**
     * Scratch state shared by the retrying and failed callbacks: the task whose URL is rebuilt,
     * and its record as ContentValues for the dao update.
     */
    DownloadFileInfo retryDownloadFileInfo;
    ContentValues values;

    /*
     *   回调方法,因程序与FileDownloader建立关系不一定就能下载成功，所以，我们注册了下面几个回调
     */
    /**
     * 重试下载文件状态的回调
     * @param retryTimes 正在重试的次数，第几次重试
     */
    @Override
    public void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes){
        Log.e(TAG, "onFileDownloadStatusRetrying");
        isCompleted = false;
        // A null info leaves isCompleted false and does nothing else.
        if(downloadFileInfo == null){
            Log.e(TAG, "downloadFileInfo is Null");
            return;
        }
        retryDownloadFileInfo = downloadFileInfo;
        DownloadStoreDO storeDO;
        try{
            //查询数据
            storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                                                .where("path", "=", downloadFileInfo.getTempFilePath()));
            // No row holds this temp path, so there is no stored play URL to rebuild from.
            if(storeDO == null){
                Log.e(TAG, "storeDO.url is null");
                return;
            }
            // An empty stored url cannot be rebuilt; the method returns with isCompleted still
            // false.
            if(storeDO.url.equals("")){
                return;
            }else{
                Log.e(TAG, "storeDO.url is not null");
                // Rebuilds the download URL from the stored play URL, name and cid, so a retry can
                // pick up a fresh address instead of the one that failed.
                String downloadUrl = Tools.getPlayUrl(getBaseContext(), storeDO.url, false, storeDO.name, null, storeDO.cid, true);
                //为downloadFileInfo设置field以便更新
                retryDownloadFileInfo.setUrl(downloadUrl);
                //转换downloadFileInfo为values，以便更新
                values = retryDownloadFileInfo.getContentValues();
                //更新信息
                if(dao != null){
                    // Writes the new URL into the library record with the same _id first, so that
                    // record carries the URL that start is given next.
                    dao.update(values, "_id=?", new String[]{retryDownloadFileInfo.getId() + ""});
                }
                FileDownloader.start(downloadUrl);
                isCompleted = true;
            }
        }catch(DbException e){
            e.printStackTrace();
        }
    }

    /**
     * 等待下载状态的回调
     */
    @Override
    public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo){
        Log.e(TAG, "onFileDownloadStatusWaiting");
        isCompleted = false;
        try{
            //查询数据
            DownloadStoreDO downloadingStoreDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                                                                           .where("process", "=", "正在下载"));
            // Links the new task's temp path to the active row; the retrying, preparing, completed
            // and failed callbacks later find rows by this path.
            if(downloadingStoreDO != null){
                downloadingStoreDO.path = downloadFileInfo.getTempFilePath();
                dbUtils.saveOrUpdate(downloadingStoreDO);
            }
        }catch(DbException e){
            e.printStackTrace();
        }
        isCompleted = true;
    }

    @Override
    public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo){
        // A missing temp file with a downloaded size above zero means the recorded progress points
        // at a file that no longer exists. For example, 5 MB recorded with the temp file deleted
        // marks the matching row "文件不存在"; this callback never changes isCompleted.
        if(!FileUtil.isFileExist(downloadFileInfo.getTempFilePath())){
            Log.e(TAG, "file is not exist");
            if(downloadFileInfo.getDownloadedSizeLong() > 0){
                Log.e(TAG, "downloadFileInfo's size is" + downloadFileInfo.getDownloadedSizeLong());
                try{
                    //查询数据
                    DownloadStoreDO downloadStoreDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                                                                                .where("path", "=", downloadFileInfo.getTempFilePath()));
                    if(downloadStoreDO != null){
                        downloadStoreDO.process = "文件不存在";
                        dbUtils.saveOrUpdate(downloadStoreDO);
                    }
                }catch(DbException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives the vodinfo response requested by getDownloadUrl and starts the waiting row it
     * describes; onFinish sets isCompleted whether or not a download was started.
     */
    AsyncHttpResponseHandler videoInfoResponseHandler = new JsonHttpResponseHandler(){
        @Override
        public void onStart(){
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response){
            // A null or empty JSON object is ignored, so no row changes state and nothing starts.
            if(response != null && response.length() > 0){
                String datatime = null;
                // The response's Date header, if present, is passed into VodDetailInfo together
                // with the JSON.
                for(Header header : headers){
                    if("Date".equals(header.getName())){
                        datatime = header.getValue();
                        break;
                    }
                }
                VodDetailInfo detailInfo = null;
                try{
                    detailInfo = new VodDetailInfo(response, datatime, true);
                }catch(JSONException e){
                    e.printStackTrace();
                }
                if(detailInfo != null){
                    //获取视频id，title等信息
                    String videoId = Tools.getVideoIdFromUrl(detailInfo.related);
                    String playUrl = detailInfo.playurl;
                    // A play URL chosen from the vods list takes precedence; detailInfo.playurl is
                    // used only when that choice yields nothing.
                    if(detailInfo.vods != null && detailInfo.vods.size() > 0){
                        PlayUrlInfo playUrlInfo = Tools.getPlayUrl(detailInfo.vods);
                        if(playUrlInfo != null && playUrlInfo.playurl != null){
                            playUrl = playUrlInfo.playurl;
                        }
                    }
                    if(playUrl != null){
                        try{
                            //执行数据库操作，更新播放地址
                            DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                                                                                .where("cid", "=", videoId).and("process", "=", "等待下载"));
                            // The row is promoted only if it is still waiting and no other row is
                            // "正在下载", which keeps at most one active download. If a callback has
                            // already started another task, the response is dropped here.
                            if(storeDO != null && dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "正在下载")) == null){
                                storeDO.process = "正在下载";//重新把状态标志为正在下载
                                // The raw play URL is stored, not the built download URL; the
                                // retry and refusal paths rebuild from it later.
                                storeDO.url = playUrl;
                                dbUtils.saveOrUpdate(storeDO);
                            }else{
                                return;
                            }
                        }catch(DbException e){
                            e.printStackTrace();
                        }
                        String downloadUrl = Tools.getPlayUrl(getApplicationContext(), playUrl, false, detailInfo.name, null, videoId, true);
                        FileDownloader.start(downloadUrl);
                    }
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Throwable e, JSONObject errorResponse){
            ShowMessage.showToast(getApplicationContext(), getString(R.string.data_loading_error));
            isCompleted = true;
        }

        @Override
        public void onFinish(){
            isCompleted = true;
        }
    };

    /**
     * 已经准备好的回调
     */
    @Override
    public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo){
        //当任务准备好了，更新标题
        Log.e(TAG, "onFileDownloadStatusPrepared");
        isCompleted = false;
        try{
            //执行数据库操作，查询正在下载的任务的name
            DownloadStoreDO downloadingStoreDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                                                                           .where("process", "=", "正在下载"));
            if(downloadingStoreDO != null){
                contentTitle = downloadingStoreDO.name;
            }else{//没有正在下载的任务，删除该下载
                // A task with no active row is removed through FileDownloader.delete, which
                // reports back to this service's delete callbacks.
                FileDownloader.delete(downloadFileInfo.getUrl(), true, this);
            }
        }catch(DbException e){
            e.printStackTrace();
        }
        isCompleted = true;
    }

    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime){
        // 显示下载进度
        // downloadFileInfo为正在下载的对象
        // downloadSpeed为下载速度，单位KB/s
        // remainingTime为预估的剩余时间，单位秒
        try{
            //执行数据库操作，更新当前路径
            DownloadStoreDO downloadingStoreDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                                                                           .where("process", "=", "正在下载"));
            if(downloadingStoreDO != null){
                downloadingStoreDO.path = downloadFileInfo.getTempFilePath();
                // The temp path is saved on every progress callback, so the row keeps tracking the
                // file even if the waiting callback missed it.
                dbUtils.saveOrUpdate(downloadingStoreDO);
                contentTitle = downloadingStoreDO.name;
                contentText = "正在下载中";
                // Sizes are converted from bytes to KB so they fit the int progress values. For
                // example, 10485760 bytes gives a total of 10240, and 5242880 bytes downloaded
                // gives a current of 5120.
                int total = (int) (downloadFileInfo.getFileSizeLong() / 1024);
                int current = (int) (downloadFileInfo.getDownloadedSizeLong() / 1024);
                //intent中继续携带数据
                mBundle.putInt("id", 2);
                intent.putExtras(mBundle);
                // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent with the
                // current bundle.
                contentIntent = PendingIntent.getActivity(this, NOTICE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotifyUtil.notify_progress(contentIntent, smallIcon, total, current, ticker, contentTitle, contentText, false, false, false);
            }else{
                Log.e(TAG, "downloading and downloadStoreDO is null");
                // Progress for a task with no active row deletes that task, just as in the
                // prepared callback.
                FileDownloader.delete(downloadFileInfo.getUrl(), true, this);
            }
        }catch(DbException e){
            e.printStackTrace();
        }
        isCompleted = true;
    }

    /**
     * 暂停下载的回调
     */
    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo){
        // The pause notification is shown before the queue is checked, using the title from the
        // last prepared or progress callback.
        contentText = "暂停中";
        mBundle.putInt("id", 2);
        intent.putExtras(mBundle);
        contentIntent = PendingIntent.getActivity(this, NOTICE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyUtil.notify_normal_singline(contentIntent, smallIcon, ticker,
                contentTitle, contentText, false, false, false);
        isCompleted = false;
        DownloadStoreDO storeDO;
        //等待中的内容准备进行下载
        try{
            storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                                                .where("process", "=", "等待下载"));
            if(storeDO != null){
                DownloadFileInfo waitingFileInfo = null;
                // An empty path means the row never reached the waiting callback, so there is no
                // library record to resume.
                if(!storeDO.path.equals("")){
                    waitingFileInfo = FileDownloader.getDownloadFileByTempPath(storeDO.path);
                }
                if(waitingFileInfo == null){
                    Log.e(TAG, "数据从未下载过");
                    // The row is left "等待下载"; videoInfoResponseHandler promotes it and starts the
                    // download once the info arrives.
                    getDownloadUrl(storeDO.cid);
                }else{
                    Log.e(TAG, "数据库中已经有信息了");
                    try{
                        storeDO.process = "正在下载";//并把状态干成正在下载
                        dbUtils.saveOrUpdate(storeDO);
                    }catch(DbException e){
                        e.printStackTrace();
                    }
                    // The library record already exists, so it is restarted with its stored URL
                    // without asking the server again.
                    FileDownloader.start(waitingFileInfo.getUrl());
                    isCompleted = true;
                }
            }else{
                isCompleted = true;
            }
        }catch(DbException e){
            e.printStackTrace();
        }
    }

    /**
     * 完成下载的回调
     */
    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo){
        Log.e(TAG, "下载完成");
        contentText = "下载完成";
        isCompleted = false;
        DownloadStoreDO downloadingStoreDO;
        try{
            //执行数据库操作，更新当前路径
            //查询数据
            downloadingStoreDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                                                           .where("path", "=", downloadFileInfo.getTempFilePath()));
            if(downloadingStoreDO != null){
                downloadingStoreDO.process = "下载已完成";
                // Replacing the temp path with the final path means a later completion for the
                // same temp path finds no row, which is what the else branch relies on.
                downloadingStoreDO.path = downloadFileInfo.getFilePath();//把下载路径更新到数据库中
                dbUtils.saveOrUpdate(downloadingStoreDO);
                contentTitle = downloadingStoreDO.name;
            }else{
                // No row holds this temp path: another listener has handled the completion.
                isCompleted = true;
                return;
            }
        }catch(DbException e){
            e.printStackTrace();
        }
        // Posts the plain string "download_complete" on the default EventBus so subscribers can
        // refresh.
        EventBus.getDefault().post("download_complete");
        //下面是通知栏显示
        mBundle.putInt("id", 1);
        intent.putExtras(mBundle);
        contentIntent = PendingIntent.getActivity(this, NOTICE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyUtil.notify_normal_singline(contentIntent, smallIcon, ticker,
                contentTitle, contentText, false, false, false);
        //程序内部下载状态
        try{
            // Picks up the next waiting row exactly as the paused callback does.
            DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                                                                .where("process", "=", "等待下载"));
            if(storeDO != null){
                DownloadFileInfo waitingFileInfo = null;
                //视频已经下载过了，那么直接从数据库中获取下载路径继续下载
                if(!storeDO.path.equals("")){
                    waitingFileInfo = FileDownloader.getDownloadFileByTempPath(storeDO.path);
                }
                //视频未下载过，重新获取播放地址
                if(waitingFileInfo == null){
                    Log.e(TAG, "数据从未下载过");
                    getDownloadUrl(storeDO.cid);
                }else{
                    //如果是等待状态的下载状态就直接下载
                    storeDO.process = "正在下载";//并把状态干成正在下载
                    dbUtils.saveOrUpdate(storeDO);
                    FileDownloader.start(waitingFileInfo.getUrl());
                    isCompleted = true;
                }
            }else{
                isCompleted = true;
            }
        }catch(DbException e){
            e.printStackTrace();
        }
        isCompleted = true;
    }

    /**
     * 下载失败的回调<br>
     * 错误类型以及错误信息通过failReason.getType()和failReason.getMessage()获取
     *
     * @param url            下载失败的下载地址
     * @param downloadFileInfo 下载失败的文件
     */
    @Override
    public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, OnFileDownloadStatusListener.FileDownloadStatusFailReason failReason){
        isCompleted = false;
        contentText = "下载失败,";
        if(failReason != null){
            // 下载前准备阶段失败
            if(OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_NETWORK_DENIED.equals(failReason.getType())){
                contentText = contentText + getString(R.string.main__check_network);
            }else if(OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_URL_ILLEGAL.equals(failReason.getType())){
                contentText = contentText + getString(R.string.main__url_illegal);
            }else if(OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT.equals(failReason.getType())){
                contentText = contentText + getString(R.string.main__network_timeout);
            }else if(OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL.equals(failReason.getType())){
                contentText = contentText + getString(R.string.main__storage_space_is_full);
            }else if(OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_CAN_NOT_WRITE.equals(failReason.getType())){
                contentText = contentText + getString(R.string.main__storage_space_can_not_write);
            }else if(OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_FILE_NOT_DETECT.equals(failReason.getType())){
                contentText = contentText + getString(R.string.main__file_not_detect);
            }else if(OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_BAD_HTTP_RESPONSE_CODE.equals(failReason.getType())){
                contentText = contentText + getString(R.string.main__http_bad_response_code);
            }else if(OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_HTTP_FILE_NOT_EXIST.equals(failReason.getType())){
                contentText = contentText + getString(R.string.main__http_file_not_exist);
            }else if(OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST.equals(failReason.getType())){
                contentText = contentText + getString(R.string.main__save_file_not_exist);
            }
            // 下载中途失败
            else if(HttpDownloader.HttpDownloadException.TYPE_RESPONSE_CODE_ERROR.equals(failReason.getType())){
                // Only this reason is retried. The URL is rebuilt from the stored play URL with the
                // current key, written to tb_download_file, and the task is restarted with the row
                // set back to "正在下载". A rebuilt URL equal to the refused one would only be refused
                // again, so then the failure stands.
                contentText = contentText + "下载请求被拒绝";
                retryDownloadFileInfo = downloadFileInfo;
                try{
                    DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                                                                        .where("path", "=", downloadFileInfo.getTempFilePath()));
                    // With no row, downloadUrl stays null, and the storeDO null test in the
                    // condition below stops equals from running on it.
                    String downloadUrl = storeDO == null ? null : Tools.getPlayUrl(getBaseContext(), storeDO.url, false, storeDO.name, null, storeDO.cid, true);
                    // For example, if the rebuilt URL carries a new key, it differs from the
                    // refused url and the task restarts; if it comes out identical, the failure
                    // notification below is shown.
                    if(storeDO != null && !downloadUrl.equals(url)){
                        storeDO.process = "正在下载";
                        dbUtils.saveOrUpdate(storeDO);
                        //为downloadFileInfo设置field以便更新
                        retryDownloadFileInfo.setUrl(downloadUrl);
                        //转换downloadFileInfo为values，以便更新
                        values = retryDownloadFileInfo.getContentValues();
                        //更新信息
                        if(dao != null){
                            dao.update(values, "_id=?", new String[]{retryDownloadFileInfo.getId() + ""});
                        }
                        FileDownloader.start(downloadUrl);
                        isCompleted = true;
                    }
                }catch(DbException e){
                    e.printStackTrace();
                }

            }else{
                contentText = contentText + failReason.getMessage();
                isCompleted = true;
            }
        }else{
            contentText = contentText + "failReason is null";
            isCompleted = true;
        }
        // Shown with the last built contentIntent, even when the refused task was restarted just
        // above.
        Log.e(TAG, contentText);
        mNotifyUtil.notify_normal_singline(contentIntent, smallIcon, ticker,
                contentTitle, contentText, false, false, false);
        // Cleared so that the failure text does not carry over into the next notification.
        contentText = "";
    }


    private void getDownloadUrl(String id){
        // The id is appended as the last path segment; for example, cid "123" requests
        // .../vodinfo/id/123.
        String url = "http://clientapi.vodservice.example/Phone/vodinfo/id/" + id;

        RequestParams params = new RequestParams();
        // The response is handled asynchronously by videoInfoResponseHandler, so the caller
        // returns before any row is promoted.
        HttpDataClient.get(url, params, videoInfoResponseHandler);
    }


    /**
     * Nothing is done before a deletion.
     */
    @Override
    public void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileNeedDelete){

    }

    @Override
    public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileDeleted){
        // A successful delete is only logged; no row is changed here.
        Log.e(TAG, "onDeleteDownloadFileSuccess");
    }

    @Override
    public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo, OnDeleteDownloadFileListener.DeleteDownloadFileFailReason failReason){

    }
}
