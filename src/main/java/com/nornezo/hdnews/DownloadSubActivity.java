package com.nornezo.hdnews;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;
import com.nornezo.hdnews.fragment.DownFinishSubFragment;
import com.nornezo.hdnews.utils.StatisticsTools;

/**
 * 剧集下载列表. Shows the finished episodes of one title (intent extra "pid") in the download
 * layout, without its tabs.
 */
public class DownloadSubActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        StatisticsTools.sendPgy(this);
        findViewById(R.id.layout01).setVisibility(View.GONE);
        // 返回按钮
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content, new DownFinishSubFragment());
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
