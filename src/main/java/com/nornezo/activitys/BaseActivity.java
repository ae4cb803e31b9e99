/*
 * Shared base for activities, giving subclasses helpers for push setup, usage counting, sharing,
 * cache clearing and a double-press back exit. Most helpers read the context field, so a subclass
 * calls setContext before onResume, onPause, initView, clearCache or onDestroy rely on it. Resume
 * and pause are forwarded to MobclickAgent and the header view. onDestroy passes the app database
 * to AssertUtils.setPauseAll and stops DownloadService. Several hooks are left empty so subclasses
 * can override them.
 */
package com.nornezo.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.nornezo.R;
import com.nornezo.adapters.SettingAdapter;
import com.nornezo.common.components.ColorDialog;
import com.nornezo.common.components.SettingHeaderView;
import com.nornezo.common.configs.CheckAppRecommendAsyncTask;
import com.nornezo.common.count.CountHelper;
import com.nornezo.common.utils.ApkControlHelper;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.DataCleanManager;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.common.utils.ShowMessage;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.common.utils.net.TANetWorkUtil;
import com.nornezo.services.DownloadService;

import java.io.File;
import java.util.Date;

public class BaseActivity extends AppCompatActivity{
	protected SettingHeaderView headView;
	/**
	 * Set only through setContext, so it stays null until a subclass calls that; most methods
	 * below pass it on.
	 */
	private Context context;
	public Handler mPushHandler = new Handler();
	protected SettingAdapter mAdapter;
	private PushAgent mPushAgent;
	private File tempFile;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 推送配置
	 */
	protected void initPush() {
		mPushAgent = PushAgent.getInstance(this);
		//开启推送并设置注册的回调处理
		mPushAgent.setNotificationPlaySound(1);
		mPushAgent.onAppStart();
		mPushAgent.enable(mRegisterCallback);
		
	}
	/**
	 * 发送统计
	 */
	protected void initConfig(){
        TANetWorkUtil.netType netType = TANetWorkUtil.getAPNType(getBaseContext());
		// Only a wifi connection sets the flag, and any other network type, or none, sends the
		// count as non-wifi.
		boolean isWifi = netType == TANetWorkUtil.netType.wifi;
		CountHelper.getInstance(getBaseContext()).sendCount(isWifi);
	}

    protected void setDrawWidthAndHeight() {
    	
    }

	protected void setFragment() {
		
	}
    
    /**
     * 初始化
     */
	protected void initView(){
		// Built from the context field, so setContext must run first.
		headView  = new SettingHeaderView(context);
	}
	protected void initEvent(){
		
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * 设置context
	 * @param context
	 */
	protected void setContext(Context context) {
		this.context = context;
	}

	/**
     * 友盟统计
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
        // headView exists only after initView has run, which is why it is checked for null.
        if (headView != null) {
			headView.onResume();
		}
    }

    @Override
	protected void onStop() {
		super.onStop();
	}
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// This runs on every destroy of a subclass, including the forced exits below, and it
		// builds the service intent from the context field.
		AssertUtils.setPauseAll(DataBaseHelper.getInstance(getBaseContext()));
		stopService(new Intent(context, DownloadService.class));
	}
	
    @Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * 友盟统计
	 */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
    }
    /**
	 * 分享
	 */
	protected void friendShare(){
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		// share_text is a format string that is filled with the app name twice.
		String targetText = String.format(
				getString(R.string.share_text),
				getString(R.string.app_name),
				getString(R.string.app_name)
		);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, targetText);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, "好友分享"));
	}

	/**
	 * 清除缓存
	 */
	protected void clearCache(){
		File cacheFile = this.getExternalCacheDir();
		if (cacheFile != null) {
			cacheFile.delete();
		}
		DataCleanManager.clearAllCache(context);
		ShowMessage.TostMsg(context, "清除成功");
		
	}
	
	protected void checkVersion() {
		
        
	}
	
	CheckAppRecommendAsyncTask	task;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves HOME unhandled by this activity.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			return false;
		}else if (keyCode == KeyEvent.KEYCODE_BACK){
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// exitTime starts at 0, so the first BACK press always shows the toast and records
				// the time, and a second press within 2000 ms exits. Presses at t and t+1500 ms
				// exit, while presses at t and t+2500 ms show the toast again.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();

				} else {
					finish();
					onDestroy();
					// System.exit ends the whole process, not only this activity.
					System.exit(0);
				}
				// The press is consumed in both branches, so the default back handling never runs
				// for it.
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	private long exitTime;
	private void downloadAPK(){
		task = new CheckAppRecommendAsyncTask(getApplicationContext());
		task.execute();
	}
	/**
	 * 3 days × 24 h × 60 min × 60 s × 1000 ms = 259200000 ms.
	 */
	public static final long THREEDAY = 259200000;//  3天  
	private void checkShowDialog(){
		// The key times holds, as a string, the millisecond time the dialog was last shown. An
		// empty value means it was never shown, so the dialog appears and the current time is
		// stored.
		if (StringUtils.isEmpty((String)SharedPreferencesUtils.get(context, "times","")) || "".equals( (String)SharedPreferencesUtils.get(context, "times","")) ){
			showDialog();
    		SharedPreferencesUtils.put(context, "times", new Date().getTime() + "");
    	}else{
    		long firstClick = Long.parseLong(((String)SharedPreferencesUtils.get(context, "times","")));
    		long dqClick = new Date().getTime();
    		// At three days or more since the stored time, the dialog shows again and the time is
    		// reset. For example, with 0 stored, a current time of 259200000 shows it, while
    		// 259199999 exits the app instead.
    		if (dqClick - firstClick >= THREEDAY) {//不少于3天
    			showDialog();
    			
    			SharedPreferencesUtils.remove(context, "times");
    			SharedPreferencesUtils.put(context, "times", new Date().getTime() + "");
			}else {
				finish();
				onDestroy();
				System.exit(0);
			}
    	}
	}
    /**
     * 友盟注册回调
     */
    public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {
        @Override
        public void onRegistered(String registrationId) {
            mPushHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };
    /**
     * The positive button hands tempFile's path to ApkControlHelper to install, and the negative
     * button exits the process.
     */
    private void showDialog() {
        ColorDialog dialog = new ColorDialog(context);
        dialog.setAnimationEnable(false);
        dialog.setContentText("华数TV精彩视频随时享");
        dialog.setContentImage(ContextCompat.getDrawable(context, R.mipmap.sample_img));
        dialog.setPositiveListener("查看", new ColorDialog.OnPositiveListener() {
            @Override
            public void onClick(ColorDialog dialog) {
                ApkControlHelper.getInstance(context).install(tempFile.getAbsolutePath());
                dialog.dismiss();
            }
        }).setNegativeListener("退出",new ColorDialog.OnNegativeListener() {
            @Override
            public void onClick(ColorDialog dialog) {
                finish();
				onDestroy();
				System.exit(0);
                dialog.dismiss();
            }
        }).show();
    }
}
