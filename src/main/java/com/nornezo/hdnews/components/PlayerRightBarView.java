/*
 * Runs the player's right-side bar, which holds the episodes, download and favourite buttons for
 * the current asset. initData clears old state through cleanData, stores the category, asset and
 * series/subset details, and then sets button visibility and labels from them. hasSeries decides
 * whether the episodes button shows, and whether download opens the episode popup or asks
 * mControllListener for a single download. The latest popup is kept in mTvPopupWindow so that
 * setOrientation can dismiss it in portrait. nextRelated searches the episode list stored by
 * initData for the episode after the current one and reports it through mRelatedListener.
 */
package com.nornezo.hdnews.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.DbUtils;
import com.nornezo.common.utils.Tools;
import com.nornezo.hdnews.R;
import com.nornezo.models.datas.AssetDramaItem;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.VodDetailInfo;

import java.util.ArrayList;
import java.util.List;

public class PlayerRightBarView extends PlayerBaseView implements View.OnClickListener {

    Button btnRightEpisodes;
    /**
     * Separator that is shown and hidden together with btnRightEpisodes.
     */
    View viewTop;
    Button btnRightDown;
    /**
     * Separator that is shown and hidden together with btnRightDown.
     */
    View viewBottom;
    Button btnRightFav;

    /**
     * 剧集数据
     */
    List<AssetDramaItem> mDramadata;

    private String mVarietySelectedId;

    /**
     * Set only by setDb and passed into every episode popup; it stays null until setDb is called.
     */
    private DbUtils mDbUtils;

    private VodDetailInfo mDetailSeries = null;
    private VodDetailInfo mDetailSubset = null;
    private CategoryDO mCategoryType = null;
    private AssetItem mAssetData = null;

    /**
     * Holds the popup built by the latest episodes or download click; each such click replaces the
     * reference.
     */
    PlayerTvSeriesPopWinodw mTvPopupWindow = null;

    /**
     * initView must run before initEvent, because initEvent uses the buttons that initView finds.
     */
    public PlayerRightBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
        initEvent();
    }

    /**
     * Stores a new asset and sets the buttons. Download is hidden for the "3D" category or when
     * isCharge is 1, and the "直播" category also hides favourite; any other asset shows both.
     */
    public void initData(CategoryDO categoryType, AssetItem assetItem,
            VodDetailInfo detailSeries, VodDetailInfo detailSubset,
            boolean isFaved, boolean isDownloaded) {
        // Clears the previous asset's category, details, episodes and flags before the new values
        // are stored.
        cleanData();
        mCategoryType = categoryType;
        mDetailSeries = detailSeries;
        mDetailSubset = detailSubset;
        mAssetData = assetItem;

        // mDramadata is set only when the series detail has at least one episode.
        if (mDetailSeries != null && mDetailSeries.dramadatas != null
                && mDetailSeries.dramadatas.size() > 0) {
            mDramadata = mDetailSeries.dramadatas;
        }
        // Download and favourite start visible so that a category from an earlier asset cannot
        // leave them hidden; the checks below can only hide them.
        btnRightDown.setVisibility(View.VISIBLE);
        viewBottom.setVisibility(View.VISIBLE);
        btnRightFav.setVisibility(View.VISIBLE);
        if (null != mCategoryType) {
            if ("3D".equals(mCategoryType.name)
                    || mCategoryType.isCharge == 1) {
                btnRightDown.setVisibility(View.GONE);
                viewBottom.setVisibility(View.GONE);
            }
            if ("直播".equals(mCategoryType.name)) {
                btnRightDown.setVisibility(View.GONE);
                viewBottom.setVisibility(View.GONE);
                btnRightFav.setVisibility(View.GONE);
            }
        }

        // The labels are set after the fields above because setDownloaded calls hasSeries, which
        // reads mAssetData and mDetailSeries.
        setFaved(isFaved);
        setDownloaded(isDownloaded);

        // The category is required as well because onClick opens the episode popup only when
        // mCategoryType is set.
        if (hasSeries() && null != mCategoryType) {

            btnRightEpisodes.setVisibility(View.VISIBLE);
            viewTop.setVisibility(View.VISIBLE);
        } else {
            btnRightEpisodes.setVisibility(View.GONE);
            viewTop.setVisibility(View.GONE);
        }

    }

    /**
     * Replaces only the asset; visibility and labels are not recomputed, but later hasSeries
     * checks and popups use the new value.
     */
    public void setAssetData(AssetItem assetData) {
        mAssetData = assetData;
    }

    /**
     * mAssetData is left untouched here, so hasSeries can still find the asset's episodes after a
     * call made outside initData.
     */
    public void cleanData() {
        mCategoryType = null;
        mDetailSeries = null;
        mDetailSubset = null;
        mDramadata = null;
        isFavored = false;
        isDownloaded = false;
    }

    private void initView() {
        // With attachToRoot true the layout is added to this view, so the lookups below search
        // this bar itself.
        View convertView = LayoutInflater.from(mContext).inflate(
                R.layout.view_player_right_bar, this, true);
        btnRightEpisodes = (Button) convertView
                .findViewById(R.id.btnRightEpisodes);
        viewTop = convertView.findViewById(R.id.viewTop);
        btnRightDown = (Button) convertView
                .findViewById(R.id.btnRightDown);
        viewBottom = convertView.findViewById(R.id.viewBottom);
        btnRightFav = (Button) convertView
                .findViewById(R.id.btnRightFav);
    }

    private void initEvent() {
        btnRightEpisodes.setOnClickListener(this);
        btnRightDown.setOnClickListener(this);
        btnRightFav.setOnClickListener(this);
    }

    @Override
    public void setOrientation(int orientation) {
        // Portrait closes an open episode popup; landscape hides the bar when no category is set
        // or the category is "直播".
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mTvPopupWindow != null && mTvPopupWindow.isShowing()) {
                mTvPopupWindow.dismiss();
            }
        } else {
            if (mCategoryType == null
                    || "直播".equals(mCategoryType.name)) {
                setVisibility(View.GONE);
            }
        }
        super.setOrientation(orientation);
    }

    @Override
    public void setVisibility(int visibility) {
        // While isLive is set, every visibility request becomes GONE, so no caller can show the
        // bar during live playback.
        if (!isLive) {
            super.setVisibility(visibility);
        } else {
            super.setVisibility(View.GONE);
        }
    }

    @Override
    public void setIsLive(boolean isLive) {
        super.setIsLive(isLive);
        // Turning live off does not show the bar again; a later setVisibility call has to do that.
        if (isLive) {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void setFaved(boolean isfaved) {
        super.setFaved(isfaved);
        if (isfaved){
            btnRightFav.setText("已收藏");
        }else{
            btnRightFav.setText("收藏");
        }
    }

    @Override
    public void setDownloaded(boolean isDownloaded) {
        super.setDownloaded(isDownloaded);
        // For an asset with episodes the label stays 下载 even when downloaded, which matches
        // onClick opening the episode popup for such assets instead of a single download.
        if (isDownloaded) {
            if (hasSeries()) {
                btnRightDown.setText("下载");
            } else {
                btnRightDown.setText("已下载");
            }
        } else {
            btnRightDown.setText("下载");
        }
    }

    /**
     * 设置DbUtils
     *
     * @param db
     */
    public void setDb(DbUtils db) {
        mDbUtils = db;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the episodes and download buttons build the same popup class with the current
            // data, passing false here and true for download.
            case R.id.btnRightEpisodes:
                if (null != mCategoryType) {
                    mTvPopupWindow = new PlayerTvSeriesPopWinodw(mContext,
                            mDbUtils, false, mScreenHeight, mCategoryType,
                            mAssetData, mDetailSeries, mRelatedListener);
                    mTvPopupWindow
                            .setBackgroundDrawable(new BitmapDrawable());
                    mTvPopupWindow.showPopupWindow(v);
                }
                break;
            case R.id.btnRightDown:
                // Without episodes, download goes straight to the listener as onDownload(false).
                if (hasSeries()) {
                    mTvPopupWindow = new PlayerTvSeriesPopWinodw(mContext,
                            mDbUtils, true, mScreenHeight, mCategoryType,
                            mAssetData, mDetailSeries, mRelatedListener);
                    mTvPopupWindow
                            .setBackgroundDrawable(new BitmapDrawable());
                    mTvPopupWindow.showPopupWindow(v);
                } else {
                    mControllListener.onDownload(false);
                }
                break;
            case R.id.btnRightFav:
                mControllListener.onFav();
                break;
        }
        // Reported with an empty string after every click, including clicks that opened nothing.
        mControllListener.onClickEvent("");
    }

    private boolean hasSeries() {
        // True for a non-empty episode list on the asset, or for any episode list on the series
        // detail, even an empty one; initData instead stores mDramadata only from a non-empty
        // list.
        return (mAssetData != null && mAssetData.dramadata != null && mAssetData.dramadata
                .size() > 0)
                || (mDetailSeries != null && mDetailSeries.dramadatas != null);
    }

    /**
     * 播放相关视频
     *
     * @param currPlaid
     * @param switchPlayerContinue
     * @return
     */
    public boolean nextRelated(String currPlaid,
                               boolean switchPlayerContinue) {
        int index = 0;
        boolean hasNext = false;
        AssetDramaItem nextInfo = null;
        // mDramadata is copied into a new list, so only the copy is passed to
        // Tools.sortDramadatas.
        List<AssetDramaItem> dataList = new ArrayList<AssetDramaItem>();
        if (mDramadata != null && mDramadata.size() > 0) {
            for (int i = 0; i < mDramadata.size(); i++) {
                dataList.add(mDramadata.get(i));
            }
            dataList = Tools.sortDramadatas(dataList, true);
        } else {
            return false;
        }
        // Stops at the first matching episodeid. Example: sorted ids A, B, C with currPlaid B
        // finds index 1 and next C; with C there is no successor, so hasNext stays false, and an
        // unknown id also returns false.
        while (index < dataList.size()) {
            if (currPlaid.equals(dataList.get(index).episodeid)) {
                if (index + 1 < dataList.size()) {
                    nextInfo = dataList.get(index + 1);
                    hasNext = true;
                    break;
                } else {
                    break;
                }
            }
            index++;
        }

        // With switchPlayerContinue the current id is reported again instead of the next one, but
        // only if a following episode exists.
        if (hasNext && switchPlayerContinue) {
            mRelatedListener.onEpisode(currPlaid);
        } else if (hasNext) {
            mRelatedListener.onEpisode(nextInfo.episodeid);
        }
        return hasNext;
    }
}
