/*
 * Shows one sorted, paged grid of assets for a category, fetched as JSON and filled through
 * AssertListAdapter. Arguments from newInstance set the category, sort, area and type. loadData
 * builds the request path from them plus mPageIndex and a page limit, and getData sends it to one
 * of two list endpoints. The shared dataResponseHandler then creates the adapter, replaces its
 * data on page 1, or appends a later page, and ends both the pull-to-refresh and load-more states.
 * Pull-to-refresh resets to page 1 and clears the adapter, reaching the grid's end increments the
 * page, and an empty or failed later page rolls the index back.
 */
package com.nornezo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.R;
import com.nornezo.activitys.AssertListActivity;
import com.nornezo.activitys.WasuDetailActivity;
import com.nornezo.adapters.AssertListAdapter;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.ShowMessage;
import com.nornezo.common.widgets.LoadMoreGridView;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.AssetPageItem;
import com.nornezo.models.datas.CategoryDO;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专辑分类结果页面
 */
public class AssertListFragment extends Fragment {

    private static final String TAG = "AssertListFragment";

    /**
     * Default number of items asked for per request; loadData may raise it by one or two but never
     * lowers it.
     */
    private static final int PAGE_SIZE = 18;

    LoadMoreGridView mGridSeries;

    PtrClassicFrameLayout mPtrFrame;

    AssetPageItem mData;

    /**
     * Sort key placed after /sort/ in the request path; the SORT argument replaces it, e.g. "hot"
     * for the second tab.
     */
    String mSort = "time";

    String mArea;

    String mType;

    String mYear;

    CategoryDO mCategoryType;

    /**
     * One-based page number sent after /p/. Refresh resets it to 1, load-more increments it, and
     * an empty or failed response for a page above 1 steps it back.
     */
    int mPageIndex = 1;

    AssertListAdapter mAdapter = null;

    View mEmptyView;

    TextView empty_title;

    /**
     * Replaced by the category's show_type in onCreateView; compared with AssertListAdapter.TYPE_V
     * when loadData sizes the next page.
     */
    int mImageType = AssertListAdapter.TYPE_H;

    // FragmentIndex 0 为time 1 为hot
    int mFragmentIndex = 0;

    int mCurrentIndex = 0;

    /**
     * The argument keys written here must match the ones onCreateView reads. CATEGORY is required,
     * because initData and loadData read fields of mCategoryType directly.
     */
    public static AssertListFragment newInstance(CategoryDO category, String sort, int index, String type, String area) {
        AssertListFragment f = new AssertListFragment();
        Bundle args = new Bundle();
        args.putSerializable("CATEGORY", category);
        args.putString("SORT", sort);
        args.putInt("INDEX", index);
        args.putString("TYPE", type);
        args.putString("AREA", area);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_assert_list, null);
        if (getArguments() != null) {
            if (getArguments().containsKey("SORT")) {
                mSort = getArguments().getString("SORT");
            }
            if (getArguments().containsKey("CATEGORY")) {
                mCategoryType = (CategoryDO) getArguments().getSerializable("CATEGORY");
                // The category's display type also drives the column count in initData and the
                // page-size rule in loadData.
                mImageType = mCategoryType.show_type;
            }
            if (getArguments().containsKey("INDEX")) {
                mFragmentIndex = getArguments().getInt("INDEX");
            }
            if (getArguments().containsKey("TYPE")) {
                mType = getArguments().getString("TYPE");
            }
            if (getArguments().containsKey("AREA")) {
                mArea = getArguments().getString("AREA");
            }
        }
        // Order matters: initView binds the grid, empty view and refresh frame that initData and
        // initEvent use, and initData may start the first request.
        initView(view);
        initData();
        initEvent();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initView(View view) {
        mGridSeries = (LoadMoreGridView) view.findViewById(R.id.grid_series);
        mEmptyView = view.findViewById(R.id.empty_view);
        empty_title = (TextView) view.findViewById(R.id.tv_empty_msg);
        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.rotate_header_grid_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always restarts from page 1 with the last filters loadData stored, so
                // the response replaces the adapter contents instead of appending to them.
                mPageIndex = 1;
                if (mAdapter != null) {
                    mAdapter.clear();
                }
                loadData(mArea, mYear, mType);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is allowed only when the grid content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, the refresh starts on release after pulling past 1.2 times the
        // header height. The header then stays shown until the response handler calls
        // refreshComplete.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
    }

    private void initData() {

        mGridSeries.setEmptyView(mEmptyView);

        // A show_type of 1 gives a two-column grid; any other value gives three.
        if (mCategoryType.show_type == 1) {
            mGridSeries.setNumColumns(2);
        } else {
            mGridSeries.setNumColumns(3);
        }

        // mData is null on first creation, so the first view always fetches. If the view is
        // recreated while a response is still held, the grid is rebuilt from it without a request.
        if (mData != null && mData.datas != null) {
            mAdapter = new AssertListAdapter(getActivity(), mData.datas, mCategoryType, mImageType);
            mGridSeries.setAdapter(mAdapter);
        } else {
            loadData(mArea, mYear, mType);
        }
    }

    private void initEvent() {
        mGridSeries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked asset goes to the detail screen as DETAIL, with the category as DATA
                // when one is set.
                AssetItem item = mAdapter.getItem(position);
                Bundle bd = new Bundle();
                if (mCategoryType != null) {
                    bd.putSerializable("DATA", mCategoryType);
                }
                bd.putSerializable("DETAIL", item);
                Intent intent = new Intent(getActivity(), WasuDetailActivity.class);
                intent.putExtras(bd);
                startActivity(intent);
            }
        });
        mGridSeries.setOnRefreshListener(new LoadMoreGridView.OnRefreshListener() {
            @Override
            public void onMore() {
                // Asks for the next page. The response handler appends it, or steps the index back
                // if that page comes back empty or fails.
                mPageIndex++;
                loadData(mArea, mYear, mType);
            }
        });
    }

    /**
     * Besides building the request, this stores area, year and type in the fields so that later
     * refreshes and load-more calls reuse the same filters. Each non-null filter is appended
     * directly after the category id with no separator, and an empty string adds nothing.
     */
    public void loadData(String area, String year, String type) {
        StringBuffer sb = new StringBuffer();
        sb.append(mCategoryType.cid);
        mArea = area;
        if (area != null) {
            sb.append(area);
        }
        mYear = year;
        if (year != null) {
            sb.append(year);
        }
        mType = type;
        if (type != null) {
            sb.append(type);
        }
        // Example: category id 7, no filters, sort time, page 2 and an adapter holding 18 items
        // give 7/sort/time/p/2/limit/18.
        sb.append("/sort/" + mSort);
        sb.append("/p/" + mPageIndex);

        int pagesize = PAGE_SIZE;

        // The limit grows only when the current item count is not a multiple of 18. A remainder of
        // 1 adds one item, or two for vertical images, and a remainder of 2 adds one for vertical
        // images only. Example: 37 items leave a remainder of 1, so the limit is 19 for horizontal
        // and 20 for vertical images.
        if (mAdapter != null && mAdapter.getCount() % PAGE_SIZE != 0) {
            if (mAdapter.getCount() % PAGE_SIZE == 1) {
                pagesize++;
                if (mImageType == AssertListAdapter.TYPE_V) {
                    pagesize++;
                }
            } else if (mAdapter.getCount() % PAGE_SIZE == 2 && mImageType == AssertListAdapter.TYPE_V) {
                pagesize++;
            }
        }
        sb.append("/limit/" + pagesize);
        getData(sb.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroyView() {
        // Runs before the view goes away, because the response handler writes to the grid, empty
        // view and refresh frame.
        HttpDataClient.cancel(getActivity());
        super.onDestroyView();
    }


    /**
     * params is the path built by loadData. It is appended to the first endpoint, or to the second
     * when the category's isCharge equals 1.
     */
    private void getData(String params) {
        final String urlType = "http://api.vodclient.example/Phone/listed2/cid/";
        final String url_isCharge = "http://api.vodclient.example/Phone/vodfeelist/cid/";
        String url = urlType;
        if (mCategoryType != null && 1 == mCategoryType.isCharge) {
            url = url_isCharge;
        }
        HttpDataClient.get(url + params, null, dataResponseHandler);
    }

    /**
     * One handler serves every request from this fragment, so its callbacks act on the fragment
     * fields as they stand when the response arrives, including the current mPageIndex.
     */
    private AsyncHttpResponseHandler dataResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
            // The blocking dialog appears only while attached and only before the first response
            // has been parsed into mData.
            if (getActivity() != null && mData == null) {
                MyProgressDialog.display(getActivity());
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
            if (responseBody != null) {
                try {
                    // mData is replaced only when parsing succeeds, and it holds the newest page,
                    // not the whole list.
                    mData = new AssetPageItem(responseBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A detached fragment is handled like an empty response, so no adapter is built
            // without an activity.
            if (mData == null || mData.datas == null || mData.datas.size() <= 0 || getActivity() == null) {
                empty_title.setText("暂无内容，请查看其他内容！");
                // An empty page ends the refresh or load-more; the next load-more asks for it again.
                if (mPageIndex > 1) {
                    mPageIndex--;
                }
                mGridSeries.onMoreComplete();
                mPtrFrame.refreshComplete();
            } else {
                if (mAdapter == null) {
                    // On the first non-empty response, the adapter is created over this page's
                    // items.
                    mAdapter = new AssertListAdapter(getActivity(), mData.datas, mCategoryType, mImageType);
                    if (mAdapter != null) {
                        mGridSeries.setAdapter(mAdapter);
                    }
                    mGridSeries.onMoreComplete();
                    mPtrFrame.refreshComplete();
                } else {
                    mAdapter.setCategory(mCategoryType);
                    // Page 1 means a refresh or first load, so items are replaced and the pull
                    // header is closed; any later page is appended to what is shown.
                    if (mPageIndex <= 1) {
                        mAdapter.setData(mData.datas);
                        mPtrFrame.refreshComplete();
                    } else {
                        mAdapter.addDatas(mData.datas);
                    }
                    mGridSeries.onMoreComplete();
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A failed page ends the refresh or load-more; the next load-more asks for it again.
            if (mPageIndex > 1) {
                mPageIndex--;
            }
            mGridSeries.onMoreComplete();
            mPtrFrame.refreshComplete();
            // The flag is static on AssertListActivity, so every list fragment shares it. A
            // failure shows the toast only when the flag is false, and each failure flips it, so
            // consecutive failures alternate between showing and skipping the toast.
            if (!AssertListActivity.isShowErrorToast) {
                try {
                    ShowMessage.showToast(getContext(), "网络似乎有问题,请检查下网络吧!");
                } catch (IllegalStateException e) {
                }
                AssertListActivity.isShowErrorToast = true;
            } else {
                AssertListActivity.isShowErrorToast = false;
            }
        }

        @Override
        public void onRetry() {

        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {

        }

        @Override
        public void onFinish() {
            // Runs after both success and failure. The grid is shown when the adapter holds any
            // item and the empty view otherwise, and the progress dialog is closed either way.
            if (mAdapter != null && mAdapter.getCount() > 0) {
                mEmptyView.setVisibility(View.GONE);
                mGridSeries.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mGridSeries.setVisibility(View.GONE);
            }
            MyProgressDialog.closeDialog();
        }

    };


    /**
     * Called by the parent pager fragment with the selected tab, 0 or 1, whenever the tab changes.
     */
    public void setCurrentIndex(int index) {
        mCurrentIndex = index;
    }

}
