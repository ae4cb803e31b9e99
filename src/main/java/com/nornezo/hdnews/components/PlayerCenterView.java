/*
 * Center overlay that shows one of three areas at a time: a loading spinner with a message, a
 * logo, or an info panel with an optional volume/brightness bar. Each show method hides the areas
 * it does not use. showInfo schedules FADE_OUT_INFO on a Handler bound to the creating thread's
 * looper; when it fires, the whole view fades out and becomes GONE.
 */
package com.nornezo.hdnews.components;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornezo.hdnews.R;

// 横竖屏是一样的逻辑,同一个布局文件
public class PlayerCenterView extends PlayerBaseView {

	/**
	 * The only message code. showInfo posts it and mHandler handles it.
	 */
	private static final int FADE_OUT_INFO = 1010;
	// 消息类型
	public enum MESSAGE_TYPE {
		LOADING,   //加载中
		MESSAGE,   //显示提示信息
		VOLUME,
		BRIGHTNESS,
	}
	

	RelativeLayout rlLoding, player_overlay_info;//加载背景
	ProgressBar pbLoading;
	TextView tvPlayMsg,tvInfo; //加载文字
	ImageView img_logo;
	FrameLayout mVerticalBar; //声音+亮度
	View mVerticalBarProgress;
	ImageView  imgvOoverlay;

	public PlayerCenterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;

		initView();
		initEvent();

	}

	private void initView() {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		View convertView = mInflater.inflate(R.layout.view_player_center, this, true);
		pbLoading = (ProgressBar)convertView.findViewById(R.id.pbLoading);
		tvPlayMsg = (TextView)convertView.findViewById(R.id.tvPlayMsg);
		img_logo=(ImageView)convertView.findViewById(R.id.img_logo);

		// 占位,播放状态相关 logo设置信息和loding
		rlLoding = (RelativeLayout)convertView.findViewById(R.id.rlLoding);
		player_overlay_info=(RelativeLayout)convertView.findViewById(R.id.player_overlay_info);
		mVerticalBar = (FrameLayout)convertView.findViewById(R.id.verticalbar); //声音+亮度
		mVerticalBarProgress = convertView.findViewById(R.id.verticalbar_progress);

		// 显示普通提示信息
		tvInfo = (TextView) convertView.findViewById(R.id.player_overlay_textinfo);
		imgvOoverlay = (ImageView) convertView.findViewById(R.id.player_overlay_image);
	}

	@Override
	public void setOrientation(int orientation) {
		super.setOrientation(orientation);
	}

	private void initEvent() {

	}


	/**
	 * Unlike setTitle(int), this does not make the whole view visible, so after a fade-out the
	 * caller must show the view again.
	 */
	public void setLoading(String msg){
		tvPlayMsg.setText(msg);
		pbLoading.setVisibility(View.VISIBLE);
		player_overlay_info.setVisibility(View.GONE);
		img_logo.setVisibility(View.GONE);
		rlLoding.setVisibility(View.VISIBLE);
	}

	/**
	 * resId is a string resource id here. Unlike the String overload, this also shows the loading
	 * area and the whole view.
	 */
	public void setTitle(int resId){
		tvPlayMsg.setText(resId);
		img_logo.setVisibility(View.GONE);
		rlLoding.setVisibility(View.VISIBLE);
		player_overlay_info.setVisibility(View.GONE);
		this.setVisibility(View.VISIBLE);
	}

	/**
	 * Both branches hide the info panel, and neither touches the logo.
	 */
	public void showLoading(boolean isShow){
		if(isShow){
			rlLoding.setVisibility(View.VISIBLE);
			player_overlay_info.setVisibility(View.GONE);
		}else{
			rlLoding.setVisibility(View.GONE);
			player_overlay_info.setVisibility(View.GONE);
		}
	}

	public void setTitle(String msg){
		tvPlayMsg.setText(msg);
	}

	public void showLogo(boolean isShow){
		if(isShow){
			img_logo.setVisibility(View.VISIBLE);
			player_overlay_info.setVisibility(View.GONE);
			rlLoding.setVisibility(View.GONE);
		}else{
			img_logo.setVisibility(View.GONE);
			// Hiding the logo also clears its background to transparent, and showing it does not
			// restore that background.
			img_logo.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
	}


	/**
	 * showInfo hides the vertical bar, so the bar is made visible only after that call; reversing
	 * the order would leave it hidden. barNewValue becomes the progress view's layout weight
	 * relative to its siblings. Volume 0 selects the mute icon, and LOADING or MESSAGE leave the
	 * icon as it was.
	 */
	public void showInfoWithVerticalBar(PlayerCenterView.MESSAGE_TYPE type, String text, int duration, int barNewValue)
	{
		rlLoding.setVisibility(View.GONE);
		img_logo.setVisibility(View.GONE);
		player_overlay_info.setVisibility(View.VISIBLE);

		//提示信息  text
		showInfo(text, duration);

		//音量/亮度进度条
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVerticalBarProgress.getLayoutParams();
		layoutParams.weight = barNewValue;
		mVerticalBarProgress.setLayoutParams(layoutParams);
		mVerticalBar.setVisibility(View.VISIBLE);

		if (type == PlayerCenterView.MESSAGE_TYPE.VOLUME) {
			if (barNewValue == 0) {
				imgvOoverlay.setImageResource(R.mipmap.player_overlay_mute);
			} else {
				imgvOoverlay.setImageResource(R.mipmap.player_overlay_sound);
			}
		} else if (type == PlayerCenterView.MESSAGE_TYPE.BRIGHTNESS) {
			imgvOoverlay.setImageResource(R.mipmap.player_overlay_brightness);
		}
		this.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示一段提示的信息
	 */
	public void showInfo(String text, int duration) {
		rlLoding.setVisibility(View.GONE);
		player_overlay_info.setVisibility(View.VISIBLE);
		if (mVerticalBar != null) {
			mVerticalBar.setVisibility(View.GONE);
		}
		tvInfo.setVisibility(View.VISIBLE);
		tvInfo.setText(text);

		// Any pending fade is cancelled first, so the latest call's timer wins. For example,
		// showInfo(a, 2000) followed 1500 ms later by showInfo(b, 2000) hides the view at 3500 ms,
		// not 2000.
		mHandler.removeMessages(FADE_OUT_INFO);
		mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);

	}

	// 延时消息
	protected Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case FADE_OUT_INFO: {
				// This hides the whole view. showInfo alone does not set it visible again;
				// showInfoWithVerticalBar and setTitle(int) do.
				startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));
				setVisibility(View.GONE);
				break;
			}
			}
		}
	};



}
