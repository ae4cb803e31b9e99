/*
 * Shows a TV item's detail panel: its episodes split into pages of 20 behind a row of range
 * labels, and a grid of related assets fetched over HTTP. newInstance packs the category, asset,
 * detail and selected episode id into the arguments. onActivityCreated unpacks them into the base
 * class fields, then calls initViews before initDatas, because drawing episodes needs the
 * looked-up views. drawEpisodes builds the range labels and the current page from mDramadata and
 * keeps mSelectId and episodeAdapter in step. Picks of episodes or related assets go out through
 * mListener, and setData and setSelectId let the host refresh the panel later.
 */
package com.nornezo.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.R;
import com.nornezo.adapters.AssertListAdapter;
import com.nornezo.adapters.EpisodeAdapter;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.common.utils.Tools;
import com.nornezo.common.widgets.MyGridView;
import com.nornezo.models.datas.AssetDramaItem;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.VodDetailInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description 电视栏目详情界面，展示猜你喜欢或者剧集列表
 */

public class TVDetailFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "TvDetailFragment";

    /**
     * Built once the related list arrives; the related grid's click listener reads items from it.
     */
    private AssertListAdapter mAdapter;
    /**
     * Adapter for the visible page of episodes; replaced on every redraw and on every range-label
     * click.
     */
    private EpisodeAdapter episodeAdapter = null;

    /**
     * Kept from onCreateView so each new EpisodeAdapter can inflate its cells.
     */
    private LayoutInflater mInflater;
    MyGridView seriesDetailEpisodeGridview;

    MyGridView gridviewDetailRelated;

    LinearLayout seriesDetailEpisodeRange;

    HorizontalScrollView scrollView;

    LinearLayout mLlBtn;

    Button btnAnthology;
    Button btnRecommend;

    LinearLayout mLlGuess;

    /**
     * Full episode list in the order the server sent it; the pages and range labels index into
     * this order.
     */
    List<AssetDramaItem> mDramadata;

    /**
     * Number of 20-episode pages, rounded up, set by drawEpisodes.
     */
    private int count = 0;
    private int episodes = 0;

    /**
     * Only the category is always stored; a null asset or detail, or an empty sid, leaves its key
     * out, so onActivityCreated keeps the field's existing value.
     */
    public static TVDetailFragment newInstance(CategoryDO category, AssetItem assetData, VodDetailInfo detailInfo, String sid) {
        TVDetailFragment newFragment = new TVDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("DATA", category);
        if (assetData != null) bundle.putSerializable("ITEM", assetData);
        if (detailInfo != null) bundle.putSerializable("DETAIL", detailInfo);
        if (!StringUtils.isEmpty(sid)) bundle.putString("SID", sid);
        newFragment.setArguments(bundle);

        return newFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_detail, null);
        mInflater = inflater;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each key is checked first, since newInstance skips absent values.
        if (getArguments() != null) {
            if (getArguments().containsKey("DATA")) {
                mCategoryType = (CategoryDO) getArguments().getSerializable("DATA");
            }
            if (getArguments().containsKey("ITEM")) {
                mAssetData = (AssetItem) getArguments().getSerializable("ITEM");
            }
            if (getArguments().containsKey("DETAIL")) {
                mDetailData = (VodDetailInfo) getArguments().getSerializable("DETAIL");
            }
            if (getArguments().containsKey("SID")) {
                mSelectId = getArguments().getString("SID");
            }
        }

        initViews();

        initDatas();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // getView() is only non-null after onCreateView, which is why this runs from
        // onActivityCreated.
        seriesDetailEpisodeGridview = (MyGridView) getView().findViewById(R.id.series_detail_episode_gridview);
        gridviewDetailRelated = (MyGridView) getView().findViewById(R.id.gridview_detail_related);
        mLlBtn = (LinearLayout) getView().findViewById(R.id.ll_btn);
        mLlGuess = (LinearLayout) getView().findViewById(R.id.ll_guess);

        scrollView = (HorizontalScrollView) getView().findViewById(R.id.scroll_view);
        seriesDetailEpisodeRange = (LinearLayout) getView().findViewById(R.id.series_detail_episode_range);
        btnAnthology = (Button) getView().findViewById(R.id.btn_anthology);
        btnAnthology.setOnClickListener(this);
        btnRecommend = (Button) getView().findViewById(R.id.btn_recommend);
        btnRecommend.setOnClickListener(this);
    }

    @Override
    protected void initDatas() {
        super.initDatas();

        // show_type 1 lays related assets out in two columns; any other value uses three.
        if (mCategoryType.show_type == 1) {
            gridviewDetailRelated.setNumColumns(2);
        } else {
            gridviewDetailRelated.setNumColumns(3);
        }

        // If both the asset and the detail carry episodes, the detail list is drawn second and
        // wins. drawEpisodes clears the range row first, so drawing twice leaves no duplicate
        // labels.
        if (mAssetData != null && mAssetData.dramadata != null) {
            mDramadata = mAssetData.dramadata;

            drawEpisodes();
        }

        if (mDetailData != null && mDetailData.dramadatas != null) {
            mDramadata = mDetailData.dramadatas;

            drawEpisodes();
        }

        // The tab buttons only make sense when there is a related list to fetch, so they are
        // hidden when there is no related URL.
        if (mDetailData != null && !TextUtils.isEmpty(mDetailData.related)) {
            getRelatedDataList(mDetailData.related);

            mLlBtn.setVisibility(View.VISIBLE);
        } else {
            mLlBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The URL is requested as-is with empty params; the answer lands in homeDataResponseHandler.
     */
    private void getRelatedDataList(String url) {
        RequestParams params = new RequestParams();
        HttpDataClient.get(url, params, homeDataResponseHandler);
    }

    /**
     * 获取猜你喜欢view
     * 这里有网络请求 返回资产数组
     */
    AsyncHttpResponseHandler homeDataResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray responseBody) {
            // An empty or missing array hides the tab buttons.
            if (responseBody != null && responseBody.length() > 0) {
                JSONObject dataItem;
                try {
                    // A fresh list each time, so a second response replaces the first instead of
                    // adding to it.
                    mRelatedList = new ArrayList<>();
                    for (int i = 0; i < responseBody.length(); i++) {
                        dataItem = responseBody.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, not turned into empty
                        // items.
                        if (dataItem != null) {
                            mRelatedList.add(new AssetItem(dataItem));
                        }
                    }

                    // The response can arrive after the fragment has left its activity; then the
                    // list is kept but no adapter is built.
                    if (getActivity() != null) {
                        mAdapter = new AssertListAdapter(getActivity(), mRelatedList, mCategoryType, mCategoryType.show_type);

                        gridviewDetailRelated.setAdapter(mAdapter);

                        gridviewDetailRelated.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                AssetItem item = mAdapter.getItem(position);

                                // The clicked asset becomes the current asset before the listener
                                // is told, so a later setData or redraw works from it.
                                mAssetData = item;

                                mListener.onRelated(mAssetData);

                            }
                        });
                    }
                } catch (JsonSyntaxException jex) {
                    jex.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mLlBtn.setVisibility(View.GONE);
                onRetry();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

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

    @Override
    public void setData(CategoryDO category, AssetItem assetData, VodDetailInfo detailInfo, String selectId, boolean isRefleshRelated) {
        super.setData(category, assetData, detailInfo, selectId, isRefleshRelated);

        // Same order as initDatas: the detail list, drawn second, replaces the asset list.
        if (mAssetData != null && mAssetData.dramadata != null) {
            mDramadata = mAssetData.dramadata;
            drawEpisodes();
        }
        // Unlike initDatas, this path reads mDetailData without a null check, so it expects detail
        // data to be present.
        if (mDetailData.dramadatas != null) {
            mDramadata = mDetailData.dramadatas;
            drawEpisodes();
        }

        // When the flag is false the related grid and the tab buttons stay as they are.
        if (isRefleshRelated) {
            if (!TextUtils.isEmpty(mDetailData.related)) {
                getRelatedDataList(mDetailData.related);

                mLlBtn.setVisibility(View.VISIBLE);
            } else {
                mLlBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 将视频资产集数正序排序返回是否有下一集视频
     *
     * @param videoId
     */
    @Override
    public boolean nextRelated(String videoId) {
        // Walks the episodes in ascending order and asks the listener to play the one after
        // videoId. Returns false if videoId is the last episode, is not in the list, or there is
        // no list.
        boolean hasNext = false;
        // Set only when videoId is found and is not the last entry.
        AssetDramaItem nextItem = null;
        if (mDramadata == null) {
            return false;
        }

        // Sorting runs on a copy, so a sort that works in place cannot reorder mDramadata, which
        // the pages index into.
        List<AssetDramaItem> dramas = new ArrayList<>();
        for (int i = 0; i < mDramadata.size(); i++) {
            dramas.add(mDramadata.get(i));
        }

        dramas = Tools.sortDramadatas(dramas, true);

        for (int i = 0; i < dramas.size(); i++) {
            // videoId is the receiver of equals, so it must not be null. Example: sorted ids a, b,
            // c with videoId b give nextItem c.
            if (videoId.equals(dramas.get(i).episodeid)) {
                if (i + 1 < dramas.size()) {
                    nextItem = dramas.get(i + 1);
                    hasNext = true;
                }
                break;
            }
        }

        if (hasNext) {
            // The next episode is handed to the listener here; the return value only reports
            // whether that happened.
            mListener.onEpisode(nextItem.episodeid);
        }

        return hasNext;
    }

    private void drawEpisodes() {
        if (seriesDetailEpisodeRange != null)
            seriesDetailEpisodeRange.removeAllViews();

        // An empty list draws nothing and leaves episodeAdapter as it was.
        if (mDramadata != null && mDramadata.size() > 0) {
            int selectIndex = 0;

            //根据selectid计算select item
            if (mDetailData != null && !TextUtils.isEmpty(mSelectId)) {
                for (int i = 0; i < mDramadata.size(); i++) {
                    if (StringUtils.isEquals(mDramadata.get(i).episodeid, mSelectId)) {
                        selectIndex = i;
                        break;
                    }
                }
            } else {
                // Without detail data or a selection, the first episode becomes the selection, so
                // later setSelectId and next-episode lookups have an id.
                mSelectId = mDramadata.get(selectIndex).episodeid;
            }

            this.episodes = mDramadata.size();
            // Rounds up: 45 episodes give 45 / 20 = 2, remainder 5 adds one, so 3 labels.
            this.count = episodes / 20;
            if (episodes % 20 > 0) {
                count++;
            }

            if (getActivity() != null) {
                for (int i = 0; i < this.count; i++) {
                    TextView txt = new TextView(getActivity());
                    // The label for the page holding the selection is highlighted; selectIndex 23
                    // falls on label 1.
                    if (i == selectIndex / 20) {
                        txt.setTextColor(getResources().getColor(R.color.tab_text_off));
                    } else {
                        txt.setTextColor(getResources().getColor(R.color.text_series));
                    }
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                    int startIndex = i * 20;
                    // The last page is clamped: with 45 episodes label 2 spans indices 40 to 44,
                    // not 40 to 59.
                    int endIndex = (i + 1) * 20 - 1;
                    if (endIndex >= mDramadata.size()) {
                        endIndex = mDramadata.size() - 1;
                    }
                    String startStr = mDramadata.get(startIndex).episode_no;
                    // Single-character numbers are zero-padded, so episode_no "1" and "20" give
                    // the label "01-20".
                    if (!StringUtils.isEmpty(startStr) && startStr.length() == 1) {
                        startStr = "0" + startStr;
                    }
                    String endStr = mDramadata.get(endIndex).episode_no;
                    if (!StringUtils.isEmpty(endStr) && endStr.length() == 1) {
                        endStr = "0" + endStr;
                    }
                    txt.setText(startStr + "-" + endStr);
                    // The page index is stored on the label so its click handler can find its
                    // slice.
                    txt.setTag(i);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;

                    // The first label sits 10 dp from the edge, the rest 30 dp from their
                    // neighbour; dip2px turns these into pixels.
                    if (i == 0) {
                        params.leftMargin = Tools.dip2px(getActivity(), 10.0F);
                    } else {
                        params.leftMargin = Tools.dip2px(getActivity(), 30.0F);
                    }
                    txt.setGravity(Gravity.CENTER);
                    txt.setLayoutParams(params);
                    txt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Every label is reset before the clicked one is highlighted, so only
                            // one shows as current.
                            int len = seriesDetailEpisodeRange.getChildCount();
                            for (int j = 0; j < len; j++) {
                                TextView t = (TextView) seriesDetailEpisodeRange.getChildAt(j);
                                t.setTextColor(getResources().getColor(R.color.text_series));
                            }
                            TextView tv = (TextView) v;
                            tv.setTextColor(getResources().getColor(R.color.tab_text_off));
                            int start = (Integer) v.getTag() * 20;
                            int end = start + 20;
                            if (end > mDramadata.size()) {
                                end = mDramadata.size();
                            }
                            // subList is a view backed by mDramadata, so the page follows the full
                            // list's order. Clicking changes the page only; mSelectId stays the
                            // same.
                            List<AssetDramaItem> datalist = mDramadata.subList(start, end);
                            episodeAdapter = new EpisodeAdapter(mInflater, mSelectId, datalist);
                            seriesDetailEpisodeGridview.setAdapter(episodeAdapter);
                        }
                    });
                    seriesDetailEpisodeRange.addView(txt);
                }
            }

            // Integer division picks the selected episode's page: selectIndex 23 gives start 20
            // and end 40, clamped to the list size.
            int start = selectIndex / 20 * 20;
            int end = start + 20;
            if (end > mDramadata.size()) {
                end = mDramadata.size();
            }
            List<AssetDramaItem> datalist = mDramadata.subList(start, end);

            episodeAdapter = new EpisodeAdapter(mInflater, mSelectId, datalist);
            seriesDetailEpisodeGridview.setAdapter(episodeAdapter);
            // The listener reads the episodeAdapter field at click time, so after a range-label
            // click it uses the new page's adapter, and position counts from that page's start.
            seriesDetailEpisodeGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AssetDramaItem item = (AssetDramaItem) episodeAdapter.getItem(position);

                    episodeAdapter.setSelected(item.episodeid);
                    episodeAdapter.notifyDataSetChanged();

                    // The new selection is stored so redraws, setSelectId and page changes keep
                    // marking this episode.
                    mSelectId = item.episodeid;

                    mListener.onEpisode(item.episodeid);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng page timing is started here and ended in onPause under the same TAG, so the two
        // must stay paired.
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroy() {
        LogUtil.e("TvDetail fragment onDestroy banner");

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // The episode tab shows the range row, the mLlGuess block and the episode grid.
        if (view == btnAnthology) {
            btnAnthology.setBackgroundResource(R.drawable.btn_detail_related_p);
            btnRecommend.setBackgroundResource(R.drawable.btn_detail_related_n);

            scrollView.setVisibility(View.VISIBLE);
            mLlGuess.setVisibility(View.VISIBLE);
            seriesDetailEpisodeGridview.setVisibility(View.VISIBLE);
        } else if (view == btnRecommend) {
            btnAnthology.setBackgroundResource(R.drawable.btn_detail_related_n);
            btnRecommend.setBackgroundResource(R.drawable.btn_detail_related_p);

            scrollView.setVisibility(View.GONE);
            mLlGuess.setVisibility(View.GONE);
            seriesDetailEpisodeGridview.setVisibility(View.GONE);
        }
    }

    /**
     * Marks whatever mSelectId holds after the base call; it uses episodeAdapter, so drawEpisodes
     * must already have built one from a non-empty episode list.
     */
    @Override
    public void setSelectId(String selectId) {
        super.setSelectId(selectId);

        episodeAdapter.setSelected(mSelectId);
        episodeAdapter.notifyDataSetChanged();
    }
}
