package com.nornezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.nornezo.R;
import com.nornezo.hdnews.WasuDetailPlayerActivity.PLAYING_STATE;

/**
 * Bottom bar of the VOD player: the app player's bar, told only playing or not, and reporting a
 * seek to the listener as a fraction of the bar (the VOD player has no video view for it).
 */
public class PlayerBottomBarView extends com.nornezo.hdnews.components.PlayerBottomBarView {

    public PlayerBottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarL);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!isLive() && mControllListener != null) {
                    mControllListener.onSeekTo((float) seekBar.getProgress() / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    public void setPlayState(boolean isPlaying) {
        setPlayState(isPlaying ? PLAYING_STATE.STATE_PLAYING : PLAYING_STATE.PAUSED);
    }
}
