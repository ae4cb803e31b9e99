/*
 * Keeps remote app configuration in a Realm database and offers an in-app update. checkConfig
 * posts the stored sub-config codes for the running version to a server. The response listener
 * then replaces the stored AppVersion and upserts functions, columns, messages and params in one
 * transaction, and tells the ConfigListener whether this worked. The getters read those tables by
 * title or cid. checkVersion compares the highest stored version with the running one and opens a
 * dialog whose confirm button either enqueues a DownloadManager download or checks the earlier one
 * recorded in settings, then installs or restarts it.
 */
package com.nornezo.hdnews.config;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.nornezo.common.components.UpdateDialog;
import com.nornezo.common.request.RequestManager;
import com.nornezo.common.request.builder.ConfigRequest;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.common.utils.SettingUtils;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.models.item.AppVersion;
import com.nornezo.models.item.Appcolumn;
import com.nornezo.models.item.Appfunction;
import com.nornezo.models.item.Appmessage;
import com.nornezo.models.item.Appparam;
import com.nornezo.models.item.RespResult;
import com.nornezo.models.item.VersionReq;
import com.nornezo.models.item.VersionResult;
import com.nornezo.models.req.RequestBean;
import com.nornezo.models.req.RequestHeader;

import io.realm.Realm;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.util.FileUtil;

public class ConfigHelper {

    private Context mContext;
    /**
     * Either the Realm passed in or the default instance; every query, and the write in the
     * response listener, goes through it.
     */
    private Realm mRealm;
    /**
     * Set by each checkConfig call, so the latest listener wins; both the success and error
     * listeners report to it.
     */
    ConfigListener mSuccessListener;
    /**
     * Filled by checkVersion and read later by the dialog, startDownload and queryStatus.
     */
    private String mUpdateApkUrl;
    private String mUpdateDesc;
    static ConfigHelper mInstance;
    private DownloadManager mDownloadManager;
    /**
     * Also saved under "apkdownloadId" in settings, so queryStatus can find the download after
     * this helper is gone.
     */
    private long mDownloadId;

    private ConfigHelper(Context context, Realm realm) {
        this.mContext = context;
        if (realm != null) {
            mRealm = realm;
        } else {
            mRealm = Realm.getDefaultInstance();
        }
    }

    /**
     * Each call builds a new helper and overwrites mInstance; without a Realm the default instance
     * is used.
     */
    public static ConfigHelper getInstance(Context con) {
        mInstance = new ConfigHelper(con, null);
        return mInstance;
    }
    public static ConfigHelper getInstance(Context con,Realm realm) {
        mInstance = new ConfigHelper(con, realm);
        return mInstance;
    }

    /**
     * An update is offered only for a positive running code below the stored highest versioncode;
     * for example, stored 12 with running 10 opens the dialog, while running 12, 13 or 0 does not.
     */
    public void checkVersion(int code){
       AppVersion appVersion = getVersion(code);
        if(appVersion!=null&&code>0&&code<appVersion.getVersioncode()){
            mUpdateApkUrl = appVersion.getApkurl();
            mUpdateDesc = appVersion.getDesc();
            updateDialog();
        }
    }

    /**
     * Looks up the row whose versioncode equals the running code. If none matches, or a code on it
     * is null, 0 is sent for that code; for example, a stored row for version 11 with the app at
     * 12 makes all four codes 0.
     */
    public void checkConfig(int code, String key, String channel, ConfigListener listener) {
        mSuccessListener = listener;
        RequestBean<VersionReq> bean = new RequestBean<VersionReq>();
        AppVersion appVersion = mRealm.where(AppVersion.class).equalTo("versioncode", code).findFirst();
        RequestHeader requestHeader = new RequestHeader();
        bean.setHeader(requestHeader);
        VersionReq versionReq = new VersionReq();
        versionReq.setChannel(channel);
        if(appVersion==null){
            versionReq.setColumncode(0);
            versionReq.setFunctioncode(0);
            versionReq.setMessagecode(0);
            versionReq.setParamcode(0);
        }else{
            if(appVersion.getColumncode()==null){
                versionReq.setColumncode(0);
            }
            else{
                versionReq.setColumncode(appVersion.getColumncode());
            }

            if(appVersion.getFunctioncode()==null){
                versionReq.setFunctioncode(0);
            }
            else{
                versionReq.setFunctioncode(appVersion.getFunctioncode());
            }

            if(appVersion.getMessagecode()==null){
                versionReq.setMessagecode(0);
            }
            else{
                versionReq.setMessagecode(appVersion.getMessagecode());
            }

            if(appVersion.getParamcode()==null){
                versionReq.setParamcode(0);
            }
            else{
                versionReq.setParamcode(appVersion.getParamcode());
            }
        }
        versionReq.setVersioncode(code);
        versionReq.setIdentifier(mContext.getPackageName());
        bean.setBody(versionReq);
        // Only the key and the header timestamp go into the query string; the channel, package
        // name and codes travel in the JSON body.
        String url = "http://config.example/api/v1/version?m=check&k=" + key + "&t=" + bean.getHeader().getTimestamp();
        LogUtil.e("@", "request=" + bean.toString());
        // The anonymous TypeToken subclass keeps the generic type RespResult<VersionResult> so the
        // response can be parsed into it; getHeaders is overridden to declare JSON with UTF-8.
        ConfigRequest request = new ConfigRequest(url, bean, new TypeToken<RespResult<VersionResult>>() {
        }.getType(), mRequestListener, mErrorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Accept", "application/json");
                map.put("Content-Type", "application/json; charset=UTF-8");
                return map;
            }
        };
        // Caching is off so every check reaches the server, and the "CONFIG" tag is what
        // canncelCheck cancels by.
        request.setShouldCache(false);
        request.setTag("CONFIG");
        RequestManager.getInstance(mContext).startRequest(request);
    }

    private Response.Listener<RespResult<VersionResult>> mRequestListener = new Response.Listener<RespResult<VersionResult>>() {
        @Override
        public void onResponse(RespResult<VersionResult> respBean) {
            // A retcode of 0 reports success even when data is null, in which case nothing is
            // stored; any other retcode reports failure and leaves the database untouched.
            if(respBean.getRetcode()==0){
                VersionResult result = respBean.getData();
                LogUtil.e("@", "resp=" + respBean.toString());
                if (result != null) {
                    if (mRealm != null) {
                        mRealm.beginTransaction();
                        // All AppVersion rows are deleted first, so afterwards only the row keyed
                        // by the returned versioncode exists and getVersion's maximum is that row.
                        mRealm.delete(AppVersion.class);
                        AppVersion version = mRealm.createObject(AppVersion.class, result.getVersioncode());
                        version.setParamcode(result.getParamcode());
                        version.setColumncode(result.getColumncode());
                        version.setFunctioncode(result.getFunctioncode());
                        version.setMessagecode(result.getMessagecode());
                        version.setApkurl(result.getApkurl());
                        version.setDesc(result.getDesc());

                        if(result.getFunctions()!=null) {
                            for (Appfunction function : result.getFunctions()) {
                                // Upserts by primary key, so rows the server no longer returns
                                // stay in the table; the same holds for columns, messages and
                                // params below.
                                mRealm.copyToRealmOrUpdate(function);
                            }
                        }

                        if(result.getColumns()!=null) {
                            for (Appcolumn column : result.getColumns()) {
                                mRealm.copyToRealmOrUpdate(column);
                            }
                        }

                        if(result.getMessages()!=null) {
                            for (Appmessage message : result.getMessages()) {
                                mRealm.copyToRealmOrUpdate(message);
                            }
                        }

                        if(result.getParams()!=null) {
                            for (Appparam param : result.getParams()) {
                                mRealm.copyToRealmOrUpdate(param);
                            }
                        }
                        // The version row and all four lists are written in one transaction, so
                        // readers see either the old configuration or the whole new one.
                        mRealm.commitTransaction();
                    }
                }
                if(mSuccessListener!=null){
                    mSuccessListener.onSuccess(true);
                }
            }else{
                if(mSuccessListener!=null){
                    mSuccessListener.onSuccess(false);
                }
            }
        }
    };


    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Network and parse failures both end as onSuccess(false).
            LogUtil.e("@", volleyError.getMessage(), volleyError);
            if(mSuccessListener!=null){
                mSuccessListener.onSuccess(false);
            }
        }
    };

    public void canncelCheck(){
        RequestManager.getInstance(mContext).cancelAll("CONFIG");
    }

    public AppVersion getVersion(int code) {
        // Stays 0 when the table is empty (max returns null), so an empty table, or only rows with
        // versioncode at or below 0, yields null.
        int max = 0;
        Number number = mRealm.where(AppVersion.class).max("versioncode");
        if (number != null) {
            max = number.intValue();
        }
        AppVersion appVersion = null;
        if (max > 0) {
            appVersion = mRealm.where(AppVersion.class).equalTo("versioncode", max).findFirst();
        }
        return appVersion;
    }

    public boolean getFunction(String key){
        Appfunction value = mRealm.where(Appfunction.class).equalTo("title", key).findFirst();
        // True only if a row with this title exists and its value is exactly 1; a missing row, 0
        // or 2 all give false.
        if(value!=null&&value.getValue()==1){
            return true;
        }
        return false;
    }

    public boolean getShowAd(String key){
        Appfunction value = mRealm.where(Appfunction.class).equalTo("title", key).findFirst();
        // Same query and rule as getFunction.
        if(value!=null&&value.getValue()==1){
            return true;
        }
        return false;
    }

    public List<Appfunction> getFunctions(){
        return mRealm.where(Appfunction.class).findAll();
    }

    public Appcolumn getColumn(String param) {
        Appcolumn column = mRealm.where(Appcolumn.class).equalTo("title", param).findFirst();
        // Null when no column has this title.
        if(column==null){
            return null;
        }
        return column;
    }

    public Appcolumn getColumnByCid(String param) {
        Appcolumn column = mRealm.where(Appcolumn.class).equalTo("cid", param).findFirst();
        // Null when no column has this cid.
        if(column==null){
            return null;
        }
        return column;
    }

    public List<Appcolumn> getColumns(){
        // Ordered by tsort, ascending.
        return mRealm.where(Appcolumn.class).findAllSorted("tsort");
    }

    public String getMessage(String key){
        Appmessage value = mRealm.where(Appmessage.class).equalTo("title", key).findFirst();
        // Null when no message has this title.
        if(value!=null){
            return value.getValue();
        }
        return null;
    }

    public List<Appmessage> getMessages(){
        return mRealm.where(Appmessage.class).findAll();
    }

    public String getParam(String param){
        Appparam value = mRealm.where(Appparam.class).equalTo("title", param).findFirst();
        // Null when no param has this title.
        if(value!=null){
            return value.getValue();
        }
        return null;
    }

    public List<Appparam> getParams(){
      return mRealm.where(Appparam.class).findAll();
    }

    public interface ConfigListener{
        public void onSuccess(boolean succ);
    }

    protected void updateDialog() {

        // Taken here because startDownload and queryStatus, both reached only from this dialog,
        // use it.
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        UpdateDialog.Builder builder = new UpdateDialog.Builder(mContext);
        // The update description, when present, goes below the fixed question.
        if (mUpdateDesc != null) {
            builder.setMessage("有新版可供升级,是否升级？\n\n" + mUpdateDesc);
        } else {
            builder.setMessage("有新版可供升级,是否升级？");
        }
        builder.setTitle("更新提示");
        builder.setPositiveButton("立即升级",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // If no file name was saved, or it differs from the last path segment
                            // of the current APK url, a new download starts; otherwise the earlier
                            // download for the same file is checked.
                            apkName = SettingUtils.getSettingsString(mContext, "apkdownloadName");
                            if (StringUtils.isEmpty(apkName) || !apkName.equals(Uri.parse(mUpdateApkUrl).getLastPathSegment())) {
                                startDownload(mUpdateApkUrl);
                            } else {
                                LogUtil.e("queryStatus", "queryStatus");
                                queryStatus();
                            }
                        } catch (Exception e) {
                            // Download or query errors are only printed, and the dialog is still
                            // dismissed after.
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton("稍后再去",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }


    private void startDownload(String url) throws Exception {
        Uri uri = Uri.parse(url);
        // Saved before building the request because the destination below reads the name back from
        // settings.
        SettingUtils.saveSettings(mContext, "apkdownloadName", uri.getLastPathSegment());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("宝宝学前班");
        // Show a notification while the download is running
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setDescription("正在下载中");
        // Wi-Fi only, no roaming
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, SettingUtils.getSettingsString(mContext, "apkdownloadName"));
        mDownloadId = mDownloadManager.enqueue(request);
        // Persisted so a later dialog, from a new helper, can query this download.
        SettingUtils.saveSettings(mContext, "apkdownloadId", mDownloadId);
    }

    /**
     * Set by the confirm handler from settings before queryStatus runs; queryStatus builds the
     * file path from it.
     */
    private String apkName = null;

    private void queryStatus() throws Exception {
        DownloadManager.Query query = new DownloadManager.Query();
        // Read from settings rather than the field, since this helper may never have enqueued
        // anything itself.
        mDownloadId = SettingUtils.getSettingsLong(mContext, "apkdownloadId");
        query.setFilterById(mDownloadId);
        Cursor cursor = mDownloadManager.query(query);
        LogUtil.e("queryStatus", "this method");
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                // Paused, pending and running fall through to the break, so a download still in
                // progress is left alone and nothing is shown.
                case DownloadManager.STATUS_PAUSED:

                case DownloadManager.STATUS_PENDING:

                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // 完成
                    LogUtil.e("DownloadManager", "STATUS_SUCCESSFUL");
                    // Same folder and name startDownload gave DownloadManager, so a finished file
                    // whose file is gone, for example deleted by the user, is removed and fetched
                    // again.
                    String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + apkName;
                    if (FileUtil.isFileExist(filePath)) {
                        installNormal(mContext, filePath);
                    } else {
                        mDownloadManager.remove(mDownloadId);
                        startDownload(mUpdateApkUrl);
                    }
                    break;
                // A failed entry is removed and the download starts over from the current url.
                case DownloadManager.STATUS_FAILED:
                    mDownloadManager.remove(mDownloadId);
                    startDownload(mUpdateApkUrl);
                    break;
            }
        } else {// 未找到
            // No row for the saved id, for example after the download list was cleared, also
            // removes the id and downloads again.
            mDownloadManager.remove(mDownloadId);
            startDownload(mUpdateApkUrl);
        }
    }

    /**
     * 普通安装，需要用户确认。
     *
     * @param context
     * @param filePath
     */
    public boolean installNormal(Context context, String filePath) {
        // Returns false, starting nothing, when the path is not an existing, non-empty regular
        // file.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePath);
        if (file != null && file.exists() && file.isFile()) {
            if (file.length() > 0) {
                intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
                // NEW_TASK is needed because the context passed in may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

        }
        return false;
    }
}
