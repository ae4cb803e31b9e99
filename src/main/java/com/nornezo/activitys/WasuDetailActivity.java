/*
 * Shows the detail page for one video asset: it reads a category and asset from the launching
 * intent, fetches detail JSON over HTTP, and fills the header views plus a detail fragment swapped
 * into frameDetail. Category "37" loads a column, then its issue list, then one issue's info;
 * every other category loads film or series info and, for a series, the selected episode's info.
 * The response handlers fill mDetailSeries, mDetailSubset, mRealPlayUrl and mSelectId, which the
 * play, download and favourite buttons read, so those buttons only act once the single-item
 * response has arrived. The fragment calls back through mDataListener to load another item or
 * episode, and pull-to-refresh reruns the first request chain.
 */
package com.nornezo.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornezo.R;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.components.OnRelatedClickListener;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.common.utils.ShowMessage;
import com.nornezo.common.utils.StorageUtil;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.common.utils.Tools;
import com.nornezo.common.utils.net.TANetWorkUtil;
import com.nornezo.fragments.BaseFragment;
import com.nornezo.fragments.EmptyFragment;
import com.nornezo.fragments.FilmDetailFragment;
import com.nornezo.fragments.TVDetailFragment;
import com.nornezo.fragments.VarietyDetaiLFragment;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.CollectDO;
import com.nornezo.models.datas.PlayUrlInfo;
import com.nornezo.models.datas.SonListDO;
import com.nornezo.models.datas.SonObjectListDO;
import com.nornezo.models.datas.VarietyDO;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.DownloadStoreDO;
import com.nornezo.services.DownloadService;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.util.FileUtil;

/**
 * The activity is the click listener for back, play, download, description toggle and favourite.
 */
public class WasuDetailActivity extends FragmentActivity implements
		View.OnClickListener {

	private static final String TAG = "WasuDetailActivity";
	/**
	 * Number of description lines shown while collapsed, and the threshold above which the toggle
	 * button appears.
	 */
	private static final int VIDEO_CONTENT_DESC_MAX_LINE = 2;
	/**
	 * Tag values stored on btnShrink: SHRINK_UP_STATE means the text is collapsed and a tap
	 * expands it; SHRINK_DOWN_STATE means it is expanded and a tap collapses it.
	 */
	private static final int SHRINK_UP_STATE = 1;
	private static final int SHRINK_DOWN_STATE = 2;
	Button btnBack;
	Button btnPlay;
	ImageView btn_collect;
	Button btnDownload;
	SimpleDraweeView img;
	TextView tvName;
	TextView tvContent;
	TextView tv_actor;
	TextView tv_title;
	TextView tv_type;
	TextView tv_update;
	Button btnShrink;
	ScrollView scrollView;
	View viewShowTop;
	private LinearLayout layout_actor;
	private LinearLayout layout_update;
	/**
	 * Series-level info that owns an episode list; stays null for a single film and on the variety
	 * path.
	 */
	private VodDetailInfo mDetailSeries = null;
	/**
	 * The one playable item that play, download and favourite act on; null until a response fills
	 * it, and cleared when a new item or episode is requested.
	 */
	private VodDetailInfo mDetailSubset = null;
	private CategoryDO mCategoryType = null;
	private AssetItem mAssetData = null;
	private VarietyDO mDetailVariety;
	/**
	 * Issue groups from the son-list response, one inner list per JSON sub-array; handed to the
	 * variety fragment and the variety download screen.
	 */
	private List<List<SonListDO>> mVarieyList;
	/**
	 * Resolved URL handed to the player; toPlay may replace it with the path of a finished local
	 * download.
	 */
	private String mRealPlayUrl = null;
	private String mDownloadUrl = null;
	private String downloadPath;
	private String mPlayUrl;
	/**
	 * Selected episode or issue id; empty means nothing chosen yet, in which case the handlers
	 * pick the first entry and store it here.
	 */
	private String mSelectId = "";
	/**
	 * When true, the next successful single-item response calls toPlay and resets this flag.
	 */
	private boolean onEpisode = false;
	private boolean isFaved = false;
	private boolean isDownloaded = false;
	private DbUtils dbUtils = null;

	FragmentManager mFragmentManager;
	FragmentTransaction mFragmentTransaction;
	BaseFragment mDetailFrag;
	PtrClassicFrameLayout mPtrFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wasu_detail);
		dbUtils = DataBaseHelper.getInstance(this);
		downloadPath = SharedPreferencesUtils.getInstance(this).get(
				"DOWNLOAD_PATH");
		if (getIntent().hasExtra("mSelectId")) {
			mSelectId = getIntent().getStringExtra("mSelectId");
		}
		if (getIntent().hasExtra("DETAIL_URL")) {
			initCategoryType();
			String info = getIntent().getStringExtra("DETAIL_URL");
			mAssetData = new AssetItem();
			mAssetData.info = info;
		} else {
			Bundle bd = getIntent().getExtras();
			if (bd != null) {
				if (bd.containsKey("DATA")) {
					mCategoryType = (CategoryDO) bd.getSerializable("DATA");
				}

				if (bd.containsKey("DETAIL")) {
					mAssetData = (AssetItem) bd.getSerializable("DETAIL");
				}
			}
		}
		if (mCategoryType == null) {
			initCategoryType();
		} else if (mCategoryType.cid == null && mCategoryType.name == null) {
			initCategoryType();
		}
		// initView must run first: it creates mFragmentManager, mPtrFrame and the text views that
		// the response handlers use.
		initView();
		initData();
	}

	/**
	 * Default category with cid "600"; since that is not "37", initData takes the film path for
	 * it.
	 */
	private void initCategoryType() {
		mCategoryType = new CategoryDO();
		mCategoryType.name = "少儿";
		mCategoryType.cid = "600";
		mCategoryType.type_name = "ser";
		mCategoryType.statisticName = "ser";
		mCategoryType.show_type = 2;
		mCategoryType.show_list_type = 2;
		mCategoryType.index = 23;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initData() {
		// Category "37" takes the variety path, but only for a URL with the column-info path.
		// Any other URL requests nothing. mAssetData must be set here.
		if (mCategoryType.cid.equals("37")) {
			String url = mAssetData.info;
			// info wins; column_url is used only when info is null or empty.
			if (TextUtils.isEmpty(url))
				url = mAssetData.column_url;
			if (!StringUtils.isEmpty(url)
					&& url.contains("/Phone/columninfo/id/")) {
				getVarietyColumnList(url);
			}
		} else {
			getFilmVideoInfo(mAssetData.info);
		}

	}

	/**
	 * The column response builds the header and then requests the issue list through
	 * getVarietySonArtList.
	 */
	private void getVarietyColumnList(String url) {
		RequestParams params = new RequestParams();
		HttpDataClient.get(url, params, varietyColumnResponseHandler);

	}

	private void getVarietySonArtList(String url) {
		RequestParams params = new RequestParams();
		HttpDataClient.get(url, params, varietySonArtResponseHandler);

	}

	/**
	 * The response goes to filmVideoInfoResponseHandler, which shows a progress dialog for the
	 * request's lifetime.
	 */
	private void getFilmVideoInfo(String url) {
		RequestParams params = new RequestParams();
		HttpDataClient.get(url, params, filmVideoInfoResponseHandler);

	}

	/**
	 * An existing FilmDetailFragment is refreshed in place with setData, so a related-item reload
	 * keeps the same fragment; anything else, such as the EmptyFragment placed by initView, is
	 * replaced by a new instance.
	 */
	private void showFilmDetailFragment(VodDetailInfo detailData) {
		if (detailData instanceof VodDetailInfo) {
			// Copying the selection into the asset lets the fragment see it through the asset as
			// well as through the mSelectId argument.
			if (!TextUtils.isEmpty(mSelectId)) {
				mAssetData.episode_select = mSelectId;
			}
			if (mDetailFrag != null && mDetailFrag instanceof FilmDetailFragment) {
				mDetailFrag.setData(mCategoryType, mAssetData,
						detailData, mSelectId, true);
			} else {
				mDetailFrag = FilmDetailFragment.newInstance(mCategoryType,
						mAssetData,  detailData, mSelectId);
			}
		}
		mDetailFrag.setRelatedClickListener(mDataListener);
		showDetailFrame();
	}

	/**
	 * Always builds a new variety fragment; a null issue list gives it a null SonObjectListDO.
	 */
	private void showVarieyDetailFragment(List<List<SonListDO>> objList) {
		SonObjectListDO sonList = null;
		if (objList != null) {
			sonList = new SonObjectListDO();
			sonList.datas = objList;
		}
		if (!TextUtils.isEmpty(mSelectId)) {
			mAssetData.episode_select = mSelectId;
		}
		mDetailFrag = VarietyDetaiLFragment.newInstance(
				mAssetData, sonList, mSelectId);

		mDetailFrag.setRelatedClickListener(mDataListener);
		showDetailFrame();
	}

	/**
	 * Same reuse rule as the film fragment: a current TVDetailFragment gets setData, any other
	 * fragment is replaced by a new TVDetailFragment.
	 */
	private void showTvDetailFragment(VodDetailInfo detailData) {
		if (detailData instanceof VodDetailInfo) {
			if (!TextUtils.isEmpty(mSelectId)) {
				mAssetData.episode_select = mSelectId;
			}
			if (mDetailFrag != null && mDetailFrag instanceof TVDetailFragment) {
				mDetailFrag.setData(mCategoryType, mAssetData,
						detailData, mSelectId, true);
			} else {
				mDetailFrag = TVDetailFragment.newInstance(mCategoryType,
						mAssetData,  detailData, mSelectId);
			}
		}
		mDetailFrag.setRelatedClickListener(mDataListener);
		showDetailFrame();

	}

	/**
	 * commitAllowingStateLoss lets a response that arrives after the activity saved its state
	 * still commit; any other exception is ignored and the previous fragment stays on screen.
	 */
	private void showDetailFrame() {
		try {
			mFragmentTransaction = mFragmentManager.beginTransaction();
			mFragmentTransaction.replace(R.id.frameDetail, mDetailFrag);
			mFragmentTransaction.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			
		} catch (Exception e) {
		}
	}

	// 获取视频信息，非完整地址时按 id 拼接
	private void getVideoInfo(String url) {
		String requestUrl;
		if (!url.startsWith("http://")) {
			requestUrl = "http://clientapi.vodservice.example/Phone/vodinfo/id/" + url;
		} else {
			requestUrl = url;
		}
		RequestParams params = new RequestParams();
		HttpDataClient.get(requestUrl, params, videoInfoResponseHandler);
	}

	/**
	 * Callbacks from the detail fragments; each starts a new request whose handler then refreshes
	 * the shared play state.
	 */
	OnRelatedClickListener mDataListener = new OnRelatedClickListener() {

		@Override
		public void onRelated(AssetItem item) {
			// Clearing play state first keeps toPlay from using the previous item's subset before
			// the new response lands, and a new series from opening the previous one's episode.
			mPlayUrl = "";
			mSelectId = "";
			mDetailSubset = null;
			mDetailSeries = null;
			// The URL is read before mAssetData is replaced, though both come from the same item.
			String url = item.info;
			mAssetData = item;
			// On the variety path a related item is a single issue, so its info is fetched
			// directly and onEpisode makes it play on arrival; elsewhere the whole film or series
			// is reloaded, rebuilding the header and fragment.
			if (mCategoryType.cid.equals("37")) {
				onEpisode = true;
				getVideoInfo(url);
			} else {
				getFilmVideoInfo(url);
			}
		}

		@Override
		public void onEpisode(String videoId) {
			// With the subset cleared, play and download show their waiting toast until this
			// episode's info arrives.
			mDetailSubset = null;
			mPlayUrl = "";
			if (mAssetData != null)
				mAssetData.episode_select = videoId;
			mSelectId = videoId;
			onEpisode = true;
			// The fragment is told of the new selection before the request starts.
			mDetailFrag.setSelectId(videoId);
			getVideoInfo(videoId);
		}

		@Override
		public void onVariety(String url, String videoId) {
			onEpisode = true;
			// When no id is given, it is taken from the URL with Tools.getVideoIdFromUrl.
			if (StringUtils.isEmpty(videoId))
				videoId = Tools.getVideoIdFromUrl(url);
			mSelectId = videoId;
			if (mAssetData != null)
				mAssetData.episode_select = videoId;
			mDetailFrag.setSelectId(mSelectId);
			getVideoInfo(mSelectId);
		}

		// Ad clicks and download-state updates need no action on this screen.
		@Override
		public void onAdClick(boolean isToOtherPage) {}

		@Override
		public void updateDownloadState() {}

	};

	private void toPlay() {
		// The id comes from whichever of asset, series and subset AssertUtils chooses, and matches
		// the cid column of the download table.
		String id = AssertUtils.getVideoId(mAssetData, mDetailSeries, mDetailSubset);
		try {
			// 已下载完成且文件存在时播放本地文件
			DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(
					DownloadStoreDO.class).where("cid", "=", id));
			// Only a row whose process equals the finished marker and whose file still exists
			// switches playback to the local path.
			if (storeDO != null
					&& storeDO.process
							.equals("下载已完成")
					&& FileUtil.isFileExist(storeDO.path)) {
					mRealPlayUrl = storeDO.path;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		// Launch needs both a URL and a loaded subset with a name; otherwise the user is asked to
		// wait.
		if (mRealPlayUrl != null && mDetailSubset != null && mDetailSubset.name != null) {
			Intent intent = new Intent(WasuDetailActivity.this,
					VodPlayerActivity.class);
			intent.putExtra("URL", mRealPlayUrl);
			intent.putExtra("mSelectId", mSelectId);
			Bundle bundle = new Bundle();
			bundle.putSerializable("mDetailSeries", mDetailSeries);
			bundle.putSerializable("mDetailSubset", mDetailSubset);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			ShowMessage.showToast(getApplicationContext(),
					"请耐心等待，加载资源");
		}
	}

	/**
	 * Fills the header from film or series info: the actor row is shown and the update row hidden.
	 * Empty name, type, actor and image fields leave the previous view content, while desc is
	 * always written.
	 */
	private void showTVDetail(VodDetailInfo filmDetail) {
		viewShowTop.setFocusable(true);
		viewShowTop.setFocusableInTouchMode(true);
		viewShowTop.requestFocus();
		if (!StringUtils.isEmpty(filmDetail.name)) {
			tv_title.setText(filmDetail.name);
		}
		if (!StringUtils.isEmpty(filmDetail.type)) {
			tv_type.setText(filmDetail.type);
		}

		layout_actor.setVisibility(View.VISIBLE);
		layout_update.setVisibility(View.GONE);

		if (!StringUtils.isEmpty(filmDetail.actor)) {
			tv_actor.setText(filmDetail.actor);
		}
		// intropic is preferred; pic is used only when intropic is empty.
		if (!StringUtils.isEmpty(filmDetail.intropic)) {
			img.setImageURI(Uri.parse(filmDetail.intropic));
		} else if (!StringUtils.isEmpty(filmDetail.pic)) {
			img.setImageURI(Uri.parse(filmDetail.pic));
		}
		tvContent.setText(filmDetail.desc);
		// The line count is known only after layout, so the check is posted. More than two lines
		// shows btnShrink with the collapsed tag; before this runs the tag is null and a tap only
		// shows a loading toast.
		tvContent.post(new Runnable() {
			public void run() {
				if (tvContent.getLineCount() > VIDEO_CONTENT_DESC_MAX_LINE) {
					btnShrink.setTag(SHRINK_UP_STATE);
					btnShrink.setVisibility(View.VISIBLE);
				} else {
					btnShrink.setVisibility(View.GONE);
				}
			}

		});
	}

	/**
	 * Fills the header for a variety column: the update row is shown and the actor row hidden. The
	 * image comes from the asset, not the response, and null typestr or desc leave the old text.
	 */
	private void showVarietyDetail(VarietyDO varietyDO) {
		viewShowTop.setFocusable(true);
		viewShowTop.setFocusableInTouchMode(true);
		viewShowTop.requestFocus();
		if (varietyDO == null || mAssetData == null) {
			return;
		}
		// intropic is used whenever it is non-null, even if empty; otherwise pic is parsed.
		if (mAssetData.intropic != null) {
			img.setImageURI(Uri.parse(mAssetData.intropic));
		} else
			img.setImageURI(Uri.parse(mAssetData.pic));
		tv_title.setText(varietyDO.name);

		layout_update.setVisibility(View.VISIBLE);
		layout_actor.setVisibility(View.GONE);
		tv_update.setText((mAssetData.updatetime + "期"));
		if (varietyDO.typestr != null)
			tv_type.setText(varietyDO.typestr);
		if (varietyDO.desc != null) {
			tvContent.setText(varietyDO.desc);
		}
		tvContent.post(new Runnable() {
			public void run() {
				if (tvContent.getLineCount() > VIDEO_CONTENT_DESC_MAX_LINE) {
					btnShrink.setTag(SHRINK_UP_STATE);
					btnShrink.setVisibility(View.VISIBLE);
				} else {
					btnShrink.setVisibility(View.GONE);
				}
			}

		});
	}

	/**
	 * Binds the views and click targets, configures pull-to-refresh and places a placeholder
	 * fragment.
	 */
	private void initView() {
		tvName = (TextView) this.findViewById(R.id.tv_name);
		btnBack = (Button) this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		viewShowTop = this.findViewById(R.id.view_show_top);
		scrollView = (ScrollView) this.findViewById(R.id.detail_scroll_view);

		layout_update = (LinearLayout) findViewById(R.id.layout_update);
		layout_actor = (LinearLayout) findViewById(R.id.layout_actor);
		img = (SimpleDraweeView) findViewById(R.id.imgv_pic_tv);
		tv_actor = (TextView) findViewById(R.id.tv_actor_content_tv);
		tv_type = (TextView) findViewById(R.id.tv_type_content_tv);
		tv_update = (TextView) findViewById(R.id.tv_update);
		tv_title = (TextView) findViewById(R.id.tv_title_tv);

		btn_collect = (ImageView) findViewById(R.id.iv_collect);
		btn_collect.setOnClickListener(this);
		btnPlay = (Button) this.findViewById(R.id.btnPlay_tv);
		btnPlay.setOnClickListener(this);
		btnDownload = (Button) this.findViewById(R.id.btnDown_tv);
		btnDownload.setOnClickListener(this);
		tvName.setText("详情");
		tvContent = (TextView) this.findViewById(R.id.tv_content);
		tvContent.setMaxLines(VIDEO_CONTENT_DESC_MAX_LINE);
		btnShrink = (Button) this.findViewById(R.id.btn_shrink);
		btnShrink.setOnClickListener(this);
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_wasu_detail);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// A pull reruns initData, so a refresh repeats the same request chain as the first
				// load.
				initData();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});
		// The pull needs 1.2 times the header height; with setPullToRefresh(false) the refresh
		// starts on release, and the header stays until a handler calls refreshComplete.
		mPtrFrame.setResistance(1.7f);
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		mPtrFrame.setDurationToClose(200);
		mPtrFrame.setDurationToCloseHeader(1000);
		mPtrFrame.disableWhenHorizontalMove(true);
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);

		mFragmentManager = getSupportFragmentManager();
		// The EmptyFragment keeps mDetailFrag non-null before any response; the instanceof checks
		// in the show methods make sure it is replaced.
		mDetailFrag = EmptyFragment.newInstance();
		mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragmentTransaction.replace(R.id.frameDetail, mDetailFrag);
		mFragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		} else if (v == btnPlay) {
			toPlay();
		} else if (v == btnDownload) {
			toDownload();
		} else if (v == btnShrink) {
			// A null tag means the posted line-count check has not run yet.
			if (v.getTag() == null) {
				ShowMessage.showToast(this, "正在加载数据，请稍后");
			} else {
				int state = (Integer) v.getTag();
				// Collapsed goes to unlimited lines and the expanded tag; expanded goes back to
				// two lines. The icon changes each time to show the next action.
				if (state == SHRINK_UP_STATE) {
					tvContent.setMaxLines(Integer.MAX_VALUE);
					tvContent.requestLayout();
					btnShrink.setTag(SHRINK_DOWN_STATE);
					btnShrink.setBackgroundResource(R.drawable.btn_shrink_up_selector);
				} else {
					tvContent.setMaxLines(VIDEO_CONTENT_DESC_MAX_LINE);
					tvContent.requestLayout();
					btnShrink.setTag(SHRINK_UP_STATE);
					btnShrink.setBackgroundResource(R.drawable.btn_shrink_down_selector);
				}
			}
		} else if (v == btn_collect) {
			toCollect();
		}
	}

	/**
	 * Checks run in order: subset loaded, network connected, and StorageUtil's available value at
	 * least 200. A single item, with no series, is queued here; a series opens the episode
	 * download screen.
	 */
	private void toDownload() {
		if (mDetailSubset == null) {
			ShowMessage.showToast(this, "正在加载数据，请稍后");
			return;
		}
		isDownloaded = AssertUtils.isDownloaded(dbUtils, mAssetData,
				mDetailSeries, mDetailSubset);
		if (!TANetWorkUtil.isNetworkConnected(this)) {
			ShowMessage.TostMsg(this, getString(R.string.data_loading_error));
			return;
		}
		if (StorageUtil.getAvailableStoreValue() < 200) {
			ShowMessage.TostMsg(this, "磁盘空间不足。");
			return;
		}
		// No series means the subset is the whole item. Queuing needs mPlayUrl, which only the
		// film handler sets; otherwise nothing is queued and no toast is shown.
		if (mDetailSeries == null) {
			if (isDownloaded) {
				ShowMessage.showToast(this, "该视频已下载");
			} else {
				if (!TextUtils.isEmpty(mPlayUrl)) {
					// The download row is keyed by the id taken from the subset's related URL;
					// with no id, no row is added.
					String cid = Tools
							.getVideoIdFromUrl(mDetailSubset.related);
					if (cid != null && !cid.equals("")) {
						AssertUtils.addDownload(this, dbUtils,
								cid,
								mDetailSubset.name, mDetailSubset.pic, "",
								"", "");
					}
					try {
						DownloadStoreDO storeDO = dbUtils.findFirst(Selector
								.from(DownloadStoreDO.class)
								.where("process", "=",
										"正在下载"));
						// Only when no row is in progress does the new row get marked as in
						// progress with mPlayUrl, and DownloadService and FileDownloader start. If
						// another row is in progress, the new row just waits, and the same toast
						// shows in both cases.
						if (storeDO == null) {
							DownloadStoreDO addedStoreDO = AssertUtils.getStoreDO(
									dbUtils, cid);
							if (addedStoreDO != null) {
								addedStoreDO.process = "正在下载";
								addedStoreDO.url = mPlayUrl;
								dbUtils.saveOrUpdate(addedStoreDO);
							}
							Intent intent = new Intent(WasuDetailActivity.this,
									DownloadService.class);
							startService(intent);
							//得到播放地址
							if (cid != null && !cid.equals("")) {
								mDownloadUrl = Tools.getPlayUrl(this, mPlayUrl,
										false, mDetailSubset.name, "", cid,
										true);
								FileDownloader.start(mDownloadUrl);
							}
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
					ShowMessage.showToast(this, "已添加到下载队列");
				}
			}
		} else {
			showTvDownload();
		}
		
		// This check comes after both branches, so in category "37" the variety download screen
		// opens after either one.
		if (mCategoryType.cid.equals("37")) {
			showVarietyDownload();
		}
	}

	/**
	 * The series goes to the episode download screen; pid comes from column_url first, then from
	 * info, and is left out when neither gives an id.
	 */
	private void showTvDownload() {
		Bundle bd = new Bundle();
		bd.putSerializable("CATEGORY", mCategoryType);
		bd.putSerializable("DATA", mDetailSeries);
		String videoId = null;
		if (!StringUtils.isEmpty(this.mAssetData.column_url)) {
			videoId = Tools.getVideoIdFromUrl(mAssetData.column_url);
		}
		if (StringUtils.isEmpty(videoId)
				&& !StringUtils.isEmpty(this.mAssetData.info)) {
			videoId = Tools.getVideoIdFromUrl(mAssetData.info);
		}
		if (!TextUtils.isEmpty(videoId)) {
			bd.putString("pid", videoId);
		}

		Intent intent = new Intent(WasuDetailActivity.this,
				TvDownloadActivity.class);
		intent.putExtras(bd);
		startActivity(intent);
	}
	/**
	 * The name falls back to the subset's name when the asset title is null or empty. mVarieyList
	 * is passed as is and is null if the issue list never loaded.
	 */
	private void showVarietyDownload() {
		if(mDetailSubset != null){
			Bundle bundle = new Bundle();
			String name = mAssetData.title;
			if (name == null || "".equals(name)) {
				name = mDetailSubset.name;
			}
			bundle.putString("name", name);
			String videoId = null;
			if (!StringUtils.isEmpty(this.mAssetData.column_url)) {
				videoId = Tools.getVideoIdFromUrl(mAssetData.column_url);
			}
			if (StringUtils.isEmpty(videoId)
					&& !StringUtils.isEmpty(this.mAssetData.info)) {
				videoId = Tools.getVideoIdFromUrl(mAssetData.info);
			}
			if (!TextUtils.isEmpty(videoId)) {
				bundle.putString("pid", videoId);
			}
			bundle.putString("pic", mAssetData.pic);
			bundle.putSerializable("CATEGORY", mCategoryType);
			bundle.putSerializable("URL_VIDEO_LIST",
					(Serializable) mVarieyList);
			Intent intent = new Intent(WasuDetailActivity.this,
					VarietyDownloadActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}else{
			ShowMessage.showToast(this, "正在获取内容，请稍后");
		}
	}

	private void toCollect() {
		// addFav receives the current state and returns the new one, which also picks the icon
		// below.
		isFaved = AssertUtils.addFav(dbUtils, isFaved, mCategoryType, "", mDetailSeries,
				mDetailSubset, this);
		// A variety's issue is kept under its programme's id, which the favourites list reopens.
		if (isFaved && mDetailSeries == null && mCategoryType.cid.equals("37")) {
			try {
				// The new favourite row is found by its episode id, the id taken from the subset's
				// related URL, and gets the asset-level id as its cid.
				CollectDO row = dbUtils.findFirst(Selector.from(CollectDO.class).where("episode", "=", Tools.getVideoIdFromUrl(mDetailSubset.related)));
				row.cid = AssertUtils.getVideoId(mAssetData, null, null);
				dbUtils.saveOrUpdate(row);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		if (isFaved) {
			btn_collect.setImageResource(R.mipmap.collect_p);
		} else {
			btn_collect.setImageResource(R.mipmap.collect_n);
		}
	}

	/**
	 * Turns a single-item response into mDetailSubset, refreshes the favourite icon, resolves the
	 * play URL, and plays when onEpisode is set.
	 */
	AsyncHttpResponseHandler videoInfoResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
		}

		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			// An empty object is ignored, leaving the previous subset in place.
			if ((response == null) || (response.length() <= 0)) {
				return;
			}
			String datatime = null;
			// The server's Date header is passed to VodDetailInfo along with the JSON.
			for (Header header : headers) {
				if ("Date".equals(header.getName())) {
					datatime = header.getValue();
					break;
				}
			}
			try {
				// The sort flag is always true here, while the film handler works it out from the
				// asset.
				mDetailSubset = new VodDetailInfo(response,
						datatime, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mDetailSubset != null) {
				isFaved = AssertUtils.isFavor(dbUtils, mDetailSeries,
						mDetailSubset);
				if(isFaved){
					btn_collect.setImageResource(R.mipmap.collect_p);
				}else{
					btn_collect.setImageResource(R.mipmap.collect_n);
				}
				String videoId = Tools
						.getVideoIdFromUrl(mDetailSubset.related);
				String playUrl = mDetailSubset.playurl;
				// A usable entry from vods overrides the item's own playurl, for example when vods
				// holds one entry whose playurl is set.
				if (mDetailSubset.vods != null
						&& mDetailSubset.vods.size() > 0) {
					PlayUrlInfo playUrlInfo = Tools
							.getPlayUrl(mDetailSubset.vods);
					if (playUrlInfo != null
							&& playUrlInfo.playurl != null) {
						playUrl = playUrlInfo.playurl;
					}
				}
				// The raw URL is resolved with the current category cid and the item's id; a null
				// URL leaves mRealPlayUrl as it was.
				if (playUrl != null) {
					mRealPlayUrl = Tools
							.getPlayUrl(getApplicationContext(),
									playUrl, false,
									mDetailSubset.name,
									mCategoryType.cid, videoId,
									true);
				}
				if (onEpisode) {
					toPlay();
					onEpisode = false;
				}
				mPtrFrame.refreshComplete();
			} else {
				ShowMessage.showToast(getApplicationContext(),
						getString(R.string.data_loading_error));
				return;
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable e,
				JSONObject errorResponse) {
			mPtrFrame.refreshComplete();
			ShowMessage.showToast(getApplicationContext(),
					getString(R.string.data_loading_error));
		}

		@Override
		public void onFinish() {
		}
	};

	/**
	 * Handles film or series info, with a progress dialog shown in onStart and closed in onFinish.
	 */
	AsyncHttpResponseHandler filmVideoInfoResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			MyProgressDialog.display(WasuDetailActivity.this);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if ((response == null) || (response.length() <= 0)) {
				mPtrFrame.refreshComplete();
				return;
			}
			String datatime = null;
			for (Header header : headers) {
				if ("Date".equals(header.getName())) {
					datatime = header.getValue();
					break;
				}
			}
			VodDetailInfo filmDetail = null;
			try {
				{
					// sort is true only when total_count parses and dramadata's size equals it.
					// For example, "20" with 20 entries gives true and 18 gives false. An
					// unparsable count leaves total 0, and any non-empty list then gives false.
					boolean sort = false;
					if (mAssetData != null) {
						int total = 0;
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
					filmDetail = new VodDetailInfo(response, datatime, sort);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (filmDetail != null) {
				showTVDetail(filmDetail);
				// A response with episodes is a series: the episode to load is mSelectId if set,
				// otherwise the first episode, which becomes mSelectId. That episode's info then
				// fills mDetailSubset through getVideoInfo.
				if (filmDetail.dramadatas != null
						&& filmDetail.dramadatas.size() > 0) {
					String id = filmDetail.dramadatas.get(0).episodeid;
					if (mSelectId != null && mSelectId.length() > 0) {
						id = mSelectId;
					} else {
						mSelectId = id;
					}
					mDetailSeries = filmDetail;
					showTvDetailFragment(mDetailSeries);
					getVideoInfo(id);
				} else {
					// Without episodes the response itself is the playable item, so subset,
					// favourite state and play URLs are all set here.
					mDetailSubset = filmDetail;
					isFaved = AssertUtils.isFavor(dbUtils, mDetailSeries,
							mDetailSubset);
					if(isFaved){
						btn_collect.setImageResource(R.mipmap.collect_p);
					}else{
						btn_collect.setImageResource(R.mipmap.collect_n);
					}
					mPlayUrl = filmDetail.playurl;
					if (filmDetail.vods != null && filmDetail.vods.size() > 0) {
						PlayUrlInfo urlInfo = Tools.getPlayUrl(filmDetail.vods);
						if (urlInfo != null && urlInfo.playurl != null) {
							mPlayUrl = urlInfo.playurl;
						}
					}
					if (!TextUtils.isEmpty(mPlayUrl)) {
						// The play URL is resolved with the fixed cid "600" and a final false,
						// unlike the true used in the single-item handler.
						mRealPlayUrl = Tools.getPlayUrl(getApplicationContext(),
								mPlayUrl, false, mDetailSubset.name, "600",
								Tools.getVideoIdFromUrl(mDetailSubset.related),
								false);
					}
					showFilmDetailFragment(filmDetail);
				}
				mPtrFrame.refreshComplete();
				scrollView.scrollTo(0, 20);
			} else {
				mPtrFrame.refreshComplete();
				ShowMessage.showToast(getApplicationContext(),
						getString(R.string.data_loading_error));
				return;
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable e,
				JSONObject errorResponse) {
			mPtrFrame.refreshComplete();
			ShowMessage.showToast(getApplicationContext(),
					getString(R.string.data_loading_error));
		}

		@Override
		public void onFinish() {
			MyProgressDialog.closeDialog();
		}
	};

	/**
	 * Parses the column into mDetailVariety, fills the header, then requests the issue list from
	 * the column's sonlist URL.
	 */
	private AsyncHttpResponseHandler varietyColumnResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			if (response != null) {
				try {
					mDetailVariety = new VarietyDO(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The header is filled only when both the column and the asset exist.
				if (mDetailVariety != null && mAssetData != null) {
					showVarietyDetail(mDetailVariety);
				}
				if (mDetailVariety != null
						&& !StringUtils.isEmpty(mDetailVariety.sonlist)) {
					// 拉取期数
					getVarietySonArtList(mDetailVariety.sonlist);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			mPtrFrame.refreshComplete();
			ShowMessage.showToast(getApplicationContext(),
					getString(R.string.data_loading_error));
		}

		@Override
		public void onFinish() {
		}
	};
	/**
	 * The response is an array of arrays, and each inner array becomes one issue group.
	 */
	AsyncHttpResponseHandler varietySonArtResponseHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(int statusCode, JSONArray response) {
			if (response != null && response.length() > 0) {
				mVarieyList = new ArrayList<List<SonListDO>>();
				for (int i = 0; i < response.length(); i++) {
					List<SonListDO> sonListDOs = new ArrayList<SonListDO>();
					// A parse error stops that group early but keeps the entries read before it,
					// and the group is still added.
					try {
						JSONArray jsonArray = response.getJSONArray(i);
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject jsonObject = jsonArray.getJSONObject(j);
							SonListDO sonListDO = new SonListDO(jsonObject);
							sonListDOs.add(sonListDO);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mVarieyList.add(sonListDOs);
				}
			}
			if (mVarieyList != null && mVarieyList.size() > 0) {
				showVarieyDetailFragment(mVarieyList);
				// With no selection, the first issue of the first group is requested and its id
				// stored. An existing selection is requested through the vodinfo id endpoint.
				if (StringUtils.isEmpty(mSelectId)) {
					if (mVarieyList.get(0).size() > 0) {
						SonListDO firstObj = mVarieyList.get(0).get(0);
						if (firstObj != null) {
							getVideoInfo(firstObj.info);
							mSelectId = firstObj.id;
						}
					}
				} else {
					String infoUrl = "http://clientapi.vodservice.example/Phone/vodinfo/id/" + mSelectId;
					getVideoInfo(infoUrl);
				}
			} else {
				ShowMessage.showToast(getApplicationContext(),
						getString(R.string.data_loading_error));
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable e,
				JSONObject errorResponse) {
			mPtrFrame.refreshComplete();
			ShowMessage.showToast(getApplicationContext(),
					getString(R.string.data_loading_error));
		}

		@Override
		public void onFinish() {
		}
	};
}
