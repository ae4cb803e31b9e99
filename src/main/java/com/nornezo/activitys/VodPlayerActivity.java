/*
 * Plays a video-on-demand stream in an IjkVideoView, surrounded by top, bottom, left and right
 * control bars, a centre loading view and a guide view, all driven by one shared
 * OnPlayerControllListener. onCreate forces landscape, builds the views, reads the intent (play
 * URL, episode data, name, live flag), then opens the stream. When the intent carries ASSERT_URL,
 * two chained HTTP requests resolve the first episode and then its play URL, which reStart opens.
 * mRefreshHandler runs all timed UI work: loading titles, a 500 ms position poll and a 5 s
 * auto-hide of the bars. Touch gestures change volume, brightness or position, and mTouchAction
 * keeps each gesture to a single one of these until the finger lifts.
 */
package com.nornezo.activitys;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TableLayout;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornezo.R;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.Tools;
import com.nornezo.interfaces.OnPlayerControllListener;
import com.nornezo.models.datas.PlayUrlInfo;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.DownloadStoreDO;
import com.nornezo.widget.PlayerBottomBarView;
import com.nornezo.widget.PlayerCenterView;
import com.nornezo.widget.PlayerGuideView;
import com.nornezo.widget.PlayerLeftBarView;
import com.nornezo.widget.PlayerRightBarView;
import com.nornezo.widget.PlayerTopBarView;
import com.nornezo.widget.media.AndroidMediaController;
import com.nornezo.widget.media.IjkVideoView;

import java.lang.reflect.Method;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Implements View.OnClickListener only so that onClick can restart the auto-hide timer.
 */
public class VodPlayerActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String TAG = "Player";
	/**
	 * LINKING sets the "linking" title and schedules LOADING 5 s later. Rendering start, buffering
	 * start and MSG_SHOW_BIG_PLAY cancel both.
	 */
	public static final int MSG_SHOW_PLAY_LINKING = 200;
	public static final int MSG_SHOW_PLAY_LOADING = 201;

	/**
	 * Handled by mRefreshHandler: stops the UI state and leaves the bars shown with no auto-hide.
	 */
	private static final int MSG_PLAYCOMPLETE = 2005;

	private static final int MSG_SHOW_NET_TIP = 203;
	public static final int MSG_DELAYED_OPEN = 104;
	public static final int MSG_DELAYED_OPEN_EXT = 103;
	public static final int MSG_DELAYED_HIDE_BAR = 105;

	public static final int MSG_GET_POSITION = 101;
	public static final int MSG_GET_BUFFERINGPERCENT = 102;
	public static final int MSG_CHANGE_SURFACE_SIZE = 108;
	public static final int MSG_SHOW_BIG_PLAY = 107;
	public static final int MSG_WITHOUT_SHARE = 1010;
	public static final int MSG_WITHOUT_SHARE_BUT_TWO_OTHERS = 1017;
	public static final int MSG_CONTINUE_PLAY = 1016;
	/**
	 * Delay in milliseconds before MSG_DELAYED_HIDE_BAR hides the bars. Every interaction removes
	 * the pending message and sends it again, so the bars hide 5 s after the last touch.
	 */
	public static final int DELAYMILLIS_HIDE_BAR = 5000;
	public static final int DELAYMILLIS_CLEAN_SCREEN_ORIENTATION = 5000;
	public static final int MSG_GET_VIDEO_BACKGROUND_PIC = 1013;

	// 记录试看的时长，（5分钟）
	private static final int CHARGE_TRY_SEE_TIME = 5 * 60 * 1000;
	private AndroidMediaController mMediaController;
	private TableLayout mViewHud;
	/**
	 * Assigned in initPlayer and set to null by the completion listener after a normal end. onPlay
	 * checks for null to decide between toggling playback and rebuilding the player.
	 */
	private IjkVideoView mVideoView;

	PlayerTopBarView view_top_bar;
	PlayerBottomBarView view_bottom_bar;
	PlayerCenterView view_center_loading;
	PlayerLeftBarView view_left_bar;
	PlayerRightBarView view_right_bar;
	PlayerGuideView view_player_guide;

	AlertDialog mLastTimeProgramDialog;

	/**
	 * Set to ORIENTATION_UNDEFINED (0) in onCreate, so the first real orientation reported to
	 * configurationChanged always differs and runs the full branch.
	 */
	private int mScreenOrientation = 0;

	/**
	 * Taken from the intent's URL extra or built by Tools.getPlayUrl once video info arrives.
	 * reStart replaces it with the intent's URL extra whenever that extra exists.
	 */
	private String mPlayUrl;
	private String mRealPlayUrl;
	private String mName;
	private String mBitrate;
	private String mInfoUrl;
	private int mRedian;
	/**
	 * Target time in milliseconds of the last seek gesture, written by doSeekTouch.
	 */
	private long seekvalue= 0;
	
	/**
	 * 1 when system auto-rotate is on and 0 when off, as read by getSystemRotationStatus.
	 */
	private int m_systemRotationStatus = 0;
	/**
	 * Records whether the bars were last shown or hidden. A tap reads it to toggle the bars.
	 */
	boolean isShowControllBar = true;
	/**
	 * Set in onPause so that onResume restarts playback only after a real pause.
	 */
	private boolean isResume = false;
	/**
	 * When true, the seek gesture is skipped in onTouchEvent.
	 */
	private boolean m_isLive = false;
	/**
	 * Duration and position in milliseconds, refreshed by doUpdateUI every poll tick and zeroed by
	 * playerReset. doSeekTouch clamps its jump against these two fields.
	 */
	private long m_lDuration = 0;
	private long mLiveTime = 0;
	private int m_nVideoWidth = 0;
	private int m_nVideoHeight = 0;
	private long m_nCurrentTime = 0;
	/**
	 * Holds the value returned by AssertUtils.addHistory in onPrepared.
	 */
	private long m_firstSeekTime = 0;
	
	/**
	 * Window size in pixels captured in initView and passed to the right bar.
	 */
	int mScreenWidth = 0;
	int mScreenHeight = 0;

	private static final String PREF_PLAYER_VOLUME_NAME = "PLAYER_VOLUME";
	private static final String PREF_PLAYER_BRIGHTNESS_NAME = "PLAYER_BRIGHTNESS";
	private static final String PREF_SYSTEM_VOLUME_NAME = "SYSTEM_VOLUME";
	private static final String PREF_SYSTEM_BRIGHTNESS_NAME = "SYSTEM_BRIGHTNESS";
	
	/**
	 * Obtained from DataBaseHelper in onCreate. onPrepared uses it for the download lookup and the
	 * history write.
	 */
	private DbUtils dbUtils = null; 
	
	private int mSeektime = 0;
	/** 剧集ID */
	private String mSelectId = "";
	/** 跳转来源 */
	private int mFrom = 0;
	/** 是否本地播放 */
	private boolean isLocal = false;
	/** 完整剧集 */
	private VodDetailInfo mDetailSeries = null;
	/**
	 * Episode details from the intent's serializable extra. They supply the default title, the
	 * history picture and, when mSelectId is empty, the episode id.
	 */
	private VodDetailInfo mDetailSubset = null;
	/** 是否已收藏 */
	private boolean isFaved = false;
	/** 是否已下载 */
	private boolean isDownloaded = false;
	/**
	 * Every timed UI step goes through this handler. Each code is removed before it is sent again,
	 * so at most one message of that code is pending.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler mRefreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The position poll reschedules itself every 500 ms while a video view exists. It
			// stops when stopVideo removes the message or when the view becomes null. Each tick
			// also clears isError, so the flag read by the completion listener only lasts until
			// the next tick.
			case MSG_GET_POSITION: {
				isError = false;
				mRefreshHandler.removeMessages(MSG_GET_POSITION);

				if (mVideoView != null) {
					doUpdateUI();
					mRefreshHandler.sendEmptyMessageDelayed(MSG_GET_POSITION,
							500);					
				}
				break;
			}
			// Auto-hide timer fired, 5 s after the last showControlBar(true) or click.
			case MSG_DELAYED_HIDE_BAR:
				hideControlBar();
				break;
			// Cancels both pending loading-title messages so neither title appears.
			case MSG_SHOW_BIG_PLAY:
				mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LINKING);
				mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LOADING);
				break;
			// First stage of the loading title. LOADING follows 5 s later unless playback starts
			// first.
			case MSG_SHOW_PLAY_LINKING: {
				view_center_loading.setTitle(R.string.player_url_link_msg);
				mRefreshHandler.sendEmptyMessageDelayed(
						MSG_SHOW_PLAY_LOADING, 5 * 1000);
				break;
			}
			case MSG_SHOW_PLAY_LOADING: {
				view_center_loading.setTitle(R.string.player_url_loading_msg);
				break;
			}
			// Stops the UI state and cancels auto-hide so the bars stay visible.
			case MSG_PLAYCOMPLETE:
				stopVideo();
				mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
				showControlBar(false);
				break;
			// Hides the centre view and logo and runs the same preparation path as the player
			// callback.
			case MSG_DELAYED_OPEN:
				view_center_loading.setVisibility(View.GONE);
				view_center_loading.showLogo(false);
				onPrepared();
				break;
			// Codes with no case, such as MSG_GET_VIDEO_BACKGROUND_PIC sent from initView and
			// MSG_CHANGE_SURFACE_SIZE, are dropped here.
			default:
				break;
			}
		}
	};

	/**
	 * 点播视频详情
	 */
	AsyncHttpResponseHandler filmVideoInfoResponseHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			super.onStart();
		}

		// First stage of the info chain. A null or empty response is ignored with no toast.
		// Otherwise the first episode's id is passed to getVideoInfo.
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (null != response && response.length() > 0) {
				String datatime = null;
				// The search takes the first header whose name equals "Date" exactly, and the
				// lookup is case-sensitive. With no such header, datatime stays null.
				for (Header header : headers) {
					if ("Date".equals(header.getName())) {
						datatime = header.getValue();
						break;
					}
				}
				VodDetailInfo filmDetail = null;
				try {
					filmDetail = new VodDetailInfo(response, datatime, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (filmDetail != null) {

					// Only the first entry of dramadatas is followed. An empty list ends the chain
					// with no message.
					if (filmDetail.dramadatas != null
							&& filmDetail.dramadatas.size() > 0) {

						String id = filmDetail.dramadatas.get(0).episodeid;
						getVideoInfo(id);
					}
				} else {
					showToast(getString(R.string.data_loading_error));
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable e,
				JSONObject errorResponse) {
			showToast(getString(R.string.data_loading_error));
		}

		// Runs after success and after failure, so the progress dialog closes either way.
		@Override
		public void onFinish() {
			MyProgressDialog.closeDialog();
		}
	};

	/**
	 * Second stage of the info chain. It turns episode details into a play URL and opens it.
	 */
	AsyncHttpResponseHandler videoInfoResponseHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (null != response && response.length() > 0) {
				String datatime = null;
				for (Header header : headers) {
					if ("Date".equals(header.getName())) {
						datatime = header.getValue();
						break;
					}
				}
				VodDetailInfo vodDetailInfo = null;
				try {
					vodDetailInfo = new VodDetailInfo(response, datatime, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (vodDetailInfo != null) {
					// The default play URL is used unless the vods list gives a non-null URL. The
					// result is stored in mPlayUrl and opened at once.
					String playUrl = vodDetailInfo.playurl;
					// The video id comes from the related field and is passed to Tools.getPlayUrl
					// together with the episode name.
					String videoId = Tools
							.getVideoIdFromUrl(vodDetailInfo.related);
					if (vodDetailInfo.vods != null
							&& vodDetailInfo.vods.size() > 0) {
						PlayUrlInfo playUrlInfo = Tools
								.getPlayUrl(vodDetailInfo.vods);
						if (playUrlInfo != null && playUrlInfo.playurl != null) {
							playUrl = playUrlInfo.playurl;
						}
					}

					// When no URL is found, mPlayUrl keeps its previous value and nothing is
					// reopened.
					if (playUrl != null) {
						mPlayUrl = Tools.getPlayUrl(getApplicationContext(),
								playUrl, false, vodDetailInfo.name, "600",
								videoId, true);
						// reStart overwrites mPlayUrl with the intent's URL extra when one exists,
						// so the URL fetched here is played only when the intent had none.
						reStart();
					}
				} else {
					showToast(getString(R.string.data_loading_error));
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable e,
				JSONObject errorResponse) {
			showToast(getString(R.string.data_loading_error));
		}

		@Override
		public void onFinish() {
		}
	};

	/**
	 * Forwards the player's prepared event to the activity's onPrepared.
	 */
	IMediaPlayer.OnPreparedListener mPlayerPreparedListener = new IMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(IMediaPlayer mp) {
			VodPlayerActivity.this.onPrepared();
		}
	};
	
	/**
	 * Static, so all instances share it. onError sets it, every position-poll tick clears it, and
	 * the completion listener reads it.
	 */
	private static Boolean isError = false;

	/**
	 * Sets isError for every error and returns false for every code. Framework error -1000 also
	 * finishes the activity.
	 */
	IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
			isError = true;
			switch (framework_err) {
			case -1000: {
				finish();
				break;
			}
			default:
				break;
			}
			return false;
		}
	};

	/**
	 * An error that arrives just before completion reopens the stream through reStart. A normal
	 * end resets the UI, shows the logo and play button, and sets mVideoView to null.
	 */
	IMediaPlayer.OnCompletionListener mOnCompletionListener= new IMediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(IMediaPlayer mp) {
			// Cancels the position poll before the fields are zeroed.
			stopVideo();
			if(isError){
				reStart();
			}else{
				mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
				showControlBar(false);
				view_center_loading.setVisibility(View.VISIBLE);
				view_center_loading.showLogo(true);
				view_bottom_bar.setPlayState(false);
				view_bottom_bar.setControllListener(mPlayerControllListener);
				// After this, onPlay calls initPlayer, which finds the view again and reopens
				// mPlayUrl.
				mVideoView = null;
			}
		}
	};

	/**
	 * Rendering start cancels the loading titles and hides the centre view. Buffering start only
	 * changes the title and does not make the view visible. Buffering end hides the view again.
	 * All other codes are only logged, and the method returns false in every case.
	 */
	IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener() {

		@Override
		public boolean onInfo(IMediaPlayer mp, int what, int extra) {
			switch (what) {
			case IjkMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				Log.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START:");
				mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LINKING);
				mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LOADING);
				view_center_loading.setTitle(R.string.player_loading_msg);
				view_center_loading.setVisibility(View.GONE);
				break;
			case IjkMediaPlayer.MEDIA_INFO_BUFFERING_START:
				Log.d(TAG, "MEDIA_INFO_BUFFERING_START:");
				mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LINKING);
				mRefreshHandler.removeMessages(MSG_SHOW_PLAY_LOADING);
				view_center_loading.setTitle(R.string.player_loading_msg);
				break;

			case IjkMediaPlayer.MEDIA_INFO_BUFFERING_END:
				Log.d(TAG, "MEDIA_INFO_BUFFERING_END:");
				view_center_loading.setTitle(R.string.player_loading_msg);
				view_center_loading.setVisibility(View.GONE);
				break;
			case IjkMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
				Log.d(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
				break;
			case IjkMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				Log.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING:");
				break;
			case IjkMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				Log.d(TAG, "MEDIA_INFO_NOT_SEEKABLE:");
				break;
			case IjkMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE:");
				break;
			case IjkMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
				Log.d(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
				break;
			case IjkMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
				Log.d(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
				break;
			case IjkMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				Log.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
				break;
			case IjkMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
				Log.d(TAG, "MEDIA_INFO_AUDIO_RENDERING_START:");
				break;
			default:
				break;
			}
			return false;
		}
	};

	/**
	 * The buffered percentage is shown as the bottom bar's download progress.
	 */
	IMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(IMediaPlayer mp, int percent) {
			Log.d(TAG, "onBufferingUpdate = " + percent);
			view_bottom_bar.setDownloadProgress(percent);
		}
	};

	boolean isPlayNext = false;

	/**
	 * The order matters. initView must run before the bars get their orientation, initData must
	 * set mPlayUrl before initPlayer opens it, and initVolume prepares mAudioManager for the touch
	 * gestures. If the layout cannot be inflated, the activity finishes at once.
	 */
	@SuppressLint({ "NewApi", "DefaultLocale" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_vod_player);
		} catch (Exception e) {
			finish();
			return;
		}
		dbUtils = DataBaseHelper.getInstance(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//设置横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		initView();
		// ORIENTATION_UNDEFINED makes the first configuration change take the full orientation
		// branch.
		mScreenOrientation = Configuration.ORIENTATION_UNDEFINED;
		view_bottom_bar.setOrientation(mScreenOrientation);
		view_top_bar.setOrientation(mScreenOrientation);
		view_right_bar.setOrientation(mScreenOrientation);
		view_player_guide.setOrientation(mScreenOrientation);
		initData(getIntent());
		initPlayer();
		initVolume();
	}

	/**
	 * resume() runs every time, but start() runs only when isResume was set by onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mVideoView != null) {
			mVideoView.resume();
			if (isResume) {
				mVideoView.start();
			}
			isResume = false;
		}

	}

	/**
	 * Only fromLocal == 1, which first clears mPlayUrl, and fromPush == 1 re-read the intent. If
	 * both are set, initData runs twice. initData updates fields and the title but does not reopen
	 * the player.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bd = intent.getExtras();
		// 从播放历史或者下载列表进入
		if (bd != null) {
			if (bd.containsKey("fromLocal")) {
				int fromLocal = bd.getInt("fromLocal");
				if (fromLocal == 1) {
					mPlayUrl = "";
					initData(intent);
				}
			}
			if (bd.containsKey("fromPush")) {
				int fromPush = bd.getInt("fromPush");
				if (fromPush == 1) {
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
	 * Before suspending the view, this shows the bars with no auto-hide and marks isResume so
	 * onResume starts playback again.
	 */
	@Override
	protected void onPause() {
		mRefreshHandler.removeMessages(MSG_SHOW_NET_TIP);
		showControlBar(false);
		isResume = true;
		if (mVideoView != null) {
			mVideoView.suspend();
		}
		super.onPause();
	}

	/**
	 * Set by the back button or by a confirmed exit. It makes onStop release the player instead of
	 * moving it to the background.
	 */
	private boolean mBackPressed;

	@Override
	public void onBackPressed() {
		mBackPressed = true;
		super.onBackPressed();
	}

	/**
	 * The player moves to the background only when the user did not leave with back and the view
	 * allows background play. Otherwise it is stopped and released. native_profileEnd pairs with
	 * native_profileBegin in initPlayer.
	 */
	@Override
	protected void onStop() {
		if (mVideoView != null) {
			if (!mBackPressed && mVideoView.isBackgroundPlayEnabled()) {
				mVideoView.enterBackground();
			} else {
				mVideoView.stopPlayback();
				mVideoView.release(true);
				mVideoView.stopBackgroundPlay();
			}
		}
		IjkMediaPlayer.native_profileEnd();
		super.onStop();
	}

	/**
	 * Removes every pending message so no delayed step touches the views after destruction.
	 */
	@Override
	protected void onDestroy() {
		if (mRefreshHandler != null) {
			mRefreshHandler.removeCallbacksAndMessages(null);
		}
		stopVideo();
		super.onDestroy();
	}

	/**
	 * Caches the screen size and attaches the shared control listener to the four bars before
	 * anything else uses them.
	 */
	private void initView() {
		mScreenWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		mScreenHeight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		view_top_bar = (PlayerTopBarView) findViewById(R.id.view_top_bar);
		view_top_bar.setControllListener(mPlayerControllListener);
		view_bottom_bar = (PlayerBottomBarView) findViewById(R.id.view_bottom_bar);
		view_bottom_bar.setControllListener(mPlayerControllListener);
		view_right_bar = (PlayerRightBarView) findViewById(R.id.view_right_bar);
		view_right_bar.setControllListener(mPlayerControllListener);
		view_right_bar.setScreenWidthHeight(mScreenWidth, mScreenHeight);
		view_left_bar = (PlayerLeftBarView) findViewById(R.id.view_left_bar);
		view_left_bar.setControllListener(mPlayerControllListener);
		view_center_loading = (PlayerCenterView) findViewById(R.id.view_center_loading);
		view_player_guide = (PlayerGuideView) findViewById(R.id.view_player_guide);
		mRefreshHandler.sendEmptyMessage(MSG_GET_VIDEO_BACKGROUND_PIC);
	}

	/**
	 * Loads the native libraries, starts profiling and opens mPlayUrl. It also attaches the
	 * listeners and sends LINKING to begin the loading-title sequence. onPlay calls it again after
	 * a normal end.
	 */
	private void initPlayer() {
		IjkMediaPlayer.loadLibrariesOnce(null);
		IjkMediaPlayer.native_profileBegin("libijkplayer.so");
		mMediaController = new AndroidMediaController(this, false);
		mVideoView = (IjkVideoView) findViewById(R.id.view_video);
		mVideoView.setMediaController(mMediaController);
		mViewHud = (TableLayout) findViewById(R.id.view_hud);
		mVideoView.setHudView(mViewHud);
		mViewHud.setVisibility(View.GONE);

		if (mVideoView != null) {
			mVideoView.setVideoPath(mPlayUrl);
			mVideoView.start();
			mVideoView.setOnPreparedListener(mPlayerPreparedListener);
			mVideoView.setOnErrorListener(mOnErrorListener);
			mVideoView.setOnInfoListener(mOnInfoListener);
			mVideoView.setOnCompletionListener(mOnCompletionListener);
			mVideoView.setOnBufferingUpdateListener(onBufferingUpdateListener);
			mRefreshHandler.sendEmptyMessage(MSG_SHOW_PLAY_LINKING);
		} else {
			finish();
		}
	}

	/**
	 * Later extras override earlier ones: NAME wins over mDetailSubset.name, and URL sets
	 * mPlayUrl. mDetailSeries and mDetailSubset keep their old values when a new intent lacks
	 * them. ASSERT_URL starts the asynchronous info chain, which completes after this method
	 * returns.
	 */
	private void initData(Intent intent) {
		isLocal = false;
		if (intent.hasExtra("ASSERT_URL")) {
			mInfoUrl = intent.getStringExtra("ASSERT_URL");
			getFilmVideoInfo(mInfoUrl);
		}

		if (intent.hasExtra("URL")) {
			mPlayUrl = intent.getStringExtra("URL");
		}
		if (intent.hasExtra("mSelectId")) {
			mSelectId = intent.getStringExtra("mSelectId");
		}
		Bundle bd = intent.getExtras();
		if (bd != null) {
			if (bd.containsKey("mDetailSeries")) {
				mDetailSeries = (VodDetailInfo) bd
						.getSerializable("mDetailSeries");
			}
			if (bd.containsKey("mDetailSubset")) {
				mDetailSubset = (VodDetailInfo) bd
						.getSerializable("mDetailSubset");
			}
		}

		if (mDetailSubset != null) {
			mName = mDetailSubset.name;
		}
		if (intent.hasExtra("NAME")) {
			mName = intent.getStringExtra("NAME");
		}

		if (intent.hasExtra("LIVE")) {
			boolean isLive = intent.getBooleanExtra("LIVE", false);
			setIsLive(isLive);
		}

		// mName may still be null when neither NAME nor mDetailSubset is supplied.
		view_top_bar.setTitle(mName);
	}

	/**
	 * Sends an empty parameter set. The reply goes to filmVideoInfoResponseHandler.
	 */
	private void getFilmVideoInfo(String url) {
		RequestParams params = new RequestParams();
		HttpDataClient.get(url, params, filmVideoInfoResponseHandler);
	}

	private void getVideoInfo(String url) {
		if (!url.startsWith("http://")) {
			url = "http://clientapi.host.example/Phone/vodinfo/id/" + url;
		}
		RequestParams params = new RequestParams();
		HttpDataClient.get(url, params, videoInfoResponseHandler);
	}

	/**
	 * Prefers the intent's URL extra over any URL fetched by the info chain, then reopens the
	 * view.
	 */
	public void reStart() {
		if (getIntent().hasExtra("URL")) {
			mPlayUrl = getIntent().getStringExtra("URL");
		}
		mVideoView.setVideoPath(mPlayUrl);
		mVideoView.start();
		Log.e("-------------------", "uuu");
	}

	/**
	 * Currently this only refreshes m_systemRotationStatus.
	 */
	private void delayCleanScreenOrientation() {
		// 获取系统当前旋转状态
		getSystemRotationStatus();
	}

	/**
	 * 获取系统自动旋转设置, 开启为1, 关闭为0
	 */
	private void getSystemRotationStatus() {
		// Reads the accelerometer-rotation setting and returns 0 when it is absent.
		m_systemRotationStatus = android.provider.Settings.System.getInt(
				this.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	// The video will stop, and also all the sub control.
	private void stopVideo() {
		// Touches only the handler and UI state. The player itself is released in onStop.
		mRefreshHandler.removeMessages(MSG_GET_POSITION);
		mRefreshHandler.removeMessages(MSG_GET_BUFFERINGPERCENT);
		playerReset();

	}

	/**
	 * Zeroes the cached size and time fields and shows the bottom bar as stopped at 0.
	 */
	private void playerReset() {
		m_nVideoWidth = 0;
		m_nVideoHeight = 0;
		m_nCurrentTime = 0;
		m_lDuration = 0;
		view_bottom_bar.setDuration(0);
		view_bottom_bar.setTime(0);
		view_bottom_bar.setDownloadProgress(0);
		view_bottom_bar.setPlayState(false);
	}

	/**
	 * Copies position and duration from the view each poll tick, so doSeekTouch works from values
	 * at most 500 ms old.
	 */
	private void doUpdateUI() {
		m_nCurrentTime = mVideoView.getCurrentPosition();
		m_lDuration = mVideoView.getDuration();
		view_bottom_bar.setTime(m_nCurrentTime);

		view_bottom_bar.setDuration(m_lDuration);
	}

	boolean m_bVideoSizeChanged = false;

	/**
	 * Each call postpones the pending message, so it fires 200 ms after the last call.
	 */
	private void changeSurfaceSize() {
		mRefreshHandler.removeMessages(MSG_CHANGE_SURFACE_SIZE);
		mRefreshHandler.sendEmptyMessageDelayed(MSG_CHANGE_SURFACE_SIZE, 200);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configurationChanged(newConfig.orientation);
	}

	/**
	 * The guide view gets every orientation, and the other bars only get changes. Portrait leaves
	 * full screen, cancels auto-hide and hides the side bars. Landscape enters full screen and
	 * hides the bars after 5 s.
	 */
	private void configurationChanged(int orientation) {
		view_player_guide.setOrientation(orientation);
		if (orientation != mScreenOrientation) {
			mScreenOrientation = orientation;
			view_bottom_bar.setOrientation(mScreenOrientation);
			view_top_bar.setOrientation(mScreenOrientation);
			view_right_bar.setOrientation(mScreenOrientation);

			showControlBar(true);
			if (mScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
				setFullScreen(false);
				mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
				view_left_bar.setVisibility(View.GONE);
				view_right_bar.setVisibility(View.GONE);
				changeSurfaceSize();
			} else {
				setFullScreen(true);
				mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
				mRefreshHandler.sendEmptyMessageDelayed(MSG_DELAYED_HIDE_BAR,
						DELAYMILLIS_HIDE_BAR);
			}
		}
	}

	/**
	 * Toggles FLAG_FULLSCREEN in the window attributes and adds or clears FLAG_LAYOUT_NO_LIMITS to
	 * match.
	 */
	private void setFullScreen(boolean enable) {
		if (enable) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(
					(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS));

			hideStatusBar();
		} else {
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attr);
			getWindow().clearFlags(
					(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS));
		}
	}

	/**
	 * On API 8 and above, getRotation is called through reflection and any failure leaves 0. Older
	 * releases use getOrientation.
	 */
	private int getScreenRotation() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int rotation = 0;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				Method m = display.getClass().getDeclaredMethod("getRotation");

				rotation = (Integer) m.invoke(display);
			} catch (Exception e) { // ignore
			}
		} else {
			rotation = display.getOrientation();
		}

		return rotation;
	}

	/**
	 * Any click pushes the auto-hide back by another 5 s.
	 */
	@Override
	public void onClick(View view) {
		mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
		mRefreshHandler.sendEmptyMessageDelayed(MSG_DELAYED_HIDE_BAR,
				DELAYMILLIS_HIDE_BAR);

	}

	/**
	 * With hasNext false, the reset branch runs: polling stops, the size state clears and the bars
	 * stay shown. The activity then finishes.
	 */
	private void onCompletion() {
		boolean hasNext = false;
		showControlBar(false);
		if (!hasNext) {
			mRefreshHandler.removeMessages(MSG_GET_POSITION);
			mRefreshHandler.removeMessages(MSG_GET_BUFFERINGPERCENT);
			m_bVideoSizeChanged = false;
			showControlBar(false);
			m_nVideoHeight = 0;
			m_nVideoWidth = 0;
			changeSurfaceSize();
		} else {
			isPlayNext = true;
			view_center_loading.setVisibility(View.VISIBLE);
			view_center_loading.setTitle(R.string.player_play_next);
		}
		finish();
	}

	/**
	 * Writes the history entry first, then reads the real duration, hides the loading view, starts
	 * the 500 ms poll and shows the bars with auto-hide.
	 */
	public void onPrepared() {
		Log.e(TAG, "onPrepared called");

		// The picture comes from mDetailSubset when the intent carried one (a local file has
		// none). The history entry gets m_lDuration and m_nCurrentTime as they stand before the
		// duration is read below.
		// A single title is keyed by its own id, a downloaded file by its download row (its series as cid).
		String cid = AssertUtils.getVideoId(null, null, mDetailSeries);
		String episode = TextUtils.isEmpty(mSelectId) ? AssertUtils.getVideoId(null, null, mDetailSubset) : mSelectId;
		if (TextUtils.isEmpty(cid)) {
			try {
				// For example, with mSelectId "e1" and no series id, a row with cid "e1" and pid
				// "s1" gives cid "s1". With no row, cid becomes "e1". If the query throws, cid
				// stays empty.
				DownloadStoreDO row = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", episode));
				cid = row == null || TextUtils.isEmpty(row.pid) ? episode : row.pid;
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		// The returned value is kept in m_firstSeekTime.
		m_firstSeekTime = AssertUtils.addHistory(
				dbUtils, mName,
				mDetailSubset != null ? mDetailSubset.pic : null, cid, episode, m_lDuration,
				m_nCurrentTime);

		m_lDuration = mVideoView.getDuration();
		view_center_loading.setVisibility(View.GONE);
		mRefreshHandler.sendEmptyMessage(MSG_GET_POSITION);
		if (mVideoView != null) {
		}
		view_bottom_bar.setPlayState(true);
		showControlBar(true);
	}
	

	/**
	 * D-pad down is consumed. Every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
			ret = true;
			break;
		default:
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}
	
	private static final int SEEK_STEP = 20000;
	/**
	 * Time of the last back press that showed the exit toast.
	 */
	private long mExitTime = 0;
	/**
	 * Exit needs two back presses within 2000 ms. Presses at 0 and 1500 ms exit. Presses at 0 and
	 * 2500 ms show the toast again and restart the window.
	 */
	private void exitPlay() {
	
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(getApplicationContext(), R.string.exit_play_msg,
					Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			mBackPressed = true;
			stopVideo();
			finish();
			return;
		}
	}
	
	/**
	 * Back goes through exitPlay instead of the default back handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_BACK:
			exitPlay();
			ret = false;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void setPlayState(int state) {
	}

	/**
	 * Copies the live flag to every bar and the centre view.
	 */
	private void setIsLive(boolean live) {
		m_isLive = live;
		view_top_bar.setIsLive(live);
		view_bottom_bar.setIsLive(live);
		view_right_bar.setIsLive(live);
		view_left_bar.setIsLive(live);
		view_center_loading.setIsLive(live);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void hideStatusBar() {
	}

	/**
	 * When unlocked, the bars fade out only if top and bottom are both showing, and the side bars
	 * are hidden with them. When locked, everything is hidden, the left bar with a fade because it
	 * holds the lock control.
	 */
	public void hideControlBar() {
		mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
		isShowControllBar = false;
		if (!view_left_bar.getLockScreen()) {
			if (view_top_bar.getVisibility() != View.GONE
					&& view_bottom_bar.getVisibility() != View.GONE) {
				view_top_bar.startAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out));
				view_top_bar.setVisibility(View.GONE);
				view_top_bar.dismissPopupWindow();

				view_bottom_bar.startAnimation(AnimationUtils.loadAnimation(
						this, android.R.anim.fade_out));
				view_bottom_bar.setVisibility(View.GONE);

				view_right_bar.setVisibility(View.GONE);
				view_left_bar.setVisibility(View.GONE);

				if (mScreenOrientation != Configuration.ORIENTATION_PORTRAIT)
					hideStatusBar();
			}
		} else {
			view_top_bar.setVisibility(View.GONE);
			view_top_bar.dismissPopupWindow();
			view_bottom_bar.setVisibility(View.GONE);
			view_right_bar.setVisibility(View.GONE);
			view_left_bar.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));
			view_left_bar.setVisibility(View.GONE);
			if (mScreenOrientation != Configuration.ORIENTATION_PORTRAIT)
				hideStatusBar();
		}
	}

	/**
	 * The auto-hide is cancelled and optionally sent again. When unlocked, the top bar fades in
	 * only if both main bars were hidden. Portrait hides the side bars and landscape shows the
	 * left bar. When locked, only the left bar appears.
	 */
	public void showControlBar(boolean isAutoHide) {
		mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
		if (isAutoHide) {
			mRefreshHandler.sendEmptyMessageDelayed(MSG_DELAYED_HIDE_BAR,
					DELAYMILLIS_HIDE_BAR);
		}
		isShowControllBar = true;
		if (!view_left_bar.getLockScreen()) {
			if (view_top_bar.getVisibility() != View.VISIBLE
					&& view_bottom_bar.getVisibility() != View.VISIBLE) {
				view_top_bar.startAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
			}
			view_top_bar.setVisibility(View.VISIBLE);
			view_bottom_bar.setVisibility(View.VISIBLE);

			if (mScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
				view_right_bar.setVisibility(View.GONE);
				view_left_bar.setVisibility(View.GONE);
			} else {
				view_left_bar.startAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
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

	/**
	 * When the screen is locked, only a finger lift counts: it toggles the bars and the event is
	 * not consumed. When unlocked, the event feeds the volume, brightness and seek gestures.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (view_left_bar.getLockScreen()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (isShowControllBar) {
					hideControlBar();
				} else {
					showControlBar(true);
				}
			}
			return false;
		} else {
			DisplayMetrics screen = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(screen);

			// Computed once from the shorter screen side. Vertical moves are measured as a
			// fraction of this range.
			if (mSurfaceYDisplayRange == 0) {
				mSurfaceYDisplayRange = Math.min(screen.widthPixels,
						screen.heightPixels);
			}

			float y_changed = 0;
			float x_changed = 0;
			// -1 marks no gesture in progress, so both changes stay 0.
			if (mTouchX != -1 && mTouchY != -1) {
				y_changed = event.getRawY() - mTouchY;
				x_changed = event.getRawX() - mTouchX;
			}
			// coef is the gradient's move to determine a neutral zone
			float coef = Math.abs(y_changed / x_changed);
			// Converts horizontal pixels to centimetres. For example, 320 px at 320 xdpi is 1
			// inch, which is 2.54 cm.
			float xgesturesize = ((x_changed / screen.xdpi) * 2.54f);

			// Seek (Right or Left move)
			float delta_y = Math.max(
					1,
					((mInitTouchY - event.getRawY()) / screen.xdpi + 0.5f) * 2);

			switch (event.getAction()) {

			// Sets a new baseline, clears the gesture lock and reads the current volume as the
			// start value.
			case MotionEvent.ACTION_DOWN:
				// Volume (Up or Down - Right side)
				mTouchY = mInitTouchY = event.getRawY();
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mTouchAction = TOUCH_NONE;
				// Seek (Right or Left move)
				mTouchX = event.getRawX();
				break;

			case MotionEvent.ACTION_MOVE:
				// No volume/brightness action if coef < 2
				if (mTouchAction != TOUCH_SEEK && coef > 2) {
					// A move under 5% of the range is ignored without moving the baseline, so
					// small moves add up. With a range of 1080 px, the threshold is 54 px.
					if (Math.abs(y_changed / mSurfaceYDisplayRange) < 0.05)
						return false;

					mTouchY = event.getRawY();
					mTouchX = event.getRawX();

					// Volume (Up or Down - Right side)
					if (!mEnableBrightnessGesture
							|| (int) mTouchX > screen.widthPixels * 3 / 5)
						doVolumeTouch(y_changed);

					// Brightness (Up or Down - Left side)
					if (mEnableBrightnessGesture
							&& (int) mTouchX < screen.widthPixels * 2 / 5)
						doBrightnessTouch(y_changed);
				} else {
					// Seek (Right or Left move)
					if (!m_isLive) {
						// During a move the seek is only previewed (seek = false).
						doSeekTouch(Math.round(delta_y), xgesturesize, false);
					}
				}
				break;
			// A tap with no gesture toggles the bars while playing. Otherwise it shows them with
			// no auto-hide.
			case MotionEvent.ACTION_UP:
				if (mTouchAction == TOUCH_NONE) {
					if (mVideoView != null && mVideoView.isPlaying()) {
						if (isShowControllBar)
							hideControlBar();
						else
							showControlBar(true);
					} else {
						showControlBar(false);
					}
				}

				// On lift, a seek gesture is committed with seek = true.
				if (mTouchAction == TOUCH_SEEK && !m_isLive) {
					doSeekTouch(Math.round(delta_y), xgesturesize, true);
				}
				// Seek (Right or Left move)
				mTouchX = -1;
				mTouchY = -1;
				break;
			}

			// consume the event only while a gesture action is active
			return mTouchAction != TOUCH_NONE;
		}
	}

	/**
	 * Seek the current playing media
	 * 
	 * @param coef
	 *            Coef by which distance gets divided to fine tune the seek
	 *            position
	 * @param gesturesize
	 *            Horizontal gesture size in cm
	 * @param seek
	 *            Whether to actually seek or only show the target time
	 */
	private void doSeekTouch(int coef, float gesturesize, boolean seek) {
		// Ignored unless playing (after a normal end the view is null). One gesture never mixes
		// actions: once volume or brightness has claimed it, seeking is refused.
		if (mVideoView != null && mVideoView.isPlaying()) {
			if (coef == 0)
				coef = 1;

			// No seek action if gesturesize < 1cm
			if (Math.abs(gesturesize) < 1)
				return;

			if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_SEEK) {
				return;
			}

			mTouchAction = TOUCH_SEEK;

			// The jump is sign(g) × (600000 × (g/8)^4 + 3000) / coef milliseconds. With g = 8 cm
			// and coef 1 that is 603000 ms, and with g = 2 cm it is about 5343 ms.
			long length = m_lDuration;
			long time = m_nCurrentTime;

			// Size conversion (2.54 cm = 1 inch)
			int jump = (int) (Math
					.signum(gesturesize)
					* ((600000 * Math.pow((gesturesize / 8), 4)) + 3000) / coef);

			// Adjust the jump
			if ((jump > 0) && ((time + jump) > length))
				jump = (int) (length - time);
			// The jump is clamped so the target stays between 0 and the duration. From 10000 ms, a
			// −15000 ms jump becomes −10000, giving a target of 0.
			if ((jump < 0) && ((time + jump) < 0))
				jump = (int) -time;

			// Jump !
			showControlBar(false);

			// The seek happens only when committing and the duration is known. The preview below
			// then writes the same target again.
			if (seek && length > 0) {
				seekvalue = time + jump;
				view_bottom_bar.setTime(seekvalue);
				mVideoView.seekTo((int) seekvalue);
				showControlBar(true);
			}
			// Show the jump's size
			seekvalue = time + jump;
			view_bottom_bar.setTime(seekvalue);
		}
	}

	/**
	 * Values of mTouchAction. A gesture claims one of these on its first effective move, and
	 * ACTION_DOWN resets it to TOUCH_NONE.
	 */
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_VOLUME = 1;
	private static final int TOUCH_BRIGHTNESS = 2;
	private static final int TOUCH_SEEK = 3;
	private int mTouchAction = TOUCH_NONE;
	// Volume
	private AudioManager mAudioManager;
	private int mAudioMax;
	/**
	 * -1 means no gesture is being tracked.
	 */
	private float mTouchY = -1f, mTouchX = -1f;
	private int mSurfaceYDisplayRange;
	/**
	 * Float accumulator for the volume, so fractional steps add up across moves. Only the applied
	 * value is clamped, and ACTION_DOWN resets the accumulator.
	 */
	private float mVol;
	private int mVolSave;
	private boolean mMute = false;
	private float mInitTouchY;
	private long mLastMove;
	private static final int JOYSTICK_INPUT_DELAY = 300;

	// Brightness
	private boolean mEnableBrightnessGesture = true;
	private boolean mIsFirstBrightnessGesture = true;
	private float mRestoreAutoBrightness = -1f;

	/**
	 * Must run before any touch gesture, since the volume code uses mAudioManager and mAudioMax.
	 */
	private void initVolume() {
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Upward moves raise the volume. With a range of 1080, a maximum of 15 and y_changed of −108,
	 * the delta is +1.5, and mVol going from 7 to 8.5 applies 8.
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
	 * Sets the volume silently, then sets it again with the system UI if the stream did not take
	 * the value. The percentage shown, for example 8 of 15, is 53.
	 */
	private void setAudioVolume(int vol) {
		// Arbitrarily disable sound effect & UI during this manual change
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
		int newVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (vol != newVol)
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);

		mTouchAction = TOUCH_VOLUME;
		int volPrecent = (vol * 100) / mAudioMax;
		view_center_loading
				.showInfoWithVerticalBar(
						PlayerCenterView.MESSAGE_TYPE.VOLUME,
						getString(R.string.player_volume),
						1000,
						volPrecent);
	}

	/**
	 * Only stores the flag.
	 */
	private void mute(boolean enable) {
		mMute = enable;
		if (mMute) {

		} else {

		}
	}

	/**
	 * The start value defaults to 0.6, is replaced by any brightness the window already overrides,
	 * and otherwise by the system level when auto mode is off.
	 */
	@SuppressLint("NewApi")
	private void initBrightnessTouch() {
		float brightnesstemp = 0.6f;

		// Initialize the layoutParams screen brightness
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (lp.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
			brightnesstemp = lp.screenBrightness;
		}
		try {
			// The system setting is only read: the window's own brightness overrides it, auto
			// mode included, and ends with the window. In auto mode the current system brightness
			// (0–255) is saved as a 0–1 fraction in mRestoreAutoBrightness.
			if (Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				// Auto-brightness mode, save off the system level; the mode stays automatic
				mRestoreAutoBrightness = Settings.System.getInt(
						getContentResolver(), Settings.System.SCREEN_BRIGHTNESS)
						/ 255f;
			} else if (brightnesstemp == 0.6f) {
				// Start with real value
				brightnesstemp = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS) / 255f;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		lp.screenBrightness = brightnesstemp;
		getWindow().setAttributes(lp);
		// Ensures this setup runs only on the first brightness gesture of the activity.
		mIsFirstBrightnessGesture = false;
	}

	/**
	 * Upward moves brighten. Moving up 216 px over a 1080 px range adds 0.2.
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
	 * Brightness is clamped to 0.01–1, so the screen never goes fully dark, and shown as a rounded
	 * percentage.
	 */
	private void changeBrightness(float delta) {
		// Estimate and adjust Brightness
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		float brightness = Math
				.min(Math.max(lp.screenBrightness + delta, 0.01f), 1f);
		// Set Brightness
		setWindowBrightness(brightness);
		brightness = Math.round(brightness * 100);
		view_center_loading
				.showInfoWithVerticalBar(
						PlayerCenterView.MESSAGE_TYPE.BRIGHTNESS,
						getString(R.string.player_brightness),
						1000,
						(int) brightness);
	}

	/**
	 * Writes a 0–1 brightness for this window only.
	 */
	private void setWindowBrightness(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}

	/**
	 * Shows a short toast in the centre of the screen.
	 */
	private void showToast(String msg) {
		Toast toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Maps the Surface rotation constant to degrees, and any unknown value to 0.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		case Surface.ROTATION_0:
		default:
			return 0;
		}
	}

	/**
	 * Fills a new DisplayMetrics from the default display of the given activity.
	 */
	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		return displayMetrics;
	}
	
	/**
	 * Shared by all four bars, which route every control action here.
	 */
	OnPlayerControllListener mPlayerControllListener = new OnPlayerControllListener() {

		// Forces landscape, clears an active screen lock and reads the rotation setting.
		@Override
		public void onFullScreen(boolean isFullScreen) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			if (view_left_bar.getLockScreen()) {
				view_left_bar.setLockScreen(!view_left_bar.getLockScreen());
			}
			delayCleanScreenOrientation();
		}

		// Resets the UI state and finishes. onStop then releases the player.
		@Override
		public void onBack() {
			stopVideo();
			finish();
		}

		// Toggles between pausing, which stops the poll and leaves the bars shown, and playing,
		// which restarts the poll and auto-hide. A null view means playback ended, so the player
		// is rebuilt with the current mPlayUrl.
		@Override
		public void onPlay() {
			if (mVideoView != null) {
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
					showControlBar(false);
					mRefreshHandler.removeMessages(MSG_GET_POSITION);
					view_bottom_bar.setPlayState(false);
				} else {

					mVideoView.start();
					showControlBar(true);
					mRefreshHandler.sendEmptyMessage(MSG_GET_POSITION);
					view_bottom_bar.setPlayState(true);
				}
			} else {
				initPlayer();
			}
		}

		@Override
		public void onPlayNext(boolean hasNext) {
		}

		// When locked, landscape is forced. Otherwise the rotation setting is read. The bars are
		// shown with auto-hide in both cases.
		@Override
		public void onLock() {
			if (view_left_bar.getLockScreen()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				delayCleanScreenOrientation();
			}
			showControlBar(true);
		}

		// Pushes the current isFaved value to both bars without changing it.
		@Override
		public void onFav() {
			view_top_bar.setFaved(isFaved);
			view_right_bar.setFaved(isFaved);
		}

		@Override
		public void onDownload(boolean isDownloaded) {
		}

		// A bar click counts as activity and restarts the 5 s hide timer.
		@Override
		public void onClickEvent(String msg) {
			mRefreshHandler.removeMessages(MSG_DELAYED_HIDE_BAR);
			mRefreshHandler.sendEmptyMessageDelayed(MSG_DELAYED_HIDE_BAR,
					DELAYMILLIS_HIDE_BAR);
		}

		// process is a fraction of the duration: 0.25 of 600000 ms seeks to 150000 ms.
		@Override
		public void onSeekTo(float process) {
			if(mVideoView != null){
				int seektime = (int) (mVideoView.getDuration()*process);
				mVideoView.seekTo(seektime);
			}
						
		}

		// Returns early when there is no video view.
		@Override
		public void onPlayerStting(String msg) {
			if (mVideoView == null) {
				return;
			}
			String[] displaySettingsEntries = getResources()
					.getStringArray(R.array.player_setting_display_items);
			String[] decodeSettingsEntries = getResources()
					.getStringArray(R.array.player_setting_decode_items);
			

		}

		@Override
		public void onChangeBitrate(PlayUrlInfo urlInfo) {

		}

		@Override
		public void onCloseVideoView(boolean isVideoViewClose) {

		}
	};
}
