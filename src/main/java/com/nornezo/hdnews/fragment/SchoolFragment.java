/*
 * Shows a home page of learning categories built around one ListView. On resume the home payload
 * is taken from a disk cache or, when the cache is empty, fetched over HTTP; a successful reply is
 * cached and drawn, and a failed one falls back to the cache. The parsed payload in mDatas is the
 * shared state: while it is null the empty view is shown, and tapping it or pulling to refresh
 * starts a fetch. drawView rebuilds the list from mDatas and the recent-play records, with a
 * banner, category icons, an optional recent-play strip, a recommendation label and a footer
 * around the adapter rows. Taps on icons, history items, banner items and rows each start another
 * activity, and a slide animation is applied through reflection.
 */
package com.nornezo.hdnews.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.buriedpoint.api.MobclickAgent;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.DiskCacheHelper;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.hdnews.AssertListActivity;
import com.nornezo.hdnews.ColumnListActivity;
import com.nornezo.hdnews.MainActivity;
import com.nornezo.hdnews.MyApplication;
import com.nornezo.hdnews.PlayHistoryActivity;
import com.nornezo.hdnews.R;
import com.nornezo.hdnews.WasuDetailActivity;
import com.nornezo.hdnews.WasuDetailPlayerActivity;
import com.nornezo.hdnews.adapter.SchoolAdapter;
import com.nornezo.hdnews.components.BannerView;
import com.nornezo.hdnews.components.HistoryItemView;
import com.nornezo.hdnews.components.OnAssertItemClickListener;
import com.nornezo.hdnews.model.ColumnDataItem;
import com.nornezo.hdnews.model.ColumnItem;
import com.nornezo.hdnews.utils.ShowMessage;
import com.nornezo.hdnews.utils.StatisticsTools;
import com.nornezo.hdnews.widget.CusPtrClassicFrameLayout;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.item.PlayHistoryDO;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the row click listener for the list's adapter rows and, through
 * OnAssertItemClickListener, as the receiver of banner item taps in onClick(ColumnItem).
 */
public class SchoolFragment extends Fragment implements AdapterView.OnItemClickListener, OnAssertItemClickListener {
    private final static String TAG = "SchoolFragment";
    /**
     * Recreated on every drawView; onItemClick reads rows from it, so it must be set before the
     * list can be tapped.
     */
    private SchoolAdapter adapter = null;
    /**
     * Rebuilt by each drawView from mDatas; paused in onPause and resumed in onResume.
     */
    BannerView mBannerView = null;
    MainActivity mActivity = null;

    /**
     * The header views below are inflated once in onCreateView and reused; drawView detaches and
     * re-adds them on every redraw.
     */
    private View categoryView;
    private View columnRecommendView;
    private View columnHistoryView;
    /**
     * Appended as the last child of the recent-play strip after the history items.
     */
    private View layout_last_pic;
    /**
     * At most nine recent play records, read from the database in drawView; a non-empty list
     * decides whether the recent-play header is shown.
     */
    List<PlayHistoryDO> histories = null;
    /** 重写了下拉刷新的组件对象 **/
    private CusPtrClassicFrameLayout mPtrFrame;
    private LayoutInflater mInflater;
    @ViewInject(R.id.empty_view)
    LinearLayout empty_view;
    @ViewInject(R.id.iv_scroll)
    ImageView iv_scroll;
    @ViewInject(R.id.sv_view)
    ScrollView sv;
    private ListView listView;

    private LinearLayout ll_history;

    private ImageView iv_history_icon;

    private DbUtils dbUtils;

    /**
     * Null until a cached or fetched payload has been parsed; null sends onResume and the empty
     * view click down the fetch path instead of a redraw.
     */
    ColumnDataItem mDatas;
    /**
     * Stays at its initial 0 in this class, so onResume resumes the banner whenever one exists.
     */
    private int mCurrentIndex = 0;// 当前Category
    private View mFootView;
    private TextView imgvRecommendFoot;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Layouts are inflated with no parent; the header views are attached later only through
        // listView.addHeaderView.
        View view = inflater.inflate(R.layout.fragment_school, null);
        categoryView = inflater.inflate(R.layout.view_category, null);
        columnRecommendView = inflater.inflate(R.layout.view_column_recommend, null);
        columnHistoryView = inflater.inflate(R.layout.view_column_history, null);
        layout_last_pic = inflater.inflate(R.layout.layout_history_last_pic, null);
        // Hidden until drawView finds at least one play record.
        columnHistoryView.setVisibility(View.GONE);

        // Injection fills empty_view, iv_scroll and sv from the annotations, so it has to run
        // before the listener below and before initView use them.
        ViewUtils.inject(this, view);
        dbUtils = DataBaseHelper.getInstance(getContext());
        mInflater = inflater;
        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        mActivity = (MainActivity) getActivity();

        empty_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With nothing loaded the tap retries the network; with data already parsed it
                // only redraws.
                if (mDatas == null) {
                    getHomeDataList();
                } else {
                    drawView();
                }

            }
        });

        // Runs after injection because it reads empty_view.
        initView(view);

        return view;

    }

    private void initView(View v) {
        // 初始化下拉刷新控件及事件监听
        mPtrFrame = (CusPtrClassicFrameLayout) v.findViewById(R.id.ptr_recommend);
        listView = (ListView) v.findViewById(R.id.listview_recomm);

        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull always refetches, even when data is shown; onStart shows the progress
                // dialog only while mDatas is null, so a refresh uses the pull header alone.
                getHomeDataList();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts only when the content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mPtrFrame.setResistance(1.7f); //设置下拉时阻力为1.7
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f); //设置下拉距离为头部1.2的时候松开可以放开
        mPtrFrame.setDurationToClose(200); //设置恢复原位的速度
        mPtrFrame.setDurationToCloseHeader(1000); //设置释放后头部切换成其他view的速度
        mPtrFrame.disableWhenHorizontalMove(true); //禁止水平移动
        mPtrFrame.setPullToRefresh(false); // 松开后才刷新
        // The header stays visible until refreshComplete is called, which happens in drawView or
        // in the handler's empty-reply and failure paths.
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        // Until a payload is drawn, only the empty view is visible.
        if (mDatas == null) {
            empty_view.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        ll_history = (LinearLayout) columnHistoryView
                .findViewById(R.id.ll_history);
        iv_history_icon = (ImageView) columnHistoryView
                .findViewById(R.id.iv_history_icon);
        iv_history_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoActivity(PlayHistoryActivity.class, null);
            }
        });

        // 底部
        mFootView = mInflater.inflate(R.layout.item_recommend_foot, null);
        imgvRecommendFoot = (TextView) mFootView.findViewById(R.id.imgvRecommendFoot);
        imgvRecommendFoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both the list and the enclosing scroll view are moved back up, the scroll view
                // to y = 20, because the list is laid out inside the scroll view.
                listView.smoothScrollToPosition(0);
                sv.smoothScrollTo(0, 20);
            }
        });
        ImageView column_py = (ImageView) categoryView
                .findViewById(R.id.column_py);
        ImageView column_math = (ImageView) categoryView
                .findViewById(R.id.column_math);
        ImageView column_english = (ImageView) categoryView
                .findViewById(R.id.column_english);
        ImageView column_gs = (ImageView) categoryView
                .findViewById(R.id.column_gs);
        ImageView column_art = (ImageView) categoryView
                .findViewById(R.id.column_art);
        ImageView column_xg = (ImageView) categoryView
                .findViewById(R.id.column_xg);
        ImageView column_gx = (ImageView) categoryView
                .findViewById(R.id.column_gx);

        ImageView column_qs = (ImageView) categoryView
                .findViewById(R.id.column_qs);
        // Each of the eight icons follows the same pattern: log two analytics events with its icon
        // key, then open AssertListActivity with the icon's label as the category.
        column_py.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                StatisticsTools.onEvent(MyApplication.mContext, "icon_1");
                MobclickAgent.onFolderClick(MyApplication.mContext, "icon_1", "拼音", null);
                getNext("拼音");
            }
        });
        column_math.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsTools.onEvent(MyApplication.mContext, "icon_2");
                MobclickAgent.onFolderClick(MyApplication.mContext, "icon_2", "数学", null);
                getNext("数学");
            }
        });
        column_english.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsTools.onEvent(MyApplication.mContext, "icon_3");
                MobclickAgent.onFolderClick(MyApplication.mContext, "icon_3", "英语", null);
                getNext("英语");
            }
        });
        column_gs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsTools.onEvent(MyApplication.mContext, "icon_4");
                MobclickAgent.onFolderClick(MyApplication.mContext, "icon_4", "故事", null);
                getNext("故事");
            }
        });
        column_art.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsTools.onEvent(MyApplication.mContext, "icon_5");
                MobclickAgent.onFolderClick(MyApplication.mContext, "icon_5", "艺术", null);
                getNext("艺术");
            }
        });
        column_xg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsTools.onEvent(MyApplication.mContext, "icon_6");
                MobclickAgent.onFolderClick(MyApplication.mContext, "icon_6", "习惯", null);
                getNext("习惯");
            }
        });
        column_gx.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsTools.onEvent(MyApplication.mContext, "icon_7");
                MobclickAgent.onFolderClick(MyApplication.mContext, "icon_7", "国学", null);
                getNext("国学");
            }
        });
        column_qs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsTools.onEvent(MyApplication.mContext, "icon_8");
                MobclickAgent.onFolderClick(MyApplication.mContext, "icon_8", "情商", null);
                getNext("情商");
            }
        });
    }

    /**
     * A null category does nothing; otherwise the label goes to gotoActivity as the CATEGORY
     * extra.
     */
    private void getNext(String category) {
        if (category != null) {
            gotoActivity(AssertListActivity.class,category);
        }
    }

    /**
     * The support Fragment has no overridePendingTransition, so the two-int method is looked up on
     * the host activity by reflection and invoked there; any failure, including a null activity in
     * getClass, is caught and printed so navigation is not interrupted.
     */
    private void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        try {
            Class activityClass = activity.getClass();
            Method method;
            try {
                method = activityClass.getMethod("overridePendingTransition",
                        new Class[]{Integer.TYPE, Integer.TYPE});
                method.invoke(activity, new Object[]{enterAnim, exitAnim});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends a GET with no parameters; all results arrive in the shared homeDataResponseHandler.
     */
    private void getHomeDataList() {
        RequestParams params = new RequestParams();
        String url = "http://api.example/Child/home";
        HttpDataClient.get(url, params, homeDataResponseHandler);
    }


    AsyncHttpResponseHandler homeDataResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
            // The blocking dialog appears only for the first load; refreshes over shown data rely
            // on the pull header.
            if (mDatas == null) {
                MyProgressDialog.display(getActivity());
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
            // A non-empty JSON object is parsed, cached and drawn; a null or empty object ends the
            // refresh and shows the error toast through onRetry.
            if (response != null && response.length() > 0) {

                try {
                    // If the parse throws, the cache write and the redraw are skipped and mDatas
                    // keeps whatever it held before.
                    mDatas = new ColumnDataItem(response);
                    String content = response.toString();
                    // The cache key is the same string loadLocalData reads back, so the latest
                    // good reply becomes the offline fallback.
                    DiskCacheHelper.getInstatnce(MyApplication.mContext)
                            .saveDataToCache("http://api.example/Child/home", content);
                    // A page the user has left keeps the reply in the cache but draws nothing.
                    if (isAdded()) {
                        drawView();
                    }

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // The pull header must be released here because drawView, which normally does it,
                // is not reached.
                if (mPtrFrame != null) {
                    mPtrFrame.refreshComplete();
                }
                onRetry();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            // The header is released before the isAdded check so that it resets even after the
            // page has been left.
            if (mPtrFrame != null) {
                mPtrFrame.refreshComplete();
            }

            // A page the user has left has nothing more to show.
            if (!isAdded()) {
                return;
            }
            // The toast is shown, and then the cached payload, if any, is parsed and drawn in its
            // place.
            ShowMessage.showToast(getActivity(),
                    getString(R.string.data_loading_error));

            // 尝试加载本地数据
            loadLocalData();

        }

        @Override
        public void onRetry() {

            // Also called directly from onSuccess when the reply is empty; getString needs an
            // attached fragment, hence the guard.
            if (!isAdded()) {
                return;
            }
            ShowMessage.showToast(getActivity(),
                    getString(R.string.data_loading_error));
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
        }

        @Override
        public void onFinish() {
            // Called after either success or failure; it closes the dialog whether or not onStart
            // displayed one.
            MyProgressDialog.closeDialog();
        }
    };

    /**
     * Missing or empty cache text leaves mDatas and the view unchanged; a parse error does the
     * same.
     */
    private void loadLocalData() {
        String datas = DiskCacheHelper.getInstatnce(MyApplication.mContext)
                .getDataFromCache("http://api.example/Child/home");
        if (!TextUtils.isEmpty(datas)) {
            try {
                JSONObject jsonObject = new JSONObject(datas);
                mDatas = new ColumnDataItem(jsonObject);
                drawView();

            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }



    }

    /**
     * Requires mDatas to be non-null because mDatas.datas is read below; onResume calls it on
     * every return to the page, so recent plays are re-queried each time.
     */
    private void drawView() {
        // 获取最近播放历史数据
        try {
            histories = new ArrayList<>();
            // Newest records first (descending flag set on date_time), capped at nine; a database
            // error leaves histories as the empty list created just before.
            histories = dbUtils.findAll(Selector.from(PlayHistoryDO.class).orderBy("date_time", true).limit(9));
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (empty_view != null) {
            empty_view.setVisibility(View.GONE);
        }
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }

        // iv_history_icon and ll_history are set in initView, so drawView must not run before
        // onCreateView.
        if (histories != null && histories.size() > 0) {
            if (columnHistoryView != null) {
                columnHistoryView.setVisibility(View.VISIBLE);
            }

            iv_history_icon.setVisibility(View.VISIBLE);
        } else {
            if (columnHistoryView != null) {
                columnHistoryView.setVisibility(View.GONE);
            }

            iv_history_icon.setVisibility(View.GONE);
        }
        if (mPtrFrame != null) {
            mPtrFrame.refreshComplete();
        }

        // Every header and the footer are detached first; without this, each redraw would stack
        // another copy of them above the rows.
        if (mBannerView != null) {
            listView.removeHeaderView(mBannerView);
            mBannerView = null;
        }
        if (categoryView != null) {
            listView.removeHeaderView(categoryView);
        }
        if (columnRecommendView != null) {
            listView.removeHeaderView(columnRecommendView);
        }
        if (columnHistoryView != null) {
            listView.removeHeaderView(columnHistoryView);
        }
        if (mFootView != null) {
            listView.removeFooterView(mFootView);
        }
        // A fresh adapter is built for each draw, but only while the fragment is attached to an
        // activity.
        if (adapter != null) {
            adapter = null;
        }
        if (adapter == null && getActivity() != null) {
            adapter = new SchoolAdapter(getContext(), null);
        }

        if(adapter!=null) {

            // The rows are the payload's datas list; the banner below gets the whole payload.
            adapter.addRes(mDatas.datas);
        }
        drawHistoryView();

        if (getActivity() != null) {
            // The banner receives the pull frame along with the data and reports item taps back to
            // onClick(ColumnItem).
            mBannerView = new BannerView(getActivity(), mDatas, mPtrFrame);

            mBannerView.setOnAssertItemClickListener(this);

            try {
                // Header order sets list positions: banner, categories, the recent-play strip only
                // when histories is non-empty, then the recommendation label; onItemClick depends
                // on this count.
                listView.addHeaderView(mBannerView, null, false);       // 轮播图
                listView.addHeaderView(categoryView, null, false);      //所有目录
                if (histories != null && histories.size() > 0) {
                listView.addHeaderView(columnHistoryView, null, false);        //最近播放
                }
                listView.addHeaderView(columnRecommendView, null, false);           //精选专辑标签
                listView.setHeaderDividersEnabled(false);
            } catch (Exception e) {
            }
        }

        // The footer is not selectable, so only its own text handles a tap, not onItemClick.
        listView.addFooterView(mFootView, null, false);        // listView底部View
        listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(this);
        // The adapter is set after all headers and the footer are added, so the list wraps it with
        // them.
        listView.setAdapter(adapter);

        // With headers and a footer added, getAdapter returns the wrapping adapter, so getCount
        // and getView cover the header views and footer as well as the rows.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, listView);
                // measure(0, 0) passes UNSPECIFIED in both directions, so each view reports its
                // natural height.
                listItem.measure(0, 0);
                totalHeight = totalHeight + listItem.getMeasuredHeight();
            }

            // 设置ListView的高度，面板框里面滚动高度 滚动条移动能带出 listview所有高度
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // 注意，此处是最关键的，一定要加上分隔线的高度。这样才能正确显示，否则listview的高度总比需要的高度少一行
            ViewGroup.LayoutParams footParams = imgvRecommendFoot.getLayoutParams();
            // Example: 10 items with measured heights summing to 2000, a footer text height of 60
            // and a divider of 2 give 2000 + 60 + 2 × 9 = 2078.
            params.height = totalHeight + footParams.height + listView.getDividerHeight() * (listAdapter.getCount() - 1);
            // params is the list view's own layout params object, so the height written above is
            // stored on the list view and is also handed to iv_scroll.
            iv_scroll.setLayoutParams(params);            //iv_scroll 使用算出的 listview 高度

        }

    }

    //绘制 最近播放 界面view
    private void drawHistoryView() {
        // Clearing first also detaches layout_last_pic, which is re-added at the end; adding it
        // while it still had a parent would throw.
        ll_history.removeAllViews();
        if (histories != null&& histories.size()>0) {
            for (int i = 0; i < histories.size(); i++) {
                final PlayHistoryDO historyDO = histories.get(i);
                HistoryItemView historyItemView = new HistoryItemView(
                        getContext(), historyDO);
                // The record is carried in the view's tag and read back from the clicked view in
                // the listener.
                historyItemView.setTag(historyDO);
                historyItemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        PlayHistoryDO playHistoryDO = (PlayHistoryDO) v.getTag();
                        Intent intent = new Intent(getActivity(), WasuDetailActivity.class);
                        // The episode extra is optional; without an id the detail screen gets no
                        // mSelectId.
                        if (!TextUtils.isEmpty(playHistoryDO.episode)) {
                            intent.putExtra("mSelectId", playHistoryDO.episode);
                        }
                        // Without a content id nothing is launched; with one, the detail URL is
                        // the fixed prefix followed by the id.
                        if (!TextUtils.isEmpty(playHistoryDO.cid)) {
                            String detailUrl = "http://api.example/Phone/vodinfo/id/"
                                    + playHistoryDO.cid;
                            intent.putExtra("DETAIL_URL", detailUrl);

                            StatisticsTools.onEvent(MyApplication.mContext, "zui_jin_play");

                            startActivity(intent);
                            overridePendingTransition(getActivity(),R.anim.push_left_in, R.anim.push_left_out);
                        }
                    }
                });
                ll_history.addView(historyItemView);
            }
            ll_history.addView(layout_last_pic);
        }
    }

    @Override
    public void onResume() {
        // 切回当前Fragment时恢复轮播图的自动滚动
        if (mBannerView != null && mCurrentIndex == 0) {
            mBannerView.resumeHandler();
        }
        super.onResume();
        // Paired with onPageEnd in onPause so analytics times this page's visible span.
        com.umeng.analytics.MobclickAgent.onPageStart("SchoolFragment"); //统计页面
        // Cache first, then network: a cached payload is drawn at once, and only an empty cache
        // triggers a fetch; when data already exists the page is simply redrawn.
        if (mDatas == null) {
            loadLocalData();
            if (mDatas == null) {
                getHomeDataList();
            } else {
                drawView();
            }
        } else {
            drawView();
        }
    }

    @Override
    public void onPause() {
        if (mBannerView != null) {
            // Stops the banner's auto-scroll while the page is not visible; onResume restarts it.
            mBannerView.stopHandler();
        }

        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd("SchoolFragment"); //统计页面
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), ColumnListActivity.class);
        // Positions count the header views (three, or four with recent plays) before the adapter
        // rows; subtracting them maps the list position to the adapter index.
        int index = position - listView.getHeaderViewsCount();
        // Header positions are not selectable, so this is reached for adapter rows and index is a
        // valid row index.
        ColumnItem item = adapter.getItem(index);

        StatisticsTools.onEvent(MyApplication.mContext,"yunying_" + index);
        MobclickAgent.onAppPageLevel(MyApplication.mContext, "SchoolFragment",3, position - 1,  item.title, item.info, null);

        // The row's info and icon are the only extras ColumnListActivity receives.
        intent.putExtra("info", item.info);
        intent.putExtra("icon", item.icon);
        startActivity(intent);

    }

    /**
     * CATEGORY is attached only when the value is non-null and non-empty; callers pass null to
     * open a screen without one.
     */
    public void gotoActivity(Class activityClass, String category) {
        Intent intent = new Intent(getActivity(),
                activityClass);

        if (category != null && !StringUtils.isEmpty(category)) {
            intent.putExtra("CATEGORY", category);
        }
        startActivity(intent);
        overridePendingTransition(getActivity(),R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onClick(ColumnItem item) {
        Intent intent = new Intent(getActivity(), WasuDetailPlayerActivity.class);
        Bundle bd = new Bundle();
        AssetItem detailData = new AssetItem();
        if (item != null) {
            // 播放只需要AssetItem中的info属性
            detailData.info = item.info;
            bd.putSerializable("DETAIL", detailData);
            bd.putBoolean("home", true);
            intent.putExtras(bd);
            startActivity(intent);
            overridePendingTransition(getActivity(),R.anim.push_left_in, R.anim.push_left_out);
        }
    }
}
