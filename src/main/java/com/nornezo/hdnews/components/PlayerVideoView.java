/*
 * Extends IjkVideoView to report the player's state as PLAYING_STATE and to detach and reattach
 * the render view. mCurrentState and mRenderView are the parent's fields, read here directly.
 */
package com.nornezo.hdnews.components;

import android.content.Context;
import android.util.AttributeSet;

import com.nornezo.hdnews.WasuDetailPlayerActivity.PLAYING_STATE;
import com.nornezo.widget.media.IjkVideoView;

/**
 * 播放器视图. The shared video view, with its state given as PLAYING_STATE and a render surface
 * that can be taken off while nothing plays.
 */
public class PlayerVideoView extends IjkVideoView {

    public PlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each listed parent state maps to its PLAYING_STATE; any value not listed becomes IDLE.
     */
    public PLAYING_STATE getCurrentState() {
        switch (mCurrentState) {
            case STATE_ERROR:
                return PLAYING_STATE.STATE_ERROR;
            case STATE_PREPARING:
                return PLAYING_STATE.PREPARING;
            case STATE_PREPARED:
                return PLAYING_STATE.PREPARED;
            case STATE_PLAYING:
                return PLAYING_STATE.STATE_PLAYING;
            case STATE_PAUSED:
                return PLAYING_STATE.PAUSED;
            case STATE_PLAYBACK_COMPLETED:
                return PLAYING_STATE.PLAYCOMPLETED;
            default:
                return PLAYING_STATE.IDLE;
        }
    }

    public void removeRenderView() {
        // The render view object is kept, so resumeRenderView can add the same one back.
        removeView(mRenderView);
    }

    public void resumeRenderView() {
        // A null parent means the view was removed. The check prevents a second add, which would
        // throw because a view can have only one parent. Index 0 places it beneath the other
        // children.
        if (mRenderView.getParent() == null) {
            addView(mRenderView, 0);
        }
    }
}
