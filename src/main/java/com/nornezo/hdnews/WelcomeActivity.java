/*
 * Shows a splash screen with the app version and an image, and leaves it once the home-data
 * request finishes. onCreate starts that request, seeds a player brightness default on first run,
 * warns when there is no network and, when keys are set, asks ConfigHelper to check configuration.
 * The request handler caches a non-empty response and, in onFinish, posts WelComeOver to the
 * Handler, whose callback opens GuideActivity or MainActivity and finishes. onDestroy recycles any
 * bitmap and drops pending messages, and the null checks on mHandler keep a late callback from
 * navigating after that.
 */
package com.nornezo.hdnews;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.DbUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.DiskCacheHelper;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.common.utils.net.TANetWorkUtil;
import com.nornezo.hdnews.config.ConfigHelper;
import com.nornezo.hdnews.utils.ShowMessage;
import com.nornezo.hdnews.utils.StatisticsTools;

import io.realm.Realm;

import java.lang.reflect.Method;

import org.apache.http.Header;
import org.json.JSONObject;

public class WelcomeActivity extends Activity implements Handler.Callback {

    RelativeLayout layout_root;
    private Realm mRealm;
    private Handler mHandler = null;
    /**
     * Message codes handled by handleMessage: leave the splash, show the image, and tick a
     * countdown.
     */
    private final int WelComeOver = 1;
    private final int WelComeImage = 2;
    private final int CountDown = 3;
    private Bitmap btm = null;
    /**
     * Remaining countdown ticks for CountDown messages; it starts at zero, so a CountDown message
     * leads straight to WelComeOver.
     */
    private int count = 0;
    private ImageView advertise = null;
    private TextView tvVersion;
    private DbUtils dbUtils = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When the layout cannot be set, the rest of the setup, including the home request, is
        // skipped.
        try {
            setContentView(R.layout.welcome);
        } catch (Exception e) {
            return;
        }
        StatisticsTools.sendPgy(this);


        layout_root = (RelativeLayout) this.findViewById(R.id.layout_root);
        advertise = (ImageView) findViewById(R.id.welcom_ad);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        tvVersion.setText("v" + Constants.versionName);
        mHandler = new Handler(this);

        // The home request is sent first, since its completion is what moves the app past this
        // screen.
        getHomeDataList();

        initData();
        TANetWorkUtil.netType netType = TANetWorkUtil.getAPNType(MyApplication.mContext);
        if(netType == TANetWorkUtil.netType.noneNet){
            ShowMessage.showToast(getString(R.string.net_data_loading_error));
        }
        mRealm = Realm.getDefaultInstance();
        if (!StringUtils.isEmpty(com.nornezo.common.utils.Constants.secretkey) && !StringUtils.isEmpty(com.nornezo.common.utils.Constants.appkey)) {
            ConfigHelper.getInstance(getApplication(), mRealm).checkConfig(com.nornezo.common.utils.Constants.versionCode, com.nornezo.common.utils.Constants.appkey, com.nornezo.common.utils.Constants.channel + "", mConfigListener);
        }

        // When this activity is not the root of its task it closes right after setup; the home
        // request already sent still runs.
        if (!isTaskRoot()) {
            finish();
        }
    }

    private void initData() {
        // Runs while the stored flag reads as empty; writing it to 0 means the brightness default
        // is seeded only once.
        if ("".equals(SharedPreferencesUtils.getInstance(MyApplication.mContext)
                .get("ISFIRST_BRIGHTNESS"))) {
            SharedPreferencesUtils.getInstance(MyApplication.mContext)
                    .put("PLAYER_BRIGHTNESS", "0");
            SharedPreferencesUtils.getInstance(MyApplication.mContext)
                    .put("ISFIRST_BRIGHTNESS","0");
        }


    }

    private void setDefauls() {
        mHandler.sendEmptyMessage(WelComeImage);

    }

    @Override
    protected void onDestroy() {
        // The bitmap is detached from the view before recycle so the ImageView never draws a
        // recycled bitmap.
        if (btm != null && !btm.isRecycled()) {
            advertise.setImageBitmap(null);
            btm.recycle();
            btm = null;
        }
        // Nulling the handler after removing pending messages makes onFinish skip navigation once
        // the activity is gone.
        if (mHandler != null) {
            mHandler.removeMessages(WelComeOver);
            mHandler.removeMessages(CountDown);
            mHandler = null;
        }
        super.onDestroy();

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

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case WelComeOver:
                mHandler.removeMessages(WelComeOver);
                Intent intent = new Intent();
                // The guide is shown unless isFirstIn is stored as exactly FALSE, so a missing
                // value also leads to the guide.
                if (!"FALSE".equals(SharedPreferencesUtils.getInstance(MyApplication.mContext).get("isFirstIn"))) {
                    intent.setClass(this, GuideActivity.class);
                } else {
                    intent.setClass(this, MainActivity.class);
                }
                startActivity(intent);
                overridePendingTransition(this, R.anim.fade_in, R.anim.fade_out);
                finish();
                break;
            case WelComeImage:
                if (btm == null) {
                    advertise.setImageResource(R.mipmap.welcome_default);
                } else {
                    advertise.setImageBitmap(btm);
                }
                break;
            case CountDown:
                // The countdown recreates the handler if onDestroy cleared it. With count 3 the
                // ticks go 3→2→1→0 a second apart, and the next tick sends WelComeOver about three
                // seconds after the first.
                if (mHandler == null) {
                    mHandler = new Handler(this);
                }
                if (count <= 0) {
                    mHandler.sendEmptyMessage(WelComeOver);
                } else {
                    count--;
                    mHandler.sendEmptyMessageDelayed(CountDown, 1000);
                }
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    // Calls Activity.overridePendingTransition through reflection
    private void overridePendingTransition(Activity activity, int inanimid, int outanimid) {
        try {
            @SuppressWarnings("rawtypes")
            Class activityClass = activity.getClass();
            Method method = activityClass.getMethod("overridePendingTransition", int.class, int.class);
            method.invoke(activity, inanimid, outanimid);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the splash cannot be dismissed before it navigates.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Empty callback: the result of the config check does not affect the splash.
     */
    ConfigHelper.ConfigListener mConfigListener = new ConfigHelper.ConfigListener() {

        @Override
        public void onSuccess(boolean isSuccess) {

        }
    };

    private void getHomeDataList() {

        RequestParams params = new RequestParams();
        String url = "http://api.example/Child/home";
        HttpDataClient.get(url, params, homeDataResponseHandler);
    }

    AsyncHttpResponseHandler homeDataResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject responseBody) {

            // A null or empty object is not cached. onRetry is empty here.
            if (responseBody != null && responseBody.length() > 0) {
                try {
                    // The response is cached under the request url as its key.
                    DiskCacheHelper.getInstatnce(MyApplication.mContext).saveDataToCache("http://api.example/Child/home", responseBody.toString());
                } catch (JsonSyntaxException jex) {
                    jex.printStackTrace();
                }
            } else {
                onRetry();
            }

        }
        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
        }

        @Override
        public void onRetry() {
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
        }

        @Override
        public void onFinish() {
            // Runs after success or failure, so the splash proceeds to WelComeOver once the
            // request ends, unless onDestroy has already nulled the handler.
            MyProgressDialog.closeDialog();
            if (mHandler != null) {
                mHandler.sendEmptyMessage(WelComeOver);
            }
        }
    };
}
