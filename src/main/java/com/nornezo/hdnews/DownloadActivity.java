/*
 * Shows the download screen with two tabs, finished downloads and downloads in progress, held as
 * fragments in R.id.content. It starts DownloadService each time the activity is created. On every
 * resume, initData shows free disk space and may take a tab number from the "id" extra,
 * initFragment shows that tab, and initEvent sets the button listeners. fragmentId holds the
 * selected tab, is read on resume and is set by tab clicks; 2 is the default.
 */
package com.nornezo.hdnews;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.nornezo.common.utils.AndroidDevices;
import com.nornezo.hdnews.fragment.DownFinishFragment;
import com.nornezo.hdnews.fragment.DowningFragment;
import com.nornezo.hdnews.service.DownloadService;
import com.nornezo.hdnews.utils.StatisticsTools;

public class DownloadActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "DownloadActivity";
    private FragmentManager mFragmentManager;
    private DowningFragment stillFragment;
    private DownFinishFragment finishFragment;

    private Button btnBack;
    private Button btnDown;
    private Button btnStill;

    private Button edit_finish;
    private Button edit_still;

    private TextView diskCount;
    private ImageView diskRemain;
    /**
     * Only 1 (finished) and 2 (in progress) are handled; any other value hides both fragments and
     * leaves neither button highlighted.
     */
    private int fragmentId = 2;//2:未完成下载进度
    private Bundle mBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // Runs on every onCreate; calling startService on a service that is already running just
        // delivers another start command to it.
        Intent intent = new Intent(this, DownloadService.class);
        StatisticsTools.sendPgy(this);
        startService(intent);
        initView();
    }

    // 不保存状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // initData must run before initFragment so an "id" extra picks the tab. The extra is used
        // once, so a later resume keeps the tab the user chose.
        initData();
        initFragment(fragmentId);
        // Runs on every resume; setting the same listener again has no further effect.
        initEvent();
    }

    // A notification's "id" reaches an activity already on top here; onResume then reads it.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initView() {
        mFragmentManager = getSupportFragmentManager();
        btnBack = (Button) findViewById(R.id.btn_back);
        btnDown = (Button) findViewById(R.id.tabDownBtn);
        btnStill = (Button) findViewById(R.id.tabStillDownBtn);
        diskCount = (TextView) findViewById(R.id.local_disk_count_text);
        diskRemain = (ImageView) findViewById(R.id.local_disk_count_avi);
        
        
        edit_finish = (Button) findViewById(R.id.edit_finish);
        edit_still = (Button) findViewById(R.id.edit_still);
    }

    private void initFragment(int id) {
        // Both buttons are reset first so only the tab chosen below ends up highlighted.
        clearSelection();
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        // Both existing fragments are hidden before one is added or shown, so at most one is
        // visible.
        hideFragments(fragmentTransaction);
        switch (id) {
            case 1:
                btnDown.setBackgroundColor(ContextCompat.getColor(this, R.color.download_tab_bg));
                btnDown.setTextColor(ContextCompat.getColor(this, R.color.white));

                // Each fragment is created the first time its tab is picked and kept in its field;
                // later picks only show it again.
                if (finishFragment == null) {
                    finishFragment = new DownFinishFragment();
                    fragmentTransaction.add(R.id.content, finishFragment);
                } else {
                    fragmentTransaction.show(finishFragment);
                }
                break;
            case 2:
                btnStill.setBackgroundColor(ContextCompat.getColor(this, R.color.download_tab_bg));
                btnStill.setTextColor(ContextCompat.getColor(this, R.color.white));


                if (stillFragment == null) {
                    stillFragment = new DowningFragment();
                    fragmentTransaction.add(R.id.content, stillFragment);
                } else {
                    fragmentTransaction.show(stillFragment);
                }
                break;
        }
        // commitAllowingStateLoss does not throw when called after the activity's state has been
        // saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void clearSelection() {
        btnStill.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        btnStill.setTextColor(ContextCompat.getColor(this, R.color.download_tab_text_normal));
        btnDown.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        btnDown.setTextColor(ContextCompat.getColor(this, R.color.download_tab_text_normal));

    }


    private void initEvent() {
        btnBack.setOnClickListener(this);
        btnDown.setOnClickListener(this);
        btnStill.setOnClickListener(this);
    }

    private void initData() {
        // Free space is read again on each resume, so the numbers stay current after downloads
        // change.
        AndroidDevices.showSpaceFree(diskCount, diskRemain, getApplicationContext());
        //获取传入的id，若id不存在则不处理；
        mBundle = getIntent().getExtras();
        if(mBundle != null){
            // getInt returns 0 when the key is absent, so 0 means "no tab requested" and keeps the
            // current fragmentId.
            if(mBundle.getInt("id") != 0){
                fragmentId = mBundle.getInt("id");
                getIntent().removeExtra("id");
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Each check compares the clicked view with one button, so at most one branch runs per
        // click.
        if (v == btnBack) {
            finish();
        }
        if (v == btnDown) {
            fragmentId = 1;
            initFragment(fragmentId);
        }
        if (v == btnStill) {
            fragmentId = 2;
            initFragment(fragmentId);
        }

    }

    private void hideFragments(FragmentTransaction transaction) {
        if (finishFragment != null) {
            transaction.hide(finishFragment);
        }
        if (stillFragment != null) {
            transaction.hide(stillFragment);
        }
    }
}
