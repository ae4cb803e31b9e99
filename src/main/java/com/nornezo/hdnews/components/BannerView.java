/*
 * A home-screen header holding an auto-turning image carousel fed by a ColumnDataItem's banners,
 * plus a search entry that opens DownloadActivity. The constructor inflates the layout, copies the
 * banner items into the carousel's page list and then starts turning. Pages report position
 * changes and clicks through the shared mCallBack. Clicks are logged under a per-position event
 * name before being passed on to the registered OnAssertItemClickListener. resumeHandler,
 * stopHandler and removeHandler only start or stop the carousel's turning.
 */
package com.nornezo.hdnews.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.buriedpoint.api.MobclickAgent;
import com.bigkoo.convenientbanner.CBViewHolderCreator;
import com.nornezo.common.utils.DisplayUtil;
import com.nornezo.hdnews.DownloadActivity;
import com.nornezo.hdnews.MyApplication;
import com.nornezo.hdnews.R;
import com.nornezo.hdnews.components.banner.NetworkImageHolderView;
import com.nornezo.hdnews.components.banner.RefreshCompleteCallBack;
import com.nornezo.hdnews.model.ColumnDataItem;
import com.nornezo.hdnews.model.ColumnItem;
import com.nornezo.hdnews.utils.StatisticsTools;
import com.nornezo.hdnews.widget.CusConvenientBanner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BannerView extends LinearLayout implements View.OnClickListener {

    /**
     * Turning interval handed to startTurning, both on creation and in resumeHandler.
     */
    static final int TIME = 5000;
    Activity mContext;
    CusConvenientBanner mViewPager;
    LinearLayout mGroupLayout;
    List<ImageView> mTipImageViews;
    TextView mAssert_title,mAssert_desc;
    Handler mHandler;
    Runnable mViewpagerRunnable;
    ColumnDataItem mData;
    OnAssertItemClickListener mListener;
    List<ColumnItem> mAssetItems;
    private TextView tv_search;
    private FrameLayout layout_view;

    private String TAG = "BannerView";

    ViewGroup mParentView;

    /**
     * Order matters: initData needs mViewPager from initView, and turning starts only after pages
     * are set; mCallBack is a field initializer, so it already exists when initData hands it to
     * the holders.
     */
    public BannerView(Activity context, ColumnDataItem data, ViewGroup parentView) {
        super(context);
        mContext = context;
        mParentView = parentView;
        initView();
        initData(data);
        initRunnable();
    }

    public void setParentView(ViewGroup view){
        mParentView = view;
    }

    private void initData(ColumnDataItem data){
        mData = data;
        mTipImageViews = new ArrayList<ImageView>();
        mAssetItems = new ArrayList<ColumnItem>();
        // A null data object, null banners or an empty list leaves mAssetItems empty, and the
        // carousel is still given that empty list.
        if(mData != null && mData.banners != null && mData.banners.size() > 0){
            for (int i = 0; i < mData.banners.size(); i++) {
                ColumnItem item = mData.banners.get(i);
                // Items are inserted at index i with i counting up from 0 into an empty list, so
                // this keeps the banners in their original order.
                addImageView(item,i);
            }
        }

        mHandler = new Handler();
        mViewPager.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
                                @Override
                                public NetworkImageHolderView createHolder() {
                                    // Each holder gets the page count and the shared callback, so
                                    // every page reports through the same mCallBack.
                                    return new NetworkImageHolderView(mAssetItems.size(),mCallBack);
                                }
                            }, mAssetItems).setPageIndicator(
                new int[]{R.mipmap.dot_none1, R.mipmap.dot_selected1});
        mViewPager.setParentView(mParentView);
    }

    private void initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_pager, this, true);
        mGroupLayout = (LinearLayout) view.findViewById(R.id.viewGroup);
        tv_search = (TextView)view.findViewById(R.id.tv_search);
        tv_search.setOnClickListener(this);
        ColumnItem searchItem = new ColumnItem();
        searchItem.title = "搜索";
        tv_search.setTag(searchItem);
        mViewPager = (CusConvenientBanner)view.findViewById(R.id.viewPager);
        mViewPager.setPointViewVisible(true);
        layout_view = (FrameLayout)view.findViewById(R.id.layout_fl);

        // The frame spans the full screen width and 20/32 of the screen height, computed by
        // integer math, e.g. 1920 * 20 / 32 = 1200 px.
        ViewGroup.LayoutParams lp = layout_view.getLayoutParams();
        lp.width = DisplayUtil.screen_width;
        lp.height = DisplayUtil.screen_height * 20 / 32;

        layout_view.setLayoutParams(lp);


        mAssert_title = (TextView)view.findViewById(R.id.assert_title);
        mAssert_desc = (TextView)view.findViewById(R.id.assert_desc);
    }

    public void setOnAssertItemClickListener(OnAssertItemClickListener l){
        mListener = l;
    }

    private void initRunnable(){
        mViewPager.startTurning(TIME);
    }

    RefreshCompleteCallBack mCallBack = new RefreshCompleteCallBack(){

        @Override
        public void refreshComplete(){
            Log.e("@","call refreshComplete ");
        }

        @Override
        public void refreshIndex(View view, int index,ColumnItem assetItem) {

            // Reads the position from the carousel itself rather than from the index argument.
            int pageIndex = mViewPager.getCurrentPageIndex();
            setTipImage(pageIndex);
        }

        @Override
        public void onClick(View view,ColumnItem assetItem) {
            if(mListener != null &&assetItem != null){
                // The cast assumes the holders' page views are BannerHomeItemView; any other view
                // type throws ClassCastException here.
                BannerHomeItemView itemView = (BannerHomeItemView)view;
                int index = itemView.getIndex();
                // Positions are reported 1-based, e.g. the first page gives "lunbotu1" and level
                // position 1.
                String eventName = "lunbotu"+(index+1);
                StatisticsTools.onEvent(MyApplication.mContext,eventName);
                MobclickAgent.onAppPageLevel(MyApplication.mContext,TAG,1,index+1,assetItem.title,assetItem.info,null);
                mListener.onClick(assetItem);
            }
        }
    };

    private void setTipImage(int selectedIndex){
        for (int i = 0 ; i < mTipImageViews.size(); i++){
            if(i == selectedIndex){
                if(mTipImageViews.get(i) != null) {
                    mTipImageViews.get(i).setBackgroundResource(R.mipmap.dot_none1);
                }
            }else {
                if(mTipImageViews.get(i) != null){
                    mTipImageViews.get(i).setBackgroundResource(R.mipmap.dot_selected1);
                }
            }
        }
    }

    public void resumeHandler(){
        mViewPager.startTurning(TIME);
    }

    public void stopHandler(){
        mViewPager.stopTurning();
    }

    /**
     * Does the same as stopHandler.
     */
    public void removeHandler(){
        mViewPager.stopTurning();
    }

    private void addImageView(ColumnItem item,int i){
        mAssetItems.add(i, item);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.tv_search:
                gotoActivity();
                break;
            default:
                break;
        }
    }

    public void gotoActivity(){
        Intent intent = new Intent(mContext,DownloadActivity.class);

        mContext.startActivity(intent);
        // Called after startActivity so the enter and exit animations apply to that transition.
        overridePendingTransition(mContext,R.anim.push_left_in, R.anim.push_left_out);
    }

    private void overridePendingTransition(Activity activity,int inanimid,int outanimid){
        try{
            Class activityClass = activity.getClass();
            // getMethod finds public methods, inherited ones included; any reflection failure is
            // printed and swallowed, so the activity still opens without the animation.
            Method method = activityClass.getMethod("overridePendingTransition",new Class[]{int.class, int.class});
            method.invoke(activity, inanimid, outanimid);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
