/*
 * Full-screen video player that works out what to play from the launching intent (a data URI, push
 * extras, a serialized detail item or a url extra), plays a finished local download when one
 * exists, and otherwise fetches detail JSON over HTTP to build a play address for the video view.
 * Nearly every deferred step runs as a message on mRefreshHandler, from opening the address
 * (MSG_DELAYED_OPEN) to the 500 ms position poll and the five-second bar hide, so fields such as
 * mRealPlayUrl, m_firstSeekTime and isLocal must be set before the message runs. A title with
 * episodes needs two requests: the first response fills mDetailSeries and picks an episode, and
 * the second fills mDetailSubset, records history and starts playback. Touch gestures change
 * volume, window brightness or position, the overlay bars report actions through
 * mPlayerControllListener and mDataListener, and play history is written whenever playback stops
 * or completes.
 */
package com.nornezo.hdnews;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.activitys.TvDownloadActivity;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.components.OnRelatedClickListener;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.DisplayUtil;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.common.utils.StorageUtil;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.common.utils.Tools;
import com.nornezo.common.utils.net.TANetWorkUtil;
import com.nornezo.fragments.BaseFragment;
import com.nornezo.fragments.EmptyFragment;
import com.nornezo.hdnews.components.MessageTipDialog;
import com.nornezo.hdnews.components.PlayerBottomBarView;
import com.nornezo.hdnews.components.PlayerCenterView;
import com.nornezo.hdnews.components.PlayerGuideView;
import com.nornezo.hdnews.components.PlayerLeftBarView;
import com.nornezo.hdnews.components.PlayerRightBarView;
import com.nornezo.hdnews.components.PlayerTopBarView;
import com.nornezo.hdnews.components.PlayerVideoView;
import com.nornezo.hdnews.utils.PlayerTools;
import com.nornezo.hdnews.utils.ShowMessage;
import com.nornezo.hdnews.utils.StatisticsTools;
import com.nornezo.interfaces.OnPlayerControllListener;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.PlayUrlInfo;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.DownloadStoreDO;
import com.nornezo.models.item.PlayHistoryDO;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class WasuDetailPlayerActivity extends FragmentActivity implements
        View.OnClickListener {

    /**
     * Log tag for the debug output of the player listeners and the score handler.
     */
    private final static String TAG = "Player";
    private static final String PREF_PLAYER_VOLUME_NAME = "PLAYER_VOLUME";
    private static final String PREF_SYSTEM_VOLUME_NAME = "SYSTEM_VOLUME";
    private static final String PREF_PLAYER_BRIGHTNESS_NAME = "PLAYER_BRIGHTNESS";
    private static final String PREF_SYSTEM_BRIGHTNESS_NAME = "SYSTEM_BRIGHTNESS";
    /**
     * What-codes for mRefreshHandler; a code with no case in handleMessage, such as
     * MSG_GET_VIDEO_BACKGROUND_PIC, falls to default and only triggers the progress-dialog close
     * at the top of the handler.
     */
    public final static int MSG_GET_POSITION = 101;
    /**
     * Values for mTouchAction, which records the gesture a touch has claimed; once volume,
     * brightness or seek is claimed the other gestures refuse that touch until the next
     * ACTION_DOWN resets it to TOUCH_NONE.
     */
    private final static int TOUCH_NONE = 0;
    private final static int TOUCH_VOLUME = 1;
    private final static int TOUCH_BRIGHTNESS = 2;
    private final static int TOUCH_SEEK = 3;
    public final static int MSG_GET_BUFFERINGPERCENT = 102;
    public final static int MSG_DELAYED_OPEN_EXT = 103;
    public final static int MSG_DELAYED_OPEN = 104;
    public final static int MSG_DELAYED_HIDE_BAR = 105;
    public final static int MSG_SHOW_PLAY_LINKING = 200;
    public final static int MSG_SHOW_PLAY_LOADING = 201;

    public final static int MSG_DELAYED_ORIENTATION = 106;
    public final static int MSG_SHOW_BIG_PLAY = 107;
    public final static int MSG_CHANGE_SURFACE_SIZE = 108;
    public final static int MSG_GET_VIDEO_BACKGROUND_PIC = 1013;
    public final static int MSG_CONTINUE_PLAY = 1016;
    /**
     * Delays in milliseconds: the bars hide 5 s after the last interaction, and rotation goes back
     * to the sensor 5 s after landscape was forced.
     */
    public final static int DELAYMILLIS_HIDE_BAR = 5000;
    public final static int DELAYMILLIS_ADD_SCORE = 30000;
    public final static int DELAYMILLIS_CLEAN_SCREEN_ORIENTATION = 5000;
    public final static int MSG_WITHOUT_SHARE = 1010;
    public static final int MSG_WITHOUT_SHARE_BUT_TWO_OTHERS = 1017;
    private static final int MSG_SHOW_NET_TIP = 203;

    /**
     * Posted by the completion listener, so the stop and bar changes run in a later handler pass,
     * after that listener has written history and looked for a next item.
     */
    private static final int MSG_PLAYCOMPLETE = 2005;
    private Context mContext;
    Window window;
    private PlayerVideoView mVideoView;
    /**
     * Stream length in ms, read in onPrepared; openFileStr sets it to 0, so history and seek
     * gestures see no length until the new stream is prepared.
     */
    long m_lDuration = 0;
    private long mLiveTime = 0;
    private long mPlayTime = 0;
    private String mPlayUrl;
    /**
     * Holds Configuration orientation values but is compared with ActivityInfo constants;
     * Configuration.ORIENTATION_UNDEFINED and ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE are both
     * 0, so the initial value counts as landscape in those checks.
     */
    private int mScreenOrientation = Configuration.ORIENTATION_UNDEFINED;// 屏幕方向
    private long seekvalue = 0;
    boolean isShowControllBar = true;
    RelativeLayout m_rlMiddle = null;

    /** 当前是否是直播 */
    private boolean m_isLive = false;
    /**
     * The address MSG_DELAYED_OPEN passes to openFileStr: the stored file path of a finished
     * download, or the result of Tools.getPlayUrl built from mPlayUrl, the raw playurl of the
     * detail response.
     */
    private String mRealPlayUrl;
    private String mBitrate;
    /**
     * Every load path sets this to false before calling playLocalVideo; while it is true the
     * detail handlers skip building a network address, so the file path in mRealPlayUrl is kept.
     */
    private boolean isLocal = false; // true是本地视频 false网络视频
    private boolean isFromHome = false;
    /**
     * History row for the local file being played; updateHistory saves it and then sets it to
     * null, so it is saved once.
     */
    private PlayHistoryDO mHistoryDO;
    private boolean isFromDown = false;
    private boolean m_isResume = false;// 退后台时停止播放

    /**
     * Set by playerStart and not cleared anywhere in this class; onResume uses it to restart
     * position polling once any stream has been started.
     */
    private boolean m_isPlayerRun = false;// 播放器是否已经开始播放
    /**
     * True between the buffering-start and buffering-end info events; while it is set the live
     * clock does not advance and seek gestures are ignored.
     */
    private boolean m_isPlayerBuffering = false;// 播放器是否正在缓冲
    /**
     * stopVideo sets it and onPrepared clears it; doUpdateUI does not query the player while it is
     * set.
     */
    private boolean m_isPlayerStop = false;// 播放器是否停止

    /**
     * Video size read by setSurfaceSize, where 0 means unknown and gives a 16:9 area; playerReset
     * and onCompletion set it back to 0.
     */
    private int m_nVideoWidth = 0;
    private int m_nVideoHeight = 0;

    private int m_Duration = 0;
    private long m_nCurrentTime = 0;// 播放器当前音频播放位置,主要是做记录用，不能作为seekto
    private long m_firstSeekTime = 0;// 播放器记住要seekto的值,如seekto失败或继续在seekto
    /**
     * Screen size in pixels, first taken from the display in initView and refreshed by each
     * setSurfaceSize call.
     */
    int mScreenWidth = 0;
    int mScreenHeight = 0;
    // 控制栏
    PlayerTopBarView view_top_bar;
    PlayerBottomBarView view_bottom_bar;
    PlayerRightBarView view_right_bar;
    PlayerLeftBarView view_left_bar;
    PlayerCenterView view_center_loading;
    PlayerGuideView view_player_guide;
    /**
     * Database handle shared by the history, download and favourite lookups; onCreate sets it
     * before initView passes it to the right bar.
     */
    private DbUtils dbUtils = null;// 数据库操作类

    /**
     * A detail response with an episode list (dramadatas) is kept in mDetailSeries, and the detail
     * of the item actually played in mDetailSubset; the film handler fills one or the other, and
     * the episode handler fills mDetailSubset.
     */
    private VodDetailInfo mDetailSeries = null;// 详细数据
    private VodDetailInfo mDetailSubset = null;// 详细数据
    /**
     * Its name decides whether onDownload opens the download page, and its cid chooses the request
     * path in onRelated.
     */
    private CategoryDO mCategoryType = null;// 列表类型
    /**
     * The item that started playback, from a DETAIL extra, push extras or a data URI; its info URL
     * is the fallback request address.
     */
    private AssetItem mAssetData = null;
    /**
     * Episode to play once the series detail arrives; the film handler uses it once and then
     * clears it, and getVideoIdStr checks it first.
     */
    private String mSelectId = "";

    private LinearLayout layout_close;// 眼睛保护功能
    /**
     * While true, showControlBar does nothing, so the cover opened by onCloseVideoView is not
     * covered by bars.
     */
    private boolean isCloseVideoView;// 眼睛功能是否启用
    RelativeLayout layout_ad;

    /**
     * 新闻详情fragment
     */
    // 添加或显示微视频详细Fragment
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    /**
     * Starts as an EmptyFragment that initView places in frameDetail; later calls give it the
     * selected id, the related listener and the ad visibility.
     */
    BaseFragment mDetailFrag; // 点播详情
    FrameLayout mFrameDetail;

    // 收藏，下载
    private boolean isFaved = false;
    private boolean isDownloaded = false;

    /**
     * Request address saved by initData and passed back to the detail screen when eye protection,
     * the back key or onBack leave this screen.
     */
    private String DETAIL_URL = "";

    /**
     * Runs every deferred step on the main thread. Each message first calls
     * MyProgressDialog.closeDialog, so the dialog that initData displays at the end of onCreate is
     * asked to close by the first message handled after onCreate returns, such as the ones queued
     * by initView and initPlayer.
     */
    @SuppressLint("HandlerLeak")
    protected Handler mRefreshHandler = new Handler() {// 屏幕点击后刷新处理,也可在Message里处理
        public void handleMessage(Message msg) {
            MyProgressDialog.closeDialog();
            switch (msg.what) {

                case MSG_GET_POSITION:
                    // Pending copies are removed before the repost, so at most one poll is queued.
                    // The loop runs every 500 ms while mVideoView exists and ends only when
                    // another caller removes the message, such as stopPlayback, protectedEye,
                    // onCompletion or onDestroy; setPlayState called inside doUpdateUI finds
                    // nothing to remove because the next poll is queued only after it returns.
                    mRefreshHandler.removeMessages(MSG_GET_POSITION);
                    if (mVideoView != null) {
                        doUpdateUI();
                        mRefreshHandler.sendEmptyMessageDelayed(
                                MSG_GET_POSITION, 500);
                    }
                    break;
                case MSG_GET_BUFFERINGPERCENT:
                    mRefreshHandler.removeMessages(MSG_GET_BUFFERINGPERCENT);
                    break;
                // UNSPECIFIED gives orientation back to the sensor; delayCleanScreenOrientation
                // schedules this only when system auto-rotate is on.
                case MSG_DELAYED_ORIENTATION:
                    // 延时执行横竖屏
                    setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                case MSG_DELAYED_HIDE_BAR:
                    // 延时隐藏控制条
                    hideControlBar();
                    break;
                // Shows the connecting text now and the loading text 5 s later, unless rendering
                // start or buffering start removes MSG_SHOW_PLAY_LOADING first.
                case MSG_SHOW_PLAY_LINKING:
                    view_center_loading
                            .setTitle(R.string.player_url_link_msg);
                    mRefreshHandler.sendEmptyMessageDelayed(
                            MSG_SHOW_PLAY_LOADING, 5000);
                    break;
                case MSG_SHOW_PLAY_LOADING:
                    view_center_loading
                            .setTitle(R.string.player_url_loading_msg);
                    break;
                // Only cancels the two connecting hints.
                case MSG_SHOW_BIG_PLAY:
                    mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LINKING);
                    mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LOADING);
                    break;
                // changeSurfaceSize queues this with a 200 ms delay and removes any pending copy
                // first, so a burst of changes leads to a single setSurfaceSize call.
                case MSG_CHANGE_SURFACE_SIZE:
                    setSurfaceSize();
                    break;
                case MSG_SHOW_NET_TIP:
                    showMessageDialog(getString(R.string.playing_net_tip));
                    break;

                // stopVideo saves history and zeroes the state, then the bars stay visible with no
                // auto-hide and the logo is shown.
                case MSG_PLAYCOMPLETE:
                    stopVideo();

                    mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
                    showControlBar(false);
                    view_center_loading.showLogo(true);
                    break;
                // Opens whatever mRealPlayUrl holds when the message runs, so senders set it
                // before sending, each with a 200 ms delay. Pending opens are not removed before a
                // new one is queued, so each queued message opens the value current at its turn.
                // An exception while opening is only printed.
                case MSG_DELAYED_OPEN:
                    try {
                        openFileStr(mRealPlayUrl);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Eye-protection timer. While the view reports STATE_PLAYING it adds one to recLen each
     * second, and when the count reaches protected_eye it resets to 0 and calls protectedEye,
     * which leaves the screen. In any other state it checks again 45 s later without counting.
     * Example: a setting of 30 minutes gives 1800, so the screen closes after 1800 one-second
     * ticks spent playing.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mVideoView.getCurrentState() == PLAYING_STATE.STATE_PLAYING) {
                recLen++;
                if (recLen == protected_eye) {
                    recLen = 0;
                    view_bottom_bar.setBtnPlayL();
                    // 执行操作
                    protectedEye();
                } else {
                    mRefreshHandler.postDelayed(this, 1000);
                }
            } else {
                mRefreshHandler.postDelayed(this, 45 * 1000);
            }
            if (recLen == protected_eye) {
                mRefreshHandler.postDelayed(this, 60 * 1000);
            }
        }
    };

    /**
     * Playing seconds counted so far; the count survives a pause and a resume because onPause only
     * removes the runnable.
     */
    private int recLen;

    /**
     * The order of steps matters: the no-title feature must be requested before setContentView,
     * dbUtils must exist before initView hands it to the right bar, and the views and the player
     * must exist before initData, because playLocalVideo sets the top-bar title and queues an
     * open. mAudioManager from initVolume is first needed by touch gestures, so it can come last.
     */
    @SuppressLint({"NewApi", "DefaultLocale"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature ( Window.FEATURE_NO_TITLE);
        // Landscape is forced from the start; delayCleanScreenOrientation gives control back to
        // the sensor later when auto-rotate is on.
        setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mContext = this;

        //蒲公英接口调用
        StatisticsTools.sendPgy(this);
        // Kept in a static field of MyApplication; onDestroy sets it back to null after the player
        // is released.
        MyApplication.mWasuDetailPlayerActivity = this;
        // 设置播放器窗口属性
        setContentView(R.layout.activity_wasu_detail_player);

        // 护眼提醒间隔，设置值形如"N分钟"，换算成秒
        String eyeSetting = SharedPreferencesUtils.getInstance(MyApplication.mContext).get("protected_eye");
        // The stored value is "0", empty, or a number of minutes with the unit text around it,
        // multiplied by 60 because the timer ticks once a second. Example: "45分钟" gives 2700.
        // Stripping the not-set text leaves an empty string and protected_eye stays 0, which keeps
        // the timer off. Any other leftover text that is not digits makes parseInt throw.
        if (!StringUtils.isEmpty(eyeSetting) && !eyeSetting.equals("0")) {
            String minutes = eyeSetting.replace("分钟", "").replace("未设置", "");
            if (!TextUtils.isEmpty(minutes)) {
                protected_eye = Integer.parseInt(minutes) * 60;
            }
        }

        // 防止系统锁屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 延时恢复横竖屏
        delayCleanScreenOrientation();

        // 初始化值
        dbUtils = DataBaseHelper.getInstance(this);
        initView();
        initPlayer();
        // Every bar gets the undefined orientation before data loads; see mScreenOrientation for
        // how this 0 compares.
        mScreenOrientation = Configuration.ORIENTATION_UNDEFINED;
        view_bottom_bar.setOrientation(mScreenOrientation);
        view_top_bar.setOrientation(mScreenOrientation);
        view_right_bar.setOrientation(mScreenOrientation);
        view_player_guide.setOrientation(mScreenOrientation);
        // 初始页面数据
        initData(getIntent());
        // 初始化播放器音量的控制
        initVolume();
        // Sizes the middle area once at start; with no video size known yet, it takes the 16:9
        // height or the full-size branch.
        setSurfaceSize();
    }

    /**
     * Stops the position poll, stores "1" under stop_time, schedules the rotation hand-back, stops
     * playback and saves history through stopPlayback, then opens the detail screen with
     * DETAIL_URL and finishes this one.
     */
    private void protectedEye() {
        mRefreshHandler.removeMessages(MSG_GET_POSITION);
        SharedPreferencesUtils.getInstance(MyApplication.mContext).put(
                "stop_time", "1");
        delayCleanScreenOrientation();
        stopPlayback();
        Intent intent = new Intent(WasuDetailPlayerActivity.this,
                WasuDetailActivity.class);
        intent.putExtra("DETAIL_URL", DETAIL_URL);
        startActivity(intent);
        finish();
    }

    /**
     * Eye-protection interval in seconds from preferences; 0 keeps onResume from starting the
     * timer.
     */
    private int protected_eye = 0;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (mVideoView != null) {
            mVideoView.resume();
        }

        // 保护眼睛功能
        if (protected_eye != 0) {
            // The timer starts 1 s after each resume, and recLen carries the count from before.
            mRefreshHandler.postDelayed(runnable, 1000);
        }
        // Polling restarts only if a stream was started at some point; m_isResume is set with it.
        if (m_isPlayerRun) {
            m_isResume = true;
            mRefreshHandler.sendEmptyMessage(MSG_GET_POSITION);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bd = intent.getExtras();
        if (bd != null) {
            if (bd.containsKey("fromLocal")) {
                int fromLocal = bd.getInt("fromLocal");
                if (fromLocal == 1) {
                    mPlayUrl = "";
                    mDetailSeries = null;
                    initData(intent);
                }
            }
            if (bd.containsKey("fromPush")) {
                int fromPush = bd.getInt("fromPush");
                if (fromPush == 1) {
                    mDetailSeries = null;
                    initData(intent);
                }
            }

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Only a stream that is actually playing is paused; the view is left alone in every other
     * state.
     */
    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);

        if (mVideoView.getCurrentState() == PLAYING_STATE.STATE_PLAYING) {
            onPlayerStopBackground();
        }
        mRefreshHandler.removeMessages(MSG_SHOW_NET_TIP);
        m_isResume = true;
        // 从下载页面切回播放页面后,播放页的控制条要隐藏
        isFromDown = false;
        // showControlBar(false) makes the bars visible without starting the auto-hide timer.
        showControlBar ( false);

        if (mTipDialog != null) {
            mTipDialog.dismiss();
        }
        // The eye-protection timer stops here and onResume starts it again, so one chain runs.
        mRefreshHandler.removeCallbacks(runnable);

        super.onPause();
    }

    /**
     * Queued messages are dropped first, so no pending open, hide or poll runs against a stopped
     * player. stopVideo writes history before uninitPlayer releases the player, and pending HTTP
     * requests for the application context are cancelled before the static reference is cleared.
     */
    @Override
    protected void onDestroy() {
        MyProgressDialog.closeDialog();
        if (mRefreshHandler != null) {
            mRefreshHandler.removeCallbacksAndMessages(null);
        }
        stopVideo();
        uninitPlayer();

        HttpDataClient.cancel(getApplicationContext());
        super.onDestroy();
        MyApplication.mWasuDetailPlayerActivity = null;
    }

    /**
     * 控件初始化
     */
    private void initView() {
        // 获取屏幕信息
        mScreenWidth = getWindow().getWindowManager().getDefaultDisplay()
                .getWidth();
        mScreenHeight = getWindow().getWindowManager().getDefaultDisplay()
                .getHeight();
        // The eye-protection cover sits in this layout and becomes visible through
        // onCloseVideoView.
        layout_close = (LinearLayout) findViewById(R.id.close_video_view);
        SimpleDraweeView iv_pro_eye_bg = (SimpleDraweeView) layout_close
                .findViewById(R.id.iv_pro_eye_bg);
        // The cover image is made square with a side of 43/108 of DisplayUtil.screen_width; on a
        // 1080 px wide screen that is 1080 * 43 / 108 = 430 px.
        ViewGroup.LayoutParams linearParams = iv_pro_eye_bg
                .getLayoutParams(); // 取控件当前的布局参数
        linearParams.width = DisplayUtil.screen_width * 43 / 108;// 宽设为屏幕宽度的43/108
        linearParams.height = DisplayUtil.screen_width * 43 / 108;// 高设为屏幕宽度的43/108

        iv_pro_eye_bg.setLayoutParams(linearParams);

        // The animated image is loaded from the app assets through Fresco and plays on its own.
        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(true).setUri(Uri.parse("asset://com.nornezo.hdnews/protected_eye_pic.gif"))
                .build();
        iv_pro_eye_bg.setController(draweeController);

        // 控制条
        view_top_bar = (PlayerTopBarView) findViewById(R.id.view_top_bar);
        // Every bar sends button actions to mPlayerControllListener; the right bar also gets
        // mDataListener for related items and episodes, the screen size and the database handle.
        view_top_bar.setControllListener(mPlayerControllListener);
        view_bottom_bar = (PlayerBottomBarView) findViewById(R.id.view_bottom_bar);
        view_bottom_bar.setControllListener(mPlayerControllListener);
        view_right_bar = (PlayerRightBarView) findViewById(R.id.view_right_bar);
        view_right_bar.setControllListener(mPlayerControllListener);
        view_right_bar.setRelatedListener(mDataListener);
        view_right_bar.setScreenWidthHeight(mScreenWidth, mScreenHeight);
        view_right_bar.setDb(dbUtils);
        view_left_bar = (PlayerLeftBarView) findViewById(R.id.view_left_bar);
        view_left_bar.setControllListener(mPlayerControllListener);
        view_center_loading = (PlayerCenterView) findViewById(R.id.view_center_loading);
        view_player_guide = (PlayerGuideView) findViewById(R.id.view_player_guide);
        // 添加新片列表
        mFrameDetail = (FrameLayout) findViewById(R.id.frameDetail);
        // This code has no case in the handler, so it only closes the progress dialog.
        mRefreshHandler.sendEmptyMessage(MSG_GET_VIDEO_BACKGROUND_PIC);
        m_rlMiddle = (RelativeLayout) findViewById(R.id.rlMiddle);

        layout_ad = (RelativeLayout) findViewById(R.id.layout_ad);
        // The empty fragment is committed with commitAllowingStateLoss, which does not throw if
        // the activity state was already saved.
        mFragmentManager = getSupportFragmentManager();
        mDetailFrag = EmptyFragment.newInstance();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.frameDetail, mDetailFrag);
        mFragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Loads the native player libraries once per process and starts native profiling, which
     * uninitPlayer ends. The listeners are attached before any path is set, so no prepare, error
     * or completion event can come first, and the connecting hint starts at once.
     */
    private void initPlayer() {
        // 加载ijkplayer
        // 初始化 so库
        IjkMediaPlayer.loadLibrariesOnce ( null);
        IjkMediaPlayer.native_profileBegin ( "libijkplayer.so");

        mVideoView = (PlayerVideoView) findViewById(R.id.videoView);
        // 播放器初始化监听
        mVideoView.setOnPreparedListener(mPlayerPreparedListener);
        // 播放器播放错误监听
        mVideoView.setOnErrorListener(mOnErrorListener);
        // 播放器状态改变监听，包括网络状态、视频播放状态等
        mVideoView.setOnInfoListener(mOnInfoListener);
        // 播放器播放完成监听
        mVideoView.setOnCompletionListener(mOnCompletionListener);
        // 播放网络资源时，缓存更新时的监听
        mVideoView.setOnBufferingUpdateListener(onBufferingUpdateListener);
        mRefreshHandler.sendEmptyMessage(MSG_SHOW_PLAY_LINKING);
    }

    /**
     * Builds the item for a data URI. Only the host "default" gets info and url pointing at the
     * detail address for videoId, together with a category from Constants or the default one; any
     * other host returns a new item with none of these fields set by this method.
     */
    private AssetItem getHostPathData(String videoId, String host, String path) {
        AssetItem data = new AssetItem();
        if ("default".equals(host)) {
            mCategoryType = Constants.getCategory("资讯", null, null);
            if (mCategoryType == null) { // not in Constants: the app's own category
                initCategoryType();
            }
            data.info = "http://clientapi.example/Phone/vodinfo/id/" + videoId;
            data.url = "http://clientapi.example/Phone/vodinfo/id/" + videoId;
        }
        return data;
    }

    /**
     * Maps a push TYPE to the item to request. For TYPE 2 or 3 with a non-empty PID, the series is
     * requested by PID and the pushed ID goes into mSelectId, so the series handler plays that
     * episode; without a PID the ID itself is requested. Example: TYPE 2, PID p1, ID e5 requests
     * p1 and later plays e5. TYPE 1 and unknown types request the ID.
     */
    private AssetItem getPushData(String pushType, String pid, String videoId) {
        String pushTypeName = "少儿";
        AssetItem data = new AssetItem();
        if ("1".equals(pushType)) {// 电影
            pushTypeName = "电影";
            data.info = "http://clientapi.example/Phone/vodinfo/id/"
                    + videoId;
            data.id = videoId;

        } else if ("2".equals(pushType)) { // 电视剧
            pushTypeName = "电视剧";
            String parentId = pid;
            if (TextUtils.isEmpty(parentId)) {
                parentId = videoId;
            } else {
                mSelectId = videoId;
            }
            data.info = "http://clientapi.example/Phone/vodinfo/id/" + parentId;
            data.url = "http://clientapi.example/Phone/vodinfo/id/" + parentId;
            data.id = parentId;

        } else if ("3".equals(pushType)) {// 动漫
            pushTypeName = "动漫";
            String parentId = pid;
            if (TextUtils.isEmpty(parentId)) {
                parentId = videoId;
            } else {
                mSelectId = videoId;
            }
            data.info = "http://clientapi.example/Phone/vodinfo/id/" + parentId;
            data.url = "http://clientapi.example/Phone/vodinfo/id/" + parentId;
            data.id = parentId;

        } else {
            data.info = "http://clientapi.example/Phone/vodinfo/id/" + videoId;
            data.url = "http://clientapi.example/Phone/vodinfo/id/" + videoId;
            data.id = videoId;
        }
        mCategoryType = Constants.getCategory(pushTypeName, null, null);
        if (mCategoryType == null) { // 电视剧 and 动漫 are not in Constants: the app's own category
            initCategoryType();
        }
        return data;
    }

    /**
     * 设置数据
     */
    private void initData(Intent intent) {
        // Sources are applied in order, data URI first, then push extras, then a DETAIL extra, and
        // each later one replaces mAssetData. isLocal is cleared here so only playLocalVideo below
        // can set it.
        isLocal = false;
        Bundle bd = intent.getExtras();
        if (intent.getData() != null) {
            String host = intent.getData().getHost();
            String path = intent.getData().getPath();

            // initCategoryType sets the default category first; getHostPathData may replace it.
            initCategoryType();
            String videoId = Tools.getVideoIdFromUrl(path);
            mAssetData = getHostPathData(videoId, host, path);
        }
        if (bd != null) {
            initCategoryType();
            // 推送点播
            if (bd.containsKey("TYPE")) {
                // A push that carries neither ID nor PID leaves mAssetData as it was.
                if (!bd.containsKey("ID") && !bd.containsKey("PID")) {// 没视频ID和节目ID
                } else {
                    String pushType = bd.getString("TYPE");
                    String videoId = bd.getString("ID");
                    String parentId = bd.getString("PID");
                    mAssetData = getPushData(pushType, parentId, videoId);
                }
            }

            // 详情
            if (bd.containsKey("DETAIL")) {
                mAssetData = (AssetItem) bd.getSerializable("DETAIL");
            }
            //栏目进入映射详情
            if (bd.containsKey("home")) {
                isFromHome = bd.getBoolean("home");
            }
        }

        // A url extra takes priority over mAssetData.info for the local lookup. The id is the text
        // after the last slash, so an address ending in /id/123 gives 123, and a pid extra
        // replaces that id.
        String url = "";
        if (bd != null && bd.containsKey("url")) {
            url = bd.getString("url");
        }
        if ((url == null || "".equals(url)) && mAssetData != null) {
            url = mAssetData.info;
        }

        String videoId = url.substring(url.lastIndexOf("/") + 1);
        if (bd != null && bd.containsKey("pid")) {
            videoId = bd.getString("pid");
        }

        // A "sid" extra takes priority for the local-download lookup and also sets mSelectId,
        // which the series handler later uses to pick the episode; an empty one (a film) looks up the video id.
        if (bd != null && bd.containsKey("sid")) {
            mSelectId = bd.getString("sid");
            playLocalVideo(StringUtils.isEmpty(mSelectId) ? videoId : mSelectId);
        } else {
            // 播放本地文件
            playLocalVideo(videoId);
        }

        // When an item is known, the request address is rebuilt: an item with dramadata requests
        // by the bare id, which getFilmVideoInfo prefixes with the detail address, and any other
        // item requests its info URL even if a url extra was given.
        if (mAssetData != null) {
            // 判断是综艺还是电影
            if (mAssetData.dramadata != null && mAssetData.dramadata.size() > 0) {
                url = videoId;
            } else {
                url = mAssetData.info;
            }
        }
        // The response continues in filmVideoInfoResponseHandler.
        DETAIL_URL = url;
        getFilmVideoInfo(url);

        // The handler closes this dialog on the next message it handles (see mRefreshHandler).
        MyProgressDialog.display(this);
    }

    /**
     * 初始化数据
     */
    private void initCategoryType() {
        // Fallback category, used when Constants has no match; a new object replaces any earlier
        // one, so nothing else holding the old one sees the change.
        mCategoryType = new CategoryDO();
        mCategoryType.name = "少儿";
        mCategoryType.cid = "600";
        mCategoryType.type_name = "ser";
        mCategoryType.statisticName = "ser";
        mCategoryType.show_type = 2;
        mCategoryType.show_list_type = 2;
        mCategoryType.index = 23;
    }

    /**
     * 动态加载微视频详细fragment
     */
    private void showTvDetailFragment(VodDetailInfo detailData) {

        if (detailData instanceof VodDetailInfo) {

        }

        mDetailFrag.setRelatedClickListener(mDataListener);

    }

    /**
     * 延时自动切横竖屏，需要切掉后重置，否则会导致传感器失效，无法切
     */

    private void delayCleanScreenOrientation() {
        // Reads the system auto-rotate setting on every call. When it is on, any pending hand-back
        // is replaced, so the 5 s wait restarts from this call; when it is off, the forced
        // landscape stays.
        getSystemRotationStatus();
        if (m_systemRotationStatus == 1) {
            mRefreshHandler.removeMessages(MSG_DELAYED_ORIENTATION);
            mRefreshHandler.sendEmptyMessageDelayed(MSG_DELAYED_ORIENTATION,
                    DELAYMILLIS_CLEAN_SCREEN_ORIENTATION);
        }
    }

    // 系统自动旋转开关的值
    private int m_systemRotationStatus = 0;

    /**
     * Reads the system auto-rotate switch; 0 is used when the setting is absent.
     */
    private void getSystemRotationStatus() {
        // 锁屏的值0或1, getInt前面参数为系统固定的写法
        m_systemRotationStatus = Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    /**
     * Records that a stream was started; onResume relies on this flag to restart polling.
     */
    private void playerStart() {
        mVideoView.start();
        m_isPlayerRun = true;
    }

    // 停止播放
    private void stopVideo() {
        // History is written first because playerReset below zeroes m_nCurrentTime, which it
        // records. The render view removed here is restored by resumeRenderView in openFileStr.
        updateHistory();
        mVideoView.stopPlayback();
        mVideoView.removeRenderView();
        m_isPlayerStop = true;
        playerReset();
    }

    /**
     * With background play off, the player is stopped and released; otherwise it is moved to the
     * background and kept. Native profiling from initPlayer ends in both cases.
     */
    private void uninitPlayer() {
        if (!mVideoView.isBackgroundPlayEnabled()) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        } else {
            mVideoView.enterBackground();
        }
        IjkMediaPlayer.native_profileEnd();
    }

    /**
     * Zeroes position, size, duration and the live counters and marks every bar IDLE; m_lDuration
     * is not touched here, because openFileStr zeroes it.
     */
    private void playerReset() {
        m_nVideoWidth = 0;
        m_nVideoHeight = 0;
        m_nCurrentTime = 0;
        m_Duration = 0;
        mLiveTime = 0;
        mPlayTime = 0;
        view_bottom_bar.setDuration(0);
        view_bottom_bar.setTime(0);
        view_bottom_bar.setDownloadProgress(0);
        setPlayState(PLAYING_STATE.IDLE);
    }

    // 属性改变时刷新底部进度条
    private void doUpdateUI() {
        // Skipped while stopped so a released player is not queried. For a live stream each 500 ms
        // poll adds one to mLiveTime and the bar shows mLiveTime * 500 ms, so 20 polls show 10000
        // ms; otherwise the bar shows the duration read in onPrepared.
        if (!m_isPlayerStop) {
            m_nCurrentTime = mVideoView.getCurrentPosition();
            m_Duration = mVideoView.getDuration();

            view_bottom_bar.setTime(m_nCurrentTime);
            setPlayState(mVideoView.getCurrentState());
            // 因为缓冲时不会停止获取时间，所以在缓冲时也会导致直播时间在增长
            if (m_isLive
                    && mVideoView.getCurrentState() == PLAYING_STATE.STATE_PLAYING) {
                if (!m_isPlayerBuffering) {
                    mLiveTime++;
                    view_bottom_bar.setTime(mLiveTime * 500);
                }

            } else {
                view_bottom_bar.setDuration(m_lDuration);
            }
        }
    }

    /**
     * Moves the connecting hint to 2 s from now, then either shows the not-found title for an
     * invalid address or, unless the activity is finishing, restores the render view, sets the
     * path, rebinds the bottom bar and starts playback. Local files drop the hint at once.
     * m_lDuration is zeroed until onPrepared reads the real length.
     */
    private void openFileStr(String playUrl) throws IllegalArgumentException,
            IllegalStateException, IOException {
        mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LINKING);
        mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LOADING);
        mRefreshHandler.sendEmptyMessageDelayed(MSG_SHOW_PLAY_LINKING, 2000);

        if (!PlayerTools.isInputTextValid(playUrl)) {
            // 判断播放地址是否为空或无效
            view_center_loading.setTitle(R.string.play_404_error_msg);
            view_center_loading.setVisibility(View.VISIBLE);
        } else if (!isFinishing()) {
            if (isLocal) {
                mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LINKING);
                mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LOADING);
            }
            LogUtil.e("@",playUrl);
            mVideoView.resumeRenderView();
            mVideoView.setVideoPath(playUrl);
            view_bottom_bar.initData(mVideoView);
            m_lDuration = 0;
            playerStart();

        }
    }

    // 应用最小化或按了锁定屏幕键
    public void onPlayerStopBackground() {
        // Pauses only a playing stream and shows PAUSED on the bars; any exception from the view
        // is swallowed so the caller's lifecycle step goes on.
        if (mVideoView != null) {
            try {
                if (mVideoView.getCurrentState() == PLAYING_STATE.STATE_PLAYING) {
                    mVideoView.pause();
                    setPlayState(PLAYING_STATE.PAUSED);
                }
            } catch (Exception e) {
            }
        }
    }

    // 执行条件，在屏幕方向，视频变化时
    private void changeSurfaceSize() {
        // Each call cancels the pending resize and waits 200 ms again.
        mRefreshHandler.removeMessages(MSG_CHANGE_SURFACE_SIZE);
        mRefreshHandler.sendEmptyMessageDelayed(MSG_CHANGE_SURFACE_SIZE, 200);
    }

    // 16比9的比例
    private void setSurfaceSize() {

        // 获取原布局的层次
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_rlMiddle
                .getLayoutParams();

        // 屏幕的宽高
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // With no video size known, the height is 9/16 of the width, so a 1080 px wide screen
        // gives 607 px after integer division. In landscape or on a screen wider than tall,
        // MATCH_PARENT replaces it.
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        // 视频16比9的比例
        if (m_nVideoWidth == 0 || m_nVideoHeight == 0) {
            lp.height = mScreenWidth * 9 / 16;
        } else {
            lp.height = mScreenWidth * m_nVideoHeight / m_nVideoWidth;
        }
        // 横屏或宽大于高时铺满
        if (mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || mScreenWidth > mScreenHeight) {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        lp.width = mScreenWidth;
        m_rlMiddle.setLayoutParams(lp);
    }

    /**
     * Passes the new Configuration orientation to configurationChanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configurationChanged(newConfig.orientation);
    }

    /**
     * The guide view gets the raw value. When it differs from the stored one, the stored value is
     * set to the ActivityInfo landscape constant 0, the bars get it, and the middle area goes full
     * size with the bars set to hide after 5 s. Because the stored value is then 0, a later report
     * of 1 or 2 differs again, so each change repeats this work.
     */
    private void configurationChanged(int orientation) {
        view_player_guide.setOrientation(orientation);
        if (orientation != mScreenOrientation) {
            mScreenOrientation = orientation;

            if (mScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            view_bottom_bar.setOrientation(mScreenOrientation);
            view_top_bar.setOrientation(mScreenOrientation);
            view_right_bar.setOrientation(mScreenOrientation);
            view_player_guide.setOrientation(mScreenOrientation);
            showControlBar(true);
            if (mScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                LogUtil.e("Player1320行，转换了屏幕");
                // 刷新中间区域的大小
                setFullScreen(false);
                mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
                view_left_bar.setVisibility(View.GONE);
                view_right_bar.setVisibility(View.GONE);
                changeSurfaceSize();
            } else {
                setFullScreen(true);
                // 刷新中间区域的大小
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                m_rlMiddle.setLayoutParams(lp);

                mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
                mRefreshHandler.sendEmptyMessageDelayed(MSG_DELAYED_HIDE_BAR,
                        DELAYMILLIS_HIDE_BAR);
            }
        }
        // Landscape is requested again at the end in every case.
        setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    }

    /**
     * 设置是否全屏
     */
    private void setFullScreen(boolean enable) {
        // Full screen adds FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, and leaving it clears both;
        // the detail fragment's ad is shown only outside full screen.
        if (enable) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            hideStatusBar();
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        mDetailFrag.setAdVisibility(!enable);
    }

    /**
     * 获取屏幕旋转角度
     */
    private int getScreenRotation() {
        WindowManager wm = (WindowManager) MyApplication.mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            int rotation = 0;
            try {
                Method method = display.getClass().getDeclaredMethod("getRotation");
                rotation = (Integer) method.invoke(display);
            } catch (Exception e) {
            }
            return rotation;
        }
        return display.getOrientation();// 已过期
    }

    /**
     * 获取屏幕正确的方向(考虑了按横屏或竖屏设备重力传感器的旋转补救)
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int getScreenOrientation() {
        WindowManager wm = (WindowManager) MyApplication.mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rot = getScreenRotation();
        boolean defaultWide = display.getWidth() > display.getHeight();
        if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270)
            defaultWide = !defaultWide;
        if (defaultWide) {
            switch (rot) {
                case Surface.ROTATION_90:
                    LogUtil.e("Player1401行，转换了屏幕");
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    else
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_270:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    else
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                default:
                    break;
            }
        } else {
            switch (rot) {
                case Surface.ROTATION_0:
                    LogUtil.e("Player1419行，转换了屏幕");
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    else
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_270:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    else
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Any click restarts the 5 s hide timer.
     */
    @Override
    public void onClick(View view) {
        mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
        mRefreshHandler.sendEmptyMessageDelayed(MSG_DELAYED_HIDE_BAR,
                DELAYMILLIS_HIDE_BAR);
    }

    /**
     * 更新历史记录
     */
    private void updateHistory() {
        // Local playback saves the row loaded by playLocalVideo or the film handler and clears
        // mHistoryDO, so a second call goes on to the network branch. Network playback only
        // updates an existing row for the episode id in mDetailSubset.related, and only after the
        // position has moved past 0; no row is created here.
        if (isLocal && mHistoryDO != null) {
            mHistoryDO.duration = m_lDuration;
            mHistoryDO.date_time = new Date();
            mHistoryDO.current_time = m_nCurrentTime;
            try {
                dbUtils.saveOrUpdate(mHistoryDO);
            } catch (DbException e) {
                e.printStackTrace();
            }
            mHistoryDO = null;
        } else if (null != mDetailSubset
                && !TextUtils.isEmpty(mDetailSubset.related)) {
            String episode = Tools.getVideoIdFromUrl(mDetailSubset.related);
            if (!TextUtils.isEmpty(episode) && m_nCurrentTime > 0) {
                try {
                    PlayHistoryDO history = dbUtils.findFirst(Selector.from(
                            PlayHistoryDO.class).where("episode", "=", episode));
                    if (history != null) {
                        history.duration = m_lDuration;
                        history.date_time = new Date();
                        history.current_time = m_nCurrentTime;
                        dbUtils.saveOrUpdate(history);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 播放本地视频
     */
    private void playLocalVideo(String videoId) {
        // 查询下载数据
        try {
            // Looks up a download by cid and plays it only if its process field equals the
            // completed-download text, using the stored path and setting isLocal. In any other
            // case isLocal stays as the caller left it, and the network path plays the item.
            DownloadStoreDO downloadDO = dbUtils.findFirst(Selector.from(
                    DownloadStoreDO.class).where("cid", "=", videoId));
            if (downloadDO != null
                    && downloadDO.process.equals("下载已完成")) {
                mRealPlayUrl = downloadDO.path;
                isLocal = true;
                // 下载状态行数据
                downloadDO.watched = 1;
                // The open is queued before the record is saved and history is read, but it runs
                // only after this method returns, so the resume point set below is in place before
                // onPrepared reads it.
                mRefreshHandler.sendEmptyMessageDelayed(MSG_DELAYED_OPEN, 200);
                dbUtils.saveOrUpdate(downloadDO);
                mHistoryDO = dbUtils.findFirst(Selector.from(
                        PlayHistoryDO.class).where("episode", "=", videoId));
                if (mHistoryDO != null) {
                    // The saved position becomes the resume point unless Tools.isPlayFinish
                    // returns true for its duration and position, in which case playback starts
                    // from 0.
                    if (!Tools.isPlayFinish(mHistoryDO.duration,
                            mHistoryDO.current_time)) {
                        m_firstSeekTime = mHistoryDO.current_time;
                    }
                    view_top_bar.setTitle(mHistoryDO.name);
                } else {
                    // With no history row yet, one is created from the download record, and its
                    // returned value becomes the resume point. A single title has no pid and is
                    // its own cid.
                    DownloadStoreDO storeDO = dbUtils.findFirst(Selector
                            .from(DownloadStoreDO.class).where("cid", "=",
                                    videoId));
                    if (storeDO != null) {
                        m_firstSeekTime = AssertUtils.addHistory(dbUtils,
                                storeDO.name, storeDO.pic, StringUtils.isEmpty(storeDO.pid) ? storeDO.cid : storeDO.pid,
                                storeDO.cid, m_lDuration, m_nCurrentTime);
                        view_top_bar.setTitle(storeDO.name);
                    }
                }
            } else {
                // 在线网络播放
                LogUtil.e("@", "未下载");
            }

        } catch (DbException e) {
            // A database error is only printed; anything set before it, such as isLocal or the
            // queued open, stays.
            e.printStackTrace();
        }

    }

    /**
     * Stops the player, calls PlayerTools.controlBackLight with false and removes both poll
     * messages only when the view is not IDLE; playerReset runs either way, so the bars show zero
     * even when nothing was playing.
     */
    @SuppressLint("DefaultLocale")
    protected void stopPlayback() {
        if (mVideoView.getCurrentState() != PLAYING_STATE.IDLE) {
            stopVideo();

            PlayerTools.controlBackLight(this, false);
            mRefreshHandler.removeMessages(MSG_GET_POSITION);
            mRefreshHandler.removeMessages(MSG_GET_BUFFERINGPERCENT);
        }
        playerReset();
    }

    private void onBufferingUpdate(int percent) {
        if (percent > 100) {
            percent = 100;
        }
        if (percent < 0) {
            percent = 0;
        }

        String strText = String.format(
                getString(R.string.player_format_buffer_msg), percent)
                .toString();
        view_center_loading.setLoading(strText);

        if (percent >= 95) {
            view_center_loading.setVisibility(View.GONE);
        } else {
            view_center_loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the right bar for the next related item, using the id from getVideoIdStr and the bottom
     * bar's continue switch. With no id or no next item, the layout goes back to an idle landscape
     * state: polling stops, the video size resets to 16:9 and rotation is handed back later. With
     * a next item, only the play-next title is shown.
     */
    private void onCompletion() {
        boolean hasNext = false;
        showControlBar(false);
        if (mDetailFrag != null) {
            boolean switchPlayerContinue = view_bottom_bar.isSwitchPlayerContinue();
            String videoId = getVideoIdStr();
            if (StringUtils.isEmpty(videoId)) {
                hasNext = false;
            } else {
                hasNext = view_right_bar.nextRelated(videoId, switchPlayerContinue);
            }
        }
        if (!hasNext) {// 播放结束后，除了停止状态外，都要将播放的状态都修复为开始状态
            mRefreshHandler.removeMessages(MSG_GET_POSITION);
            mRefreshHandler.removeMessages(MSG_GET_BUFFERINGPERCENT);
            m_bVideoSizeChanged = false;
            PlayerTools.controlBackLight(this, false);
            setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            delayCleanScreenOrientation();
            showControlBar(false);
            m_nVideoHeight = 0;
            m_nVideoWidth = 0;
            changeSurfaceSize();
        } else {
            isPlayNext = true;
            view_center_loading.setVisibility(View.VISIBLE);
            view_center_loading.setTitle(R.string.player_play_next);
        }
    }

    boolean isPlayNext = false;

    /**
     * Called from the prepared listener: reads the duration, starts polling, shows the bars with
     * auto-hide, reports the play, marks the bars playing and performs the resume seek once.
     * Example: an m_firstSeekTime of 125000 seeks to 125 s and is then cleared, so a later prepare
     * with no new value starts at 0.
     */
    public void onPrepared() {

        view_center_loading.setVisibility(View.GONE);
        m_lDuration = mVideoView.getDuration();
        mRefreshHandler.sendEmptyMessage(MSG_GET_POSITION);

        // 显示遥控条
        showControlBar(true);
        WasuMobclickAgent();

        m_isPlayerStop = false;// 播放器阻赛控制管理线程
        setPlayState(PLAYING_STATE.STATE_PLAYING);
        if (m_firstSeekTime > 0) {
            mVideoView.seekTo(( (int) ( m_firstSeekTime)));
            m_firstSeekTime = 0;
        }
        // setPlayState above may have removed the first poll if the view was not yet playing, so
        // it is queued again; when both are pending, the handler removes the second on its first
        // run, and only one loop remains.
        mRefreshHandler.sendEmptyMessage(MSG_GET_POSITION);
    }

    /**
     * Sends a play event to the buriedpoint API only when a series detail with a related link and
     * an episode detail are both loaded, so single titles are not reported here; the ticket id is
     * read from the same API first.
     */
    private void WasuMobclickAgent() {
        // 播放埋点统计
        String ticketId = com.android.buriedpoint.api.MobclickAgent.getTicketId(MyApplication.mContext);
        if (mDetailSubset != null && mDetailSeries != null && !StringUtils.isEmpty(mDetailSeries.related)) {
            String cid = Tools.getVideoIdFromUrl(mDetailSeries.related);
            com.android.buriedpoint.api.MobclickAgent.onContentPlay(MyApplication.mContext, null, null, null, null,
                    null, "600", cid != null ? cid : null, "少儿", mDetailSubset.name, mSelectId, "动漫",
                    ticketId, null);
        }
    }


    /**
     * The D-pad down key stops playback and is consumed; other keys get the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                stopPlayback();
                result = true;
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * mScreenOrientation is 0 after onCreate and after every configurationChanged, so back takes
     * the first branch: stop, return to the detail screen if opened from home, and finish. The key
     * is then still passed to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    mRefreshHandler.removeMessages(MSG_GET_POSITION);
                    delayCleanScreenOrientation();
                    stopPlayback();
                    if (isFromHome) {
                        Intent intent = new Intent(WasuDetailPlayerActivity.this,
                                WasuDetailActivity.class);
                        intent.putExtra("DETAIL_URL", DETAIL_URL);
                        startActivity(intent);
                    }
                    finish();

                    result = super.onKeyDown ( keyCode, event );
                } else {
                    setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    view_left_bar.setLockScreen(view_left_bar.getLockScreen());
                    delayCleanScreenOrientation();
                    result = true;
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void hideStatusBar() {
    }

    // 播放状态
    public enum PLAYING_STATE {
        /**
         * States shared by the video view and all bars; this class uses STATE_PLAYING, IDLE,
         * PAUSED, STATE_ERROR and PLAYCOMPLETED.
         */
        STATE_PLAYING, STATE_ERROR, IDLE, INITIALIZED, PREPARING, PREPARED,
        BUFFERING, STARTED, PAUSED, STOPPED, PLAYCOMPLETED
    }

    /**
     * Sends the state to the five overlay views. Whether polling stops depends on the view's own
     * state, not on the argument: onPrepared passes STATE_PLAYING, yet a pending poll is dropped
     * if the view is not playing yet.
     */
    private void setPlayState(PLAYING_STATE playerState) {
        view_left_bar.setPlayState(playerState);
        view_right_bar.setPlayState(playerState);
        view_top_bar.setPlayState(playerState);
        view_bottom_bar.setPlayState(playerState);
        view_center_loading.setPlayState(playerState);
        if (mVideoView.getCurrentState() != PLAYING_STATE.STATE_PLAYING) {
            mRefreshHandler.removeMessages(MSG_GET_POSITION);
        }
    }

    /**
     * Cancels the hide timer and marks the bars hidden. When unlocked, the top and bottom bars
     * fade out only if at least one is visible, the top bar's popup is closed and the side bars
     * hide. When locked, the other bars go at once and only the left bar, which holds the lock
     * state, fades.
     */
    public void hideControlBar() {
        mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
        isShowControllBar = false;
        if (!view_left_bar.getLockScreen()) {
            if (view_top_bar.getVisibility() == View.GONE
                    && view_bottom_bar.getVisibility() == View.GONE) {

            } else {

                view_top_bar.startAnimation(AnimationUtils.loadAnimation(this,
                        android.R.anim.fade_out));
                view_top_bar.setVisibility(View.GONE);
                view_top_bar.dismissPopupWindow();
                view_bottom_bar.startAnimation(AnimationUtils.loadAnimation(
                        this, android.R.anim.fade_out));
                view_bottom_bar.setVisibility(View.GONE);

                view_right_bar.setVisibility(View.GONE);

                view_left_bar.setVisibility(View.GONE);
                if (mScreenOrientation != Configuration.ORIENTATION_PORTRAIT) {
                    hideStatusBar();
                }
            }
        } else {
            view_top_bar.setVisibility(View.GONE);
            view_top_bar.dismissPopupWindow();
            view_bottom_bar.setVisibility(View.GONE);
            view_right_bar.setVisibility(View.GONE);

            view_left_bar.startAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_out));
            view_left_bar.setVisibility(View.GONE);
            if (mScreenOrientation != Configuration.ORIENTATION_PORTRAIT) {
                hideStatusBar();
            }
        }
    }

    /**
     * Does nothing while the eye cover is shown. A true isAutoHide schedules the hide 5 s later,
     * and false leaves the bars up until a tap or a later call. When unlocked, the fade-in plays
     * only if top and bottom were both hidden, so repeated calls do not replay it, and the right
     * bar stays hidden for live streams. When locked, only the left bar shows.
     */
    public void showControlBar(boolean isAutoHide) {
        if (!isCloseVideoView) {

            mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
            if (isAutoHide) {
                mRefreshHandler.sendEmptyMessageDelayed(MSG_DELAYED_HIDE_BAR,
                        DELAYMILLIS_HIDE_BAR);
            }
            isShowControllBar = true;
            if (!view_left_bar.getLockScreen()) {
                if (view_top_bar.getVisibility() == View.VISIBLE
                        || view_bottom_bar.getVisibility() == View.VISIBLE) {

                } else {
                    view_top_bar.startAnimation(AnimationUtils.loadAnimation(
                            this, android.R.anim.fade_in));
                    view_bottom_bar.startAnimation(AnimationUtils.loadAnimation(
                            this, android.R.anim.fade_in));
                }
                view_top_bar.setVisibility(View.VISIBLE);
                view_bottom_bar.setVisibility(View.VISIBLE);
                if (mScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    view_right_bar.setVisibility(View.GONE);
                    view_left_bar.setVisibility(View.GONE);
                } else {
                    if (!m_isLive) {
                        view_right_bar.startAnimation(AnimationUtils
                                .loadAnimation(this, android.R.anim.fade_in));
                        view_right_bar.setVisibility(View.VISIBLE);
                    }
                    view_left_bar.startAnimation(AnimationUtils.loadAnimation(
                            this, android.R.anim.fade_in));
                    view_left_bar.setVisibility(View.VISIBLE);
                }
            } else {
                view_top_bar.setVisibility(View.GONE);
                view_top_bar.dismissPopupWindow();
                view_bottom_bar.setVisibility(View.GONE);
                view_right_bar.setVisibility(View.GONE);

                view_left_bar.startAnimation(AnimationUtils.loadAnimation(this,
                        android.R.anim.fade_in));
                view_left_bar.setVisibility(View.VISIBLE);
            }
        }
    }

    // 触摸开始时间
    private int mSurfaceYDisplayRange; // 触摸区域 Min(宽，高)，横屏模式下为设备高度，竖屏模式下是设备宽度
    /**
     * mTouchX and mTouchY hold the last accepted point, with -1 meaning none. mInitTouchY is the
     * height at ACTION_DOWN, used to scale seeks. mVol is the fractional volume that a swipe
     * builds up from the level read at ACTION_DOWN.
     */
    private float mInitTouchY, mTouchY = -1f, mTouchX = -1f, mVol;
    private int mTouchAction = TOUCH_NONE;

    /**
     * With mEnableBrightnessGesture off, every vertical swipe goes to volume;
     * mIsFirstBrightnessGesture makes the first brightness swipe set the starting window
     * brightness.
     */
    private boolean mEnableBrightnessGesture = true;
    private boolean mIsFirstBrightnessGesture = true;
    private float mRestoreAutoBrightness = -1f;

    /**
     * A locked screen only toggles the bars on release. Otherwise a touch claims one gesture: a
     * mostly vertical move (slope above 2) on the right two-fifths changes volume, on the left
     * two-fifths brightness, and in the middle fifth nothing; a flatter move previews a seek that
     * ACTION_UP commits. The result is true once a gesture is claimed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (view_left_bar.getLockScreen()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (isShowControllBar) {
                        hideControlBar();
                    } else {
                        showControlBar(true);
                    }
                    break;
            }
        } else {
            DisplayMetrics screen = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(screen);
            // Cached on the first event as the smaller screen side, so it does not depend on
            // rotation; for 1080x1920 it is 1080.
            if (mSurfaceYDisplayRange == 0)
                mSurfaceYDisplayRange = Math.min(screen.widthPixels,
                        screen.heightPixels);

            // Changes are measured from the last accepted point and stay 0 when there is none yet.
            float y_changed = 0, x_changed = 0;
            if (mTouchX != -1f && mTouchY != -1f) {
                y_changed = event.getRawY() - mTouchY;
                x_changed = event.getRawX() - mTouchX;
            }
            // coef is the gradient's move to determine a neutral zone
            float coef = Math.abs(y_changed / x_changed);
            // xgesturesize turns pixels into centimetres using xdpi and 2.54 cm per inch, so 320
            // px at 320 dpi is 2.54. delta_y is ((mInitTouchY - y) / xdpi + 0.5) * 2 with a floor
            // of 1: no vertical offset gives 1, one inch above the start gives 3, and doSeekTouch
            // divides the jump by it for finer seeks.
            float xgesturesize = ((x_changed / (screen.xdpi)) * 2.54f);
            float delta_y = Math.max(1,
                    ((mInitTouchY - event.getRawY()) / screen.xdpi + 0.5f) * 2);

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Audio
                    mTouchY = mInitTouchY = event.getRawY();
                    mVol = (float) mAudioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    mTouchAction = TOUCH_NONE;
                    // Seek
                    mTouchX = event.getRawX();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // coef is NaN when neither axis moved, which fails the test, and Infinity for
                    // a purely vertical move. A vertical move must pass 5% of the range, 54 px of
                    // 1080, before it counts; the last point advances only then, so small moves
                    // add up. A touch already seeking keeps seeking even if it turns vertical.
                    if (mTouchAction != TOUCH_SEEK && coef > 2) {
                        if (Math.abs(y_changed / mSurfaceYDisplayRange) < 0.05) {
                            return false;
                        }
                        mTouchY = event.getRawY();
                        mTouchX = event.getRawX();

                        if (!mEnableBrightnessGesture
                                || (int) mTouchX > (screen.widthPixels * 3 / 5)) {
                            doVolumeTouch(y_changed);
                        }

                        if (mEnableBrightnessGesture
                                && (int) mTouchX < (screen.widthPixels * 2 / 5)) {
                            doBrightnessTouch(y_changed);
                        }
                        break;
                    }
                    // mTouchX advances only in the vertical branch, so the horizontal distance is
                    // measured from ACTION_DOWN and the preview grows with the whole drag.
                    if (!m_isLive) {
                        doSeekTouch(Math.round(delta_y), xgesturesize, false);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Only a touch with no claimed gesture counts as a tap; while paused, or with
                    // no view, a tap shows the bars without auto-hide.
                    if (mTouchAction == TOUCH_NONE) {
                        if (mVideoView != null && mVideoView.getCurrentState() != PLAYING_STATE.PAUSED) {
                            if (isShowControllBar) {
                                hideControlBar();
                            } else {
                                showControlBar(true);
                            }
                        } else {
                            showControlBar ( false);
                        }
                    }
                    // The seek is committed on release with the same distance, and the last-point
                    // markers are cleared so the next touch starts fresh.
                    if (mTouchAction == TOUCH_SEEK && !m_isLive)
                        doSeekTouch(Math.round(delta_y), xgesturesize, true);
                    mTouchX = -1f;
                    mTouchY = -1f;
                    break;
            }
            result = mTouchAction != TOUCH_NONE;
        }
        return result;
    }

    /**
     * Ignored while buffering, for drags under 1 cm, and when the touch already claimed volume or
     * brightness. The jump in ms is sign(g) * (600000 * (g/8)^4 + 3000) / coef: 4 cm gives 600000
     * * 0.0625 + 3000 = 40500 ms, 8 cm gives 603000 ms, and coef 3 cuts 40500 to 13500. It is
     * clamped so the target stays between 0 and m_lDuration.
     */
    private void doSeekTouch(int coef, float gesturesize, boolean seek) {
        if (!m_isPlayerBuffering) {
            if (coef == 0) {
                coef = 1;
            }

            if (Math.abs(gesturesize) < 1) {
                return;
            }
            if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_SEEK) {
                return;
            }
            mTouchAction = TOUCH_SEEK;

            long length = m_lDuration;
            long time = m_nCurrentTime;

            // Size of the jump grows with the fourth power of the gesture length
            int jump = (int) (Math.signum(gesturesize)
                    * ((600000 * Math.pow(gesturesize / 8, 4)) + 3000)
                    / coef);

            // Adjust the jump
            if ((jump > 0) && ((time + jump) > length))
                jump = (int) (length - time);
            if ((jump < 0) && ((time + jump) < 0))
                jump = (int) -time;

            // show controllbar
            showControlBar(false);
            // Only a commit with a known duration seeks. A preview only moves the time shown, with
            // the bars up and no auto-hide until the commit restarts the timer.
            if (seek && length > 0) {

                seekvalue = time + jump;

                view_bottom_bar.setTime(seekvalue);
                mVideoView.seekTo((int) seekvalue);
                showControlBar(true);
            }

            seekvalue = time + jump;
            view_bottom_bar.setTime(seekvalue);

        }
    }

    private AudioManager mAudioManager;

    private int mAudioMax;

    /**
     * Reads the music stream's maximum once; doVolumeTouch scales swipes by it.
     */
    private void initVolume() {
        mAudioManager = (AudioManager) MyApplication.mContext
                .getSystemService(Context.AUDIO_SERVICE);
        mAudioMax = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Volume moves by the swipe's share of the touch range times the maximum: with a range of 1080
     * and a maximum of 15, an upward move of 108 px adds 1.5. mVol keeps the fraction, and the
     * level applied is clamped to 0 through the maximum and truncated.
     */
    private void doVolumeTouch(float y_changed) {
        if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_VOLUME)
            return;
        float delta = -((y_changed / mSurfaceYDisplayRange) * mAudioMax);
        mVol += delta;
        int vol = (int) Math.min(Math.max(mVol, 0), mAudioMax);
        if (delta != 0f) {
            setAudioVolume(vol);
        }
    }

    /**
     * Claims the touch for volume and shows the level as a truncated percentage, so 7 of 15 shows
     * 46.
     */
    private void setAudioVolume(int vol) {
        // Set the volume, and again with the system UI if it did not apply
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);

        int newVol = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        if (vol != newVol) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol,
                    AudioManager.FLAG_SHOW_UI);
        }

        mTouchAction = TOUCH_VOLUME;
        int percent = (vol * 100) / mAudioMax;
        view_center_loading.showInfoWithVerticalBar(PlayerCenterView.MESSAGE_TYPE.VOLUME, getString(R.string.player_volume), 1000, percent);
    }

    /**
     * initBrightnessTouch 初始化亮度
     */
    private void initBrightnessTouch() {
        // Sets the starting window brightness once per activity. An explicit window value is kept,
        // and -1, which means no override, becomes 0.6, which the manual system level then
        // replaces; a window value of exactly 0.6 is replaced the same way.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightnesstemp;
        if (lp.screenBrightness != -1f) {
            brightnesstemp = lp.screenBrightness;
        } else {
            brightnesstemp = 0.6f;
        }
        // Initialize the layoutParams screen brightness
        try {
            // The system setting is only read: the window level overrides it, automatic mode
            // included, and ends with the window. The system value is 0..255 and is scaled to
            // 0..1; for example, 153 becomes 0.6.
            if (Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                mRestoreAutoBrightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            } else if (brightnesstemp == 0.6f) {
                brightnesstemp = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        lp.screenBrightness = brightnesstemp;
        getWindow().setAttributes(lp);

        mIsFirstBrightnessGesture = false;
    }

    /**
     * Refused when another gesture owns the touch. An upward swipe of 216 px on a range of 1080
     * raises brightness by 0.2.
     */
    private void doBrightnessTouch(float y_changed) {
        if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_BRIGHTNESS)
            return;
        if (mIsFirstBrightnessGesture)
            initBrightnessTouch();
        mTouchAction = TOUCH_BRIGHTNESS;

        float delta = -y_changed / mSurfaceYDisplayRange;

        changeBrightness(delta);
    }

    /**
     * Clamped to 0.01 through 1, so a swipe never sets 0, and shown as a rounded percentage, so
     * 0.456 shows 46.
     */
    private void changeBrightness(float delta) {
        // Estimate and adjust Brightness
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightness = Math.min(
                Math.max(lp.screenBrightness + delta, 0.01f), 1);
        // Set Brightness

        setWindowBrightness(brightness);
        brightness = Math.round(brightness * 100);
        view_center_loading.showInfoWithVerticalBar(PlayerCenterView.MESSAGE_TYPE.BRIGHTNESS, getString(R.string.player_brightness), 1000, (int) brightness);
    }

    /**
     * setWindowBrightness 设置亮度
     *
     * @param brightness
     *            float
     */
    private void setWindowBrightness(float brightness) {
        // Changes only this window's brightness; the system setting stays as it is.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    /**
     * 弹出toast
     */
    private void showToast(String msg) {
        // Short toast centred on screen, used when a detail request fails.
        Toast toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 播放时,联网提示
     */
    MessageTipDialog mTipDialog = null;
    AlertDialog mLastTimeProgramDialog;

    /**
     * Each call creates a new dialog and keeps only the newest in mTipDialog, which onPause
     * dismisses.
     */
    private void showMessageDialog(String msg) {
        if (this != null) {
            mTipDialog = new MessageTipDialog(this, msg, R.style.AlertDialog);
            mTipDialog.show();
        }
    }

    /**
     * 打开下载页面
     */
    private void showTvDownload() {
        // Opens the download page with the category, the starting item, the series detail and its
        // id from AssertUtils.getVideoId.
        Bundle bd = new Bundle();
        bd.putSerializable("CATEGORY", mCategoryType);
        bd.putSerializable("DETAIL", mAssetData);
        bd.putSerializable("DATA", mDetailSeries);
        bd.putString("pid", AssertUtils.getVideoId(null, mDetailSeries, null));
        Intent intent = new Intent(WasuDetailPlayerActivity.this,
                TvDownloadActivity.class);
        intent.putExtras(bd);
        startActivity(intent);
    }

    /**
     * 返回当前视频id
     */
    private String getVideoIdStr() {
        // Picks the current id in order: mSelectId, then the id in mDetailSubset.related, then
        // mAssetData.column_url, then mAssetData.info. The first non-empty one wins, and an empty
        // result means callers look for no next item.
        String videoIdStr = mSelectId;
        if (null != mDetailSubset && TextUtils.isEmpty(videoIdStr)) {
            videoIdStr = Tools.getVideoIdFromUrl(mDetailSubset.related);
        }
        if (mAssetData != null) {
            if (TextUtils.isEmpty(videoIdStr)) {
                videoIdStr = Tools.getVideoIdFromUrl(mAssetData.column_url);
            }
            if (TextUtils.isEmpty(videoIdStr)) {
                videoIdStr = Tools.getVideoIdFromUrl(mAssetData.info);
            }
        }
        return videoIdStr;
    }

    /**
     * 数据加载侦听事件
     */
    OnRelatedClickListener mDataListener = new OnRelatedClickListener() {

        @Override
        public void onAdClick(boolean isToOtherPage) {
        }

        // Switches to a related item: stops and resets, forgets both details and loads the new
        // item. For category cid 37 the starting item is kept and the link is loaded as an episode
        // through getVideoInfo; otherwise the item replaces mAssetData and goes through the film
        // handler. An item with empty info only stops playback.
        @Override
        public void onRelated(AssetItem item) {
            LogUtil.e("@", "onRelated");
            stopPlayback();
            mPlayUrl = "";
            isLocal = false;
            mDetailSubset = null;
            mDetailSeries = null;
            if (!"37".equals(mCategoryType.cid)) {
                mAssetData = item;
            }
            m_nCurrentTime = 0;
            String url = item.info;
            if (!StringUtils.isEmpty(url)) {
                String videoId = Tools.getVideoIdFromUrl(url);
                playLocalVideo(videoId);
                if ("37".equals(mCategoryType.cid)) {
                    getVideoInfo(url);
                } else {
                    getFilmVideoInfo(url);
                }
            }
        }

        // Plays a chosen episode: marks it on the item, the right bar and the fragment, tries a
        // local copy, then requests its detail by bare id. mDetailSeries is kept, so the episode
        // handler can still take the series id for history from it.
        @Override
        public void onEpisode(String videoId) {
            mDetailSubset = null;
            isLocal = false;
            mPlayUrl = "";
            stopPlayback();
            if (mAssetData != null) {
                mAssetData.episode_select = videoId;
            }
            view_right_bar.setAssetData(mAssetData);
            mDetailFrag.setSelectId(videoId);

            playLocalVideo(videoId);
            getVideoInfo(videoId);
        }

        // Like onEpisode but given a URL: an empty id is taken from the URL's last part and stored
        // in mSelectId; the local lookup uses the id, and the request uses the URL.
        @Override
        public void onVariety(String url, String videoId) {
            mDetailSubset = null;
            mPlayUrl = "";
            isLocal = false;
            if (StringUtils.isEmpty(videoId)) {
                videoId = Tools.getVideoIdFromUrl(url);
            }
            mSelectId = videoId;
            if (mAssetData != null) {
                mAssetData.episode_select = videoId;
            }

            mDetailFrag.setSelectId(mSelectId);

            playLocalVideo(videoId);
            getVideoInfo(url);
        }

        // Once isDownloaded is true it is not queried again; both bars get the result.
        @Override
        public void updateDownloadState() {
            if (!isDownloaded) {
                isDownloaded = AssertUtils
                        .isDownloaded(dbUtils, mAssetData, mDetailSeries,
                                mDetailSubset);
            }
            view_top_bar.setDownloaded(isDownloaded);
            view_right_bar.setDownloaded(isDownloaded);
        }

    };

    /**
     * The player callbacks below hand their events to the activity's own methods.
     */
    IMediaPlayer.OnPreparedListener mPlayerPreparedListener = new IMediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(IMediaPlayer mp) {
            WasuDetailPlayerActivity.this.onPrepared();
        }

    };

    /**
     * Only code -1000 is handled: the player is stopped with history saved, and the error title is
     * shown without the spinner. Every code returns false.
     */
    IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            switch (what) {
                case -1000:
                    stopVideo();
                    view_center_loading.setVisibility(View.VISIBLE);
                    view_center_loading
                            .setTitle(R.string.player_play_error);

                    view_center_loading.showLoading(false);
                    break;
                default:
                    break;
            }
            return false;
        }

    };

    /**
     * The state is set and MSG_PLAYCOMPLETE queued first, then history is saved and a next item is
     * sought; the queued message runs after this callback returns.
     */
    IMediaPlayer.OnCompletionListener mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(IMediaPlayer mp) {
            setPlayState(PLAYING_STATE.PLAYCOMPLETED);
            mRefreshHandler.sendEmptyMessage(MSG_PLAYCOMPLETE);
            updateHistory();
            WasuDetailPlayerActivity.this.onCompletion();
        }

    };

    /**
     * Three events change state: rendering start hides the loading view and cancels the connecting
     * hints, buffering start sets the flag and pins the bars, and buffering end clears it, re-arms
     * auto-hide and resizes. The others are only logged.
     */
    IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    LogUtil.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING:");// 音视频交织
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    LogUtil.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");// 视频轨道滞后太多
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    LogUtil.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START:");// 视频开始渲染
					mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LINKING);
					mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LOADING);
					view_center_loading.setTitle(R.string.player_loading_msg);
					view_center_loading.setVisibility(View.GONE);
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    LogUtil.d(TAG, "MEDIA_INFO_BUFFERING_START:");// 开始缓冲
                    mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LINKING);
                    mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LOADING);
                    view_center_loading
                            .setTitle(R.string.player_loading_msg);
                    showControlBar(false);
                    m_isPlayerBuffering = true;
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    LogUtil.d(TAG, "MEDIA_INFO_BUFFERING_END:");// 结束缓冲
                    view_center_loading
                            .setTitle(R.string.player_loading_msg);
                    view_center_loading.setVisibility(View.GONE);
                    showControlBar(true);
                    m_isPlayerBuffering = false;
                    mRefreshHandler.removeMessages(MSG_GET_BUFFERINGPERCENT);
                    changeSurfaceSize();
                    break;
                case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    LogUtil.d(TAG, "MEDIA_INFO_NOT_SEEKABLE:");// 不可seek或只seek非常短的时间
                    break;
                case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    LogUtil.d(TAG, "MEDIA_INFO_METADATA_UPDATE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                    LogUtil.d(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);// 网络带宽
                    break;
                case IMediaPlayer.MEDIA_INFO_UNKNOWN:
                    break;
                case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    LogUtil.d(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");// 不支持字幕
                    break;
                case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    LogUtil.d(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");// 字幕超时
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    LogUtil.d(TAG, "MEDIA_INFO_AUDIO_RENDERING_START:");
                    break;
            }
            return false;
        }
    };


    /**
     * Only forwards the percentage to the bottom bar's download progress.
     */
    IMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            view_bottom_bar.setDownloadProgress(percent);
            LogUtil.d(TAG, "onBufferingUpdate = " + percent);
        }

    };
    boolean m_bVideoSizeChanged = false;
    private AsyncHttpResponseHandler addScoreResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {
            if (responseBody != null) {
                LogUtil.d(TAG, "add score success");
                String jifen = SharedPreferencesUtils.getInstance(
                        MyApplication.mContext).get("JIFEN");
                if (null == jifen || jifen.length() == 0) {

                } else {
                    int score = Integer.parseInt(jifen);
                    score += 1;
                    SharedPreferencesUtils.getInstance(MyApplication.mContext)
                            .put("JIFEN", score + "");
                    LogUtil.d(TAG, "score:" + score);
                }
            }
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
        }

        @Override
        public void onRetry() {
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
        }

        @Override
        public void onFinish() {
        }

    };

    /**
     * Handles the button actions reported by the overlay bars.
     */
    OnPlayerControllListener mPlayerControllListener = new OnPlayerControllListener() {

        // Forces landscape and unlocks a locked screen; rotation is handed back later if
        // auto-rotate is on.
        @Override
        public void onFullScreen(boolean enable) {
            setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (view_left_bar.getLockScreen()) {
                view_left_bar.setLockScreen(!view_left_bar.getLockScreen());
            }

            delayCleanScreenOrientation();
        }

        // Same path as the back key: stop, go back to the detail screen if opened from home, then
        // finish.
        @Override
        public void onBack() {
            mRefreshHandler.removeMessages(MSG_GET_POSITION);
            delayCleanScreenOrientation();
            stopPlayback();
            if (isFromHome) {
                Intent intent = new Intent(WasuDetailPlayerActivity.this,
                        WasuDetailActivity.class);
                intent.putExtra("DETAIL_URL", DETAIL_URL);
                startActivity(intent);
            }
            finish();
        }

        // From IDLE or STATE_ERROR, playback is reopened after 200 ms; a network stream rebuilds
        // mRealPlayUrl from mPlayUrl, and a local one reuses its file path. PAUSED only pins the
        // bars, and other states show them with auto-hide; this method never calls start or pause
        // on the view.
        @Override
        public void onPlay() {
            if (mVideoView.getCurrentState() == PLAYING_STATE.IDLE
                    || mVideoView.getCurrentState() == PLAYING_STATE.STATE_ERROR) {
                showControlBar(false);
                if (!isLocal && !TextUtils.isEmpty(mPlayUrl) && mDetailSubset != null) {
                    mRealPlayUrl = Tools.getPlayUrl(
                            getApplicationContext(),
                            mPlayUrl,
                            false,
                            mDetailSubset.name,
                            "600",
                            Tools.getVideoIdFromUrl(mDetailSubset.related),
                            false);
                }
                mRefreshHandler.sendEmptyMessageDelayed(MSG_DELAYED_OPEN, 200);
            } else if (mVideoView.getCurrentState() == PLAYING_STATE.PAUSED) {
                showControlBar(false);
            } else {
                showControlBar(true);
            }
        }

        @Override
        public void onPlayerStting(String url) {
        }

        // Asks the right bar for the item after the current id; nothing happens without an id.
        @Override
        public void onPlayNext(boolean isAutoNext) {
            if (mDetailFrag != null) {
                String videoId = getVideoIdStr();
                if (!StringUtils.isEmpty(videoId)) {
                    view_right_bar.nextRelated(videoId, isAutoNext);
                }
            }
        }

        // Locking forces landscape, and unlocking hands rotation back after the delay; the bars
        // are shown with auto-hide either way.
        @Override
        public void onLock() {
            if (view_left_bar.getLockScreen()) {
                setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                delayCleanScreenOrientation();
            }
            showControlBar ( true);
        }

        // AssertUtils.addFav takes the current flag and returns the new one, which both bars show.
        @Override
        public void onFav() {
            isFaved = AssertUtils.addFav(dbUtils, isFaved, mCategoryType, "1",
                    mDetailSeries, mDetailSubset, WasuDetailPlayerActivity.this);
            view_top_bar.setFaved(isFaved);
            view_right_bar.setFaved(isFaved);
        }

        // Without isDiversity and with an episode detail loaded, a non-film item in one of the
        // listed categories, or one whose name contains the listed word, opens the download page;
        // otherwise, when online, the current episode is queued once. With isDiversity, or with no
        // detail loaded, the network and free-space checks run before queuing.
        @Override
        public void onDownload(boolean isDiversity) {
            if (!isDiversity && null != mDetailSubset) {
                if (null != mDetailSubset
                        && mDetailSubset.type != ""
                        && !mDetailSubset.type.contains("电影")
                        && ("电视剧".equals(mCategoryType.name) || "少儿".equals(mCategoryType.name)
                        || "动漫".equals(mCategoryType.name)
                        || "纪录片".equals(mCategoryType.name)
                        || "教育".equals(mCategoryType.name)
                        || "TVB".equals(mCategoryType.name) || mCategoryType.name
                        .contains("求索"))) {
                    showTvDownload();
                    isFromDown = true;
                } else if (!TANetWorkUtil.isNetworkConnected(MyApplication.mContext)) {
                    ShowMessage.TostMsg(mContext
                            .getString(R.string.data_loading_error));
                } else {
                    String cid = Tools
                            .getVideoIdFromUrl(mDetailSubset.related);
                    if (!isDownloaded) {
                        isDownloaded = AssertUtils
                                .addDownload(
                                        WasuDetailPlayerActivity.this,
                                        dbUtils,
                                        cid,
                                        mDetailSubset.name,
                                        mDetailSubset.pic, "", "", "");
                    }
                    view_top_bar.setDownloaded(isDownloaded);
                    view_right_bar.setDownloaded(isDownloaded);
                }
            } else {
                if (!TANetWorkUtil.isNetworkConnected(MyApplication.mContext)) {
                    ShowMessage.TostMsg(mContext
                            .getString(R.string.data_loading_error));
                } else {
                    // A free-space value below 170 stops the download with a message.
                    if (StorageUtil.getAvailableStoreValue() < 170) {
                        ShowMessage.TostMsg("磁盘空间不足。");
                    } else if (null != mDetailSubset) { // nothing to queue before the detail loads
                        String cid = Tools
                                .getVideoIdFromUrl(mDetailSubset.related);
                        if (!isDownloaded) {
                            isDownloaded = AssertUtils.addDownload(
                                    WasuDetailPlayerActivity.this, dbUtils, cid,
                                    mDetailSubset.name, mDetailSubset.pic, "",
                                    "", "");
                        }
                        view_top_bar.setDownloaded(isDownloaded);
                        view_right_bar.setDownloaded(isDownloaded);
                    }
                }
            }

        }

        // Any bar click restarts the 5 s hide timer.
        @Override
        public void onClickEvent(String eventID) {
            mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
            mRefreshHandler.sendEmptyMessageDelayed(MSG_DELAYED_HIDE_BAR,
                    DELAYMILLIS_HIDE_BAR);
        }

        @Override
        public void onSeekTo(float seekTo) {}

        // Restarts the stream at another bitrate from the current position: m_firstSeekTime takes
        // the position and onPrepared seeks to it. mDetailSubset must already be loaded.
        @Override
        public void onChangeBitrate(PlayUrlInfo playUrl) {
            m_firstSeekTime = m_nCurrentTime;
            Tools.getVideoIdFromUrl(mDetailSubset.related);
            mPlayUrl = playUrl.playurl;
            mBitrate = playUrl.bitrate;
            mRealPlayUrl = Tools.getPlayUrl(getApplicationContext(), mPlayUrl, false,
                    mDetailSubset.name,
                    "600",
                    Tools.getVideoIdFromUrl(mDetailSubset.related),
                    false);
            mRefreshHandler.sendEmptyMessageDelayed(MSG_DELAYED_OPEN, 200);
        }

        // Shows or removes the eye cover and hides or shows the bottom and side bars, leaving the
        // top bar as it is; while the cover is shown, showControlBar does nothing.
        @Override
        public void onCloseVideoView(boolean isClose) {
            isCloseVideoView = isClose;
            if (isClose) {
                layout_close.setVisibility(View.VISIBLE);
                view_bottom_bar.setVisibility(View.GONE);
                view_right_bar.setVisibility(View.GONE);
                view_left_bar.setVisibility(View.GONE);
            } else {
                layout_close.setVisibility(View.GONE);
                view_bottom_bar.setVisibility(View.VISIBLE);
                view_right_bar.setVisibility(View.VISIBLE);
                view_left_bar.setVisibility(View.VISIBLE);
            }

        }

    };

    /**
     * 电视剧请求详情数据,并添加点播历史记录
     */
    private void getVideoInfo(String url) {
        // Accepts a full address or a bare id; an id gets the detail address prefix. The response
        // goes to videoInfoResponseHandler.
        if (!url.startsWith("http://")) {
            url = "http://clientapi.example/Phone/vodinfo/id/" + url;
        }
        url = getTestUrl(url);

        RequestParams params = new RequestParams();
        HttpDataClient.get(url, params, videoInfoResponseHandler);
    }

    /**
     * 返回实际请求的地址
     *
     * @param url
     * @return
     */
    private String getTestUrl(String url) {
        // Returns the address unchanged.
        return url;
    }

    /**
     * Handles an episode detail: parses it with the server date, records history, picks a bitrate
     * when vods are listed, builds the play address unless a local copy is playing, and refreshes
     * the favourite and download state on both bars. An empty body does nothing.
     */
    AsyncHttpResponseHandler videoInfoResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
            if (response == null || response.length() <= 0) {
            } else {
                String datatime = null;
                // The first Date header goes to VodDetailInfo; it stays null when absent.
                for (Header header : headers) {
                    if ("Date".equals(header
                            .getName())) {
                        datatime = header.getValue();
                        break;
                    }
                }
                try {
                    mDetailSubset = new VodDetailInfo(response, datatime, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mDetailSubset != null) {

                    String videoId = Tools
                            .getVideoIdFromUrl(mDetailSubset.related);
                    // The series id for history comes from the starting item's column_url, else
                    // from the series detail, and may stay null.
                    String pid = null;
                    if (mAssetData != null && !TextUtils.isEmpty(mAssetData.column_url)) {
                        pid = Tools.getVideoIdFromUrl(mAssetData.column_url);
                    } else if (mDetailSeries != null
                            && !TextUtils.isEmpty(mDetailSeries.related)) {
                        pid = Tools.getVideoIdFromUrl(mDetailSeries.related);
                    }

                    // addHistory returns the resume point; it runs before the open is queued, so
                    // onPrepared finds it.
                    m_firstSeekTime = AssertUtils.addHistory(dbUtils,
                            mDetailSubset.name, mDetailSubset.pic, pid,
                            videoId, m_lDuration, m_nCurrentTime);
                    if (!isLocal) {
                        String playurl = mDetailSubset.playurl;
                        // When vods are listed, Tools.getPlayUrl chooses one and the top bar shows
                        // its bitrate; otherwise the single playurl is used.
                        if (mDetailSubset.vods != null
                                && mDetailSubset.vods.size() > 0) {
                            PlayUrlInfo vo = Tools.getPlayUrl ( mDetailSubset.vods);
                            playurl = vo.playurl;
                            view_top_bar.setBitrate(vo.bitrate);
                            mBitrate = vo.bitrate;
                        }
                        mRealPlayUrl = Tools.getPlayUrl(
                                getApplicationContext(),
                                playurl,
                                false,
                                mDetailSubset.name,
                                "600",
                                videoId,
                                false);
                        mRefreshHandler
                                .sendEmptyMessageDelayed(MSG_DELAYED_OPEN, 200);
                    }

                    isFaved = AssertUtils.isFavor(dbUtils, mDetailSeries,
                            mDetailSubset);
                    isDownloaded = AssertUtils.isDownloaded(dbUtils,
                            mAssetData, mDetailSeries, mDetailSubset);
                    view_top_bar.initData(mCategoryType, mAssetData,
                            mDetailSeries, mDetailSubset, isFaved, isDownloaded);
                    view_right_bar.initData(mCategoryType, mAssetData,
                            mDetailSeries, mDetailSubset, isFaved, isDownloaded);
                } else {
                    showToast(getString(R.string.data_loading_error));
                }

            }
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onFailure(int statusCode, Throwable e,
                              JSONObject errorResponse) {

            showToast(getString(R.string.data_loading_error));
        }
    };

    /**
     * 综艺请求详情数据
     */
    private void getFilmVideoInfo(String url) {
        // First request for any item, addressed the same way as getVideoInfo; the response goes to
        // filmVideoInfoResponseHandler.
        if (!url.startsWith("http://")) {
            url = "http://clientapi.example/Phone/vodinfo/id/" + url;
        }
        url = getTestUrl(url);

        RequestParams params = new RequestParams();
        HttpDataClient.get(url, params, filmVideoInfoResponseHandler);
    }

    /**
     * Handles the first detail: a response with episodes becomes mDetailSeries and leads to a
     * second request for one episode, and one without becomes mDetailSubset and plays at once.
     * Afterwards history is recorded for mDetailSubset if it is set.
     */
    AsyncHttpResponseHandler filmVideoInfoResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
            if (response != null && response.length() > 0) {
                String datatime = null;
                for (Header header : headers) {
                    if ("Date".equals(header
                            .getName())) {
                        datatime = header.getValue();
                        break;
                    }
                }
                VodDetailInfo detailVo = null;
                try {
                    // sort is true only when the item's total_count parses and equals the number
                    // of dramadata entries: "20" with 20 entries gives true, and with 18 false.
                    // Text that does not parse leaves total at 0, which cannot match a non-empty
                    // list.
                    boolean sort = false;// 是否排序.

                    if (mAssetData != null) {
                        int total = 0; // 获取总集数.
                        if (!StringUtils.isEmpty(mAssetData.total_count)) {
                            try {
                                total = Integer
                                        .parseInt(mAssetData.total_count);
                            } catch (NumberFormatException e) {

                            }
                            if (mAssetData.dramadata != null
                                    && mAssetData.dramadata.size() > 0) {
                                if (mAssetData.dramadata.size() == total) {
                                    sort = true;
                                } else {
                                    sort = false;
                                }
                            }
                        }
                    }
                    detailVo = new VodDetailInfo(response, datatime, sort);
                } catch (JSONException e) {

                    e.printStackTrace();
                }
                if (detailVo != null) {

                    if (detailVo.dramadatas != null
                            && detailVo.dramadatas.size() > 0) {
                        mDetailSeries = detailVo;
                    } else {
                        mDetailSubset = detailVo;
                    }

                    // mPlayUrl is stored even for local playback; only non-local playback queues
                    // an open here.
                    mPlayUrl = detailVo.playurl;
                    if (!isLocal) {
                        if (detailVo.vods != null && detailVo.vods.size() > 0) {
                            PlayUrlInfo vo = Tools
                                    .getPlayUrl(detailVo.vods);
                            mPlayUrl = vo.playurl;
                            view_top_bar.setBitrate(vo.bitrate);
                            mBitrate = vo.bitrate;
                        }
                        if (!TextUtils.isEmpty ( mPlayUrl)) {

                            if (mDetailSubset != null) {
                                Tools.getVideoIdFromUrl(mDetailSubset.related);
                            }

                            mRealPlayUrl = Tools
                                    .getPlayUrl(
                                            getApplicationContext(),
                                            mPlayUrl,
                                            false,
                                            detailVo.name,
                                            "600",
                                            Tools.getVideoIdFromUrl(detailVo
                                                    .related), false);
                            mRefreshHandler.sendEmptyMessageDelayed(
                                    MSG_DELAYED_OPEN, 200);
                        }

                    }

                    if (detailVo.dramadatas != null
                            && detailVo.dramadatas.size() > 0) {
                        // The episode is the first one, or the last when opened from home (also
                        // recorded on mAssetData), or mSelectId when it is set, which is then
                        // cleared so it applies once. Example: a push with PID and ID plays the
                        // pushed ID.
                        String videoId = detailVo.dramadatas.get(0).episodeid;
                        if (isFromHome) {
                            videoId = detailVo.dramadatas
                                    .get(detailVo.dramadatas.size() - 1).episodeid;
                            mAssetData.episode_select = videoId;
                        }
                        if (mSelectId != null && mSelectId.length() > 0) {
                            videoId = mSelectId;
                            mSelectId = "";
                        }

                        getVideoInfo(videoId);
                    } else {

                        isFaved = AssertUtils.isFavor(dbUtils, mDetailSeries,
                                mDetailSubset);
                        isDownloaded = AssertUtils.isDownloaded(dbUtils,
                                mAssetData, mDetailSeries, mDetailSubset);

                        view_top_bar.initData(mCategoryType, mAssetData,
                                mDetailSeries, mDetailSubset, isFaved,
                                isDownloaded);
                        view_right_bar.initData(mCategoryType, mAssetData,
                                mDetailSeries, mDetailSubset, isFaved,
                                isDownloaded);

                    }

                } else {
                    ShowMessage.showToast(getString(R.string.data_loading_error));
                }
            }

            // Runs for every response, even an empty one, whenever mDetailSubset is set. For a
            // single title the id is used as both series and episode, addHistory's result becomes
            // the resume point, and the row is loaded into mHistoryDO for updateHistory.
            if (mDetailSubset != null) {
                String videoId = Tools.getVideoIdFromUrl(mDetailSubset.related);

                m_firstSeekTime = AssertUtils.addHistory(dbUtils,
                        mDetailSubset.name, mDetailSubset.pic, videoId, videoId,
                        m_lDuration, m_nCurrentTime);
                try {
                    mHistoryDO = dbUtils.findFirst(Selector.from(
                            PlayHistoryDO.class).where("episode", "=", videoId));
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onFailure(int statusCode, Throwable e,
                              JSONObject errorResponse) {

            showToast(getString(R.string.data_loading_error));
        }
    };

}
