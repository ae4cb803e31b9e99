/*
 * Half-screen popup that lists a series' episodes in pages of 20, either for picking one to play
 * or for queuing downloads. The constructor sizes the window, takes the episode list from the
 * asset or the series detail, and sets the status label. drawEpisodes then builds one range tab
 * per page and fills the grid with the page that holds the selected episode. Each page change
 * rebuilds the episode-id list in mSqlWhereStr, which updateDownload uses to mark cells as
 * downloaded or downloading. In download mode a grid click records the episode in the database
 * and, when nothing is downloading yet, fetches its detail so videoInfoResponseHandler can store
 * the play URL and start the file download; in play mode the click selects the episode and reports
 * it through mListener.
 */
package com.nornezo.hdnews.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.components.OnRelatedClickListener;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.ShowMessage;
import com.nornezo.common.utils.StorageUtil;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.common.utils.Tools;
import com.nornezo.hdnews.DownloadActivity;
import com.nornezo.hdnews.MyApplication;
import com.nornezo.hdnews.R;
import com.nornezo.hdnews.adapter.PopTvEpisodeAdapter;
import com.nornezo.hdnews.service.DownloadService;
import com.nornezo.models.datas.AssetDramaItem;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.PlayUrlInfo;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.DownloadStoreDO;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.wlf.filedownloader.FileDownloader;

public class PlayerTvSeriesPopWinodw extends PopupWindow {

	/**
	 * Episode detail parsed by videoInfoResponseHandler; replaced on each successful parse.
	 */
	private VodDetailInfo mDetailSubset = null;

	protected CategoryDO mCategoryType = null;

	protected AssetItem mAssetData = null;

	// 集数
	private int episodes = 0;
	// 标示是否是下载列表显示
	private boolean mIsDownload = false;

	/**
	 * Adapter for the page now shown; rebuilt on every page change and read by the grid click
	 * listener, so clicks act on the latest page.
	 */
	private PopTvEpisodeAdapter episodeAdapter = null;
	// 页数（总集数 / 20）
	private int count = 0;

	private int mScreenWidth = 0;

	protected OnRelatedClickListener mListener;

	Context mContext;

	/**
	 * context must be an Activity, since its window manager supplies the screen width used for the
	 * window size and position; the window takes half that width and the full height.
	 */
	public PlayerTvSeriesPopWinodw(final Context context, DbUtils dbUtils, boolean isDownload, int screenWidth,
								   CategoryDO type, AssetItem assetData,
								   VodDetailInfo detailSeries, OnRelatedClickListener listener){
		mIsDownload = isDownload;
		mDbUtils = dbUtils;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContextView = mInflater.inflate(R.layout.pop_player_tv_series, null);
		mContext = context;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.mScreenWidth = dm.widthPixels;
		setContentView(mContextView);
		setWidth(mScreenWidth/2);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();

		gvDetailSeries = (GridView) mContextView.findViewById(R.id.series_detail_episode_gridview);
		scroll_view = (HorizontalScrollView) mContextView.findViewById(R.id.scroll_view);
		layoutDetailSeries = (LinearLayout) mContextView.findViewById(R.id.series_detail_episode_range);

		pop_btn_close = (ImageButton) mContextView.findViewById(R.id.pop_btn_close);
		btn_to_download = (Button)  mContextView.findViewById(R.id.btn_to_download);
		btn_to_download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,DownloadActivity.class);
				context.startActivity(intent);
			}
		} );
		// The shortcut to the download list shows only in download mode; INVISIBLE keeps its
		// layout space.
		if (isDownload){ btn_to_download.setVisibility(View.VISIBLE);}else {
			btn_to_download.setVisibility(View.INVISIBLE);
		}
		pop_btn_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// showPopupWindow toggles, so from the open window this dismisses it.
				showPopupWindow(v);
			}
		});

		txt_update_series = (TextView) mContextView.findViewById(R.id.txt_update_series);

		mCategoryType = type;
		mAssetData = assetData;
		mDetailSeries = detailSeries;
		mListener = listener;

		// A non-empty episode list on the asset wins over the series detail; if neither has one,
		// mDramadata stays null and drawEpisodes draws nothing.
		if (mAssetData != null && mAssetData.dramadata != null && mAssetData.dramadata.size() > 0) {
			mDramadata = mAssetData.dramadata;
		} else if (mDetailSeries != null && mDetailSeries.dramadatas != null) {
			mDramadata = mDetailSeries.dramadatas;
		}

		if (mAssetData != null && !StringUtils.isEmpty(mAssetData.series)) {
			txt_update_series.setText(mAssetData.series);
		} else if (mAssetData != null) {
			// Without a series text, the list size is compared with total_count: 12 of 24 gives an
			// "updated to 12" text, 24 of 24 a "complete" text; an empty total_count counts as 0,
			// and a non-numeric one makes parseInt throw.
			int total_count = 0;
			if (!StringUtils.isEmpty(mAssetData.total_count)) {
				total_count = Integer.parseInt(mAssetData.total_count);
			}
			if (mDramadata != null && mDramadata.size() > 0) {
				if (mDramadata.size() != total_count) {
					txt_update_series.setText("更新至" + mDramadata.size() + "集");
				} else {
					txt_update_series.setText(mDramadata.size() + "集全");
				}
			}
		}

		drawEpisodes();
	}

	ImageButton pop_btn_close;
	// for series
	GridView gvDetailSeries;
	HorizontalScrollView scroll_view;
	LinearLayout layoutDetailSeries;
	TextView txt_update_series;
	Button btn_to_download;

	List<AssetDramaItem> mDramadata;

	DbUtils mDbUtils;

	View mContextView;	// popwindow的view
	LayoutInflater mInflater;

	/**
	 * Shows the window at x = half the screen width and y = 0, so it covers the right half; a call
	 * while it is showing dismisses it.
	 */
	public void showPopupWindow(View parent) {
		if (!isShowing()) {
			showAtLocation(parent, Gravity.NO_GRAVITY, mScreenWidth/2, 0);
		}else {
			dismiss();
		}
	}

	/**
	 * Needs mDramadata, mAssetData and the views set first, which the constructor does before
	 * calling it; clears and rebuilds the range tabs and the grid.
	 */
	private void drawEpisodes() {
		layoutDetailSeries.removeAllViews();
		if (mDramadata != null && mDramadata.size() > 0) {
			int selectIndex = 0;
			// 选中的episodeid
			if (null != mAssetData && !TextUtils.isEmpty(mAssetData.episode_select)) {
				// If the selected id is not found, selectIndex stays 0 and the first page is
				// shown.
				for (int i = 0; i < mDramadata.size(); i++) {
					if (StringUtils.isEquals(mDramadata.get(i).episodeid, mAssetData.episode_select)) {
						selectIndex = i;
						break;
					}
				}
			}
			// A missing asset is replaced by an empty one so episode_select can hold the default
			// selection.
			if (null == mAssetData) mAssetData = new  AssetItem();
			if (StringUtils.isEmpty(mAssetData.episode_select)) {		// 默认第1个episode选中
				mAssetData.episode_select = mDramadata.get(selectIndex).episodeid;
			}
			episodes = mDramadata.size();
			// Ceiling division: 45 episodes give 45 / 20 = 2, plus 1 for the remainder 5, so 3
			// tabs.
			count = episodes / 20;
			if (episodes % 20 > 0) {
				count++;
			}
			// 总集的范围
			if (mContext != null) {
				for (int i = 0; i < count; i++) {
						TextView txt = new TextView(mContext);
						// Only the tab of the page holding the selection starts highlighted;
						// selectIndex 27 is on page 1.
						if (i == (selectIndex / 20)) {
							txt.setTextColor(mContext.getResources().getColor(R.color.pop_tv_series_selected_color));
						} else {
							txt.setTextColor(mContext.getResources().getColor(R.color.pop_tv_series_normal_color));
						};
						txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

						int start = (i * 20);
						int end = (i + 1) * 20 - 1;
						// Labels use the inclusive end index clipped to the last episode: with 45
						// episodes tab 2 runs from index 40 to 44; one-character numbers are
						// padded, so 5 becomes 05.
						if (end >= mDramadata.size()) end = mDramadata.size() - 1;
						String start_episode_no = mDramadata.get(start).episode_no;
						if (start_episode_no.length() == 1) start_episode_no = "0" + start_episode_no;
						String end_episode_no = mDramadata.get(end).episode_no;
						if (end_episode_no.length() == 1) end_episode_no = "0" + end_episode_no;

						txt.setText( start_episode_no + "-" + end_episode_no);
						// The tab index in the tag lets the click listener find its page.
						txt.setTag(i);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
						params.gravity = Gravity.CENTER;
						if(i==0)params.leftMargin = Tools.dip2px(mContext,10);
						else params.leftMargin = Tools.dip2px(mContext,30);
						txt.setGravity(Gravity.CENTER);
						txt.setLayoutParams(params);
						txt.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Every child of layoutDetailSeries is taken as a TextView; all
								// are reset to the normal colour before the clicked one is
								// highlighted.
								int len = layoutDetailSeries.getChildCount();
								for (int  j = 0; j < len; j ++) {
									TextView t = (TextView) layoutDetailSeries.getChildAt(j);
									t.setTextColor(mContext.getResources().getColor(R.color.pop_tv_series_normal_color));
								}
								TextView tv = (TextView)v;
								tv.setTextColor(mContext.getResources().getColor(R.color.pop_tv_series_selected_color));
								// The end is exclusive for subList and clipped to the size: tab 2
								// of 45 episodes gives 40 to 45, indices 40 to 44.
								int start = (Integer) v.getTag() * 20;
								int end = start + 20;
								if (end > mDramadata.size()) end = mDramadata.size();
								// 刷新表格选集列表
								String selectid = mAssetData.episode_select;
								// In download mode no episode is passed as selected, so the grid
								// shows no play selection.
								if(mIsDownload){
									selectid = null;
								}
								List<AssetDramaItem> datas = mDramadata.subList(start, end);
								episodeAdapter = new PopTvEpisodeAdapter(mInflater,selectid, datas);
								// The id list must be refreshed before updateDownload, which
								// queries download state for exactly these ids.
								updateSqlWhereStr(datas);
								updateDownload();
								gvDetailSeries.setAdapter(episodeAdapter);
							}
						});

						layoutDetailSeries.addView(txt);
				}
			}

			if (mDramadata.size() <= 20) {
				scroll_view.setVisibility(View.GONE);
			} else {
				scroll_view.setVisibility(View.VISIBLE);
			}

			// The first page shown is the one containing the selection: selectIndex 27 gives start
			// 20 and end 40, clipped at the list end.
			int start = selectIndex/20 * 20;
			int end = start + 20;
			if (end > mDramadata.size()) end = mDramadata.size();

			String selectid = mAssetData.episode_select;
			if(mIsDownload){
				selectid = null;
			}
			List<AssetDramaItem> datas =  mDramadata.subList(start,end);
			episodeAdapter = new PopTvEpisodeAdapter(mInflater,selectid,datas );
			updateSqlWhereStr(datas);
			updateDownload();
			gvDetailSeries.setAdapter(episodeAdapter);
			gvDetailSeries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AssetDramaItem item = (AssetDramaItem) episodeAdapter.getItem(position);
					if(mIsDownload){
						// Episodes the adapter already knows as downloaded or downloading are not
						// queued again; the listener is still asked to refresh download state.
						if (!episodeAdapter.containDownload(item.episodeid)){
							// A value below 170 from getAvailableStoreValue refuses the download
							// with a low-disk message.
							if(StorageUtil.getAvailableStoreValue()<170){
								ShowMessage.TostMsg(MyApplication.mContext,"磁盘空间不足。");
								return;
							}
							toDownLoad(item);
							TextView num = (TextView)view.findViewById(R.id.episode_num);
							ImageView imgv_downloaded = (ImageView) view.findViewById(R.id.imgv_downloaded);

							// Marks the clicked cell directly, without notifying the adapter, so
							// it shows as downloading at once.
							num.setBackgroundResource(R.drawable.pop_item_downloading_border_n);
							imgv_downloaded.setVisibility(View.VISIBLE);
							imgv_downloaded.setImageResource(R.mipmap.pop_series_downloaded);



						}
						mListener.updateDownloadState();
					}else{
						// Play mode: highlights the new episode and hands its id to the listener.
						episodeAdapter.setSelected(item.episodeid);
						episodeAdapter.notifyDataSetChanged();
						mListener.onEpisode(item.episodeid);
					}
				}
			});
		}
	}
	String mDownloadUrl;
	private VodDetailInfo mDetailSeries;

	/**
	 * 下载
	 */
	private void toDownLoad(AssetDramaItem item) {
		Intent intent = new Intent(mContext, DownloadService.class);

		mContext.startService(intent);

		// Episodes drawn from the asset's own list may come without the series detail: the asset
		// then gives the series id, name and picture.
		String pid = AssertUtils.getVideoId(mAssetData, mDetailSeries, null);
		String name = mDetailSeries != null ? mDetailSeries.name : mAssetData.title;
		String pic = mDetailSeries != null ? mDetailSeries.pic : mAssetData.pic;

		AssertUtils.addDownloadSub(mDbUtils, name, pid);
		item.isDownloaded = true;
		AssertUtils.addDownload(MyApplication.mContext, mDbUtils, item.episodeid, name + "  " + "第" + item.episode_no + "集", pic, "", pid, name);
		try {
			// A DbException here is only printed, so neither the fetch nor the dialog closing
			// happens.
			DownloadStoreDO storeDO = mDbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "正在下载"));
			if (storeDO == null) {
				getVideoInfo(item.episodeid);
			} else {
				MyProgressDialog.closeDialog();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses the episode detail requested by getVideoInfo, picks a play URL, marks the matching
	 * store row as downloading with that URL, and starts the file download.
	 */
	AsyncHttpResponseHandler videoInfoResponseHandler = new JsonHttpResponseHandler() {

		@Override
		public void onFinish() {

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

			if (response != null && response.length() > 0) {
				// The response's Date header, if present, is passed to VodDetailInfo; it stays
				// null otherwise.
				String datatime = null;
				for (Header header : headers) {
					if ("Date".equals(header.getName())) {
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
					// The store row is looked up by the id taken from the related URL, not by the
					// requested episode id.
					String videoId = Tools.getVideoIdFromUrl(mDetailSubset.related);
					String url = mDetailSubset.playurl;
					// A URL picked from vods by Tools.getPlayUrl overrides playurl; when neither
					// yields one, nothing is started.
					if (mDetailSubset.vods != null && mDetailSubset.vods.size() > 0) {
						PlayUrlInfo playUrlInfo = Tools.getPlayUrl(mDetailSubset.vods);
						if (playUrlInfo != null && playUrlInfo.playurl != null) {
							url = playUrlInfo.playurl;
						}
					}
					if (url != null) {
						DownloadStoreDO storeDO = AssertUtils.getStoreDO(mDbUtils, videoId);
						if (storeDO != null) {
							storeDO.process = "正在下载";
							storeDO.url = url;
							try {
								mDbUtils.saveOrUpdate(storeDO);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}

						// The download starts even when no store row matched videoId.
						mDownloadUrl = Tools.getPlayUrl(MyApplication.mContext, url, false, mDetailSubset.name, null, videoId,true);
						FileDownloader.start(mDownloadUrl);
					}
				}

			}
		};

		@Override
		public void onStart() {

		};

		@Override
		public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
			// A failure only shows a toast; the store row is left unchanged.
			ShowMessage.TostMsg(MyApplication.mContext, "网络似乎有问题，稍后再来看看吧");
		}
	};
	/**
	 * Episode ids of the page shown, used as the filter for download-state queries.
	 */
	private List<String>mSqlWhereStr;
	/**
	 * Reuses one list and clears it on each call; null items and empty ids are skipped.
	 */
	private void updateSqlWhereStr(List<AssetDramaItem> datas){
		if(mSqlWhereStr ==null){
			mSqlWhereStr = new ArrayList<>();
		}else{
			mSqlWhereStr.clear();
		}
		for (int i=0;i<datas.size();i++) {
			if (datas != null && datas.size() > 0) {
				for (int j = 0; j < datas.size(); j++) {
					if (datas.get(j) != null && !StringUtils.isEmpty(datas.get(j).episodeid)) {
						mSqlWhereStr.add(datas.get(j).episodeid);
					}
				}
			}
		}
	}
	/**
	 * Only in download mode and with at least one id does the adapter get the downloaded and
	 * downloading sets from the database.
	 */
	private void updateDownload(){
		if(mIsDownload){
			if(mSqlWhereStr != null && mSqlWhereStr.size()>0){
				episodeAdapter.setDownLoadeds(AssertUtils.getDownloadeds(mDbUtils,mSqlWhereStr));
				episodeAdapter.setDownLoadings(AssertUtils.getDownloadedings(mDbUtils, mSqlWhereStr));
			}
		}
	}
	/**
	 * Accepts an episode id or a full http URL; a bare id is appended to the fixed detail API
	 * path, and the response goes to videoInfoResponseHandler.
	 */
	private void getVideoInfo(String url) {
		if (!url.startsWith("http://")) {
			url = "http://clientapi.example/Phone/vodinfo/id/" + url;
		}
		RequestParams params = new RequestParams();
		HttpDataClient.get(url, params, videoInfoResponseHandler);
	}
}
