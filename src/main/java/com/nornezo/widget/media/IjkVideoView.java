/*
 * Plays media behind the MediaController.MediaPlayerControl contract and tracks two states:
 * mCurrentState, what the player has reached, and mTargetState, what the caller last asked for.
 * Both setVideoPath and resume go through openVideo, which frees any old player, builds a new one
 * and prepares it asynchronously. The player's callbacks update the states and then hand on to the
 * caller's listeners. suspend keeps the path, position and target, while stopPlayback also forgets
 * the target.
 */
package com.nornezo.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TableLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放视图. Opens one path or URL at a time in an IjkMediaPlayer and keeps the player state,
 * so start, pause and seek calls made before the player is prepared are applied once it is.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {

    /**
     * Player states. The values are only compared for equality.
     */
    protected static final int STATE_ERROR = -1;
    protected static final int STATE_IDLE = 0;
    protected static final int STATE_PREPARING = 1;
    protected static final int STATE_PREPARED = 2;
    protected static final int STATE_PLAYING = 3;
    protected static final int STATE_PAUSED = 4;
    protected static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * What the player has actually reached. It is protected, so subclasses can read it too.
     */
    protected int mCurrentState = STATE_IDLE;
    /**
     * What the caller last asked for. It survives release(false), so a reopened player starts by
     * itself if the target was playing.
     */
    private int mTargetState = STATE_IDLE;
    private String mPath;
    private IjkMediaPlayer mMediaPlayer;
    /**
     * Position in ms to apply once the player is prepared. A value of 0 means no seek is pending.
     */
    private int mSeekWhenPrepared;
    /**
     * Last percent the player reported. It is reset to 0 on each open.
     */
    private int mBufferPercentage;
    // Set by suspend, so that resume reopens the source.
    private boolean mSuspended;
    protected SurfaceView mRenderView;

    /**
     * The caller's listeners. Each one is called after this view has updated its own state.
     */
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

    /**
     * Adds a SurfaceView that fills the frame as the render view.
     */
    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderView = new SurfaceView(context);
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The controller drives this view and anchors to it. The controller must not be null.
     */
    public void setMediaController(IMediaController controller) {
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
    }

    /**
     * The player reports no decoder statistics, so the HUD table is left as it is.
     */
    public void setHudView(TableLayout tableLayout) {
    }

    /**
     * A new path starts from position 0, which clears any seek left over from suspend.
     */
    public void setVideoPath(String path) {
        mPath = path;
        mSeekWhenPrepared = 0;
        openVideo();
    }

    /**
     * Does nothing until a path is set. It keeps mTargetState, so a start() made earlier still
     * takes effect after prepare.
     */
    private void openVideo() {
        if (mPath == null) {
            return;
        }
        // Frees any previous player first, so only one player is alive at a time.
        release(false);
        mSuspended = false;
        mBufferPercentage = 0;
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnInfoListener(mInfoListener);
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        mMediaPlayer.setDataSource(mPath);
        // Prepares without blocking. onPrepared later moves the state on from PREPARING.
        mMediaPlayer.prepareAsync();
        mCurrentState = STATE_PREPARING;
    }

    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Set before the seek and start below, so that isInPlaybackState lets them reach the
            // player instead of queuing them again.
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // If suspend saved 42000 ms, for example, resume reopens the source and playback is
            // moved to 42000 here.
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // The target is also set to completed, so a later prepare of this view does not
            // restart on its own.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // Both states go to error, so isInPlaybackState turns false and control calls stop
            // reaching the player until it is reopened.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mp, what, extra);
            }
            // Returning true marks the error as handled here.
            return true;
        }
    };

    private IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(mp, what, extra);
            }
            return true;
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            // Stored for getBufferPercentage before it is passed on.
            mBufferPercentage = percent;
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        }
    };

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    /**
     * True in the prepared, playing, paused and completed states while a player exists.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    @Override
    public void start() {
        // Before prepare only the target changes, and onPrepared then calls start again.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // Pauses only a player that is actually playing, but always records the paused target, so
        // a pause before prepare stops the automatic start.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     * Releases the player but keeps the source, position and target state for resume.
     */
    public void suspend() {
        // The position is saved only when it can be read. Otherwise any pending seek is kept as it
        // is.
        if (isInPlaybackState()) {
            mSeekWhenPrepared = getCurrentPosition();
        }
        release(false);
        mSuspended = true;
    }

    /**
     * Reopens the source after suspend; otherwise does nothing.
     */
    public void resume() {
        // Opens only when suspended and no player has been created since, for example by
        // setVideoPath.
        if (mSuspended && mMediaPlayer == null) {
            openVideo();
        }
    }

    public void stopPlayback() {
        release(true);
    }

    /**
     * release(false) keeps the target state for reopening, and release(true) forgets it.
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The state becomes idle even when there was no player.
        mCurrentState = STATE_IDLE;
        if (clearTargetState) {
            mTargetState = STATE_IDLE;
        }
    }

    /**
     * Playback does not go on without the view; when leaving, the player is stopped instead.
     */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    public void enterBackground() {
        // The player keeps running as it is.
    }

    public void stopBackgroundPlay() {
        // Nothing plays in the background (see isBackgroundPlayEnabled).
    }

    @Override
    public int getDuration() {
        // Returns 0 until the player is prepared. The player's long value is cast to int
        // milliseconds.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Returns 0 once the player is released, even if a percent is still stored.
        return mMediaPlayer != null ? mBufferPercentage : 0;
    }

    /**
     * Pause and both seek directions are always offered to the controller.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // No audio session id is exposed, so this returns 0.
        return 0;
    }
}
