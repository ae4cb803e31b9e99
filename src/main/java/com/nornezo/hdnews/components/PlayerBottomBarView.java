/*
 * Bottom playback bar that inflates its own layout, wires the play, next, loop and full-screen
 * buttons and a seek bar, and drives the PlayerVideoView passed to initData. The host pushes state
 * in: setDuration stores the length that setTime needs to place the seek bar, and setPlayState and
 * setIsLive update icons and enabled states before handing the value to the base class. User input
 * flows the other way: a seek-bar release or a button tap calls the video view directly and then
 * notifies mControllListener. Orientation decides which time labels and buttons are shown.
 */
package com.nornezo.hdnews.components;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornezo.common.utils.TimeTools;
import com.nornezo.hdnews.R;
import com.nornezo.hdnews.WasuDetailPlayerActivity.PLAYING_STATE;

/**
 * 播放控制视图(底部)
 */
public class PlayerBottomBarView extends PlayerBaseView implements View.OnClickListener {
    ImageButton btnPlayL, btnPlayNext, btnXunHuan;    //播放, 下一个, 循环 ,
    TextView tvCurrentTimeL, tvSp, tvDurationL;     //纵向播放的时间
    SeekBar seekBarL;                               //进度条

    TextView tvLeftCurrentTime;        //当前时间
    Button btnFullL;                                //全屏按钮

    private PlayerVideoView mVideoView = null;
    /**
     * Loop flag. It starts false, only the loop button flips it, and the host reads it through
     * isSwitchPlayerContinue.
     */
    boolean switchPlayerContinue;
    /**
     * Stays 0 until setDuration is called. While it is 0, setTime keeps the seek bar at 0 and a
     * drag snaps it back to 0 without seeking.
     */
    private long mDuration = 0; //视频长度
    private long mTime = 0; //视频当前时间

    public PlayerBottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        initView();
        initEvent();
    }

    private void initView() {
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        // With attachToRoot true, inflate returns this view, so the lookups below search the
        // inflated children.
        View convertView = mInflater.inflate(R.layout.view_player_bottom_bar_new, this, true);
        btnPlayL = (ImageButton) convertView.findViewById(R.id.btnPlayL);
        btnPlayNext = (ImageButton) convertView.findViewById(R.id.btnPlayNext);
        btnXunHuan = (ImageButton) convertView.findViewById(R.id.btnXunHuan);
        tvLeftCurrentTime = (TextView) convertView.findViewById(R.id.tvLeftCurrentTime);
        seekBarL = (SeekBar) convertView.findViewById(R.id.seekBarL);
        tvCurrentTimeL = (TextView) convertView.findViewById(R.id.tvCurrentTimeL);
        tvSp = (TextView) convertView.findViewById(R.id.tvSp);
        tvDurationL = (TextView) convertView.findViewById(R.id.tvDurationL);
        btnFullL = (Button) convertView.findViewById(R.id.btnFullL);
    }

    private void initEvent() {
        btnPlayL.setOnClickListener(this);
        btnPlayNext.setOnClickListener(this);
        btnXunHuan.setOnClickListener(this);
        btnFullL.setOnClickListener(this);
        seekBarL.setOnSeekBarChangeListener(m_listenerSeekBar);
        // Returning false leaves the touch unconsumed, so the SeekBar still handles dragging
        // itself.
        seekBarL.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    public void initData(PlayerVideoView videoView) {
        this.mVideoView = videoView;
    }

    /**
     * Portrait shows only the single current-time label and the full-screen button. Landscape
     * shows current time, separator and duration, and shows next only for non-live content. isLive
     * is read from the base class before super stores the new orientation.
     */
    public void setOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏布局
            btnPlayNext.setVisibility(View.GONE);
            tvCurrentTimeL.setVisibility(View.GONE);
            tvSp.setVisibility(View.GONE);
            tvLeftCurrentTime.setVisibility(View.VISIBLE);
            btnFullL.setVisibility(View.VISIBLE);
        } else { //横屏布局
            if (!isLive) {
                btnPlayNext.setVisibility(View.VISIBLE);
            }
            tvCurrentTimeL.setVisibility(View.VISIBLE);
            tvSp.setVisibility(View.VISIBLE);
            tvLeftCurrentTime.setVisibility(View.GONE);
            btnFullL.setVisibility(View.GONE);
        }
        super.setOrientation(orientation);
    }


    /**
     * States other than playing, paused or completed leave the icon unchanged, but super still
     * records them.
     */
    public void setPlayState(PLAYING_STATE status) {
        if (status == PLAYING_STATE.STATE_PLAYING) {
            btnPlayL.setImageResource(R.drawable.player_port_pause_selector);
        } else if (status == PLAYING_STATE.PAUSED || status == PLAYING_STATE.PLAYCOMPLETED) {
            btnPlayL.setImageResource(R.drawable.player_port_play_selector);
        }
        super.setPlayState(status);
    }

    public void setDuration(long duration) {
        mDuration = duration;
        String format = TimeTools.stringForTime(duration);
        tvDurationL.setText(format);
    }

    /**
     * Progress is time as a percentage of mDuration, computed in long arithmetic. For example,
     * 30000 over 120000 gives 25. Live content, or a duration still at 0, always yields 0.
     */
    public void setTime(long time) {
        this.mTime = time;
        String format = TimeTools.stringForTime(time);
        tvCurrentTimeL.setText(format);
        tvLeftCurrentTime.setText(format);
        int position = 0;
        if (!isLive && mDuration > 0) {
            position = (int) (100 * time / mDuration);
        }
        seekBarL.setProgress(position);
    }

    @Override
    public void setIsLive(boolean isLive) {
        if (isLive) {
            seekBarL.setEnabled(false);
            btnPlayNext.setVisibility(View.GONE);
        } else {
            seekBarL.setEnabled(true);
            btnPlayL.setEnabled(true);
        }
        super.setIsLive(isLive);

    }

    public boolean isSwitchPlayerContinue() {
        return switchPlayerContinue;
    }

    /**
     * 进度条
     */
    private SeekBar.OnSeekBarChangeListener m_listenerSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { //手动seekto
            int progress = seekBar.getProgress();
            if (!isLive) {
                seekBarL.setProgress(progress);
                if (mDuration == 0) {
                    seekBarL.setProgress(0);
                } else {
                    float nCurrent = seekBar.getProgress();
                    float nMax = seekBar.getMax();
                    float ffProgress = nCurrent / nMax;
                    if (mVideoView != null) {
                        int value = (int) (ffProgress * mVideoView.getDuration());
                        mVideoView.seekTo(value);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            //带 autoTest 标记时按当前进度跳转一次
            if (seekBarL != null && seekBarL.getTag() != null && seekBarL.getTag() == "autoTest") {
                seekBarL.setTag(null);
                float nMax = seekBar.getMax();
                float ffProgress = progress / nMax;
                if (mVideoView != null) {
                    int value = (int) (ffProgress * mVideoView.getDuration());
                    mVideoView.seekTo(value);
                }
            }
        }
    };


    /**
     * 设置下载进度
     *
     * @param progress 下载进度
     */
    public void setDownloadProgress(int progress) {
        // Secondary progress shares the seek bar's max, so the caller must pass values on that
        // same scale.
        seekBarL.setSecondaryProgress(progress);
    }

    @Override
    public void onClick(View v) {
        // Every tap, including ids not handled below, ends with onClickEvent("") after the switch.
        switch (v.getId()) {
            case R.id.btnFullL:
                if (mControllListener != null) {
                    mControllListener.onFullScreen(true);
                }
                break;
            case R.id.btnPlayL:
                // The toggle is chosen from mPlayState, which only setPlayState updates. The icon
                // is set here directly, and onPlay fires even when the state is neither playing
                // nor paused.
                if (!isLive()) {
                    if (mPlayState == PLAYING_STATE.STATE_PLAYING) {
                        if (mVideoView != null) {
                            mVideoView.pause();
                        }
                        btnPlayL.setImageResource(R.drawable.player_port_play_selector);
                    } else if (mPlayState == PLAYING_STATE.PAUSED) {
                        if (mVideoView != null) {
                            mVideoView.start();
                        }
                        btnPlayL.setImageResource(R.drawable.player_port_pause_selector);
                    }
                    if (mControllListener != null) {
                        mControllListener.onPlay();
                    }
                } else {//直播
                    // For live content the button can only resume from paused; there is no pause
                    // path.
                    if (mPlayState == PLAYING_STATE.PAUSED) {
                        if (mVideoView != null) {
                            mVideoView.start();
                        }
                        btnPlayL.setImageResource(R.drawable.player_port_pause_selector);
                        if (mControllListener != null) {
                            mControllListener.onPlay();
                        }
                    }
                }
                break;

            case R.id.btnPlayNext:
                if (mControllListener != null) {
                    // A tap is not an automatic next, so the loop flag (which replays the current
                    // item) does not go with it.
                    mControllListener.onPlayNext(false);
                }
                break;
            case R.id.btnXunHuan: { //列表循环
                // Each tap flips the loop flag and swaps the icon to match.
                if (switchPlayerContinue) {
                    switchPlayerContinue = false;
                    btnXunHuan.setImageResource(R.mipmap.xun_huan_n);
                } else {
                    switchPlayerContinue = true;
                    btnXunHuan.setImageResource(R.mipmap.xun_huan_p);

                }
                break;
            }

            default:
                break;
        }

        if (mControllListener != null) {
            mControllListener.onClickEvent("");
        }
    }

    /**
     * Same toggle as the non-live tap branch, but without the live check and without the
     * onClickEvent notification, so it can be triggered from code.
     */
    public void setBtnPlayL() {
        if (mPlayState == PLAYING_STATE.STATE_PLAYING) { //调用pause
            if (mVideoView != null) {
                mVideoView.pause();
            }
            btnPlayL.setImageResource(R.drawable.player_port_play_selector);
        } else if (mPlayState == PLAYING_STATE.PAUSED) { //调用start
            if (mVideoView != null) {
                mVideoView.start();
            }
            btnPlayL.setImageResource(R.drawable.player_port_pause_selector);
        }

        if (mControllListener != null) {
            mControllListener.onPlay();
        }
    }
}
