/*
 * Shows one column page that loads its data over HTTP and lets the user open one of four tiles.
 * onCreate reads the "info" and "icon" extras, then initView sets up pull-to-refresh and starts
 * the first request. Every request, the first one and each pull, passes info to HttpDataClient.get
 * and sends the reply to the one shared columnDataResponseHandler. That handler parses the JSON
 * into mDatas and calls drawView, which sets the background image and title. mDatas stays null
 * until a reply parses, and both the progress dialog and the tile clicks check it.
 */
package com.nornezo.hdnews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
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
import com.nornezo.hdnews.model.AssertData;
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

public class ColumnListActivity extends AppCompatActivity  {


    /**
     * Found in initView, and ended with refreshComplete on both success and failure so the pull
     * header closes.
     */
    private PtrClassicFrameLayout mPtrFrame;
    @ViewInject(R.id.tv_title_top)
    TextView tv_title;

    @ViewInject(R.id.iv_back_top) ImageView iv_back;
    @ViewInject(R.id.column_bg) SimpleDraweeView iv_column_bg;
    @ViewInject(R.id.iv_column_1) ImageView iv_column_1;
    @ViewInject(R.id.iv_column_2) ImageView iv_column_2;
    @ViewInject(R.id.iv_column_3) ImageView iv_column_3;
    @ViewInject(R.id.iv_column_4) ImageView iv_column_4;

    /**
     * Both are overwritten from intent extras in onCreate and become null if the extra is missing.
     */
    String info = "";
    String bgUrl = "";

    /**
     * A failed or unparsable refresh leaves the earlier value in place, so a screen that has
     * already loaded keeps its content.
     */
    AssertData mDatas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_column_list);
        StatisticsTools.sendPgy(this);
        // Must run before initView, because initView's request can complete into tv_title and
        // iv_column_bg, and it also binds the @OnClick handler below.
        ViewUtils.inject(this);

        info = getIntent().getStringExtra("info");
        bgUrl = getIntent().getStringExtra("icon");
        initView();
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
     * The response does not come back here but goes to the shared handler field, so a pull and the
     * first load are handled the same way.
     */
    private void getColumnData(String info){
        RequestParams params = new RequestParams();
        HttpDataClient.get(info, params, this.columnDataResponseHandler);
    }

    /**
     * Built when the activity is constructed, so it exists before onCreate starts any request.
     */
    AsyncHttpResponseHandler columnDataResponseHandler = new JsonHttpResponseHandler(){

        @Override
        public void onStart() {
            // The modal dialog appears only while nothing has loaded yet; a pull after a load
            // shows just the refresh header.
            if(mDatas == null){
                MyProgressDialog.display(ColumnListActivity.this);
            }
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {}

        @Override
        public void onFinish(){
            // Called after both success and failure, so the dialog opened in onStart is always
            // closed.
            MyProgressDialog.closeDialog();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
            // Runs before parsing, so the header closes even if parsing throws below.
            if(mPtrFrame != null){
                mPtrFrame.refreshComplete();
            }
            if(responseBody != null){
                try {
                    // A parse error only prints a stack trace, with no toast, and mDatas keeps
                    // whatever it held before.
                    mDatas = new AssertData(responseBody);
                    drawView();
                } catch (JsonSyntaxException | JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // A null body counts as an error: this calls the handler's own onRetry, which
                // shows the same toast as onFailure.
                onRetry();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            if(mPtrFrame != null){
                mPtrFrame.refreshComplete();
            }
            ShowMessage.showToast(ColumnListActivity.this, getString(R.string.data_loading_error));
        }

        @Override
        public void onRetry() {
            ShowMessage.showToast(ColumnListActivity.this, getString(R.string.data_loading_error));
        }
    };


    private void drawView(){
        // Runs only when the parsed response has an icon, but the picture comes from bgUrl, the
        // "icon" intent extra.
        if(mDatas.icon != null){
            Uri uri = Uri.parse(bgUrl);
            // Fresco decodes the image down to about 720 by 1104 pixels rather than at full source
            // size.
            int width = 720;
            int height = 1104;
            ImageRequest imageRequest =
                    ImageRequestBuilder.newBuilderWithSource(uri)
                            .setResizeOptions(new ResizeOptions(width, height))
                            .build();
            // Passing the old controller lets Fresco reuse it when a refresh replaces the image.
            PipelineDraweeControllerBuilder builder =
                    Fresco.newDraweeControllerBuilder().setOldController(iv_column_bg.getController());
            DraweeController controller = builder
                    .setImageRequest(imageRequest)
                    .build();
            iv_column_bg.setController(controller);
        }
        // Each of the five prefixes is removed wherever it appears, and the result is written back
        // into mDatas; for example "运营专区3-Science" becomes "Science".
        mDatas.title = mDatas.title.replace("运营专区1-","").replace("运营专区2-","").replace("运营专区3-","").replace("运营专区4-","").replace("运营专区5-","");
        tv_title.setText(mDatas.title);

    }

    private void initView(){

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_column_list);
        if(mPtrFrame != null){
            // Ties the header's "last updated" time to this activity.
            mPtrFrame.setLastUpdateTimeRelateObject(this);
        }

        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each pull sends the same request again with the same info.
                getColumnData(info);
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // With resistance 1.7 the header moves less than the finger. Refresh starts when the pull
        // passes 1.2 times the header height and the finger is released, since pull-to-refresh
        // mode is off. The header stays visible while loading and closes over the given
        // milliseconds.
        mPtrFrame.setResistance(1.7F);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.disableWhenHorizontalMove(true);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);


        // The first load is started directly, without showing the pull header.
        getColumnData(info);

    }





    /**
     * Tiles 1 to 4 read datas entries 0 to 3, so loaded data must hold at least four entries.
     * Before any load has parsed, a tile tap does nothing.
     */
    @OnClick({R.id.iv_column_1, R.id.iv_column_2, R.id.iv_column_3, R.id.iv_column_4,R.id.iv_back_top})
    public void onClick(View v) {
        if (mDatas == null && v.getId() != R.id.iv_back_top) {
            return;
        }
        switch (v.getId()){
            case R.id.iv_column_1:
                gotoActivity(mDatas.datas.get(0).info);
                break;
            case R.id.iv_column_2:
                gotoActivity(mDatas.datas.get(1).info);
                break;
            case R.id.iv_column_3:
                gotoActivity(mDatas.datas.get(2).info);
                break;
            case R.id.iv_column_4:
                gotoActivity(mDatas.datas.get(3).info);
                break;
            case R.id.iv_back_top:
                // Called after finish so the right-slide animation is used for this exit.
                finish();
                overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out3);
                break;
        }
    }

    /**
     * Does nothing when StringUtils.isEmpty reports the URL empty; otherwise opens
     * WasuDetailActivity with it under "DETAIL_URL" and slides left.
     */
    public void gotoActivity(String detailUrl){
        if(!StringUtils.isEmpty(detailUrl)){
            Intent intent = new Intent(ColumnListActivity.this, WasuDetailActivity.class);
            intent.putExtra("DETAIL_URL" , detailUrl);
            startActivity(intent);
            overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    // Calls overridePendingTransition on the given activity through reflection
    private void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        // getMethod finds the public Activity method on the runtime class. Any exception is only
        // printed, so the screen change still happens, just without the custom animation.
        try {
            Class clazz = activity.getClass();
            Method method = clazz.getMethod("overridePendingTransition", int.class, int.class);
            method.invoke(activity, enterAnim, exitAnim);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
