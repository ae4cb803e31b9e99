/*
 * Shows the related-titles grid on a detail screen. newInstance packs the category, asset, detail
 * and selection id into arguments, and onActivityCreated copies them into fields inherited from
 * BaseFragment. It then builds the grid and requests the JSON list at the detail's related URL.
 * The reply becomes AssetItems in an AssertListAdapter, and a tap on one makes it the current
 * asset and passes it to the listener. setData can request the list again, and page start and end
 * go to MobclickAgent on resume and pause.
 */
package com.nornezo.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.R;
import com.nornezo.adapters.AssertListAdapter;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.common.widgets.MyGridView;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.VodDetailInfo;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilmDetailFragment extends BaseFragment{
    private static final String TAG = "FilmDetailFragment";
    /**
     * Looked up in initViews with findViewById; it carries no ButterKnife binding.
     */
    MyGridView gridView;
    private AssertListAdapter mAdapter;
    private LayoutInflater mInflater;


    /**
     * The category is always stored, even if null; the other values are stored only when present,
     * so missing ones leave the inherited fields untouched.
     */
    public static FilmDetailFragment newInstance(CategoryDO category, AssetItem assetData, VodDetailInfo detailInfo, String sid) {
        FilmDetailFragment newFragment = new FilmDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("DATA", category);
        if (assetData != null) {
            bundle.putSerializable("ITEM", assetData);
        }
        if (detailInfo != null) {
            bundle.putSerializable("DETAIL", detailInfo);
        }
        if (!StringUtils.isEmpty(sid)) {
            bundle.putString("SID", sid);
        }
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_film_detail, null);
        mInflater = inflater;
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
        // The arguments must be read first because initViews reads mCategoryType and initDatas
        // reads mDetailData.
        initViews();
        initDatas();
    }


    @Override
    protected void initViews() {
        super.initViews();
        gridView= (MyGridView) getView().findViewById(R.id.gridview_film_related);
        // show_type 2 gives 3 columns and 1 gives 2; any other value keeps the layout's column
        // count.
        if (mCategoryType.show_type == 2) {
            gridView.setNumColumns(3);
        } else if(mCategoryType.show_type == 1){
            gridView.setNumColumns(2);
        }
    }

    @Override
    protected void initDatas() {
        super.initDatas();
        // An empty related URL skips the request, and the grid stays without an adapter.
        if (!TextUtils.isEmpty(mDetailData.related)) {
            getRelatedDataList(mDetailData.related);
        }
    }

    private void getRelatedDataList(String url) {
        // Params are empty; the whole query comes from the related URL.
        RequestParams params = new RequestParams();
        HttpDataClient.get(url, params, homeDataResponseHandler);
    }

    /**
     * One handler serves every request, so a later reply replaces mRelatedList and the adapter.
     */
    AsyncHttpResponseHandler homeDataResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {
            // called before request is started
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray responseBody) {
            // A null or empty array goes to onRetry, which does nothing here, so the grid keeps
            // what it showed before.
            if (responseBody != null && responseBody.length() > 0) {
                try {
                    mRelatedList = new ArrayList<>();
                    for (int i = 0; i < responseBody.length(); i++) {
                        JSONObject obj = responseBody.optJSONObject(i);
                        // Elements that are not objects are skipped; [obj, 5, obj] yields two
                        // items.
                        if (obj != null) {
                            mRelatedList.add(new AssetItem(obj));
                        }
                    }

                    // When the fragment has been detached before the reply arrives, the items are
                    // parsed but not shown.
                    if (getActivity()!=null) {
                        mAdapter = new AssertListAdapter(getActivity(),mRelatedList,mCategoryType,mCategoryType.show_type);
                        gridView.setAdapter(mAdapter);
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // The tapped item replaces the current asset before it goes to the
                                // inherited listener.
                                AssetItem item = mAdapter.getItem(position);
                                mAssetData     = item;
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
                onRetry();
            }

        }
        @Override
        public void onProgress(int bytesWritten, int totalSize) {
            // 加载进度
        }

        @Override
        public void onRetry() {

        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            //加载失败

        }
    };


    @Override
    public void setData(CategoryDO category, AssetItem assetData, VodDetailInfo detailInfo, String selectId, boolean isRefleshRelated) {
        super.setData(category, assetData, detailInfo, selectId,isRefleshRelated);

        // The related list is fetched again only when the caller asks for it and the detail has a
        // related URL.
        if (isRefleshRelated && !TextUtils.isEmpty(mDetailData.related)) {
            getRelatedDataList(mDetailData.related);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so the analytics see this page's visible time.
        MobclickAgent.onPageStart(TAG); //统计页面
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
        // Releases the ButterKnife binding made in onCreateView.
        ButterKnife.unbind(this);
    }
}
