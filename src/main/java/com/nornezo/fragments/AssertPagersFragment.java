/*
 * Hosts two AssertListFragment pages for the same category, type and area, sorted by time and by
 * hot, inside a ViewPager with two tab labels and a sliding underline. onCreateView reads the
 * arguments, builds the pages once, then places the underline and colours the labels for
 * currIndex. Tapping a label only moves the pager. The page change listener then recolours the
 * labels, slides the underline by half the tab row width and tells both pages which tab is
 * selected. currIndex records the selected tab and is updated only after each page change is
 * handled.
 */
package com.nornezo.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.nornezo.R;
import com.nornezo.adapters.AssertListFragmentPagerAdapter;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.FilterInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 专辑分类结果页面
 */
public class AssertPagersFragment extends Fragment {

    private static final String TAG = "AssertPagersFragment";

    private TextView tvTab1, tvTab2;

    /**
     * 关于viewpager
     **/
    private ImageView ivBottomLine;
    private int currIndex = 0;// 当前页卡编号
    private int bottomLineWidth;// 动画图片宽度
    private int position_one;// 单个水平动画位置
    /**
     * 存放Fragment界面
     **/
    private ArrayList<Fragment> mFragmentsList;

    private ViewPager mPager;

    AssertListFragmentPagerAdapter mPagerAdapter;

    CategoryDO mCategoryType;

    private RelativeLayout layout03;

    private LinearLayout layout02;

    FilterInfo mFilterInfo;

    private static final String FILTER_TIME = "time";

    private String filterStr = FILTER_TIME;

    private Resources resources;

    /**
     * These default to empty, but the arguments overwrite type and area, possibly with null. Each
     * is passed on to both pages, where an empty string or null adds nothing to the request path.
     */
    private String area = "";
    private String type = "";
    private String year = "";

    private Map<String, String> filterMap = new HashMap<String, String>();

    /**
     * The keys here are the lower-case type and area that onCreateView reads; AssertListFragment
     * uses its own upper-case keys.
     */
    public static AssertPagersFragment newInstance(CategoryDO category, String type, String area) {
        AssertPagersFragment fragment = new AssertPagersFragment();
        Bundle args = new Bundle();
        args.putSerializable("CATEGORY", category);
        args.putString("type", type);
        args.putString("area", area);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_assert_pagers, null);
        ivBottomLine = (ImageView) view.findViewById(R.id.iv_bottom_line);
        layout02 = (LinearLayout) view.findViewById(R.id.layout02);
        layout03 = (RelativeLayout) view.findViewById(R.id.layout03_);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        tvTab1 = (TextView) view.findViewById(R.id.tv_tab1);
        tvTab2 = (TextView) view.findViewById(R.id.tv_tab2);
        // Arguments are read before initViewPager, which passes the category, type and area into
        // the two pages.
        if (getArguments() != null) {
            if (getArguments().containsKey("CATEGORY")) {
                mCategoryType = (CategoryDO) getArguments().getSerializable("CATEGORY");
            }
            if (getArguments().containsKey("type")) {
                type = getArguments().getString("type");
            }
            if (getArguments().containsKey("area")) {
                area = getArguments().getString("area");
            }
        }
        // initWidth and initTextView run after the pager is set up and use currIndex to restore
        // the underline position and the highlighted label.
        initEvent();
        initViewPager();
        initWidth();
        initTextView();
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    private void initEvent() {

    }

    /**
     * 初始化ViewPager
     *
     */
    private void initViewPager() {
        // The pages are built only once per fragment instance; when the view is recreated, the
        // same two fragments are reused with a new adapter on the new ViewPager. The first page
        // sorts by time and the second by hot, matching tab indexes 0 and 1.
        if (mFragmentsList == null) {
            mFragmentsList = new ArrayList<Fragment>();
            layout03.setVisibility(View.VISIBLE);
            AssertListFragment fragment1 = AssertListFragment.newInstance(mCategoryType, "time", 0, type, area);
            AssertListFragment fragment2 = AssertListFragment.newInstance(mCategoryType, "hot", 1, type, area);
            fragment1.setCurrentIndex(currIndex);
            fragment2.setCurrentIndex(currIndex);
            mFragmentsList.add(fragment1);
            mFragmentsList.add(fragment2);
        }
        // 给ViewPager添加内容，区别于ListView的adapter，此处为fragmentAdatper
        mPagerAdapter = new AssertListFragmentPagerAdapter(getChildFragmentManager(), mFragmentsList, null);
        // 给ViewPager设置适配器
        mPager.setAdapter(mPagerAdapter);
        // 设置ViewPager当前页
        mPager.setCurrentItem(currIndex);
        // 为ViewPager添加监听，当ViewPager中页面发生改变时会调用
        mPager.addOnPageChangeListener(new AssertListOnPageChangeListener());

    }

    /**
     * 初始化动画其实位置和动画图片宽度
     *
     */
    private void initWidth() {
// 获取动画图片宽度
        if (bottomLineWidth <= 0) {
            // Measured once, since the guard skips this when bottomLineWidth is already positive.
            // Both widths come from layout params, so position_one is a pixel offset only when
            // layout02 declares a fixed width; for 720 px it is 360.
            ViewGroup.LayoutParams lp = ivBottomLine.getLayoutParams();
            bottomLineWidth = lp.width;
            ViewGroup.LayoutParams lp2 = layout02.getLayoutParams();
            int screenW = lp2.width;
            position_one = (int) (screenW / 2.0);
        }

        // When the view comes back with the second tab selected, the underline jumps straight to
        // it; no duration is set, so there is no visible slide.
        if (currIndex == 1) {
            Animation animation = new TranslateAnimation(0, position_one, 0, 0);
            animation.setFillAfter(true);// True:图片停在动画结束位置
            ivBottomLine.startAnimation(animation);
        }
    }

    /**
     * 初始化Header TextView,并设置点击监听器
     *
     */
    private void initTextView() {
        // Label indexes match pager positions: tab 1 is page 0 (time) and tab 2 is page 1 (hot).
        tvTab1.setOnClickListener(new AssertListOnClickListener(0));
        tvTab2.setOnClickListener(new AssertListOnClickListener(1));
        // Only the selected label gets the highlight colour here; the other keeps its layout
        // colour until a page change sets text_series.
        if (currIndex == 1) {
            tvTab2.setTextColor(ContextCompat.getColor(getContext(), R.color.recommend_title_color));
        } else {
            tvTab1.setTextColor(ContextCompat.getColor(getContext(), R.color.recommend_title_color));
        }
    }

    /**
     * 为选项卡绑定监听器
     *
     */
    public class AssertListOnClickListener implements View.OnClickListener {

        private int index = 0;

        public AssertListOnClickListener(int tabIndex) {
            index = tabIndex;
        }

        @Override
        public void onClick(View v) {
            // Only moves the pager; the colours, underline and child indexes are updated by
            // AssertListOnPageChangeListener when the page changes.
            mPager.setCurrentItem(index);

        }

    }

    /**
     * 为ViewPager绑定监听器
     *
     */
    private class AssertListOnPageChangeListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageSelected(int position) {
            // animation stays null when the selected position equals currIndex, so reselecting a
            // page only re-applies the highlight colour.
            Animation animation = null;
            switch (position) {
                case 0:
                    if (currIndex == 1) {
                        // Slides back from position_one to 0, e.g. from 360 px to 0 when the row
                        // is 720 px wide.
                        animation = new TranslateAnimation(position_one, 0, 0, 0);
                        tvTab2.setTextColor(getResources().getColor(R.color.text_series));
                        // 通知列表当前页卡编号
                        if (mFragmentsList != null && mFragmentsList.get(0) != null) {
                            ((AssertListFragment) mFragmentsList.get(0)).setCurrentIndex(0);
                            ((AssertListFragment) mFragmentsList.get(1)).setCurrentIndex(0);
                        }
                    }
                    tvTab1.setTextColor(getResources().getColor(R.color.recommend_title_color));
                    break;
                case 1:
                    if (currIndex == 0) {
                        animation = new TranslateAnimation(0, position_one, 0, 0);
                        tvTab1.setTextColor(getResources().getColor(R.color.text_series));
                        // 通知列表当前页卡编号
                        if (mFragmentsList != null && mFragmentsList.get(1) != null) {
                            ((AssertListFragment) mFragmentsList.get(0)).setCurrentIndex(1);
                            ((AssertListFragment) mFragmentsList.get(1)).setCurrentIndex(1);
                        }
                    }
                    tvTab2.setTextColor(getResources().getColor(R.color.recommend_title_color));
                    break;
            }
            // Updated after the switch because each case compares against the previously selected
            // tab.
            currIndex = position;

            if (animation != null) {
                animation.setFillAfter(true);// True:图片停在动画结束位置

                // Tab switches slide over 300 ms, unlike the instant placement in initWidth.
                animation.setDuration(300);

                ivBottomLine.startAnimation(animation);
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
