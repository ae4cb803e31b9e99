package com.nornezo.hdnews.components;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nornezo.hdnews.GuideActivity;
import com.nornezo.hdnews.R;

public class GuideItemView extends LinearLayout {

    Handler mHandler;
    Activity mActivity;
    Button btnDownload;

    /**
     * The download button posts to the handler.
     */
    public GuideItemView(Activity activity, Handler handler, Context context) {
        super(activity);
        mActivity = activity;
        mHandler = handler;
        initView(context);
    }

    /**
     * mHandler stays null with this constructor, so a click on the download button does nothing.
     */
    public GuideItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.guide_img4_layout, this, true);
        btnDownload = (Button)view.findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends no data; the receiver identifies the click only by what == TO_MAINACTIVITY.
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(GuideActivity.TO_MAINACTIVITY);
                }
            }
        });
    }
}
