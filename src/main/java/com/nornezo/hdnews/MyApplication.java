/*
 * Sets up process-wide state once when the application starts, before any activity runs. onCreate
 * installs multidex, crash handling and Realm, then copies screen metrics and manifest version and
 * channel metadata into static fields on DisplayUtil and Constants. It then configures the player,
 * analytics, Fresco and the default Realm file, resolves the download directory, and initializes
 * the file downloader with that directory. Order matters: Realm.init runs before initSystem sets
 * the default configuration, and the download path is resolved before initDownload uses it.
 * Finally it registers a receiver for the download-complete broadcast.
 */
package com.nornezo.hdnews;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.multidex.MultiDex;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.common.WasuPlayUtil;
import com.nornezo.common.configs.ImageConfigConstants;
import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.DisplayUtil;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.common.utils.StorageUtil;
import com.nornezo.hdnews.receivers.UpdateCompleteReceiver;
import com.nornezo.hdnews.utils.CrashHandler;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.wlf.filedownloader.FileDownloadConfiguration;
import org.wlf.filedownloader.FileDownloader;

import shared.local.data.AppConfig;

/**
 * Application处理
 *
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate to the application itself, so code without its own Context (such as
     * PlayHistoryActivity) can reach one through this static field.
     */
    public static Context mContext;
    public static WasuDetailPlayerActivity mWasuDetailPlayerActivity = null;

    UpdateCompleteReceiver updateCompleteReceiver;

    @Override
    public void onCreate() {
        // Runs before anything else so that classes in secondary dex files can be loaded by the
        // rest of startup.
        MultiDex.install(this);
        super.onCreate();
        // 统一异常处理
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());


        mContext = MyApplication.this;

        // Must come before Realm.setDefaultConfiguration, which initSystem calls further down.
        Realm.init(this); //初始化Realm,一般放在主Application类的oncreate()方法

        AppConfig.instance(this, "1000000", "", "");

        LogUtil.isDebug = false;

        // Read once at startup; nothing here updates these static values when the display
        // configuration changes later.
        DisplayUtil.screen_width = getResources().getDisplayMetrics().widthPixels;
        DisplayUtil.screen_height = getResources().getDisplayMetrics().heightPixels;
        DisplayUtil.density = getResources().getDisplayMetrics().density;

        PackageManager pm = this.getPackageManager();
        PackageInfo pinfo = null;
        // If the lookup throws, pinfo stays null and the Constants version, key and channel fields
        // are left untouched.
        try {
            pinfo = pm.getPackageInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pinfo != null) {
            Constants.versionName = pinfo.versionName;
            Constants.versionCode = pinfo.versionCode;
            if (pinfo.applicationInfo != null) {
                // Values come from the manifest's meta-data entries; the channel is read as an
                // int, not a string.
                Constants.appkey = pinfo.applicationInfo.metaData.getString("UMENG_APPKEY");
                Constants.secretkey = pinfo.applicationInfo.metaData.getString("UMENG_MESSAGE_SECRET");
                Constants.channel = pinfo.applicationInfo.metaData.getInt("UMENG_CHANNEL");
            }
        }

        WasuPlayUtil.getInstance(getApplicationContext()).initConfig();

        initSystem();

        String path;
        // The directory is chosen only on the first start and then reused from preferences, so
        // later changes in storage availability do not move it. With external storage it is the
        // external root plus "/tvnews/download/"; without it, the same suffix under the app's
        // private files directory.
        if (!SharedPreferencesUtils.getInstance(this).contains("DOWNLOAD_PATH")) {
            // 判断外部存储空间是否可用
            if (StorageUtil.externalMemoryAvailable()) {
                path = Environment.getExternalStorageDirectory().toString()
                        + "/tvnews/download/";

                SharedPreferencesUtils.getInstance(this).put("DOWNLOAD_PATH", path);
            } else {
                path = getFilesDir().getAbsolutePath() + "/tvnews/download/";
            }
            SharedPreferencesUtils.getInstance(this).put("DOWNLOAD_PATH", path);
        } else {
            path = SharedPreferencesUtils.getInstance(this).get("DOWNLOAD_PATH");
        }

        // Must run after the path is known, since the downloader is configured with it as its save
        // directory.
        initDownload(path);

        updateCompleteReceiver = new UpdateCompleteReceiver();
        // The receiver instance is kept in a field; it listens for the platform download-complete
        // broadcast action.
        registerReceiver(updateCompleteReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * 初始化系统
     */
    private void initSystem() {
        // Analytics debug mode is switched on here, independent of LogUtil.isDebug being set to
        // false above.
        MobclickAgent.setDebugMode(true);

        Fresco.initialize(getApplicationContext(), ImageConfigConstants.getImagePipelineConfig(getApplicationContext()));

        // 这里设置模式Realm文件属性
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .name("config.realm")     //自定义Realm文件名
                .schemaVersion(1)         //当不同版本的程序使用一个Realm时，需要指定schema的版本
                .build();

        // 设为默认配置
        Realm.setDefaultConfiguration(realmConfiguration);

    }

    /**
     * 初始化下载相关
     */
    private void initDownload(String path) {
        // 1、创建Builder
        FileDownloadConfiguration.Builder builder = new FileDownloadConfiguration.Builder(this);
        // 配置下载文件保存的文件夹
        builder.configFileDownloadDir(path);
        // 配置同时下载任务数量
        builder.configDownloadTaskSize(1);
        // 配置失败时尝试重试的次数
        builder.configRetryDownloadTimes(1);
        // 关闭调试模式
        builder.configDebugMode(false);
        // 配置连接网络超时时间
        builder.configConnectTimeout(25000);// 25秒


        // 2、使用配置文件初始化FileDownloader
        FileDownloadConfiguration configuration = builder.build();
        FileDownloader.init(configuration);
    }
}
