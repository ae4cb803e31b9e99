/*
 * Main screen with three fragments in a ViewPager built by TabAdapter. The three injected tab
 * icons switch pages when clicked, and onPageSelected swaps them between their pressed and normal
 * images. The activity opens a Realm instance in onCreate, hands it to ConfigHelper for a version
 * check, and closes it in onDestroy. A runnable posted on handler keeps making the middle tab icon
 * bounce while page 1 is not showing. Pressing back twice within two seconds exits the process.
 */
package com.nornezo.hdnews;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.common.utils.Constants;
import com.nornezo.hdnews.adapter.TabAdapter;
import com.nornezo.hdnews.config.ConfigHelper;
import com.nornezo.hdnews.fragment.CartoonFragment;
import com.nornezo.hdnews.fragment.MineFragment;
import com.nornezo.hdnews.fragment.SchoolFragment;
import com.nornezo.hdnews.utils.StatisticsTools;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    @ViewInject(R.id.tab_school) ImageView tab_school;
    @ViewInject(R.id.tab_mine) ImageView tab_mine;
    @ViewInject(R.id.tab_post_icon) ImageView tab_post_icon;
    @ViewInject(R.id.mViewPager)
    ViewPager mViewPager;

    /**
     * Follows the current page and is changed only in onPageSelected; onClick reads it to skip
     * selecting the page already shown.
     */
    int index = 0;
    private TabAdapter mAdapter;
    private List<Fragment> data;
    private SchoolFragment schoolFragment;
    private CartoonFragment cartoonFragment;
    private MineFragment mineFragment;

    /**
     * The three PLAY_ANN codes form a chain of shrinking bounces, where each one starts an
     * animation and schedules the next after its duration. STOP_ANN is handled but does nothing.
     */
    public final static int PLAY_ANN = 110;
    public final static int PLAY_ANN2 = 111;
    public final static int PLAY_ANN3 = 112;
    public final static int STOP_ANN = 119;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_ANN:
                    // The four keyframes sit evenly over 1000 ms: the icon holds until about 333
                    // ms, rises 13 pixels by about 667 ms, then drops back by 1000 ms.
                    final ObjectAnimator imageAnimator2 = ObjectAnimator.ofFloat(
                            tab_post_icon, "translationY",  0f, 0f, -13F, 0f).setDuration(1000);
                    imageAnimator2.start();
                    // Sent when the first bounce ends, 1000 ms later, so the bounces play one
                    // after another.
                    handler.sendEmptyMessageDelayed(PLAY_ANN2, 1000);
                    break;
                case PLAY_ANN2:
                    final ObjectAnimator imageAnimator3 = ObjectAnimator.ofFloat(
                            tab_post_icon, "translationY",  0f, 0f, -8F, 0f).setDuration(800);
                    imageAnimator3.start();
                    handler.sendEmptyMessageDelayed(PLAY_ANN3, 800);
                    break;
                case PLAY_ANN3:
                    final ObjectAnimator imageAnimator4 = ObjectAnimator.ofFloat(
                            tab_post_icon, "translationY",  0f, 0f, -8F, 0f).setDuration(500);
                    imageAnimator4.start();
                    break;
                case STOP_ANN:
                    break;

            }
        }
    };

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // When page 1 is not showing, a bounce chain of 1000 + 800 + 500 = 2300 ms plays, and
            // the check repeats after 8 s. On page 1 nothing plays, and it checks again after 4 s.
            if(mViewPager.getCurrentItem() != 1){
                handler.sendEmptyMessage(PLAY_ANN);
                handler.postDelayed(this,8000);
            }else{
                handler.postDelayed(this,4000);
            }

        }
    };

    private Realm mRealm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewUtils.inject(this);
        StatisticsTools.sendPgy(this);
        // Kept open for the activity's lifetime and passed to ConfigHelper; onDestroy closes it.
        mRealm = Realm.getDefaultInstance();
        initView();
        checkVersion();
    }

    private void checkVersion(){
        ConfigHelper configHelper = ConfigHelper.getInstance(MainActivity.this, mRealm);
        configHelper.checkVersion(Constants.versionCode);
    }

    private void initView() {
        data = new ArrayList<>();
        schoolFragment = new SchoolFragment();
        cartoonFragment = new CartoonFragment();
        mineFragment = new MineFragment();
        data.add(schoolFragment);
        data.add(cartoonFragment);
        data.add(mineFragment);

        mAdapter = new TabAdapter(getSupportFragmentManager(), data);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);
        // A limit of 4 covers the two other pages, so all three fragments are kept once they are
        // created.
        mViewPager.setOffscreenPageLimit(4);

        // The first bounce check runs 4 s after start; onDestroy removes every post.
        handler.postDelayed(runnable, 4000);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The selected page's icon gets its pressed (_p) image and the other two their normal (_n)
        // images.
        index = position;
        switch (index) {
            case 0:
                tab_school.setImageResource(R.mipmap.tab_school_p);
                tab_post_icon.setImageResource(R.mipmap.tab_cartoon_n);
                tab_mine.setImageResource(R.mipmap.tab_mine_n);
                break;
            case 1:
                tab_school.setImageResource(R.mipmap.tab_school_n);
                tab_post_icon.setImageResource(R.mipmap.tab_cartoon_p);
                tab_mine.setImageResource(R.mipmap.tab_mine_n);
                break;
            case 2:
                tab_school.setImageResource(R.mipmap.tab_school_n);
                tab_post_icon.setImageResource(R.mipmap.tab_cartoon_n);
                tab_mine.setImageResource(R.mipmap.tab_mine_p);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @OnClick({R.id.tab_school,R.id.tab_mine,R.id.tab_post_icon})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_school:
                // Jumps with no scroll animation; the listener then updates index and the icons.
                if (index != 0)
                    // 设置mViewPager当前显示界面为第一页
                    mViewPager.setCurrentItem(0,false);
                break;
            case R.id.tab_mine:
                if (index != 2)
                    mViewPager.setCurrentItem(2,false);
                break;
            case R.id.tab_post_icon:
                if (index != 1)
                    mViewPager.setCurrentItem(1,false);
                break;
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
    /**
     * Starts at 0, so the first back press always shows the toast, since the current time minus 0
     * is far over 2000 ms.
     */
    private long exitTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsumed = false;
        switch (keyCode) {
            //屏蔽Home键
            case KeyEvent.KEYCODE_HOME:
                // Returns false without calling super for this key.
                break;
            case KeyEvent.KEYCODE_BACK: {

                if(event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    // Example: a back press at time t shows the toast and sets exitTime to t.
                    // Another press at t+1500 ms is within 2000 ms and exits; one at t+2500 ms
                    // shows the toast again.
                    if((System.currentTimeMillis() - exitTime) > 2000)
                    {
                        Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                        exitTime = System.currentTimeMillis();

                    } else  {
                        finish();
                        System.exit(0);

                    }
                    // Only the key-down event is consumed here; other back events go to the
                    // superclass.
                    isConsumed = true;
                } else {
                    isConsumed = super.onKeyDown(keyCode, event);
                }
                break;
            }
            default:
                isConsumed = super.onKeyDown(keyCode, event);
        }
        return isConsumed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handler != null){
            // Passing null removes the pending runnable and any queued bounce messages, so none of
            // them touch views after destroy.
            handler.removeCallbacksAndMessages(null);
        }
        // Closes the Realm instance opened in onCreate.
        mRealm.close();
    }
}
