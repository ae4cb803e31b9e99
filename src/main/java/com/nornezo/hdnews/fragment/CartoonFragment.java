/*
 * Shows a wall of cartoon image tiles and opens a list screen when one is tapped. Nine tiles are
 * always present, and up to three extra rows of three tiles are inflated separately and attached
 * according to how many items arrive. Data comes from a JSON list, read first from the disk cache
 * and otherwise from the network. The network handler parses the response, caches the raw text,
 * and redraws. Pull-to-refresh repeats the request. The loaders, the handler, drawView and onClick
 * all share mDatas. Each item gets a positional key, "cartoon_N", which onClick parses for
 * analytics before it starts the list activity.
 */
package com.nornezo.hdnews.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.DiskCacheHelper;
import com.nornezo.common.utils.DisplayUtil;
import com.nornezo.hdnews.AssertListActivity;
import com.nornezo.hdnews.MyApplication;
import com.nornezo.hdnews.R;
import com.nornezo.hdnews.model.ColumnDataItem;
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

public class CartoonFragment extends Fragment {

    /**
     * Page name reported to analytics in onResume and onPause, so each page start has a matching
     * end under the same name.
     */
    private static final String TAG = "CartoonFragment";

    @ViewInject(R.id.layout_cartoon_all)
    LinearLayout layout_cartoon_all;
    @ViewInject(R.id.iv_cartoon_1)
    SimpleDraweeView iv_cartoon_1;
    @ViewInject(R.id.iv_cartoon_2)
    SimpleDraweeView iv_cartoon_2;
    @ViewInject(R.id.iv_cartoon_3)
    SimpleDraweeView iv_cartoon_3;
    @ViewInject(R.id.iv_cartoon_4)
    SimpleDraweeView iv_cartoon_4;
    @ViewInject(R.id.iv_cartoon_5)
    SimpleDraweeView iv_cartoon_5;
    @ViewInject(R.id.iv_cartoon_6)
    SimpleDraweeView iv_cartoon_6;
    @ViewInject(R.id.iv_cartoon_7)
    SimpleDraweeView iv_cartoon_7;
    @ViewInject(R.id.iv_cartoon_8)
    SimpleDraweeView iv_cartoon_8;
    @ViewInject(R.id.iv_cartoon_9)
    SimpleDraweeView iv_cartoon_9;
    @ViewInject(R.id.iv_cartoon_logo)
    ImageView iv_cartoon_logo;
    @ViewInject(R.id.pic_cartoon_all)
    ImageView pic_cartoon_all;
    @ViewInject(R.id.cartoon_layout_1)
    LinearLayout cartoon_layout_1;
    @ViewInject(R.id.cartoon_layout_2)
    LinearLayout cartoon_layout_2;
    @ViewInject(R.id.cartoon_layout_3)
    LinearLayout cartoon_layout_3;
    @ViewInject(R.id.rl_layout)
    LinearLayout rl_layout;

    /**
     * Tiles inside the three extra rows, three per row (item_1 to item_3 in view_1, and so on);
     * drawView fills them from list positions 9 to 17.
     */
    private SimpleDraweeView item_1;
    private SimpleDraweeView item_2;
    private SimpleDraweeView item_3;
    private SimpleDraweeView item_4;
    private SimpleDraweeView item_5;
    private SimpleDraweeView item_6;
    private SimpleDraweeView item_7;
    private SimpleDraweeView item_8;
    private SimpleDraweeView item_9;
    /**
     * Kept from onCreateView because initView inflates the extra rows with it.
     */
    LayoutInflater inflater;
    /**
     * Extra rows, inflated once per created view; drawView attaches zero to three of them
     * depending on the item count.
     */
    FrameLayout view_1, view_2, view_3;
    /**
     * Trailing block that drawView keeps as the last child of rl_layout.
     */
    LinearLayout addLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cartoon, container, false);
        this.inflater = inflater;
        // Injection must come before initView, which reads the injected fields; it also binds the
        // @OnClick handler for tiles in this view tree.
        ViewUtils.inject(this, view);
        initView(view);
        return view;
    }

    /**
     * Held by the fragment across view recreation, so a new view can be drawn without reloading;
     * null until the cache or the network yields a parsed list.
     */
    ColumnDataItem mDatas;

    private void initView(View view) {
        android.view.ViewGroup.LayoutParams logo_params = iv_cartoon_logo
                .getLayoutParams();
        // Logo width is 7/12 of the screen and height 5/14 of that width, e.g. 1080 wide gives 630
        // by 225.
        logo_params.width = DisplayUtil.screen_width * 7 / 12;
        logo_params.height = (logo_params.width) * 5 / 14;
        iv_cartoon_logo.setLayoutParams(logo_params);

        android.view.ViewGroup.LayoutParams pic_params = pic_cartoon_all
                .getLayoutParams();
        // The background image is made one screen tall.
        pic_params.height = DisplayUtil.screen_height;

        android.view.ViewGroup.LayoutParams layoutParams = layout_cartoon_all
                .getLayoutParams();
        // The tile area fills the screen below the logo, e.g. 1920 - 225 = 1695.
        layoutParams.height = DisplayUtil.screen_height - logo_params.height;
        layout_cartoon_all.setLayoutParams(layoutParams);

        // Passing rl_layout with attachToRoot false gives the rows layout params suited to that
        // parent without adding them; drawView decides which rows to add.
        view_1 = (FrameLayout) inflater.inflate(R.layout.cartoon_layout_1,
                rl_layout, false);
        view_2 = (FrameLayout) inflater.inflate(R.layout.cartoon_layout_2,
                rl_layout, false);
        view_3 = (FrameLayout) inflater.inflate(R.layout.cartoon_layout_3,
                rl_layout, false);
        addLayout = (LinearLayout) inflater.inflate(R.layout.cartoon_add_layout,
                rl_layout, false);
        
        item_1 = (SimpleDraweeView) view_1.findViewById(R.id.iv_cartoon_item_1);
        item_2 = (SimpleDraweeView) view_1.findViewById(R.id.iv_cartoon_item_2);
        item_3 = (SimpleDraweeView) view_1.findViewById(R.id.iv_cartoon_item_3);
        item_4 = (SimpleDraweeView) view_2.findViewById(R.id.iv_cartoon_item_4);
        item_5 = (SimpleDraweeView) view_2.findViewById(R.id.iv_cartoon_item_5);
        item_6 = (SimpleDraweeView) view_2.findViewById(R.id.iv_cartoon_item_6);
        item_7 = (SimpleDraweeView) view_3.findViewById(R.id.iv_cartoon_item_7);
        item_8 = (SimpleDraweeView) view_3.findViewById(R.id.iv_cartoon_item_8);
        item_9 = (SimpleDraweeView) view_3.findViewById(R.id.iv_cartoon_item_9);
        // The extra rows are inflated outside view, after injection, so their tiles are bound here.
        for (View item : new View[]{item_1, item_2, item_3, item_4, item_5, item_6, item_7, item_8, item_9}) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CartoonFragment.this.onClick(v);
                }
            });
        }

        //从磁盘拿缓存，没有的话从网络拿
        if (mDatas == null) {
            // loadLocalData already calls drawView when the cache parses; on an empty or
            // unparseable cache mDatas stays null, and the network request runs instead.
            loadLocalData();
            if (mDatas == null) {
                getCartoonDataList();
            } else {
                // drawView runs a second time here, but it removes the rows and addLayout before
                // adding them, so repeated calls don't duplicate children.
                drawView();
            }
        } else {
            // A new view for data the fragment kept.
            drawView();
        }

        // mPtrFrame is assigned only after the first draw above, so a drawView call made earlier
        // in initView finds it null and skips refreshComplete.
        mPtrFrame = (PtrClassicFrameLayout) view
                .findViewById(R.id.ptr_cartoon);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh repeats the same request; its handler ends the refresh animation
                // through drawView or refreshComplete.
                getCartoonDataList();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                    View content, View header) {
                // Allows a pull only when the content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        content, header);
            }
        });
        // Drag resistance, and a pull of 1.2 header heights is needed before a refresh starts.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // Horizontal drags are not treated as pulls.
        mPtrFrame.disableWhenHorizontalMove(true);
        // With false, the refresh starts when the finger is released past the threshold, not as
        // soon as it is reached.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
    }

    private PtrClassicFrameLayout mPtrFrame;

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    // 网络请求数据信息
    AsyncHttpResponseHandler cartoonDataResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
            // The blocking dialog appears only on a first load; during a pull-to-refresh the
            // header shows progress instead.
            if (null == mDatas) {
                MyProgressDialog.display(getActivity());
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                JSONObject response) {
            // A null or empty JSON object is handled like a failure: the refresh is ended and a
            // toast shown.
            if (null != response && response.length() > 0) {
                try {
                    // If parsing throws, the assignment does not happen and any earlier list is
                    // kept.
                    mDatas = new ColumnDataItem(response);
                    for (int i = 0; i < mDatas.datas.size(); i++) {
                        // Positional keys are 1-based, e.g. the item at index 11 gets
                        // "cartoon_12"; onClick relies on this prefix to parse the number back.
                        mDatas.datas.get(i).icon = "cartoon_"
                                + (i + 1);
                    }
                    String content = response.toString();
                    // The raw response text is stored under the request URL, the same key
                    // loadLocalData reads, so the next start can draw without the network.
                    DiskCacheHelper.getInstatnce(MyApplication.mContext)
                            .saveDataToCache("http://clientapi.videoportal.example/Child/cartoonWall", content);
                    // drawView also ends a running refresh.
                    drawView();
                } catch (JsonSyntaxException e){
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (mPtrFrame != null) {
                    mPtrFrame.refreshComplete();
                }
                // onRetry is reused here only for its error toast.
                onRetry();
            }
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
        }

        @Override
        public void onFinish() {
            // Runs after both success and failure, so the dialog shown by onStart is closed either
            // way.
            MyProgressDialog.closeDialog();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            if (mPtrFrame != null) {
                mPtrFrame.refreshComplete();
            }
            // A page the user has left has nothing more to show.
            if (!isAdded()) {
                return;
            }
            ShowMessage.showToast(getActivity(), getString(R.string.data_loading_error));
            // Falls back to the cached copy; if one parses, it is drawn again, otherwise the view
            // keeps what it shows.
            loadLocalData();
        }

        @Override
        public void onRetry() {
            // Same attachment check as in onFailure, since the toast needs the activity and a
            // resource string.
            if (!isAdded()) {
                return;
            }
            ShowMessage.showToast(getActivity(),
                    getString(R.string.data_loading_error));
        }
    };

    private void getCartoonDataList() {
        RequestParams params = new RequestParams();
        String url = "http://clientapi.videoportal.example/Child/cartoonWall";
        // Plain GET with no parameters; the response arrives on cartoonDataResponseHandler.
        HttpDataClient.get(url, params, cartoonDataResponseHandler);
    }

    // 从磁盘加载图集信息
    private void loadLocalData() {
        String content = DiskCacheHelper.getInstatnce(MyApplication.mContext)
                .getDataFromCache("http://clientapi.videoportal.example/Child/cartoonWall");
        // A null or empty cache entry leaves mDatas untouched, which initView uses to decide on a
        // network request.
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject response = new JSONObject(content);
                mDatas = new ColumnDataItem(response);
                for (int i = 0; i < mDatas.datas.size(); i++) {
                    mDatas.datas.get(i).icon = "cartoon_"
                            + (i + 1);
                }
                drawView();
            } catch (JsonSyntaxException e){
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** 按数据条数绘制视图 */
    private void drawView() {
        // Null until the view has been created and injected, e.g. when a response arrives before
        // onCreateView.
        if(rl_layout == null){
            return;
        }
        // Null while initView draws for the first time, because the refresh layout is looked up
        // afterwards.
        if(mPtrFrame != null){
            mPtrFrame.refreshComplete();
        }
        // addLayout is taken out here and added back at the end, so it always stays the last child
        // after the rows. The rows are taken out too; the item count below adds back its own.
        if(addLayout != null){
            rl_layout.removeView(addLayout);
        }
        rl_layout.removeView(view_1);
        rl_layout.removeView(view_2);
        rl_layout.removeView(view_3);

        // Needs at least nine items; positions 0 to 8 always go to the nine fixed tiles.
        iv_cartoon_1.setImageURI(Uri.parse(mDatas.datas.get(0).pic));
        iv_cartoon_2.setImageURI(Uri.parse(mDatas.datas.get(1).pic));
        iv_cartoon_3.setImageURI(Uri.parse(mDatas.datas.get(2).pic));
        iv_cartoon_4.setImageURI(Uri.parse(mDatas.datas.get(3).pic));
        iv_cartoon_5.setImageURI(Uri.parse(mDatas.datas.get(4).pic));
        iv_cartoon_6.setImageURI(Uri.parse(mDatas.datas.get(5).pic));
        iv_cartoon_7.setImageURI(Uri.parse(mDatas.datas.get(6).pic));
        iv_cartoon_8.setImageURI(Uri.parse(mDatas.datas.get(7).pic));
        iv_cartoon_9.setImageURI(Uri.parse(mDatas.datas.get(8).pic));

        // The tag holds the whole item that onClick reads for analytics and navigation.
        iv_cartoon_1.setTag(mDatas.datas.get(0));
        iv_cartoon_2.setTag(mDatas.datas.get(1));
        iv_cartoon_3.setTag(mDatas.datas.get(2));
        iv_cartoon_4.setTag(mDatas.datas.get(3));
        iv_cartoon_5.setTag(mDatas.datas.get(4));
        iv_cartoon_6.setTag(mDatas.datas.get(5));
        iv_cartoon_7.setTag(mDatas.datas.get(6));
        iv_cartoon_8.setTag(mDatas.datas.get(7));
        iv_cartoon_9.setTag(mDatas.datas.get(8));

        // The rows copy the layout params of the placeholder layouts in the fragment layout, so
        // they take the same size when added to rl_layout.
        android.view.ViewGroup.LayoutParams params_1 = cartoon_layout_1
                .getLayoutParams();
        view_1.setLayoutParams(params_1);
        android.view.ViewGroup.LayoutParams params_2 = cartoon_layout_2
                .getLayoutParams();
        view_2.setLayoutParams(params_2);
        android.view.ViewGroup.LayoutParams params_3 = cartoon_layout_3
                .getLayoutParams();
        view_3.setLayoutParams(params_3);

        // Only exact counts add rows: 18 adds all three, 15 adds two, 12 adds one. For example,
        // with 15 items, indices 9 to 14 fill item_1 to item_6, and rl_layout then ends with
        // view_1, view_2, addLayout.
        switch (mDatas.datas.size()) {
        case 18:
            rl_layout.removeView(view_1);
            rl_layout.removeView(view_2);
            rl_layout.removeView(view_3);
            item_1.setImageURI(Uri.parse(mDatas.datas.get(9).pic));
            item_1.setTag(mDatas.datas.get(9));
            item_2.setImageURI(Uri.parse(mDatas.datas.get(10).pic));
            item_2.setTag(mDatas.datas.get(10));
            item_3.setImageURI(Uri.parse(mDatas.datas.get(11).pic));
            item_3.setTag(mDatas.datas.get(11));
            item_4.setImageURI(Uri.parse(mDatas.datas.get(12).pic));
            item_4.setTag(mDatas.datas.get(12));
            item_5.setImageURI(Uri.parse(mDatas.datas.get(13).pic));
            item_5.setTag(mDatas.datas.get(13));
            item_6.setImageURI(Uri.parse(mDatas.datas.get(14).pic));
            item_6.setTag(mDatas.datas.get(14));
            item_7.setImageURI(Uri.parse(mDatas.datas.get(15).pic));
            item_7.setTag(mDatas.datas.get(15));
            item_8.setImageURI(Uri.parse(mDatas.datas.get(16).pic));
            item_8.setTag(mDatas.datas.get(16));
            item_9.setImageURI(Uri.parse(mDatas.datas.get(17).pic));
            item_9.setTag(mDatas.datas.get(17));

            rl_layout.addView(view_1);
            rl_layout.addView(view_2);
            rl_layout.addView(view_3);
            break;
        case 15:
            rl_layout.removeView(view_1);
            rl_layout.removeView(view_2);
            
            item_1.setImageURI(Uri.parse(mDatas.datas.get(9).pic));
            item_1.setTag(mDatas.datas.get(9));
            item_2.setImageURI(Uri.parse(mDatas.datas.get(10).pic));
            item_2.setTag(mDatas.datas.get(10));
            item_3.setImageURI(Uri.parse(mDatas.datas.get(11).pic));
            item_3.setTag(mDatas.datas.get(11));
            item_4.setImageURI(Uri.parse(mDatas.datas.get(12).pic));
            item_4.setTag(mDatas.datas.get(12));
            item_5.setImageURI(Uri.parse(mDatas.datas.get(13).pic));
            item_5.setTag(mDatas.datas.get(13));
            item_6.setImageURI(Uri.parse(mDatas.datas.get(14).pic));
            item_6.setTag(mDatas.datas.get(14));

            rl_layout.addView(view_1);
            rl_layout.addView(view_2);
            break;
        case 12:
            rl_layout.removeView(view_1);
            item_1.setImageURI(Uri.parse(mDatas.datas.get(9).pic));
            item_1.setTag(mDatas.datas.get(9));
            item_2.setImageURI(Uri.parse(mDatas.datas.get(10).pic));
            item_2.setTag(mDatas.datas.get(10));
            item_3.setImageURI(Uri.parse(mDatas.datas.get(11).pic));
            item_3.setTag(mDatas.datas.get(11));
            rl_layout.addView(view_1);
            break;
        case 9:
            android.view.ViewGroup.LayoutParams layoutParams = rl_layout.getLayoutParams();
            // With only the fixed tiles, the container is made one and one-eighth screens tall,
            // e.g. 1920 + 1920 / 8 = 2160.
            layoutParams.height = DisplayUtil.screen_height
                    + DisplayUtil.screen_height / 8;
            rl_layout.setLayoutParams(layoutParams);
            break;
        // Any other count shows the nine fixed tiles and no extra rows.
        default:
            break;
        }
            // Added after whatever rows were added above, so it ends up last.
            rl_layout.addView(addLayout);
    }

    /*
     * @事件绑定
     */
    @OnClick({ R.id.iv_cartoon_1, R.id.iv_cartoon_2, R.id.iv_cartoon_3,
            R.id.iv_cartoon_4, R.id.iv_cartoon_5, R.id.iv_cartoon_6,
            R.id.iv_cartoon_7, R.id.iv_cartoon_8, R.id.iv_cartoon_9,
            R.id.iv_cartoon_item_1, R.id.iv_cartoon_item_2,
            R.id.iv_cartoon_item_3, R.id.iv_cartoon_item_4,
            R.id.iv_cartoon_item_5, R.id.iv_cartoon_item_6,
            R.id.iv_cartoon_item_7, R.id.iv_cartoon_item_8,
            R.id.iv_cartoon_item_9, })
    public void onClick(View v) {
        // The tag is the ColumnItem that drawView attached to this tile; none before data is drawn.
        ColumnItem item = (ColumnItem) v.getTag();
        if (item == null) {
            return;
        }
        // The analytics event is named by the item's positional key, e.g. "cartoon_3".
        StatisticsTools.onEvent(MyApplication.mContext, item.icon);
        String page_name = "CartoonFragment";
        int page_column_index = 1;
        // Strips the prefix to get the 1-based position, e.g. "cartoon_12" gives 12.
        int page_index =  Integer.parseInt(item.icon.replace("cartoon_", ""));
        String articleid = item.title; // 文章标题
        String type = item.info; // 文章按键落点
        String md5 = null;
        // Reports the page level with the item's title as article id, its info as target type, and
        // a null md5.
        com.android.buriedpoint.api.MobclickAgent.onAppPageLevel(MyApplication.mContext, page_name,
                page_column_index, page_index, articleid, type, md5);
        gotoActivity(item);
    }

    private void gotoActivity(ColumnItem item) {
        // The item's info is passed to the list activity as its "url" extra.
        Intent intent = new Intent(getActivity(), AssertListActivity.class);
        intent.putExtra("url", item.info);
        startActivity(intent);
        // The transition must be set right after startActivity to apply to this launch.
        overridePendingTransition(getActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
    }

    // 兼容过度动画
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void overridePendingTransition(Activity activity, int inAnim,
            int outAnim) {

        try {
            // Looks the method up by name through reflection; getMethod also finds public methods
            // inherited from Activity.
            Class activityClass = activity.getClass();
            Method method = activityClass.getMethod("overridePendingTransition",
                    int.class, int.class);
            // 调用activity对象的method方法
            method.invoke(activity, inAnim, outAnim);
        } catch (Exception e) {
            // Any lookup or invoke failure is only printed, so navigation still happens, just
            // without the custom animation.
            e.printStackTrace();
        }
    }
}
