/*
 * Shows a list of child-content items for one column id (cid), fetched as JSON and drawn into a
 * pull-to-refresh ListView with a description header and a back-to-top footer. initData derives
 * cid from the launch Intent and starts the first request. Pull-to-refresh and taps on the empty
 * view repeat that request through getAssertDataList. Every reply goes to the one shared
 * assertDataResponseHandler, which parses it into mDatas, alternates item icons and calls drawView
 * to rebuild the list. Item taps open a detail screen for the tapped item's info URL.
 */
package com.nornezo.hdnews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.buriedpoint.api.MobclickAgent;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.common.utils.Tools;
import com.nornezo.hdnews.adapter.AssertListAdapter;
import com.nornezo.hdnews.model.AssertData;
import com.nornezo.hdnews.model.ColumnItem;
import com.nornezo.hdnews.utils.ShowMessage;
import com.nornezo.hdnews.utils.StatisticsTools;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.reflect.Method;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AssertListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    @ViewInject(R.id.iv_back_top)
    ImageView iv_back;
    @ViewInject(R.id.tv_title_top)
    TextView tv_title;
    @ViewInject(R.id.empty_view)
    LinearLayout empty_view;
    private LayoutInflater inflater;
    /**
     * Parsed reply of the latest request whose body was non-null and parsed. It stays null until
     * then, and onStart and the empty-view tap both read null as "nothing shown yet".
     */
    AssertData mDatas;
    /**
     * Launch URL kept for drawView: when it is set, the description header's text is hidden.
     */
    String url;
    /**
     * Column id sent with every request. It stays empty when initData finds neither a URL-derived
     * id nor a known category.
     */
    String cid = "";
    private ListView listView;
    /**
     * The footer is inflated afresh in each drawView, and this reference lets the next drawView
     * remove the old one first.
     */
    private View mFootView;
    private View desc_view;
    private TextView tv_desc;
    private AssertListAdapter mAdapter;
    private PtrClassicFrameLayout mPtrFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assest_list);
        StatisticsTools.sendPgy(this);
        ViewUtils.inject(this);
        initView();
        initData(getIntent());
        // Tapping the placeholder retries only while mDatas is still null. Once any reply body has
        // been parsed, even one with an empty list, taps do nothing.
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if(mDatas == null ){
                    getAssertDataList(cid);
                }

            }
        });
    }

    private void initData(Intent intent) {
        url = intent.getStringExtra("url");
        if (!StringUtils.isEmpty(url)) {
            cid = Tools.getVideoIdFromUrl(url);
        }

        // A known CATEGORY name overrides the id taken from the url extra. For example, with both
        // extras set and category 英语, cid becomes 9705384. An unknown name leaves cid as it was.
        String category = intent.getStringExtra("CATEGORY");
        if (!StringUtils.isEmpty(category)) {
            switch (category) {
                case "拼音":
                    cid = "9705382";
                    break;
                case "数学":
                    cid = "9705383";
                    break;
                case "英语":
                    cid = "9705384";
                    break;
                case "故事":
                    cid = "9705385";
                    break;
                case "艺术":
                    cid = "9705386";
                    break;
                case "习惯":
                    cid = "9705387";
                    break;
                case "国学":
                    cid = "9705388";
                    break;
                case "情商":
                    cid = "9705389";
                    break;
            }

        }

        // With no cid there is nothing to request, so only a toast appears and the empty view
        // stays.
        if (!StringUtils.isEmpty(cid)) {
            getAssertDataList(cid);
        } else {
            ShowMessage.showToast(this, getString(R.string.data_loading_error));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * First load and refresh both pass the same shared handler, so every reply takes its onStart,
     * onSuccess or onFailure, then onFinish path. The params are empty; the cid travels in the
     * path.
     */
    private void getAssertDataList(String cid) {
        RequestParams params = new RequestParams();
        String url = "http://api.example/Child/listed/cid/" + cid;
        HttpDataClient.get(url, params, assertDataResponseHandler);
    }

    /**
     * This must run before initData, because the first reply's drawView uses the header view, list
     * and refresh frame set up here. The list starts hidden behind the empty view until drawView
     * swaps them.
     */
    private void initView() {
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        desc_view = inflater.inflate(R.layout.assert_list_text_desc, null);
        tv_desc = (TextView) desc_view.findViewById(R.id.tv_desc_assert);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_assert_list);
        listView = (ListView) findViewById(R.id.lv_assert_list);
        listView.setOnItemClickListener(this);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // Pull-to-refresh requests the same cid again. The response handler closes the header on
        // every reply.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getAssertDataList(cid);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // A refresh starts on release only after pulling 1.2 times the header height against a
        // resistance of 1.7, since setPullToRefresh is false. The header stays visible while
        // loading.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.disableWhenHorizontalMove(true);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        empty_view.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    @OnClick({R.id.iv_back_top})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back_top:
                finish();
                // This runs after finish(), so the slide-out animation applies to closing this
                // screen.
                overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out3);
                break;
        }
    }

    /**
     * Calls Activity.overridePendingTransition through reflection. Any exception is printed and
     * swallowed, so a failure only loses the animation.
     */
    private void overridePendingTransition(Activity activity, int in, int out) {
        try {
            Class activityClass = activity.getClass();
            Method method = activityClass.getMethod("overridePendingTransition", Integer.TYPE, Integer.TYPE);
            method.invoke(activity, in, out);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    AsyncHttpResponseHandler assertDataResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {
            // The progress dialog appears only for the first load, and later refreshes rely on the
            // pull header instead. onFinish closes the dialog in every case.
            if (mDatas == null) {
                MyProgressDialog.display(AssertListActivity.this);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (null != response) {
                try {
                    // mDatas is replaced before the emptiness check, so an empty item list still
                    // counts as a received reply.
                    mDatas = new AssertData(response);
                    if (mDatas.datas != null && mDatas.datas.size() > 0) {
                            // Icons alternate by index: even rows get "0" and odd rows get "1", so
                            // indices 0,1,2,3 get 0,1,0,1. The first two branches give the same
                            // result as the parity checks.
                            for(int i = 0; i < mDatas.datas.size(); i++){
                                ColumnItem clumnItem = mDatas.datas.get(i);
                                if(i == 0){
                                    clumnItem.icon = "0";
                                }else if(i == 1){
                                    clumnItem.icon = "1";
                                }else if(i % 2 == 0){
                                    clumnItem.icon = "0";
                                }else if(i % 2 == 1){
                                    clumnItem.icon = "1";
                                }
                            }
                            drawView();
                    } else {
                        mPtrFrame.refreshComplete();
                        ShowMessage.showToast(AssertListActivity.this,getString(R.string.data_loading_error));

                    }
                }catch (JsonSyntaxException e) {
                    // A parse error ends the refresh so the header does not stay open. mDatas is
                    // not reassigned when the constructor throws, so any earlier list stays shown.
                    mPtrFrame.refreshComplete();
                    e.printStackTrace();
                } catch (JSONException e){
                    mPtrFrame.refreshComplete();
                    e.printStackTrace();
                }
            } else {
                // A null body is treated like a retry: it ends the refresh and shows the
                // loading-error toast.
                mPtrFrame.refreshComplete();
                onRetry();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            // This ends any pull refresh and shows the loading-error toast, leaving the current
            // list in place.
            if (null != mPtrFrame) {
                mPtrFrame.refreshComplete();
            }
            ShowMessage.showToast(AssertListActivity.this,getString(R.string.data_loading_error));
        }

        @Override
        public void onRetry() {
            ShowMessage.showToast(AssertListActivity.this,getString(R.string.data_loading_error));
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {

        }

        @Override
        public void onFinish() {
            // Runs after success and failure alike, closing the dialog that onStart may have
            // opened.
            MyProgressDialog.closeDialog();
        }
    };

    /**
     * Rebuilds the screen from mDatas. It swaps the empty view for the list, cleans the title,
     * fills the header text and replaces the adapter, header and footer.
     */
    private void drawView() {

        empty_view.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        // Strips any of the nine prefixes numbered 1 to 9 from the title; a title with none of
        // them is left unchanged.
        mDatas.title = mDatas.title.replace("卡通墙1-", "")
                .replace("卡通墙2-", "")
                .replace("卡通墙3-", "")
                .replace("卡通墙4-", "")
                .replace("卡通墙5-", "")
                .replace("卡通墙6-", "")
                .replace("卡通墙7-", "")
                .replace("卡通墙8-", "")
                .replace("卡通墙9-", "");

        tv_title.setText(mDatas.title);
        if(!StringUtils.isEmpty(url)){
            tv_desc.setVisibility(View.GONE);
        }
        else{
            tv_desc.setText(mDatas.descs);
        }
        if (null != mPtrFrame) {
            mPtrFrame.refreshComplete();
        }

        // The old header and footer are removed before being added again, so repeated refreshes do
        // not stack duplicate rows.
        if (mAdapter != null) {
            mAdapter = null;
        }
        if (desc_view != null) {
            listView.removeHeaderView(desc_view);
        }
        if (mFootView != null) {
            listView.removeFooterView(mFootView);
        }
        mAdapter = new AssertListAdapter(mDatas.datas, this);
        // Header and footer are added before setAdapter, which older ListView versions require.
        // Both are non-selectable rows, so only data rows trigger onItemClick.
        listView.addHeaderView(desc_view, null, false);
        listView.setHeaderDividersEnabled(false);
        mFootView = inflater.inflate(R.layout.item_recommend_foot, null);
        TextView imgvRecommendFoot = (TextView) mFootView.findViewById(R.id.imgvRecommendFoot);
        // Tapping the footer scrolls smoothly back to the first row.
        imgvRecommendFoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.smoothScrollToPosition(0);
            }
        });
        listView.addFooterView(mFootView, null, false);
        listView.setFooterDividersEnabled(false);
        listView.setAdapter(mAdapter);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Position 0 is the description header, so data rows are offset by one: a tap on position
        // 1 opens item 0.
        ColumnItem item = mAdapter.getItem(position - 1);
        Intent intent = new Intent(this, WasuDetailActivity.class);
        // Records the click in analytics with the item's title and the id taken from its info URL
        // before opening the detail screen.
        MobclickAgent.onFolderContentClick(MyApplication.mContext, "600", null, item.title, Tools.getVideoIdFromUrl(item.info), "少儿频道", "少儿频道", "少儿频道", "少儿频道");
        intent.putExtra("DETAIL_URL", item.info);
        startActivity(intent);
        overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
    }
}
