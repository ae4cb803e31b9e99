/*
 * One-time landscape guide image. The dismissed flag is read from SharedPreferences before
 * initEvent, so the touch listener is installed only while the guide has never been dismissed. The
 * first touch hides the view and saves the flag as 1, and setOrientation shows the guide in
 * landscape only while the flag is still 0.
 */
package com.nornezo.hdnews.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.nornezo.hdnews.R;

/**
 * 功能导航
 */
public class PlayerGuideView extends PlayerBaseView  {

	ImageView imgv_guide;
	/**
	 * 0 means the guide has not been dismissed, and 1 means it has, either in this session or as
	 * loaded from preferences.
	 */
	int  mLandGuide =0; // 第一次显示导航logo

	public PlayerGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;

		initView();
		initData();
		initEvent();
	}

	private void initView() {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		View convertView = mInflater.inflate(R.layout.view_player_guide, this, true);
		imgv_guide = (ImageView)convertView.findViewById(R.id.imgv_guide);
	}


	private void initEvent() {
		if(mLandGuide==0){
			setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					v.setVisibility(View.GONE);
					savePreferences();
					mLandGuide=1;
					// The touch is not consumed, so it can still reach other handlers.
					return false;
				}
			});
			setVisibility(View.VISIBLE);
			imgv_guide.setImageResource(R.mipmap.player_land_guide);
		}
	}


	private void initData() {
		mLandGuide = getPreferences();
	}

	/**
	 * This does not call super. Portrait leaves the current visibility unchanged.
	 */
	public void setOrientation(int orientation) {
		this.mOrientation = orientation;
		
		if (orientation != Configuration.ORIENTATION_PORTRAIT) { //横屏布局
			if (mLandGuide == 0) {
				setVisibility(View.VISIBLE);
				imgv_guide.setImageResource(R.mipmap.player_land_guide);
			} else {
				setVisibility(View.GONE);
			}
		}

	}
	
	
	/**
	 * 保存数据
	 */
	private void savePreferences() {
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences("wasu_player_key",Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		mEditor.putInt("play_guide_landguide", 1);;
		// commit writes synchronously, so the flag is stored before the next getPreferences read.
		mEditor.commit();
	}

	/**
	 * 读取横屏导航是否已显示过
	 * @return
	 */
	private int getPreferences() {
		 SharedPreferences mSharedPreferences = mContext.getSharedPreferences("wasu_player_key",Context.MODE_PRIVATE);
		 SharedPreferences.Editor mEditor = mSharedPreferences.edit(); 
		 return mSharedPreferences.getInt("play_guide_landguide", 0);
	}
}
