/*
 * Base class for fragments that show a category's asset and its detail. It holds the shared
 * category, asset, detail, related list, selected id and click listener that setData and the
 * setters fill in. initDatas creates a ProgressDialog that showProgress toggles and that
 * releaseProgress or onDestroy dismiss and drop; it also records the screen size in pixels. The
 * remaining hooks, such as initViews, setRelated and the two short setData overloads, have empty
 * bodies here, and nextRelated returns false.
 */
package com.nornezo.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.umeng.analytics.MobclickAgent;
import com.nornezo.R;
import com.nornezo.common.components.OnRelatedClickListener;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.VodDetailInfo;

import java.util.List;

abstract public class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    protected CategoryDO mCategoryType = null;

    //剧集简介信息
    protected AssetItem mAssetData = null;

    //剧集详情信息
    protected VodDetailInfo mDetailData = null;

    protected List<AssetItem> mRelatedList;

    /**
     * Set only through setIsShow; showProgress takes its own isShow parameter, which hides this
     * field inside that method.
     */
    protected boolean isShow;

    /**
     * 用于获取数据时选中的item的vodId
     */
    protected String mSelectId;

    protected OnRelatedClickListener mListener;

    private AlertDialog mAlertDialog;

    private AlertDialog.Builder mDialogBuilder;

    /**
     * Does nothing until initDatas has created the dialog, and again after releaseProgress or
     * onDestroy has dropped it.
     */
    protected void showProgress(boolean isShow) {
        if (mProgress != null) {
            if (isShow) {
                mProgress.show();
            } else {
                mProgress.dismiss();
            }
        }
    }

    protected void releaseProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    protected FrameLayout mContentFrame;

    protected ProgressDialog mProgress;

    private int mScreenWidth, mScreenHeight;

    protected View mRemoteView;

    protected void initTitleBar() {

    }

    protected void initViews() {

    }

    protected void initDatas() {
        // Needs an attached activity, since both the dialog and the screen metrics come from
        // getActivity().
        mProgress = new ProgressDialog(getActivity());
        mProgress.setTitle("");
        mProgress.setMessage(getString(R.string.player_loading_msg));
        mProgress.setIndeterminate(true);
        getScreenWidthAndHeight();
    }

    protected void initEvents() {

    }

    protected void initActionBar() {

    }


    /**
     * 获取屏幕的高度和宽度
     */
    private void getScreenWidthAndHeight() {
        // Stores the default display size in pixels. It runs again in onActivityCreated, so the
        // values follow the current activity.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    /**
     * 播放当前Item的下一个节目
     * @param selectedVodId
     */
    public boolean nextRelated(String selectedVodId) {
        // The base version never advances and always reports false.
        return false;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getScreenWidthAndHeight();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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

    public void setData(CategoryDO category, VodDetailInfo detailInfo) {


    }

    public void setRelated(String address) {
    }

    public void setAdVisibility(boolean isShow) {

    }

    public void setRelatedClickListener(OnRelatedClickListener listener) {
        mListener = listener;
    }

    public void setData(Object obj, String cid, int type) {

    }

    public void setData(CategoryDO category, AssetItem assetData, VodDetailInfo detailInfo, String selectId, boolean isRefleshRelated) {
        // Detail, asset and selected id are always overwritten, even with null, while a null
        // category keeps the one already set.
        mDetailData = detailInfo;
        if (category != null) {
            mCategoryType = category;
        }
        mAssetData = assetData;
        mSelectId = selectId;
    }

    @Override
    public void onDestroy() {
        // Same release as releaseProgress, so a dialog left showing is dismissed when the fragment
        // is destroyed.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onDestroy();
    }

    /**
     * 设置相关剧集的高亮显示（书写当前的vodId）
     *
     * @param selectId 要显示的vodId
     */
    public void setSelectId(String selectId) {
        this.mSelectId = selectId;
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }

    public void setAssetData(AssetItem data) {
        this.mAssetData = data;

    }
}
