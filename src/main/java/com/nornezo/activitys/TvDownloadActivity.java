/*
 * Lets the user pick episodes of one series from a grid and queue them for download. The series,
 * its category and a pid come from the launching Intent. Each onResume refreshes the free-space
 * and stored-download counts, marks episodes already in the download table, and rebinds the click
 * handlers. Selection lives in selectItems, which the grid, the select-all toggle and the download
 * button share. Queuing writes one record per episode and, when no record is marked as
 * downloading, fetches the first episode's detail so videoInfoResponseHandler can resolve a play
 * URL and start FileDownloader. That handler's onFinish clears the selection and re-runs onResume
 * to redraw.
 */
package com.nornezo.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornezo.R;
import com.nornezo.adapters.TvDownloadAdapter;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.AndroidDevices;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.common.utils.ShowMessage;
import com.nornezo.common.utils.Tools;
import com.nornezo.models.datas.AssetDramaItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.PlayUrlInfo;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.DownloadStoreDO;
import com.nornezo.services.DownloadService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.wlf.filedownloader.FileDownloader;

public class TvDownloadActivity extends AppCompatActivity {

    private static final String TAG = "TvDownloadActivity";
    private Button btnBack;
    private  TvDownloadAdapter mAdapter;
    private LayoutInflater mInflater = null;
    private GridView mGridView;
    private TextView downLoad,local_count,countText,select;
    private RelativeLayout goLocal;
    /**
     * True when every episode not yet downloaded is in selectItems. It decides whether the select
     * view acts as select-all or deselect-all.
     */
    private boolean isSelectedAll = false;
    private ImageView diskAvi;
    private List<AssetDramaItem> mDramaItems;//对于电视剧是选集  对于综艺表示所有期
    private DbUtils mDbUtils;
    private VodDetailInfo mDetailSeries = null;//电视剧的时候，表示的是用户选择的那一部电视剧的信息
    private VodDetailInfo mDetailSubset = null;//电视剧的时候，表示的是电视剧的某一集所对应的详细信息
    /**
     * Passed unchanged to the AssertUtils calls that record the series and each episode.
     */
    private String pid = null;
    private CategoryDO mCategoryType = null;
    String mDownloadUrl;
    /**
     * The episodes the user has picked. It is passed to the adapter for highlighting and read by
     * the download button.
     */
    private List<AssetDramaItem> selectItems = new ArrayList<>();
    private String downloadPath;

    /**
     * Reads CATEGORY, DATA and pid from the extras. If there are no extras, mDetailSeries stays
     * null and drawEpisodes draws nothing.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_series);
        mInflater = LayoutInflater.from(this);
        mDbUtils = DataBaseHelper.getInstance(this);

        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            mCategoryType = (CategoryDO) bd.getSerializable("CATEGORY");
            mDetailSeries = (VodDetailInfo) bd.getSerializable("DATA");
            pid = bd.getString("pid", "");
            // 显示剧集
            if (mDetailSeries != null) {//对于电视剧  是选集   对于综艺是所有期
                mDramaItems = mDetailSeries.dramadatas;
            }
        }
        downloadPath = SharedPreferencesUtils.getInstance(this).get("DOWNLOAD_PATH");
        initView();
    }
    /**
     * Runs on every return to the screen and is also called directly after a queue operation, so
     * the counts and downloaded marks reflect new database rows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AndroidDevices.showSpaceFree(countText, diskAvi, this);
        try {
            long count = mDbUtils.count(DownloadStoreDO.class);
            local_count.setText(count+"");
        } catch (DbException e) {
            e.printStackTrace();
        }
        drawEpisodes();
        initEvent();
    }

    /**剧集集数网格视图*/
    private void drawEpisodes() {
        // An episode counts as downloaded when any DownloadStoreDO has cid equal to its episodeid.
        // If the query throws, that item keeps its previous flag.
        if (mDetailSeries != null && mDramaItems != null && mDramaItems.size() > 0) {
            for (AssetDramaItem item : mDramaItems) {
                try {
                    DownloadStoreDO storeDO = mDbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", item.episodeid));
                    if (storeDO != null) {
                        item.isDownloaded = true;
                    } else {
                        item.isDownloaded = false;
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
            // The adapter is created once. Later refreshes hand it the same list and notify it,
            // which keeps the grid's scroll position.
            if (mAdapter == null) {
                mAdapter = new TvDownloadAdapter(mInflater, mDramaItems);
                mGridView.setAdapter(mAdapter);
            } else {
                mAdapter.setData(mDramaItems);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initEvent(){
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        goLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // The local downloads screen opens only when nothing is selected. With a
                    // pending selection it only shows a toast.
                    if(selectItems.size() == 0){
                        Intent intent = new Intent(TvDownloadActivity.this,DownloadActivity.class);
                        startActivity(intent);
                    }else{
                        ShowMessage.showToast(TvDownloadActivity.this,"正在加载资源");
                    }
            }
        });
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning select-all off clears the whole selection. Turning it on adds every
                // episode that is not downloaded and not already selected.
                if(isSelectedAll){//取消全选
                    isSelectedAll = false;
                    selectItems.clear();
                    initButton();

                }else{
                    isSelectedAll = true;
                    select.setTextColor(ContextCompat.getColor(getBaseContext(),R.color.tab_text_off));
                    select.setText("全不选");
                    downLoad.setTextColor(ContextCompat.getColor(getBaseContext(),R.color.tab_text_off));
                    for(AssetDramaItem item:mDramaItems){//所有没下载过、未选的都选择上
                        if(!item.isDownloaded && !selectItems.contains(item)){
                            selectItems.add(item);
                        }

                    }
                    downLoad.setText("开始下载("+selectItems.size()+")");

                }

                mAdapter.setSelected(selectItems);
                mAdapter.notifyDataSetChanged();

            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection state of a cell is read from its status icon. GONE means not yet
                // selected, so the click adds the episode, and otherwise removes it.
                ImageView status = (ImageView) view.findViewById(R.id.download_status);
                if (status.getVisibility() == View.GONE) {

                    selectItems.add(mDramaItems.get(position));
                } else {
                    selectItems.remove(mDramaItems.get(position));
                }
                downLoad.setText("开始下载("+selectItems.size()+")");
                downLoad.setTextColor(ContextCompat.getColor(getBaseContext(),R.color.tab_text_off));

                // Selection counts as complete when every not-downloaded episode is selected. For
                // example, with 5 episodes, 2 downloaded and the other 3 selected, isAll stays
                // true and the label becomes 全不选.
                if(selectItems.size() > 0){
                    boolean isAll = true;
                    for(AssetDramaItem item:mDramaItems){
                        if(!item.isDownloaded){
                            if(selectItems.contains(item)){

                            }else{
                                isAll = false;
                                break;
                            }
                        }
                    }
                    if(isAll){
                        isSelectedAll = true;
                        select.setTextColor(ContextCompat.getColor(getBaseContext(),R.color.tab_text_off));
                        select.setText("全不选");
                    }else{
                        isSelectedAll = false;
                        select.setTextColor(ContextCompat.getColor(getBaseContext(),R.color.tab_text_on));
                        select.setText("全选");
                    }
                }else{
                    initButton();
                }
                mAdapter.setSelected(selectItems);
                mAdapter.notifyDataSetChanged();

            }
        });

        downLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Starts DownloadService and records the series. Then each selected episode is
                // marked downloaded in the grid data and written as a download record.
                if(selectItems != null && selectItems.size() > 0){
                    Intent intent = new Intent(TvDownloadActivity.this,DownloadService.class);
                    startService(intent);
                    AssertUtils.addDownloadSub(mDbUtils,mDetailSeries.name,pid);
                    MyProgressDialog.show(TvDownloadActivity.this,"正在获取资源…");
                    for(AssetDramaItem selected:selectItems){
                        for(AssetDramaItem item:mDramaItems){
                            if(item.episodeid .equals(selected.episodeid)) {

                                item.isDownloaded = true;
                            }
                        }
                        // The record title is the series name, two spaces, then 第N集 with the
                        // episode number.
                        AssertUtils.addDownload(getBaseContext(),mDbUtils,selected.episodeid,mDetailSeries.name+"  第"+selected.episode_no+"集",mDetailSeries.pic,"",pid,mDetailSeries.name);
                    }
                    try {
                        // A fetch starts only when no record is marked as downloading. Otherwise
                        // the new records wait and the screen resets at once.
                        DownloadStoreDO storeDO = mDbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "正在下载"));
                        if(storeDO == null){
                            getDownloadUrl(selectItems.get(0).episodeid);
                        }else{
                            MyProgressDialog.closeDialog();
                            ShowMessage.TostMsg(getApplicationContext(),"已添加缓存任务");
                            selectItems.clear();
                            initButton();
                            onResume();
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }

                }else{
                    ShowMessage.showToast(getBaseContext(),"请选择需要下载的资源");
                }
            }
        });


    }
    private void initView(){
        btnBack = (Button) findViewById(R.id.btn_back);
        mGridView = (GridView) findViewById(R.id.series_download_episode_gridview);
        downLoad = (TextView) findViewById(R.id.delete_count);
        local_count = (TextView) findViewById(R.id.local_count);
        goLocal = (RelativeLayout) findViewById(R.id.download_go_more);
        diskAvi = (ImageView) findViewById(R.id.local_disk_count_avi);
        countText = (TextView) findViewById(R.id.local_disk_count_text);
        select = (TextView) findViewById(R.id.select_text);
    }


    /**
     * Handles the episode-detail request made by getDownloadUrl and turns it into a started file
     * download.
     */
    AsyncHttpResponseHandler videoInfoResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            String playUrl;
            if (response != null && response.length() > 0) {
                String datatime = null;
                // The response's Date header value is passed into the VodDetailInfo constructor.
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
                    String videoId = Tools.getVideoIdFromUrl(mDetailSubset.related);
                    playUrl = mDetailSubset.playurl;
                    // Starts from the detail's playurl. A non-null URL picked by Tools.getPlayUrl
                    // from the vods list replaces it.
                    if (mDetailSubset.vods != null && mDetailSubset.vods.size() > 0) {
                        PlayUrlInfo playUrlInfo = Tools.getPlayUrl(mDetailSubset.vods);
                        if (playUrlInfo != null && playUrlInfo.playurl != null) {
                            playUrl = playUrlInfo.playurl;
                        }
                    }
                    // Without any URL the record is not updated and no download starts. The
                    // selection reset in onFinish still follows.
                    if (playUrl == null)
                        return;
                    // 更新下载url
                    DownloadStoreDO storeDO = AssertUtils.getStoreDO(mDbUtils, videoId);
                    if (storeDO != null) {
                        storeDO.process = "正在下载";
                        storeDO.url = playUrl;
                        try {
                            mDbUtils.saveOrUpdate(storeDO);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                    // The play URL is turned into the final download address, which is then handed
                    // to FileDownloader.
                    mDownloadUrl = Tools.getPlayUrl(getBaseContext(), playUrl, false, mDetailSubset.name, null, videoId,true);
                    FileDownloader.start(mDownloadUrl);

                }

            }
        }

        @Override
        public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
            ShowMessage.showToast(getBaseContext(), getString(R.string.data_loading_error));

        }

        // Runs after success or failure alike: closes the dialog, clears the selection, resets the
        // buttons and re-runs onResume to redraw the grid.
        @Override
        public void onFinish() {
            MyProgressDialog.closeDialog();
            ShowMessage.TostMsg(getApplicationContext(),"已添加缓存任务");
            selectItems.clear();
            initButton();
            onResume();
        }
    };

    private void getDownloadUrl(String url){
        if(!url.startsWith("http://")){
            url = "http://clientapi.tvhub.example/Phone/vodinfo/id/"+url;
        }
        RequestParams params = new RequestParams();
        HttpDataClient.get(url, params, videoInfoResponseHandler);

    }

    /**
     * Restores the empty-selection state: a count of zero, the "on" colours and the select-all
     * label.
     */
    private void initButton(){
        downLoad.setText("开始下载(0)");
        downLoad.setTextColor(ContextCompat.getColor(getBaseContext(),R.color.tab_text_on));
        isSelectedAll = false;
        select.setTextColor(ContextCompat.getColor(getBaseContext(),R.color.tab_text_on));
        select.setText("全选");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }



}
