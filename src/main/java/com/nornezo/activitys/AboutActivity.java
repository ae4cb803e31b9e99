/*
 * Shows the about screen: onCreate inflates the layout, looks up its views, sets the header title
 * and prints the app version, and the back button closes the activity.
 */
package com.nornezo.activitys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nornezo.R;
import com.nornezo.common.utils.Tools;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener{
    TextView mTvVersion;
    Button mBtnBack;
    TextView mTvContent;
    TextView mTvTopName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mTvVersion = (TextView) findViewById(R.id.tv_version);
        mTvContent = (TextView) findViewById(R.id.tv_content);
        mTvTopName = (TextView) findViewById(R.id.tv_top_name);
        mBtnBack = (Button) findViewById(R.id.btn_back_setting);
        // Pressing back only finishes this activity, which returns to whatever screen started it.
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTvTopName.setText("商务合作");
        // The label is the fixed prefix plus whatever Tools.getVersion returns, so a version of
        // 1.2 shows as 当前版本：v1.2.
        mTvVersion.setText("当前版本：v" + Tools.getVersion(this));
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnBack) {
            finish();
        }
    }
}
