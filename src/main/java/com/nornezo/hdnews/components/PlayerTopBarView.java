/*
 * Runs the player's top bar: the title, plus back, favourite, download, share, close-video and
 * definition controls. initData clears old state, stores the asset, category and details, picks a
 * title, closes an open definition popup, and reapplies the favourite icon, download icon and
 * orientation layout; initLiveData is the shorter setup for a live stream. setOrientation chooses
 * between the portrait buttons from showPortraitButton and the landscape row, where the definition
 * button appears only with subset details. The definition popup lists the subset's play URLs, and
 * picking a different bitrate updates mBitrate and the button text and notifies mControllListener.
 * Each click is forwarded to mControllListener and then reported through onClickEvent.
 */
package com.nornezo.hdnews.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.hdnews.R;
import com.nornezo.hdnews.adapter.DefinitionAdapter;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.PlayUrlInfo;
import com.nornezo.models.datas.VodDetailInfo;

public class PlayerTopBarView extends PlayerBaseView implements View.OnClickListener {
    ImageButton btnBackP, btnShareP, btnFavP, btnDownP;
    private ImageButton btn_close_video;
    TextView tvTitleP;
    LinearLayout llayoutbtn;
    RelativeLayout layout_title_bar;
    Button btn_ad_back;
    LinearLayout layout_land_controll;
    Button btn_land_definition;
    /**
     * Toggle state of the close-video button; setClose sets it and each click on the button flips
     * it.
     */
    boolean isClose;
    private DbUtils dbUtils = null;
    private VodDetailInfo mDetailSeries = null;
    private VodDetailInfo mDetailSubset = null;
    private CategoryDO mCategoryType = null;
    private AssetItem mAssetData = null;
    /**
     * The selected definition, starting as 高清; the popup highlights it and ignores picks that
     * equal it.
     */
    private String mBitrate = "高清";
    private DefinitionAdapter mAdapter;
    /**
     * The dismiss listener clears this field, so it is non-null only while a definition popup is
     * open.
     */
    PopupWindow mPopupWindow = null;

    /**
     * The database handle is fetched first; initView must then run before initEvent, which uses
     * the views it finds.
     */
    public PlayerTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        dbUtils = DataBaseHelper.getInstance(mContext);
        initView();
        initEvent();
    }

    private void initView() {
        View convertView = LayoutInflater.from(mContext).inflate(
                R.layout.view_player_top_bar, this, true);
        tvTitleP = (TextView) convertView.findViewById(R.id.tvTitleP);
        btnBackP = (ImageButton) convertView.findViewById(R.id.btnBackP);
        btn_close_video = (ImageButton)convertView.findViewById(R.id.btn_close_video);
        llayoutbtn = (LinearLayout) convertView.findViewById(R.id.llayoutbtn);
        btnFavP = (ImageButton) convertView.findViewById(R.id.btnFavP);
        btnDownP = (ImageButton) convertView.findViewById(R.id.btnDownP);
        btnShareP = (ImageButton) convertView.findViewById(R.id.btnShareP);
        btn_ad_back = (Button) convertView.findViewById(R.id.btn_ad_back);
        layout_title_bar = (RelativeLayout) convertView
                .findViewById(R.id.layout_title_bar);
        layout_land_controll = (LinearLayout) convertView
                .findViewById(R.id.layout_land_controll);
        btn_land_definition = (Button) convertView
                .findViewById(R.id.btn_land_definition);
    }

    public void initData(CategoryDO categoryType, AssetItem assetItem,
            VodDetailInfo detailSeries, VodDetailInfo detailSubset,
            boolean isFaved, boolean isDownloaded) {
        cleanData();
        mAssetData = assetItem;
        mCategoryType = categoryType;
        mDetailSeries = detailSeries;
        mDetailSubset = detailSubset;
        // Title precedence is subset name, then series name, then asset title, because a later
        // non-empty source overwrites an earlier one. Example: series "A" with subset "A 01" shows
        // "A 01". If none of them has a name, the previous title stays.
        if (null != mDetailSeries
                && !StringUtils.isEmpty(mDetailSeries.name)) {
            setTitle(mDetailSeries.name);
        } else if (null != mAssetData
                && !StringUtils.isEmpty(mAssetData.title)) {
            setTitle(mAssetData.title);
        }
        // The definition button is shown only with subset details, because the popup lists their
        // vods.
        if (null != mDetailSubset
                && !StringUtils.isEmpty(mDetailSubset.name)) {
            setTitle(mDetailSubset.name);
            btn_land_definition.setVisibility(View.VISIBLE);
        } else {
            btn_land_definition.setVisibility(View.INVISIBLE);
        }
        // Closes a popup left open from the previous asset; its dismiss listener resets the arrow
        // icon.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        setFaved(isFaved);
        setDownloaded(isDownloaded);
        // Reapplies the stored orientation so that the visibility rules use the new category and
        // subset.
        setOrientation(mOrientation);
    }

    /**
     * Only the first matching branch applies. Example: "3D" with isCharge 0 takes the first
     * branch, so the third branch is reached only by "TVB". Share becomes GONE in every branch
     * except the first, which leaves it unchanged.
     */
    private void showPortraitButton() {
        if (null != mCategoryType
                && ("3D".equals(mCategoryType.name) || mCategoryType.isCharge == 1)) {
            btnDownP.setVisibility(View.INVISIBLE);
            btnFavP.setVisibility(View.VISIBLE);
        } else if (null != mCategoryType && "直播".equals(mCategoryType.name)) {
            btnDownP.setVisibility(View.INVISIBLE);
            btnFavP.setVisibility(View.INVISIBLE);
            btnShareP.setVisibility(GONE);
        } else if (null != mCategoryType
                && ("3D".equals(mCategoryType.name)
                        || "TVB".equals(mCategoryType.name) || "直播"
                        .equals(mCategoryType.name))) {
            btnShareP.setVisibility(GONE);
        } else {
            // This branch also covers a null category; during live playback favourite and download
            // are hidden but keep their space.
            if (!isLive) {
                btnFavP.setVisibility(View.VISIBLE);
                btnDownP.setVisibility(View.VISIBLE);
            } else {
                btnFavP.setVisibility(View.INVISIBLE);
                btnDownP.setVisibility(View.INVISIBLE);
            }
            btnShareP.setVisibility(GONE);
        }
    }

    /**
     * Sets up a live stream: fav and download hidden, title set, and a definition popup left open
     * from the previous asset closed. The orientation layout is not reapplied here.
     */
    public void initLiveData(String title) {
        // Because the category and details are cleared, a later setOrientation finds no subset and
        // no category; in portrait, favourite and download then show again unless isLive is set.
        cleanData();
        dismissPopupWindow();
        btnDownP.setVisibility(View.INVISIBLE);
        btnFavP.setVisibility(View.INVISIBLE);
        setTitle(title);
    }

    /**
     * The asset, the title text and any popup are left as they are.
     */
    public void cleanData() {
        mCategoryType = null;
        mDetailSeries = null;
        mDetailSubset = null;
        isFavored = false;
        isDownloaded = false;
    }

    public void setTitle(int resId) {
        setTitle(mContext.getString(resId));
    }

    public void setTitle(String msg) {
        tvTitleP.setText(msg);
    }

    @Override
    public void setFaved(boolean isfaved) {
        super.setFaved(isfaved);
        setFavButton();
    }

    /**
     * Only hides the definition button; a later initData or landscape setOrientation can show it
     * again.
     */
    public void isShowDefinition() {
        btn_land_definition.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setDownloaded(boolean isDownloaded) {
        super.setDownloaded(isDownloaded);
        setDownloadButton();
    }

    @Override
    public void setPlayAD(boolean isPlay) {
        super.setPlayAD(isPlay);
        if (isPlay) {
            btn_ad_back.setVisibility(View.VISIBLE);
            layout_title_bar.setVisibility(View.GONE);
        } else {
            btn_ad_back.setVisibility(View.GONE);
            layout_title_bar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setIsLive(boolean isLive) {
        super.setIsLive(isLive);
        // The orientation layout is reapplied because the portrait buttons depend on isLive.
        setOrientation(mOrientation);

    }

    @Override
    public void setOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            showPortraitButton();
            layout_land_controll.setVisibility(View.GONE);
        } else {
            // In landscape favourite and download are GONE rather than INVISIBLE, so they take no
            // space.
            btnFavP.setVisibility(View.GONE);
            btnDownP.setVisibility(View.GONE);
            if (mDetailSubset != null) {
                btn_land_definition.setVisibility(View.VISIBLE);
            } else {
                btn_land_definition.setVisibility(View.INVISIBLE);
            }
            layout_land_controll.setVisibility(View.VISIBLE);

            if (null != mCategoryType
                    && ("3D".equals(mCategoryType.name)
                            || "TVB".equals(mCategoryType.name) || "直播"
                            .equals(mCategoryType.name))
                    || isLive) {

            }
            // Share is GONE in landscape whatever the category.
            btnShareP.setVisibility(GONE);
        }
        super.setOrientation(orientation);
    }

    /**
     * Picks the _p or _n icon from isFavored, which super.setFaved has just updated.
     */
    private void setFavButton() {
        if (isFavored) {
            getResources().getDrawable(R.mipmap.player_topp_btn_fav_p);
            btnFavP.setImageResource(R.mipmap.player_topp_btn_fav_p);
        } else {
            getResources().getDrawable(R.mipmap.player_topp_btn_fav_n);
            btnFavP.setImageResource(R.mipmap.player_topp_btn_fav_n);
        }
    }

    /**
     * Picks the _p or _n icon from isDownloaded, which super.setDownloaded has just updated.
     */
    private void setDownloadButton() {
        if (isDownloaded) {
            getResources().getDrawable(R.mipmap.player_topp_btn_down_p);
            btnDownP.setImageResource(R.mipmap.player_topp_btn_down_p);
        } else {
            getResources().getDrawable(R.mipmap.player_topp_btn_down_n);
            btnDownP.setImageResource(R.mipmap.player_topp_btn_down_n);
        }
    }

    private void initEvent() {
        btnBackP.setOnClickListener(this);
        // onClick has no case for this layout, so a click on it only triggers the trailing
        // onClickEvent.
        llayoutbtn.setOnClickListener(this);
        btnFavP.setOnClickListener(this);
        btnDownP.setOnClickListener(this);
        btnShareP.setOnClickListener(this);
        btn_ad_back.setOnClickListener(this);
        btn_close_video.setOnClickListener(this);
        btn_land_definition.setOnClickListener(this);
    }

    /**
     * Does nothing without subset details. Each call builds a new focusable popup, 200 pixels wide
     * and full height, below the definition button, with the adapter highlighting mBitrate.
     */
    private void showPopupWindow() {
        if (null != mDetailSubset) {
            View popupWindowDefinitional = LayoutInflater.from(mContext)
                    .inflate(R.layout.pop_player_definition, null, false);
            ListView lvSelection = (ListView) popupWindowDefinitional
                    .findViewById(R.id.lvSelection);
            mAdapter = new DefinitionAdapter(getContext(),
                    mDetailSubset.vods, mBitrate);
            lvSelection.setAdapter(mAdapter);
            mPopupWindow = new PopupWindow(popupWindowDefinitional, 200,
                    LayoutParams.MATCH_PARENT, true);
            // However it closes (outside tap, Back), the reference goes and the arrow points down.
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mPopupWindow = null;
                    btn_land_definition.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.mipmap.player_definition_arrow_down), null);
                }
            });
            mPopupWindow.showAsDropDown(btn_land_definition);

            // A touch that reaches the popup's root view closes the popup and restores the down
            // arrow; returning false leaves the event unconsumed.
            popupWindowDefinitional.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (null != mPopupWindow && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                    }
                    Drawable drawableRight = getResources().getDrawable(
                            R.mipmap.player_definition_arrow_down);
                    btn_land_definition.setCompoundDrawablesWithIntrinsicBounds(
                            null, null, drawableRight, null);
                    return false;
                }
            });

            lvSelection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // position indexes vods directly, matching the adapter built from the same
                    // list. A new bitrate updates mBitrate and the button text, passes the full
                    // PlayUrlInfo to the listener and moves the highlight; the popup stays open.
                    PlayUrlInfo playUrl = mDetailSubset.vods.get(position);
                    if (!playUrl.bitrate.equals(mBitrate)) {
                        setBitrate(playUrl.bitrate);
                        mControllListener.onChangeBitrate(playUrl);
                        mAdapter.setSelect(playUrl.bitrate);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
            // The arrow points up while the popup is open.
            Drawable drawableRight = getResources().getDrawable(
                    R.mipmap.player_definition_arrow_up);
            btn_land_definition.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, drawableRight, null);
        }
    }

    /**
     * Does nothing when no popup is showing.
     */
    public void dismissPopupWindow() {
        if (null != mPopupWindow && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
            Drawable drawableRight = getResources().getDrawable(
                    R.mipmap.player_definition_arrow_down);
            btn_land_definition.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, drawableRight, null);
        }
    }

    public void setBitrate(String bitrate) {
        mBitrate = bitrate;
        btn_land_definition.setText(mBitrate);
    }

    /**
     * Only the flag changes; the close button's icon is not updated until its next click.
     */
    public void setClose(boolean close){
        isClose = close;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBackP:
                mControllListener.onBack();
                break;
            case R.id.btn_land_definition:
                showPopupWindow();
                break;
            // The ad back button and the share button both act as back.
            case R.id.btn_ad_back:
            case R.id.btnShareP:
                mControllListener.onBack();
                break;
            case R.id.btnFavP:
                mControllListener.onFav();
                break;
            case R.id.btnDownP:
                mControllListener.onDownload(false);
                break;
            case R.id.btn_close_video:
                // Flips isClose, shows the icon for the new state and passes the new value on.
                // Example: false becomes true and shows close_video_do.
                if (isClose){
                    isClose = false;
                    btn_close_video.setImageResource(R.mipmap.close_video_cancel);
                    mControllListener.onCloseVideoView(isClose);
                }else {
                    isClose = true;
                    btn_close_video.setImageResource(R.mipmap.close_video_do);
                    mControllListener.onCloseVideoView(isClose);
                }
                break;
        }
        // Reported with an empty string after every click, whichever control it came from.
        mControllListener.onClickEvent("");
    }
}
