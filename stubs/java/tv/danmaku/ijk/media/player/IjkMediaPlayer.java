/*
 * Where the real IjkMediaPlayer passes the source to its native FFmpeg-based engine, this class
 * reads no media data. Its one timer is the delayed mCompletion runnable: start and seekTo
 * schedule it, and pause and release cancel it.
 */
package tv.danmaku.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands in for the ijkplayer engine (IjkMediaPlayer). It decodes nothing: it opens the source (a
 * local file must exist, an http(s) URL must answer with a status below 400), reports prepared or
 * an error on the main looper, then moves its position with the clock while started and reports
 * completion at the end. Every source lasts a fixed 60 s.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    /**
     * The error code both player screens treat as a source that cannot be opened.
     */
    private static final int MEDIA_ERROR_OPEN = -1000;
    private static final long DURATION = 60 * 1000;
    private static final int TIMEOUT = 10 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPath;
    private boolean mPrepared;
    private boolean mReleased;
    private boolean mPlaying;
    private boolean mRenderingStarted;
    private long mPosition;   // 播放位置(ms), at mStartTime while playing
    private long mStartTime;  // uptime of the last start or seek while playing

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    public static void loadLibrariesOnce(Object libLoader) {
        // No native libraries to load.
    }

    /**
     * These are empty here, whereas in ijkplayer both are native methods.
     */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public void setDataSource(String path) {
        mPath = path;
    }

    /**
     * Checks the source on a worker thread; the result is reported on the main looper.
     */
    public void prepareAsync() {
        final String path = mPath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = canOpen(path);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mReleased) {
                            return;
                        }
                        if (!ok) {
                            if (mOnErrorListener != null) {
                                mOnErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_OPEN, 0);
                            }
                            return;
                        }
                        mPrepared = true;
                        if (mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                        }
                        // Nothing is streamed, so the whole source counts as buffered.
                        if (!mReleased && mOnBufferingUpdateListener != null) {
                            mOnBufferingUpdateListener.onBufferingUpdate(IjkMediaPlayer.this, 100);
                        }
                    }
                });
            }
        }).start();
    }

    private static boolean canOpen(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(path).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                return conn.getResponseCode() < 400;
            } catch (IOException e) {
                return false;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        if (path.startsWith("file:")) {
            path = Uri.parse(path).getPath();
        }
        return path != null && new File(path).isFile();
    }

    public void start() {
        if (!mPrepared || mPlaying) {
            return;
        }
        if (mPosition >= DURATION) {
            mPosition = 0;
        }
        mPlaying = true;
        mStartTime = SystemClock.uptimeMillis();
        mHandler.postDelayed(mCompletion, DURATION - mPosition);
        if (!mRenderingStarted) {
            mRenderingStarted = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                }
            });
        }
    }

    public void pause() {
        if (!mPlaying) {
            return;
        }
        mPosition = getCurrentPosition();
        mPlaying = false;
        mHandler.removeCallbacks(mCompletion);
    }

    /**
     * The position moves at once and nothing is reported, whereas ijkplayer seeks asynchronously
     * and reports the finished seek to an OnSeekCompleteListener.
     */
    public void seekTo(long msec) {
        mPosition = Math.max(0, Math.min(msec, DURATION));
        if (mPlaying) {
            mStartTime = SystemClock.uptimeMillis();
            mHandler.removeCallbacks(mCompletion);
            mHandler.postDelayed(mCompletion, DURATION - mPosition);
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public long getCurrentPosition() {
        if (mPlaying) {
            return Math.min(DURATION, mPosition + SystemClock.uptimeMillis() - mStartTime);
        }
        return mPosition;
    }

    public long getDuration() {
        return mPrepared ? DURATION : 0;
    }

    public void release() {
        mReleased = true;
        mPrepared = false;
        mPlaying = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    private final Runnable mCompletion = new Runnable() {
        @Override
        public void run() {
            mPosition = DURATION;
            mPlaying = false;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }
}
