/*
 * Shows a single DownFinishSubFragment inside the download layout, with layout01 hidden and the
 * back button closing the screen. onCreate gets the fragment manager before initView and
 * initFragment, since initFragment needs it to build the transaction.
 */
package com.nornezo.activitys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nornezo.R;
import com.nornezo.fragments.DownFinishSubFragment;

/**
 * 下载管理
 *
 */
public class DownloadSubActivity extends AppCompatActivity {

    private static final String TAG = "DownloadSubActivity";

    private FragmentManager mFragmentManager;
    private DownFinishSubFragment mFragment;
    private LinearLayout mLayout;
    private Button btnBack;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getSupportFragmentManager();
        setContentView(R.layout.activity_download);
        initView();
        initFragment();
    }

    private void initView() {
        mLayout = (LinearLayout) findViewById(R.id.layout01);
        // GONE also drops layout01's space, so the rest of the shared layout takes it over.
        mLayout.setVisibility(View.GONE);
        // 返回按钮
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initFragment() {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // A recreated activity (after rotation, say) gets its fragment back from the saved state,
        // so that one is shown instead of a second being added over it.
        mFragment = (DownFinishSubFragment) mFragmentManager.findFragmentById(R.id.content);
        if (mFragment == null) {
            mFragment = new DownFinishSubFragment();
            transaction.add(R.id.content, mFragment);
        } else {
            transaction.show(mFragment);
        }
        // A plain commit is fine here because it runs inside onCreate, before any state has been
        // saved.
        transaction.commit();
    }
}
