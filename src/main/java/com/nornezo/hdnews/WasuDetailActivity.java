/*
 * Shows the detail screen for one video title: it reads a category and an asset from the launching
 * intent, fetches detail JSON over HTTP, fills the header views and swaps a detail fragment into
 * R.id.frameDetail. There are two request chains. Category id "37" goes from column info to the
 * sub-list of episodes and then to one episode's vodinfo; any other category requests one film or
 * series detail, and a series then fetches one episode. The fields mAssetData, mSelectId,
 * mDetailSeries, mDetailSubset, mPlayUrl and mRealPlayUrl carry state between the response
 * handlers, the fragment's click listener and the play, download and favourite buttons.
 * Pull-to-refresh simply reruns initData.
 */
package com.nornezo.hdnews;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.activitys.VarietyDownloadActivity;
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
import com.nornezo.hdnews.service.DownloadService;
import com.nornezo.hdnews.utils.StatisticsTools;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.PlayUrlInfo;
import com.nornezo.models.datas.SonListDO;
import com.nornezo.models.datas.SonObjectListDO;
import com.nornezo.models.datas.VarietyDO;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.DownloadStoreDO;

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
 * One onClick dispatches the back, play, download, shrink and favourite taps by comparing view
 * identity, so each of those views must be assigned in initView before it is clicked.
 */
public class WasuDetailActivity extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = "WasuDetailActivity";
	/**电影、电视剧详情页面*/
	
	TextView tvName, tvContent;
	private SimpleDraweeView iv_bofangyuan_logo_detail;
	Button btnPlay, btnDownload, btnBack;
	Button btnShrink;
	/**
	 * The description is collapsed to this many lines; the shrink button is shown only when the
	 * laid-out text reports more lines than this.
	 */
	private static final int VIDEO_CONTENT_DESC_MAX_LINE = 2;
	/**
	 * Tag value meaning the description is collapsed, so the next tap expands it;
	 * SHRINK_DOWN_STATE means expanded, so the next tap collapses it.
	 */
	private static final int SHRINK_UP_STATE = 1;
	private static final int SHRINK_DOWN_STATE = 2;
	// 详情
	SimpleDraweeView img;
	TextView tv_title;
	View viewShowTop;
	TextView tv_actor;
	TextView tv_type;
	/**栏目详情*/
	private VarietyDO mDetailVariety;
	/**栏目子集列表*/
	private List<List<SonListDO>> mVarieyList;
	ImageView btn_collect;

	private String downloadPath;

	private PopupWindow popupWindow;
	private LinearLayout layout_update,layout_actor;
	private TextView tv_update;
	ScrollView scrollView;

	/**
	 * Fragment currently placed in R.id.frameDetail. It starts as an EmptyFragment from initView
	 * and is later replaced by a film, TV or variety fragment; onEpisode and onVariety call
	 * setSelectId on whichever one is current.
	 */
	BaseFragment mDetailFrag;
	FragmentTransaction mFragmentTransaction;
	FragmentManager mFragmentManager;

	private VodDetailInfo mDetailSeries = null;
	/**
	 * The single film or the currently loaded episode. Play and download treat null as still
	 * loading, and the episode callbacks clear it before a new request.
	 */
	private VodDetailInfo mDetailSubset = null;
	// 上个页面传递过来的栏目信息，如“电影”
	private CategoryDO mCategoryType = null;
	// 上个页面传递过来的资源的信息，如“激荡十年，水木年华”
	private AssetItem mAssetData = null;
	/**
	 * Built by Tools.getPlayUrl from the chosen play URL; toPlay may replace it with a local file
	 * path and refuses to start the player while it is null.
	 */
	private String mRealPlayUrl = null;
	private String mDownloadUrl = null;
	/**
	 * Selected episode id. An empty value means none is picked, and the response handlers then
	 * fall back to the first episode and store its id here.
	 */
	private String mSelectId = "";
	/**
	 * Set before getVideoInfo when the user picks an episode or a related item, so that
	 * videoInfoResponseHandler starts playback on arrival and then clears it.
	 */
	private boolean onEpisode = false;
	/**
	 * isFaved mirrors the favourite state read from the database and decides which collect icon is
	 * shown.
	 */
	private boolean isFaved = false, isDownloaded = false;
	private DbUtils dbUtils = null;
	private String mPlayUrl;
	
	/**下拉刷新组件*/
	PtrClassicFrameLayout mPtrFrame;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wasu_detail);
		dbUtils = DataBaseHelper.getInstance(this);
		downloadPath = SharedPreferencesUtils.getInstance(this).get("DOWNLOAD_PATH");
		// A stored "1" arms isStopTime, so the tips popup is shown after the next episode request
		// finishes; showStopTime writes "0" back, which shows it once per arming.
		if("1".equals(SharedPreferencesUtils.getInstance(this).get("stop_time"))){
			isStopTime=true;
		}
		StatisticsTools.sendPgy(this);
		
		if (getIntent().hasExtra("mSelectId")) {
			mSelectId = getIntent().getStringExtra("mSelectId");
		}
		// 因为频道求好界面存在一个从网页跳转过来的实例， 数据不完整，要另外处理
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

		// Falls back to the default category when none was passed, or when the passed one has
		// neither cid nor name, so initData can always read mCategoryType.cid.
		if (mCategoryType == null) {
			initCategoryType();
		} else if (mCategoryType.cid == null && mCategoryType.name == null) {
			initCategoryType();
		}
		 // initView must run first: the request handlers use mPtrFrame, btn_collect, scrollView
		 // and mFragmentManager, which are only assigned there.
		 initView();
		 initData();
	}

	/**
	 * Clears both the preference and the flag before showing anything. The popup is full screen
	 * and focusable, is closed by its OK text or an outside touch, and is anchored at the bottom
	 * over tvName.
	 */
	private void showStopTime() {
		SharedPreferencesUtils.getInstance(MyApplication.mContext).put("stop_time","0");
		isStopTime=false;
		popupWindow=new PopupWindow();
		View view = LayoutInflater.from(this).inflate(R.layout.proteced_tips, null);
		TextView ok=(TextView)view.findViewById(R.id.tv_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
		popupWindow.setContentView(view);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
		popupWindow.setOutsideTouchable(true);
		// Outside-touch dismissal on PopupWindow depends on a background drawable being set, even
		// an empty one.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.popwin_updown_anim);
		popupWindow.showAtLocation(tvName, Gravity.BOTTOM, 0, 0);

	}

	/**
	 * Default category used when the intent carries none. Its cid "600" is not "37", so initData
	 * takes the single film or series request path for it.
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
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Requires mAssetData to be non-null. For category "37" the URL is info, or column_url when
	 * info is empty, and it is requested only if it contains the column-info path; any other
	 * category requests mAssetData.info directly.
	 */
	private void initData() {
		if(mCategoryType.cid.equals("37")){
			String url = mAssetData.info;
			if(TextUtils.isEmpty(url)){
				url = mAssetData.column_url;
			}
			// A URL without the column-info path prefix sends no request at all.
			if(!StringUtils.isEmpty(url) && url.contains("http://clientapi.vendor.example/Phone/columninfo/id/")){
				getVarietyColumnList(url);
			}
		}else{
			getFilmVideoInfo(mAssetData.info);
		}
	}
	
	/**获取栏目 列表里面的 栏目信息*/
	private void getVarietyColumnList(String url){
		RequestParams params = new RequestParams();
		HttpDataClient.get(url, params, varietyColumnResponseHandler);
	}
	/**获取栏目 列表里面的 栏目信息*/
	private AsyncHttpResponseHandler varietyColumnResponseHandler = new JsonHttpResponseHandler(){

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			if(null != response){
				try {
					mDetailVariety = new VarietyDO(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//栏目里面数据不为空
				if(mDetailVariety != null && mAssetData != null){
					showVarietyDetail(mDetailVariety);
				}
				//获取子集
				if(mDetailVariety != null && !StringUtils.isEmpty(mDetailVariety.sonlist)){
					getVarietySonArtList(mDetailVariety.sonlist);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			mPtrFrame.refreshComplete();
			ShowMessage.showToast(getApplicationContext(),getString(R.string.data_loading_error));
		}

		@Override
		public void onFinish() {
		}
	};
	
	/**获取子集列表*/
	private void getVarietySonArtList(String url){
		RequestParams params = new RequestParams();
		HttpDataClient.get(url, params, varietySonArtResponseHandler);
	}

	/**获取子集列表*/
	AsyncHttpResponseHandler varietySonArtResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(int statusCode, JSONArray response) {
			if (null != response && response.length() > 0) {
				//存放集数列表
				mVarieyList = new ArrayList<List<SonListDO>>();
				for (int i = 0; i < response.length(); i++) {
					//每一行存放的集数
					List<SonListDO> sonListDOs = new ArrayList<SonListDO>();
					try {
						JSONArray json = response.getJSONArray(i);
						for(int j = 0; j<json.length();j++){
							JSONObject jsonObject = json.getJSONObject(j);
							SonListDO sonListDO = new SonListDO(jsonObject);
							sonListDOs.add(sonListDO);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					//每行放到总的列表中
					mVarieyList.add(sonListDOs);
				}
			}
			// With at least one row, the variety fragment is shown and an episode is loaded: with
			// no selection it is the first item of the first row, via its info URL, and that
			// item's id becomes mSelectId; otherwise a vodinfo URL is built from mSelectId.
			if (mVarieyList != null &&  mVarieyList.size() > 0) {
				//显示栏目详情
				showVarieyDetailFragment(mVarieyList);
				if (StringUtils.isEmpty(mSelectId)) {
					if ((mVarieyList.get(0)).size() > 0) {
						SonListDO firstObj = (mVarieyList.get(0)).get(0);
						if (firstObj != null) {
							getVideoInfo(firstObj.info);
							mSelectId = firstObj.id;
						}
					}
				} else {
					// 查看子集的详情同底部选集的接口是一样的
					String infoUrl = "http://clientapi.vendor.example/Phone/vodinfo/id/" + mSelectId;
					getVideoInfo(infoUrl);
				}
			}else{
				ShowMessage.showToast(getApplicationContext(),getString(R.string.data_loading_error));
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable e,
				JSONObject errorResponse) {
			mPtrFrame.refreshComplete();
			ShowMessage.showToast(getApplicationContext(),getString(R.string.data_loading_error));
		}

		@Override
		public void onFinish() {
		}
	};
	
	/**获取资源视频详情*/
	private void getFilmVideoInfo(String url) {
		RequestParams params = new RequestParams();
		HttpDataClient.get(url, params, filmVideoInfoResponseHandler);
	}

	/**
	 * Drives the non-variety path and owns the progress dialog, which is opened in onStart and
	 * closed in onFinish, so it closes on both success and failure.
	 */
	AsyncHttpResponseHandler filmVideoInfoResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			MyProgressDialog.display(WasuDetailActivity.this);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			if(null != response && response.length() > 0){
				String datatime = null;
				// Only an exact "Date" header name matches; without one, datatime stays null and
				// is passed to VodDetailInfo as null.
				for(Header header : headers){
					if("Date".equals(header.getName())){
						datatime = header.getValue();
						break;
					}
				}
				VodDetailInfo filmDetail = null;
				try {
					if(mAssetData != null){
						int totalCount = 0;
						if(!StringUtils.isEmpty(mAssetData.total_count)){
							try{
								totalCount = Integer.parseInt(mAssetData.total_count);
							}catch(NumberFormatException e){
							}
							if(mAssetData.dramadata != null && mAssetData.dramadata.size() > 0
									&& mAssetData.dramadata.size() != totalCount){
							}
						}
					}
					filmDetail = new VodDetailInfo(response, datatime, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Non-empty dramadatas means a series: it is kept in mDetailSeries, the TV
				// fragment is shown and one episode is fetched. Otherwise the response itself is
				// the playable item.
				if (filmDetail != null) {
					//显示电影电视剧的详情
					showTVDetail(filmDetail);
					// when detail info contains detail items, it belongs to a
					// TV series

					if (filmDetail.dramadatas != null
							&& filmDetail.dramadatas.size() > 0) {
						// The first episode is the default, but an existing mSelectId wins; with
						// none, the first episode's id is stored so later screens see the same
						// selection.
						String id = filmDetail.dramadatas.get(0).episodeid;
						if (mSelectId != null && mSelectId.length() > 0) {
							id = mSelectId;
						} else {
							mSelectId = id;
						}
						mDetailSeries = filmDetail;
						showTvDetailFragment(mDetailSeries);
						getVideoInfo(id);
					} else {// Single entity, no need to show Intro fragment
						mDetailSubset = filmDetail;
						isFaved = AssertUtils.isFavor(dbUtils, mDetailSubset);
						if (isFaved) {
							btn_collect.setImageResource(R.mipmap.collect_p);
						} else {
							btn_collect.setImageResource(R.mipmap.collect_n);
						}

						mPlayUrl = filmDetail.playurl;
						if (filmDetail.vods != null
								&& filmDetail.vods.size() > 0) {
							PlayUrlInfo urlInfo = Tools
									.getPlayUrl(filmDetail.vods);
							if (urlInfo != null && urlInfo.playurl != null) {
								mPlayUrl = urlInfo.playurl;
							}
						}
						if (!TextUtils.isEmpty(mPlayUrl)) {
							mRealPlayUrl = Tools.getPlayUrl(
									getApplicationContext(), mPlayUrl, false,
									mDetailSubset.name, "600",
									Tools.getVideoIdFromUrl(mDetailSubset.related), false);
						}
						//显示电影的详情
						showFilmDetailFragment(filmDetail);
					}
					mPtrFrame.refreshComplete();
					scrollView.scrollTo(0, 20);
				}else{
					mPtrFrame.refreshComplete();
					ShowMessage.showToast(getApplicationContext(),getString(R.string.data_loading_error));
				}
			}else{
				mPtrFrame.refreshComplete();
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable e,
				JSONObject errorResponse) {
			mPtrFrame.refreshComplete();
			ShowMessage.showToast(getApplicationContext(),getString(R.string.data_loading_error));
		}

		@Override
		public void onFinish() {
			MyProgressDialog.closeDialog();
		}
	};

	/**
	 * Callbacks given to every detail fragment through setRelatedClickListener; each ends by
	 * issuing a new request, so the screen updates only when that response arrives.
	 */
	OnRelatedClickListener mDataListener = new OnRelatedClickListener() {

		@Override
		public void onAdClick(boolean isToOtherPage) {
			
		}

		@Override
		public void onRelated(AssetItem item) {
			// A related title starts with no episode picked, so a series opens its own first one.
			mPlayUrl = "";
			mSelectId = "";
			mDetailSubset = null;
			mDetailSeries = null;
			String url = item.info;// related
			mAssetData = item;
			// when click the similar movie in the detail movie page, the type of the movie must be  MOVIE_TYPE or  TV_TYPE.
			if (mCategoryType.cid.equals("37")) {
				// when the type of the click page is variety, then use it as episode click // variety onlyplay true
				onEpisode = true;
				getVideoInfo(url);
			}else{
				getFilmVideoInfo(url);
			}
		}

		@Override
		public void onEpisode(String videoId) {
			// Clearing mDetailSubset makes play and download report loading until the new
			// episode's response replaces it.
			mDetailSubset = null;
			mPlayUrl = "";
			if (mAssetData != null) {
				mAssetData.episode_select = videoId;
			}
			mSelectId = videoId;
			onEpisode = true;
			mDetailFrag.setSelectId(videoId);
			getVideoInfo(videoId);
		}

		@Override
		public void onVariety(String url, String videoId) {
			onEpisode = true;
			// When no id is given, it is derived from the URL, so getVideoInfo receives a bare id
			// and prefixes the vodinfo path.
			if(StringUtils.isEmpty(videoId)){
				videoId = Tools.getVideoIdFromUrl(url);
			}
			mSelectId = videoId;
			if (mAssetData != null) {
				mAssetData.episode_select = videoId;
			}
			mDetailFrag.setSelectId(mSelectId);
			getVideoInfo(mSelectId);
		}

		@Override
		public void updateDownloadState() {
			
		}
	};
	
	/**
	 * Armed in onCreate from the stop_time preference and consumed by showStopTime from the
	 * episode handler's onFinish.
	 */
	boolean isStopTime = false;
	/**获取资源视频详情*/
	private void getVideoInfo(String url) {
		if(!url.startsWith("http://")){
			 url = "http://clientapi.vendor.example/Phone/vodinfo/id/" + url;
		}
		RequestParams params = new RequestParams();
		HttpDataClient.get(url, params, videoInfoResponseHandler);
	}

	/**
	 * Replaces mDetailSubset with the episode's detail, refreshes the favourite icon and rebuilds
	 * mRealPlayUrl using the current category id. When onEpisode is set, playback starts at once.
	 */
	AsyncHttpResponseHandler videoInfoResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			if(null != response && response.length() > 0){
				String datatime = null;
				for(Header header : headers){
					if("Date".equals(header.getName())){
						datatime = header.getValue();
						break;
					}
				}
				try {
					// If parsing throws, mDetailSubset keeps its previous value, which is null
					// after an episode pick because onEpisode cleared it.
					mDetailSubset = new VodDetailInfo(response, datatime, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (mDetailSubset != null) {

					isFaved = AssertUtils.isFavor(dbUtils, mDetailSubset);
					if (isFaved) {
						btn_collect.setImageResource(R.mipmap.collect_p);
					} else {
						btn_collect.setImageResource(R.mipmap.collect_n);
					}
					String videoId = Tools.getVideoIdFromUrl(mDetailSubset.related);
					String playUrl = mDetailSubset.playurl;
					if (mDetailSubset.vods != null
							&& mDetailSubset.vods.size() > 0) {
						PlayUrlInfo playUrlInfo = Tools
								.getPlayUrl(mDetailSubset.vods);
						if (playUrlInfo != null
								&& playUrlInfo.playurl != null) {
							playUrl = playUrlInfo.playurl;
						}
					}
					if (playUrl != null) {
						mRealPlayUrl = Tools.getPlayUrl(getApplicationContext()
								, playUrl, false, mDetailSubset.name, mCategoryType.cid, videoId, true);
					}
					if (onEpisode) {
						toPlay();
						onEpisode = false;
					}
					mPtrFrame.refreshComplete();
				}else{
					ShowMessage.showToast(getApplicationContext(),getString(R.string.data_loading_error));
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable e,
				JSONObject errorResponse) {
			mPtrFrame.refreshComplete();
			ShowMessage.showToast(getApplicationContext(),getString(R.string.data_loading_error));
		}

		@Override
		public void onFinish() {
			// onFinish runs after both success and failure, so an armed tips popup is shown either
			// way.
			if(isStopTime){
				showStopTime();
			}
		}
	};

	/**
	 * Reuses an existing FilmDetailFragment through setData and only creates one otherwise.
	 * Writing episode_select first hands the selection to the fragment through mAssetData.
	 */
	private void showFilmDetailFragment(VodDetailInfo detailData) {

		if (detailData instanceof VodDetailInfo) {
			if (!TextUtils.isEmpty(mSelectId)) {
				mAssetData.episode_select = mSelectId;
			}
			// If there is already an intro/episode fragment, then we refresh
			// its data
			if (mDetailFrag != null && mDetailFrag instanceof FilmDetailFragment) {
				mDetailFrag.setData(mCategoryType, mAssetData, detailData,
						mSelectId, true);
			} else {// Otherwise create a new fragment to store the coming data
				mDetailFrag = FilmDetailFragment.newInstance(mCategoryType,
						mAssetData, detailData, mSelectId);
			}
		}
		// The listener is attached again on every call, so a newly created fragment also reports
		// clicks; the frame is then replaced with the current fragment.
		mDetailFrag.setRelatedClickListener(mDataListener);
		showDetailFrame();
	}
	
	/**
	 * Always creates a new fragment; a null list passes a null SonObjectListDO to it.
	 */
	private void showVarieyDetailFragment(List<List<SonListDO>> objList) {
		SonObjectListDO sonList = null;
		if(objList != null){
			sonList = new SonObjectListDO();
			sonList.datas = objList;
		}
		if (!TextUtils.isEmpty(mSelectId)) {
			mAssetData.episode_select = mSelectId;
		}
		mDetailFrag = VarietyDetaiLFragment.newInstance(mAssetData, sonList,mSelectId);
		mDetailFrag.setRelatedClickListener(mDataListener);
		showDetailFrame();
	}
	
	private void showTvDetailFragment(VodDetailInfo detailData) {

		if (detailData instanceof VodDetailInfo) {
			if (!TextUtils.isEmpty(mSelectId)) {
				mAssetData.episode_select = mSelectId;
			}
			// If there is already an intro/episode fragment, then we refresh
			// its data
			if (mDetailFrag != null && mDetailFrag instanceof TVDetailFragment) {
				mDetailFrag.setData(mCategoryType, mAssetData, detailData,
						mSelectId, true);
			} else {// Otherwise create a new fragment to store the coming data
				mDetailFrag = TVDetailFragment.newInstance(mCategoryType,
						mAssetData, detailData, mSelectId);
			}
		}
		mDetailFrag.setRelatedClickListener(mDataListener);
		showDetailFrame();
	}

	/**
	 * Responses can arrive after the activity state is saved, so commitAllowingStateLoss is used.
	 * Any exception is swallowed, which leaves the previous fragment on screen.
	 */
	private void showDetailFrame() {
		try {
			mFragmentTransaction = mFragmentManager.beginTransaction();
			mFragmentTransaction.replace(R.id.frameDetail, mDetailFrag);
			mFragmentTransaction.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			//提交时句柄异常抓取
		} catch (Exception e) {
			//提交时句柄异常抓取
		}
	}

	/**
	 * Looks up a download record whose cid is the current video id. If that record is marked
	 * finished and its file exists, the local path replaces the streaming URL. The player receives
	 * only sid and the asset item.
	 */
	private void toPlay() {
		// movie, TV drama, VarietyItem
		String id = AssertUtils.getVideoId(mAssetData, mDetailSeries,
				mDetailSubset);
		try {
			// Playing a video that has been downloaded before
			DownloadStoreDO storeDO = dbUtils.findFirst(Selector
					.from(DownloadStoreDO.class).where("cid", "=", id));
			if (storeDO != null && storeDO.process.equals("下载已完成")
					&& FileUtil.isFileExist(storeDO.path)) {
				mRealPlayUrl = storeDO.path;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		// All three values must be loaded; before the episode response arrives, a tap only shows a
		// wait toast.
		if (mRealPlayUrl != null && mDetailSubset != null && mDetailSubset.name != null) {
			Intent intent = new Intent(WasuDetailActivity.this, WasuDetailPlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("sid", mSelectId);
			bundle.putSerializable("DETAIL", mAssetData);
			intent.putExtras(bundle);
			startActivity(intent);
			
		} else {
			ShowMessage.showToast(getApplicationContext(), "请耐心等待，加载资源");
		}
	}
	
	private void showTVDetail(VodDetailInfo filmDetail) {
		// Makes the top view focusable and gives it focus.
		viewShowTop.setFocusable(true);
		viewShowTop.setFocusableInTouchMode(true);
		viewShowTop.requestFocus();
		if (!StringUtils.isEmpty(filmDetail.name)) {
			tv_title.setText(filmDetail.name);
		}
		if (!StringUtils.isEmpty(filmDetail.type)) {
			tv_type.setText(filmDetail.type);
		}
		//显示电影 电视时的主演部分，隐藏更新部分
		layout_actor.setVisibility(View.VISIBLE);
		layout_update.setVisibility(View.GONE);
		
		if (!StringUtils.isEmpty(filmDetail.actor)) {
			tv_actor.setText(filmDetail.actor);
		}
		// The intro picture is preferred, with pic used as the fallback; when both are empty the
		// image is left unchanged.
		if (!StringUtils.isEmpty(filmDetail.intropic)) {
			img.setImageURI(Uri.parse(filmDetail.intropic));
		} else if (!StringUtils.isEmpty(filmDetail.pic)) {
			img.setImageURI(Uri.parse(filmDetail.pic));
		}
		tvContent.setText(filmDetail.desc);
		// Posted so the line count is read after the new text is laid out; the tag it sets is what
		// onClick needs before the shrink button does anything.
		tvContent.post(new Runnable() {
			@Override
			public void run() {
				if (tvContent.getLineCount() > VIDEO_CONTENT_DESC_MAX_LINE) {
					btnShrink.setTag(SHRINK_UP_STATE);
					btnShrink.setVisibility(View.VISIBLE);
				}else {
					btnShrink.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Runs only when both the column and the asset exist. It shows the update row instead of the
	 * actor row, and the update text is updatetime plus a suffix, for example "12" becomes "12期".
	 */
	private void showVarietyDetail(VarietyDO varietyDO) {
		viewShowTop.setFocusable(true);
		viewShowTop.setFocusableInTouchMode(true);
		viewShowTop.requestFocus();
		if (varietyDO != null && mAssetData != null) {
			if (mAssetData.intropic != null) {
				img.setImageURI(Uri.parse(mAssetData.intropic));
			} else {
				img.setImageURI(Uri.parse(mAssetData.pic));
			}

			tv_title.setText(varietyDO.name);
			layout_update.setVisibility(View.VISIBLE);
			layout_actor.setVisibility(View.GONE);
			
			tv_update.setText(mAssetData.updatetime+"期");
			if (varietyDO.typestr != null) {
				tv_type.setText(varietyDO.typestr);
			}
			if (varietyDO.desc != null) {
				tvContent.setText(varietyDO.desc);
			}
			
			tvContent.post(new Runnable() {
				@Override
				public void run() {
					if (tvContent.getLineCount() > VIDEO_CONTENT_DESC_MAX_LINE) {
						btnShrink.setTag(SHRINK_UP_STATE);
						btnShrink.setVisibility(View.VISIBLE);
					}else {
						btnShrink.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Binds the views, sets a fixed source-logo image, configures pull-to-refresh and places an
	 * EmptyFragment, so the frame already holds a fragment before any data arrives.
	 */
	private void initView() {
		tvName = (TextView) findViewById(R.id.tv_name);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		viewShowTop = findViewById(R.id.view_show_top);
		scrollView = (ScrollView) findViewById(R.id.detail_scroll_view);
		layout_update =  (LinearLayout) findViewById(R.id.layout_update);
		layout_actor =  (LinearLayout) findViewById(R.id.layout_actor);

		// detail banner
		
		iv_bofangyuan_logo_detail = (SimpleDraweeView) findViewById(R.id.iv_bofangyuan_logo_detail);
		iv_bofangyuan_logo_detail.setImageURI(Uri.parse("http://static.vendor.example/portal/mobile/images/agg/source_logo.png"));
		img = (SimpleDraweeView) findViewById(R.id.imgv_pic_tv);

		tv_actor = (TextView) findViewById(R.id.tv_actor_content_tv);
		tv_type = (TextView) findViewById(R.id.tv_type_content_tv);
		tv_update = (TextView) findViewById(R.id.tv_update);
		tv_title = (TextView) findViewById(R.id.tv_title_tv);
		btn_collect = (ImageView) findViewById(R.id.iv_collect);
		btn_collect.setOnClickListener(this);
		// line detail begin

		btnPlay = (Button) findViewById(R.id.btnPlay_tv);
		btnPlay.setOnClickListener(this);
		btnDownload = (Button) findViewById(R.id.btnDown_tv);
		btnDownload.setOnClickListener(this);
		// line detail end
		
		tvName.setText("详情");
		tvContent = (TextView) findViewById(R.id.tv_content);
		tvContent.setMaxLines(VIDEO_CONTENT_DESC_MAX_LINE);
		btnShrink = (Button) findViewById(R.id.btn_shrink);
		btnShrink.setOnClickListener(this);
		
		
		/**
		 * 设置下拉刷新控件
		 */
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_wasu_detail);
		// A pull that passes checkCanDoRefresh calls initData, which repeats the full first load
		// for the current category and asset.
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				initData();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});
		// 阻尼系数
		mPtrFrame.setResistance(1.7f);
		// 触发刷新时移动的位置比例
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		// 回弹延时
		mPtrFrame.setDurationToClose(200);
		// 头部回弹时间
		mPtrFrame.setDurationToCloseHeader(1000);
		// With this off, the refresh starts when the header is released rather than as soon as the
		// threshold is passed.
		mPtrFrame.setPullToRefresh(false);
		// 刷新是保持头部
		mPtrFrame.setKeepHeaderWhenRefresh(true);
		
		mPtrFrame.disableWhenHorizontalMove(true);
		
		mFragmentManager = this.getSupportFragmentManager();
		mDetailFrag = EmptyFragment.newInstance();
		mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragmentTransaction.replace(R.id.frameDetail, mDetailFrag);
		mFragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			this.finish();
		}else if(v == btnPlay){
			toPlay();
		}else if(v == btnDownload){
			toDownload();
		}else if(v == btnShrink){
			// A null tag means no description has been measured yet. Otherwise the tag flips
			// between collapsed (2 lines) and expanded (Integer.MAX_VALUE lines), and the
			// background selector flips with it.
			if(v.getTag() == null){
				ShowMessage.showToast(this, "正在加载数据，请稍后");
			}else{
				int state = (Integer) v.getTag();
				if(state == SHRINK_UP_STATE){
					tvContent.setMaxLines(Integer.MAX_VALUE);
					tvContent.requestLayout();
					btnShrink.setTag(SHRINK_DOWN_STATE);
					btnShrink.setBackgroundResource(R.drawable.btn_shrink_up_selector);
				}else{
					tvContent.setMaxLines(VIDEO_CONTENT_DESC_MAX_LINE);
					tvContent.requestLayout();
					btnShrink.setTag(SHRINK_UP_STATE);
					btnShrink.setBackgroundResource(R.drawable.btn_shrink_down_selector);
				}
			}
		}else if(v == btn_collect){
			toCollect();
		}
	}

	/**
	 * Requires a loaded mDetailSubset, a network connection and StorageUtil reporting at least 200
	 * available. A single title is queued directly, while a series opens the TV download page.
	 */
	private void toDownload() {
		if(mDetailSubset == null){
			ShowMessage.showToast(this, "正在加载数据，请稍后");
		}else{
			
			isDownloaded = AssertUtils.isDownloaded(dbUtils, mAssetData,
					mDetailSeries, mDetailSubset);
			// 判断网络情况和剩余存储空间
			if (!TANetWorkUtil.isNetworkConnected(this)) {
				ShowMessage.TostMsg(this, getString(R.string.data_loading_error));
				return;
			} else {
				if (StorageUtil.getAvailableStoreValue() < 200) {
					ShowMessage.TostMsg(this, "磁盘空间不足。");
					return;
				}
			}
		
			// when JSON data does NOT contain the "items" , it means single entity 
			if (mDetailSeries == null) {
				if (isDownloaded) {
					ShowMessage.showToast(this, "该视频已下载");
				} else {
					// Nothing is queued without mPlayUrl. The record is added by cid, but a
					// download starts only when no record is already marked in progress. In that
					// case the record is marked, given the URL, the service is started and
					// FileDownloader is given the built URL.
					if (!TextUtils.isEmpty(mPlayUrl)) {
						String cid = Tools.getVideoIdFromUrl(mDetailSubset.related);
						
						if(cid != null && !cid.equals("")){
							AssertUtils.addDownload(this, dbUtils, cid, mDetailSubset.name, mDetailSubset.pic, "", "", "");
						}
						try {
							DownloadStoreDO storeDO = dbUtils
									.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "正在下载"));
							if (storeDO == null) {
								storeDO = AssertUtils.getStoreDO(dbUtils, cid);
								if (storeDO != null) {
									storeDO.process = "正在下载";
									storeDO.url = mPlayUrl;
									dbUtils.saveOrUpdate(storeDO);
								}

								Intent intent = new Intent(this, DownloadService.class);
								startService(intent);
								if(cid != null && !cid.equals("")){
									mDownloadUrl = Tools.getPlayUrl(this, mPlayUrl, false, mDetailSubset.name, "", cid,
											true);
									FileDownloader.start(mDownloadUrl);
								}
							}
						} catch (DbException e) {
							e.printStackTrace();
						}

						// This toast is shown whenever mPlayUrl is non-empty, whether or not a
						// download was started just now.
						ShowMessage.showToast(this, "已添加到下载队列");
					}
				}
			}else{
				showTvDownload();
			}
			
			// 如果是栏目，则进入到单独的下载逻辑页面
			if(mCategoryType.cid.equals("37")){
				showVarietyDownload();
			}
		}
		
	}
	
	/**跳转到电视剧下载页面*/
	private void showTvDownload(){
		Bundle bd = new Bundle();
		bd.putSerializable("CATEGORY", mCategoryType);
		bd.putSerializable("DATA", mDetailSeries);
		String videoId = null;
		if(!StringUtils.isEmpty(mAssetData.column_url)){
			videoId = Tools.getVideoIdFromUrl(mAssetData.column_url);
		}
		if(StringUtils.isEmpty(videoId) && !StringUtils.isEmpty(mAssetData.info)){
			videoId = Tools.getVideoIdFromUrl(mAssetData.info);
		}
		if(!TextUtils.isEmpty(videoId)){
			bd.putString("pid", videoId);
		}
		Intent intent = new Intent(this, TvDownloadActivity.class);
		intent.putExtras(bd);
		startActivity(intent);
	}
	
	/**跳转到栏目下载页面*/
	private void showVarietyDownload(){
		if(mDetailSubset != null){
			Bundle bundle = new Bundle();
			String name = mAssetData.title;
			if(name == null || "".equals(name)){
				name = mDetailSubset.name;
			}
			bundle.putString("name", name);
			String videoId = null;
			if(!StringUtils.isEmpty(mAssetData.column_url)){
				videoId = Tools.getVideoIdFromUrl(mAssetData.column_url);
			}
			if(StringUtils.isEmpty(videoId) && !StringUtils.isEmpty(mAssetData.info)){
				videoId = Tools.getVideoIdFromUrl(mAssetData.info);
			}
			if(!TextUtils.isEmpty(videoId)){
				bundle.putString("pid", videoId);
			}
			bundle.putString("pic", mAssetData.pic);
			bundle.putSerializable("CATEGORY", mCategoryType);
			bundle.putSerializable("URL_VIDEO_LIST", (Serializable)mVarieyList);

			Intent intent = new Intent(this,VarietyDownloadActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}else{
			ShowMessage.showToast(this, "正在获取内容，请稍后");
		}
	}

	/**
	 * 收藏点击逻辑
	 */
	private void toCollect() {
		isFaved = AssertUtils.addFav(dbUtils, isFaved, mCategoryType,"0", mDetailSeries, mDetailSubset, this);
		
		if (isFaved) {
			btn_collect.setImageResource(R.mipmap.collect_p);
		} else {
			btn_collect.setImageResource(R.mipmap.collect_n);
		}
	}
}
