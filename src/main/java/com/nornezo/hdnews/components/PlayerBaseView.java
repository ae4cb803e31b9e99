/*
 * An abstract base for player views. It holds state pushed in from outside: the controller and
 * related-item listeners, play state, orientation, live, ad, favourite and download flags, and the
 * screen size. The setters only assign fields and trigger no layout or redraw, so subclasses read
 * the protected fields when they need them.
 */
package com.nornezo.hdnews.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.nornezo.common.components.OnRelatedClickListener;
import com.nornezo.hdnews.WasuDetailPlayerActivity;
import com.nornezo.interfaces.OnPlayerControllListener;

public abstract class PlayerBaseView extends RelativeLayout {

    protected OnPlayerControllListener mControllListener;
    protected OnRelatedClickListener mRelatedListener;
    /**
     * Null until setPlayState is called.
     */
    protected WasuDetailPlayerActivity.PLAYING_STATE mPlayState;
    protected Context mContext;
    /**
     * Raw int with no mapping here; starts at 0 until setOrientation is called.
     */
    protected int mOrientation = 0;
    protected boolean isLive = false;  //是否是直播
    protected boolean isPlayAD = false;  // 是否显示广告页
    protected boolean isFavored = false; //是否收藏
    protected boolean isDownloaded = false;  //是否下载
    /**
     * Both sizes stay 0 until setScreenWidthHeight runs, so size math done before then works with
     * zero.
     */
    protected  int mScreenWidth = 0;
    protected  int mScreenHeight = 0;

    public PlayerBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setControllListener(OnPlayerControllListener l) {
        mControllListener = l;
    }

    public void setRelatedListener(OnRelatedClickListener l) {
        mRelatedListener = l;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setPlayState(WasuDetailPlayerActivity.PLAYING_STATE status) {
        mPlayState = status;
    }

    public void setPlayAD(boolean isPlay){
        isPlayAD = isPlay;
    }

    public void setIsLive(boolean isLive){
        this.isLive = isLive;
    }
    public boolean isLive(){
        return  isLive;
    }
    public void setFaved(boolean  isfaved){
        isFavored = isfaved;
    }

    public void setDownloaded(boolean isDownloaded){
        this.isDownloaded = isDownloaded;
    }

    public void setScreenWidthHeight(int width,int height){
        mScreenWidth = width;
        mScreenHeight = height;
    }
}
