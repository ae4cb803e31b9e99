/*
 * Shows the download manager screen with two tabs, finished downloads and the download queue, each
 * a fragment placed in R.id.content. onCreate starts DownloadService and finds the views; every
 * onResume then reads an optional tab "id" from the intent, switches to fragmentId and wires the
 * click listeners, in that order. initFragment is the single place tabs change: it resets both tab
 * buttons, hides whichever fragments exist and then shows or lazily adds the chosen one, so at
 * most one is visible. fragmentId is the shared state: 1 means finished, 2 means the queue.
 */
package com.nornezo.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornezo.R;
import com.nornezo.common.utils.AndroidDevices;
import com.nornezo.fragments.DownFinishFragment;
import com.nornezo.fragments.DowningFragment;
import com.nornezo.services.DownloadService;

/**
 * 下载管理
 *
 */
public class DownloadActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "DownloadActivity";
    private Button btnBack;

    private Button btnDown;// 选项卡 下载完成
    private Button btnStill;// 选项卡 下载任务

    private TextView diskCount;
    private ImageView diskRemain;
    private Button edit_finish;
    private Button edit_still;

    // 下载完成界面
    private DownFinishFragment finishFragment;
    // 下载任务界面
    private DowningFragment stillFragment;
    private FragmentManager mFragmentManager;

    /**
     * Tab to show: 1 selects finishFragment with btnDown, 2 selects stillFragment with btnStill,
     * and any other value leaves both hidden and unhighlighted. It starts on the queue tab and
     * keeps the last tab tapped across resumes.
     */
    private int fragmentId = 2;

    private Bundle mBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        Intent intent = new Intent(DownloadActivity.this, DownloadService.class);
        startService(intent);
        initView();
    }

    /**
     * Gives both tab buttons the unselected look so initFragment can highlight just the chosen
     * one.
     */
    private void clearSelection() {
        btnStill.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        btnStill.setTextColor(ContextCompat.getColor(this, R.color.download_tab_text_normal));
        btnDown.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        btnDown.setTextColor(ContextCompat.getColor(this, R.color.download_tab_text_normal));
    }

    /**
     * Writes nothing and skips super, so no view or fragment state is saved; a recreated activity
     * starts from fragmentId's initial value with no fragments restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Example: a first resume with fragmentId 1 adds finishFragment; tapping btnStill hides it and
     * adds stillFragment; tapping btnDown hides stillFragment and shows the kept finishFragment
     * again, so each fragment is built once.
     */
    private void initFragment(int fragmentId) {
        clearSelection();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Hiding both first means the show or add below leaves only the chosen fragment visible.
        hideFragments(transaction);
        switch (fragmentId) {
            case 1:
                btnDown.setBackgroundColor(ContextCompat.getColor(this, R.color.download_tab_bg));
                btnDown.setTextColor(ContextCompat.getColor(this, R.color.white));
                if (finishFragment == null) {
                    finishFragment = new DownFinishFragment();
                    transaction.add(R.id.content, finishFragment);
                } else {
                    transaction.show(finishFragment);
                }
                break;
            case 2:
                btnStill.setBackgroundColor(ContextCompat.getColor(this, R.color.download_tab_bg));
                btnStill.setTextColor(ContextCompat.getColor(this, R.color.white));
                if (stillFragment == null) {
                    stillFragment = new DowningFragment();
                    transaction.add(R.id.content, stillFragment);
                } else {
                    transaction.show(stillFragment);
                }
                break;
            default:
                break;
        }
        // commitAllowingStateLoss lets the switch go through even when it runs after the
        // activity's state would have been saved.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Runs on every resume; setting a listener again replaces the old one, so a click is never
     * handled twice.
     */
    private void initEvent() {
        btnBack.setOnClickListener(this);
        btnDown.setOnClickListener(this);
        btnStill.setOnClickListener(this);
    }


    private void initData() {
        AndroidDevices.showSpaceFree(diskCount, diskRemain, getApplicationContext());
        mBundle = this.getIntent().getExtras();
        // A nonzero "id" extra selects that tab once and is then removed, so a later resume keeps
        // the user's tab. 0 or a missing extra keeps the current tab.
        if (mBundle != null && mBundle.getInt("id") != 0) {
            fragmentId = mBundle.getInt("id");
            getIntent().removeExtra("id");
        }
    }

    private void initView() {
        mFragmentManager = getSupportFragmentManager();
        // 返回按钮
        btnBack = (Button) findViewById(R.id.btn_back);

        // 下载完成
        btnDown = (Button) findViewById(R.id.tabDownBtn);
        // 下载任务
        btnStill = (Button) findViewById(R.id.tabStillDownBtn);

        // 空间显示
        diskCount = (TextView) findViewById(R.id.local_disk_count_text);
        diskRemain = (ImageView) findViewById(R.id.local_disk_count_avi);
        // 编辑 全选 下载完成界面
        edit_finish = (Button) findViewById(R.id.edit_finish);
        // 编辑 完成 下载任务界面
        edit_still = (Button) findViewById(R.id.edit_still);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume()");

        // initData must run before initFragment so that an "id" extra in the intent picks the tab
        // shown on this resume.
        initData();
        initFragment(fragmentId);
        initEvent();
    }

    // A notification's "id" reaches an activity already on top here; onResume then reads it.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onClick(View v) {
        // 返回
        if (v == btnBack) {
            finish();
        }
        // 下载完成
        if (v == btnDown) {
            fragmentId = 1;
            initFragment(fragmentId);
        }
        // 下载任务
        if (v == btnStill) {
            fragmentId = 2;
            initFragment(fragmentId);
        }
    }

    /**
     * Fragments are created lazily, so only those already added are hidden and null ones are
     * skipped.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (finishFragment != null) {
            transaction.hide(finishFragment);
        }

        if (stillFragment != null) {
            transaction.hide(stillFragment);
        }
    }
}
