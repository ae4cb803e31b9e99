/*
 * Runs the first-launch guide: a ViewPager over two pages, an image page and a GuideItemView that
 * receives mHandler. When TO_MAINACTIVITY reaches mHandler, it records that the guide was seen,
 * opens MainActivity and finishes. mRunnable is a one-second tick that counts mSkipTimes down and
 * then moves through the pages.
 */
package com.nornezo.hdnews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.hdnews.components.GuideItemView;
import com.nornezo.hdnews.utils.StatisticsTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页面类；初次启动程序，跳转到此界面
 */
public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {

    /**
     * Public so code that holds mHandler can send it.
     */
    public static final int TO_MAINACTIVITY = 99;

    private ViewPager vp;
    private GuideAdapter vpAdapter;
    private List<View> views;// 引导页面集


    // 记录当前选中位置
    private int currentIndex;

    public static final String GUID_PREF_NAME = "first_pref";
    private int mSkipTimes = 3; //3秒
    private static final int SKIP_TIME = 1000;

    /**
     * Created on the main thread during construction, so its messages run on the UI thread and can
     * start activities.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TO_MAINACTIVITY: //跳往主页面
                    // The preference is written before leaving, so the next launch sees
                    // "isFirstIn" as "FALSE".
                    setGuided();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    GuideActivity.this.finish();
                    break;

            }
        }

    };

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mSkipTimes--;
            // Clears any other pending copy so only one tick chain runs.
            mHandler.removeCallbacks(mRunnable);
            if (mSkipTimes > 0)
                mHandler.postDelayed(mRunnable, SKIP_TIME);
            else {
                // With mSkipTimes 3, the first two ticks count down to 1. The third reaches 0 and
                // turns the page. After that the count stays at or below 0, so each later tick
                // turns one page, until a tick on the last page sends TO_MAINACTIVITY.
                if(vp.getCurrentItem() == vpAdapter.getCount()-1){
                    mHandler.sendEmptyMessage(TO_MAINACTIVITY);
                }else{
                    vp.setCurrentItem(vp.getCurrentItem()+1, true);
                    mSkipTimes = 0;
                    mHandler.postDelayed(mRunnable, SKIP_TIME);
                }
            }

        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_layout);
        StatisticsTools.sendPgy(this);
        initViews();

    }

    // 初始化
    @SuppressWarnings("deprecation")
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this);

        views = new ArrayList<View>();
        //第一页
        View guideItem1 = inflater.inflate(R.layout.guide_img1_layout,null);
        ImageView guide_img1 = (ImageView) guideItem1.findViewById(R.id.imgv_guide);
        guide_img1.setBackgroundResource(R.mipmap.guide_img_1);
        views.add(guideItem1);

        // The page gets mHandler and this activity, so it can post messages such as
        // TO_MAINACTIVITY.
        View guideItem2 = new GuideItemView(this, mHandler, this);
        views.add(guideItem2);

        // 初始化Adapter
        vpAdapter = new GuideAdapter();
        vp = (ViewPager) findViewById(R.id.viewpager);
        vp.setAdapter(vpAdapter);
        vp.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * 当启动进入欢迎界面，设置是否是第一次启动
     */
    private void setGuided() {
        // Saved as the string "FALSE" through the application context in MyApplication.mContext.
        SharedPreferencesUtils.getInstance(MyApplication.mContext).put("isFirstIn", "FALSE");
    }


    /**
     * Serves the fixed views list and reuses the same View objects rather than inflating new ones.
     */
    public class GuideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so comparing identity is enough to
            // match a key to its view.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));

        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = views.get(position);
            // A view that still has a parent is detached first, because ViewGroup.addView throws
            // if the child already has a parent.
            if (view.getParent() != null) {
                ((ViewPager) container).removeView(view);
            }
            ((ViewPager) container).addView(view);
            return view;
        }
    }

}
