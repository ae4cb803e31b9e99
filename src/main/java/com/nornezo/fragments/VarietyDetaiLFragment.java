/*
 * Shows a variety programme's episodes split into pages, with a row of page tabs, an episode list
 * that shows at most four entries until "more" is pressed, and a grid of related items loaded over
 * HTTP. newInstance packs the programme item, the paged episode list and a selected id into the
 * arguments; onActivityCreated unpacks them, then runs initViews, initDatas and initEvents in that
 * order. setData, setSelectId and nextRelated each find the page and index of the selected id and
 * hand them to showSeries, which builds or swaps the list adapter's data, rebuilds the tabs and
 * requests the related list. mSonList, mSelectId, list1, list2 and isHasMore are shared by these
 * methods and by the click handlers, and the inherited mListener is told through onVariety and
 * onRelated when an episode or related item is chosen.
 */
package com.nornezo.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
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
import com.nornezo.R;
import com.nornezo.adapters.AssertListAdapter;
import com.nornezo.adapters.VarietyListAdapter;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.common.utils.Tools;
import com.nornezo.common.widgets.MyGridView;
import com.nornezo.common.widgets.MyListView;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.SonListDO;
import com.nornezo.models.datas.SonObjectListDO;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 综艺分片
 */

public class VarietyDetaiLFragment extends BaseFragment {
    private static final String TAG = "VarieyDetailFragment";
    /**
     * Index of the page tab last clicked, read from the tab view's tag in the tab click handler.
     */
    int tag = 0;
    MyListView listView;
    HorizontalScrollView scrollView;
    MyGridView gridView;
    LinearLayout llMore;
    Button btnMore;
    Button btnAnthology;
    Button btnRecommend;
    LinearLayout layout_column;
    VarietyListAdapter mVarietyAdapter;
    AssertListAdapter mRelatedAdapter;
    /**
     * The first four entries of the current page, set only when that page has more than four; this
     * is what the list shows before "more" is pressed.
     */
    private List<SonListDO> list1;
    /**
     * The whole current page, used as the list's data once "more" is pressed; it is the page list
     * from mSonList itself, not a copy.
     */
    private List<SonListDO> list2;


    private LayoutInflater inflater;
    /**
     * Container for the page tabs, which showSeries empties and refills on every call.
     */
    private LinearLayout series_detail_episode_range = null;
    /**
     * True while the current page has more than four entries; the anthology button uses it to
     * decide whether to show the "more" row again.
     */
    private boolean isHasMore = false;
    /**
     * Layout for the first page tab; params2 is used for every other tab and has the same values.
     */
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    /**
     * Episode pages: the outer index is the page (ymPostion in the methods below), the inner index
     * the entry within that page.
     */
    private List<List<SonListDO>> mSonList;

    /**
     * Each argument is stored only when present, so a null list or item, or an empty id, is left
     * out and onActivityCreated's containsKey checks leave the matching field at its default.
     */
    public static VarietyDetaiLFragment newInstance(AssetItem assetData, SonObjectListDO objList, String selectedId) {
        Bundle bundle = new Bundle();
        VarietyDetaiLFragment fragment = new VarietyDetaiLFragment();
        if (objList != null) {
            bundle.putSerializable("DETAILLIST", objList);
        }
        if (!TextUtils.isEmpty(selectedId)) {
            bundle.putString("SID", selectedId);
        }
        if (assetData != null) {
            bundle.putSerializable("ITEM", assetData);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_variety_detail, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read here rather than in onCreate because initViews calls getView(), which
        // is only non-null after onCreateView has returned.
        if (getArguments() != null) {
            if (getArguments().containsKey("DETAILLIST")) {
                mSonList = ((SonObjectListDO) getArguments().getSerializable("DETAILLIST")).datas;
            }
            if (getArguments().containsKey("ITEM")) {
                mAssetData = (AssetItem) getArguments().getSerializable("ITEM");
            }
            if (getArguments().containsKey("SID")) {
                mSelectId = getArguments().getString("SID");
            }
        }
        // Views must be found before initDatas, since showSeries writes to them, and listeners are
        // attached last because they reference the buttons found here.
        initViews();

        // 初始化加载数据
        initDatas();

        // 初始化界面点击事件
        initEvents();
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // Hides the "more" row and replaces the four-entry list with the whole page held in list2.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llMore.setVisibility(View.GONE);

                if (mVarietyAdapter != null) {
                    mVarietyAdapter.setData(list2);
                    mVarietyAdapter.notifyDataSetChanged();
                }
            }
        });
        // Switches to the related tab: every episode control is hidden, and the related grid's
        // visibility is left as it is.
        btnRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAnthology.setBackgroundResource(R.drawable.btn_detail_related_n);
                btnRecommend.setBackgroundResource(R.drawable.btn_detail_related_p);
                scrollView.setVisibility(View.GONE);
                llMore.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                layout_column.setVisibility(View.GONE);
            }
        });
        btnAnthology.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRecommend.setBackgroundResource(R.drawable.btn_detail_related_n);
                btnAnthology.setBackgroundResource(R.drawable.btn_detail_related_p);
                scrollView.setVisibility(View.VISIBLE);
                // The "more" row only comes back if the current page has more than four entries.
                if (isHasMore)
                    llMore.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                layout_column.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        // This inflater is handed to VarietyListAdapter to build the episode rows.
        inflater = LayoutInflater.from(getActivity());
        listView = (MyListView) getView().findViewById(R.id.listview_detail_amuse);
        scrollView = (HorizontalScrollView) getView().findViewById(R.id.scroll_view);
        series_detail_episode_range = (LinearLayout) getView().findViewById(R.id.series_detail_episode_range);
        gridView = (MyGridView) getView().findViewById(R.id.gridview_detail_related);
        llMore = (LinearLayout) getView().findViewById(R.id.ll_more);
        btnMore = (Button) getView().findViewById(R.id.btn_more);
        btnAnthology = (Button) getView().findViewById(R.id.btn_anthology);
        btnRecommend = (Button) getView().findViewById(R.id.btn_recommend);
        layout_column = (LinearLayout) getView().findViewById(R.id.layout_column);
    }

    @Override
    protected void initDatas() {
        super.initDatas();
        // An empty cid leaves mSelectId as read from the arguments, so the stored selection
        // decides the starting page.
        if (mSonList != null)
            setData(mSonList, "", 1);
    }

    @Override
    public boolean nextRelated(String videoId) {
        // Returns true only when an entry follows the given id; in that case the view is moved to
        // it and the listener is told before returning.
        boolean hasNext = false;
        mSelectId = videoId;
        SonListDO nextSonItem = null;

        if (!TextUtils.isEmpty(mSelectId) && mSonList != null) {
            // Looks for the entry after the one with this id. The last item of a page rolls over
            // to the first item of the next page; the last item of the last page gives false. With
            // page sizes [3, 3], the id at page 0 index 2 leads to page 1 index 0. Without a list
            // there is no next entry.
            for (int i = 0; i < mSonList.size(); i++) {
                for (int j = 0; j < mSonList.get(i).size(); j++) {
                    if (mSelectId.equals(mSonList.get(i).get(j).id)) {
                        int ymPostion = i;
                        int itemIndex = j;

                        itemIndex++;
                        if (mSonList.get(i).size() > itemIndex) {
                            nextSonItem = mSonList.get(i).get(j + 1);
                            hasNext = true;
                        } else {
                            // 当前分页已到末尾，切换到下一分页的第一项
                            itemIndex = 0;
                            ymPostion++;
                            if (mSonList.size() > ymPostion) {
                                nextSonItem = mSonList.get(ymPostion).get(itemIndex);
                                hasNext = true;
                            }
                        }
                        break;
                    }
                }
            }
        }

        if (hasNext && nextSonItem != null) {
            //获取到播放选集信息，更新页面详情
            setSelectId(nextSonItem.id);
            mListener.onVariety(nextSonItem.info, nextSonItem.id);
        }

        return hasNext;
    }

    @Override
    public void setSelectId(String selectId) {
        // The search uses mSelectId as it stands after the superclass call; if it is empty or
        // matches nothing, page 0, entry 0 is shown. mSonList must already be set when an id is
        // present.
        super.setSelectId(selectId);
        int ymPostion = 0;
        int itemIndex = 0;
        if (!TextUtils.isEmpty(mSelectId)) {
            for (int i = 0; i < mSonList.size(); i++) {
                for (int j = 0; j < mSonList.get(i).size(); j++) {
                    if (mSelectId.equals(mSonList.get(i).get(j).id)) {

                        ymPostion = i;
                        itemIndex = j;
                        // The break leaves only the inner loop, so later pages are still searched
                        // and, if the id occurs on several pages, the last match decides the page.
                        break;
                    }
                }
            }
        }
        showSeries(ymPostion, itemIndex);
    }

    /**
     * Shows page ymPostion in the list and highlights mSelectId in it; itemIndex is not used in
     * the body.
     */
    private void showSeries(int ymPostion, int itemIndex) {

        // The adapter and its item-click listener are created once. Later calls replace the
        // adapter's data only when the selection is on another page.
        if (mVarietyAdapter == null) {
            // Four is the split point: a page of 6 entries gives list1 with entries 0 to 3, list2
            // with all 6, and a visible "more" row; a page of 4 is shown whole with the row
            // hidden.
            if (mSonList.get(ymPostion).size() <= 4) {
                llMore.setVisibility(View.GONE);
                isHasMore = false;
                mVarietyAdapter = new VarietyListAdapter(inflater, mSonList.get(ymPostion));
            } else {
                list2 = new ArrayList<SonListDO>();
                list2 = mSonList.get(ymPostion);
                list1 = new ArrayList<SonListDO>();
                list1.add(0, mSonList.get(ymPostion).get(0));
                list1.add(1, mSonList.get(ymPostion).get(1));
                list1.add(2, mSonList.get(ymPostion).get(2));
                list1.add(3, mSonList.get(ymPostion).get(3));

                mVarietyAdapter = new VarietyListAdapter(inflater, list1);
                llMore.setVisibility(View.VISIBLE);
                isHasMore = true;

            }

            listView.setAdapter(mVarietyAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SonListDO info = (SonListDO) mVarietyAdapter.getItem(position);
                    if (info != null && !StringUtils.isEmpty(info.info)) {
                        // The selected id is the text after the last "/" in the entry's info, so
                        // an info of "a/b/123" selects "123"; info without a "/" is used whole.
                        mSelectId = info.info.substring(info.info.lastIndexOf("/") + 1);
                        mVarietyAdapter.setSelectId(mSelectId);
                        mListener.onVariety(info.info, info.id);
                    }


                    mVarietyAdapter.notifyDataSetChanged();
                }
            });
        } else if (mVarietyAdapter.getItem(0) != mSonList.get(ymPostion).get(0)) {
            // The list shows another page: this one replaces it with the same split.
            if (mSonList.get(ymPostion).size() <= 4) {
                mVarietyAdapter.setData(mSonList.get(ymPostion));
                llMore.setVisibility(View.GONE);
                isHasMore = false;
            } else {
                list2 = mSonList.get(ymPostion);
                // A new list is built from the first four entries so list1 does not share storage
                // with the page.
                list1 = new ArrayList<SonListDO>(list2.subList(0, 4));
                mVarietyAdapter.setData(list1);
                llMore.setVisibility(View.VISIBLE);
                isHasMore = true;
            }
        }

        // Runs on every call, so a changed selection is highlighted even when the shown page stays
        // the same.
        mVarietyAdapter.setSelectId(mSelectId);
        if (mSonList != null && mSonList.size() > 0) {
            int count = mSonList.size();

            // The related request always uses the id of the first entry of page 0, whatever page
            // is shown, and is sent again on every call.
            if (mSonList.size() > 0 && mSonList.get(0).size() > 0) {
                String url = "http://clientapi.wasu.cn/Phone/relatedVod/id/" + mSonList.get(0).get(0).id;
                getRelatedDataList(url);
            }

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(Tools.dip2px(getContext(), 1200.0F), LinearLayout.LayoutParams.MATCH_PARENT);
            final int padding = Tools.dip2px(getContext(), 10.0F);

            // Tabs are rebuilt from scratch; without clearing, each call would append a second
            // set.
            series_detail_episode_range.removeAllViews();
            for (int i = 0; i < count; i++) {
                TextView txt = new TextView(getActivity());
                // The shown page's tab takes the tab_text_off colour and every other tab
                // text_series, the same scheme the click handler applies.
                if (i == ymPostion) {
                    txt.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_text_off));
                } else {
                    txt.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_series));
                }
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // The tab label is the ym of the page's first entry, so every page must hold at
                // least one entry.
                txt.setText(mSonList.get(i).get(0).ym);
                // The page index is stored on the view so the shared click handler knows which
                // page was chosen.
                txt.setTag(i);
                txt.setLayoutParams(param);
                txt.setPadding(padding, 0, padding, 0);
                txt.setGravity(Gravity.CENTER);
                if (i == 0) {
                    txt.setLayoutParams(params);
                } else {
                    txt.setLayoutParams(params2);
                }
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All tabs are reset first so exactly one tab, the clicked one, ends up
                        // highlighted.
                        int len = series_detail_episode_range.getChildCount();
                        for (int j = 0; j < len; j++) {
                            TextView t = (TextView) series_detail_episode_range.getChildAt(j);
                            t.setTextColor(ContextCompat.getColor(getContext(), R.color.text_series));
                        }
                        TextView tv = (TextView) v;
                        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_text_off));

                        if (mVarietyAdapter != null) {
                            tag = (Integer) v.getTag();
                            mVarietyAdapter.setPageId(tag);
                            // Uses the same four-entry split as showSeries, for the clicked page.
                            if (mSonList.get(tag).size() <= 4) {
                                mVarietyAdapter.setData(mSonList.get(tag));
                                llMore.setVisibility(View.GONE);
                                isHasMore = false;
                            } else {
                                list2 = new ArrayList<SonListDO>();
                                list2 = mSonList.get(tag);
                                list1 = new ArrayList<SonListDO>();
                                list1.add(0, mSonList.get(tag).get(0));
                                list1.add(1, mSonList.get(tag).get(1));
                                list1.add(2, mSonList.get(tag).get(2));
                                list1.add(3, mSonList.get(tag).get(3));
                                mVarietyAdapter.setData(list1);
                                llMore.setVisibility(View.VISIBLE);
                                isHasMore = true;
                            }


                            mVarietyAdapter.notifyDataSetChanged();
                        }
                    }
                });
                series_detail_episode_range.addView(txt);
            }
            // The tab strip is hidden when there is one page or none to choose between.
            if (count <= 1) {
                scrollView.setVisibility(View.GONE);
            } else {
                scrollView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Sends a GET with no parameters; the reply goes to the shared relatedDataResponseHandler.
     */
    private void getRelatedDataList(String url) {
        RequestParams params = new RequestParams();

        HttpDataClient.get(url, params, relatedDataResponseHandler);
    }

    /**
     * Builds the related items from a JSON array reply; only onSuccess for an array body has work
     * to do.
     */
    AsyncHttpResponseHandler relatedDataResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray responseBody) {

            if (responseBody != null) {

                try {
                    // A fresh list is made for each reply, so a new reply replaces the old items.
                    mRelatedList = new ArrayList<AssetItem>();
                    for (int i = 0; i < responseBody.length(); i++) {
                        JSONObject obj = responseBody.optJSONObject(i);
                        // Array entries that are not JSON objects are skipped.
                        if (obj != null) {
                            mRelatedList.add(new AssetItem(obj));
                        }

                    }
                    // The reply can come back after the fragment is detached; without an activity
                    // no adapter is built, though mRelatedList is still replaced.
                    if (getActivity() != null) {
                        mRelatedAdapter = new AssertListAdapter(getActivity(), mRelatedList, mCategoryType, AssertListAdapter.TYPE_H);
                        gridView.setAdapter(mRelatedAdapter);

                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (mListener != null) {
                                    mListener.onRelated(mRelatedAdapter.getItem(position));
                                }
                            }
                        });
                    }
                } catch (JsonSyntaxException jex) {
                    jex.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null body calls onRetry, which is empty in this handler.
                onRetry();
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
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        }
    };

    @Override
    public void setData(Object obj, String cid, int type) {
        super.setData(obj, cid, type);
        if (obj != null && getActivity() != null && type == 1) {
            if (!StringUtils.isEmpty(cid)) {
                mSelectId = cid;
            }
            mSonList = (List) obj;
            int ymPostion = 0;
            int itemIndex = 0;
            if (!TextUtils.isEmpty(mSelectId)) {
                for (int i = 0; i < mSonList.size(); i++) {
                    // Same search as in setSelectId: the break ends only the inner loop, and no
                    // match leaves page 0, entry 0.
                    for (int j = 0; j < mSonList.get(i).size(); j++) {
                        if (mSelectId.equals(mSonList.get(i).get(j).id)) {
                            ymPostion = i;
                            itemIndex = j;
                            break;
                        }
                    }
                }
            }

            showSeries(ymPostion, itemIndex);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
