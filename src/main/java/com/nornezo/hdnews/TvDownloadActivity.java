/*
 * Lets the user pick episodes of a series passed in through the launching intent and queue them
 * for offline download. onCreate reads the series and its episode list. onResume marks each
 * episode as downloaded when a DownloadStoreDO row with a matching cid exists, then redraws the
 * grid and rebinds every listener. Taps fill the shared selectItems list, which drives the adapter
 * highlight, the counter label and the select-all toggle. The download button stores a record per
 * selected episode and, when no stored record is in the in-progress state, requests the play url
 * of the first selected episode, whose handler starts the file download and then resets the
 * screen.
 */
package com.nornezo.hdnews;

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
import com.nornezo.adapters.TvDownloadAdapter;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.AndroidDevices;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.common.utils.ShowMessage;
import com.nornezo.common.utils.Tools;
import com.nornezo.hdnews.service.DownloadService;
import com.nornezo.models.datas.AssetDramaItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.PlayUrlInfo;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.DownloadStoreDO;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.wlf.filedownloader.FileDownloader;

public class TvDownloadActivity extends AppCompatActivity {

    private static final String TAG = "TvDownloadActivity";

    private Button btnBack;
    private TextView countText;
    private TextView downLoad;
    private LayoutInflater mInflater = null;
    private TextView local_count;
    private RelativeLayout goLocal;
    private ImageView diskAvi;
    private TextView select;
    /**
     * True while every episode that is not yet downloaded is in selectItems; it decides whether
     * the select toggle adds all or clears all, and initButton resets it to false.
     */
    private boolean isSelectedAll = false;

    private GridView mGridView;
    private VodDetailInfo mDetailSeries = null;
    private VodDetailInfo mDetailSubset = null;
    private String pid = null;
    private CategoryDO mCategoryType = null;
    private String downloadPath;
    private List<AssetDramaItem> mDramaItems;
    private TvDownloadAdapter mAdapter;
    private DbUtils mDbUtils;
    /**
     * Episodes picked by the user, shared by the grid, the select toggle and the download button;
     * it is cleared after each queuing round so the counter returns to zero.
     */
    private List<AssetDramaItem> selectItems = new ArrayList<>();
    /**
     * Local download url built by Tools.getPlayUrl from the resolved play url and passed to
     * FileDownloader.start.
     */
    String mDownloadUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_series);
        mInflater = LayoutInflater.from(this);
        mDbUtils = DataBaseHelper.getInstance(this);
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            // The series, its category and the pid come from the launching intent; without a DATA
            // extra mDramaItems stays null and drawEpisodes draws nothing.
            mCategoryType = (CategoryDO) bd.getSerializable("CATEGORY");
            mDetailSeries = (VodDetailInfo) bd.getSerializable("DATA");
            pid = bd.getString("pid");
            if (mDetailSeries != null) {
                mDramaItems = mDetailSeries.dramadatas;
            }
        }
        downloadPath = SharedPreferencesUtils.getInstance(this).get("DOWNLOAD_PATH");
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Free space and the local count are refreshed on every resume, and the download flow
        // calls onResume again when it ends, so both reflect newly queued tasks.
        AndroidDevices.showSpaceFree(countText, diskAvi, this);
        long count = 0;
        try {
            // local_count shows the total number of stored download records across all series, not
            // just this one; a DbException leaves the previous text in place.
            count = mDbUtils.count(DownloadStoreDO.class);
            local_count.setText(count + "");
        } catch (DbException e) {
            e.printStackTrace();
        }
        drawEpisodes();
        // initEvent runs on each resume; each set call replaces the listener already on that view,
        // so handlers do not pile up.
        initEvent();
    }

    /**
     * Recomputes isDownloaded for every episode from the database, so flags set in memory by the
     * download button are confirmed or reset here. An episode whose episodeid has a row with that
     * cid shows as downloaded; one without a row becomes selectable again. The adapter is created
     * on the first call and only refreshed afterwards.
     */
    private void drawEpisodes() {
        if (mDetailSeries != null) {
            if (mDramaItems != null && mDramaItems.size() > 0) {
                for (AssetDramaItem item : mDramaItems) {

                    DownloadStoreDO storeDO = null;
                    // A failed query leaves that item's flag as it was.
                    try {
                        storeDO = mDbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                                .where("cid", "=", item.episodeid));
                        if (storeDO != null) {
                            item.isDownloaded = true;
                        } else {
                            item.isDownloaded = false;
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
                if (mAdapter == null) {
                    mAdapter = new TvDownloadAdapter(mInflater, mDramaItems);
                    mGridView.setAdapter(mAdapter);
                } else {
                    mAdapter.setData(mDramaItems);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void initEvent() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TvDownloadActivity.this.finish();
            }
        });
        goLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation to DownloadActivity only happens with an empty selection; with any
                // episode selected a toast is shown instead.
                if (selectItems.size() == 0) {
                    Intent intent = new Intent(TvDownloadActivity.this, DownloadActivity.class);
                    startActivity(intent);
                } else {
                    ShowMessage.showToast(TvDownloadActivity.this, "正在加载资源");
                }
            }
        });
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When everything selectable is already chosen, clearing the list and calling
                // initButton restores the 全选 label and a zero counter.
                if (isSelectedAll) {
                    isSelectedAll = false;
                    selectItems.clear();
                    initButton();
                } else {
                    isSelectedAll = true;
                    select.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.tab_text_off));
                    select.setText("全不选");
                    downLoad.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.tab_text_off));
                    // Select-all adds the episodes that are neither downloaded nor already
                    // selected. The counter shows how many are selected.
                    for (AssetDramaItem item : mDramaItems) {
                        if (!item.isDownloaded && !selectItems.contains(item)) {
                            selectItems.add(item);
                        }
                    }
                    downLoad.setText("开始下载(" + selectItems.size() + ")");
                }
                // The adapter is handed selectItems and redrawn so its highlights match the
                // current selection.
                mAdapter.setSelected(selectItems);
                mAdapter.notifyDataSetChanged();
            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection state is read from the cell's download_status icon rather than from
                // selectItems: a GONE icon means not yet selected, so the item is added, otherwise
                // it is removed.
                ImageView status = (ImageView) view.findViewById(R.id.download_status);
                if (status.getVisibility() == View.GONE) {
                    selectItems.add(mDramaItems.get(position));
                } else {
                    selectItems.remove(mDramaItems.get(position));
                }
                downLoad.setText("开始下载(" + selectItems.size() + ")");
                downLoad.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.tab_text_off));
                // The toggle label is recomputed after each tap. With five episodes of which two
                // are downloaded, selecting the other three makes isAll true, so the toggle
                // switches to 全不选.
                if (selectItems.size() > 0) {
                    boolean isAll = true;
                    for (AssetDramaItem item : mDramaItems) {
                        if (!item.isDownloaded && !selectItems.contains(item)) {
                            isAll = false;
                            break;
                        }
                    }
                    if (isAll) {
                        isSelectedAll = true;
                        select.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.tab_text_off));
                        select.setText("全不选");
                    } else {
                        isSelectedAll = false;
                        select.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.tab_text_on));
                        select.setText("全选");
                    }
                } else {
                    // An emptied selection resets the counter and toggle to their initial state.
                    initButton();
                }
                mAdapter.setSelected(selectItems);
                mAdapter.notifyDataSetChanged();
            }

        });
        downLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is started and the series entry plus one record per episode are
                // stored before the in-progress check and before any url request.
                if (selectItems != null && selectItems.size() > 0) {
                    Intent intent = new Intent(TvDownloadActivity.this, DownloadService.class);
                    startService(intent);
                    AssertUtils.addDownloadSub(mDbUtils, mDetailSeries.name, pid);
                    MyProgressDialog.show(TvDownloadActivity.this, "正在获取资源…");
                    // Each selected episode is flagged downloaded in memory and stored with a
                    // title of the series name, two spaces and 第N集 built from episode_no;
                    // drawEpisodes later rechecks the flag against the database.
                    for (AssetDramaItem selected : selectItems) {
                        for (AssetDramaItem item : mDramaItems) {
                            if (item.episodeid.equals(selected.episodeid)) {
                                item.isDownloaded = true;
                            }
                        }
                        AssertUtils.addDownload(getBaseContext(), mDbUtils, selected.episodeid, mDetailSeries.name + "  " + "第" + selected.episode_no + "集", mDetailSeries.pic, "", pid, mDetailSeries.name);
                    }
                    try {
                        // Only start fetching a play url when no task is currently downloading
                        DownloadStoreDO storeDO = mDbUtils.findFirst(Selector.from(DownloadStoreDO.class)
                                .where("process", "=", "正在下载"));
                        if (storeDO == null) {
                            // Only the first selected episode's url is requested here; the
                            // remaining stored records are not fetched by this screen.
                            getDownloadUrl(selectItems.get(0).episodeid);
                        } else {
                            // When a download is already running, the new records only wait in the
                            // database, and the screen resets the same way onFinish does.
                            MyProgressDialog.closeDialog();
                            ShowMessage.TostMsg(getApplicationContext(), "已添加缓存任务");
                            selectItems.clear();
                            initButton();
                            onResume();
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                } else {
                    ShowMessage.showToast(getBaseContext(), "请选择需要下载的资源");
                }

            }
        });
    }

    private void initView() {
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
     * Accepts either a full http url or an episode id; an id is appended to the vodinfo path, so
     * id 123 becomes that path ending in /id/123.
     */
    private void getDownloadUrl(String url) {
        if (!url.startsWith("http://")) {
            url = "http://api.example/Phone/vodinfo/id/" + url;
        }
        RequestParams params = new RequestParams();
        HttpDataClient.get(url, params, videoInfoResponseHandler);
    }

    /**
     * Handles the vodinfo response: on success it resolves a play url and starts the download, and
     * onFinish resets the screen whatever the outcome.
     */
    AsyncHttpResponseHandler videoInfoResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {

            if (response != null && response.length() > 0) {
                try {
                    String datatime = null;
                    // The server's Date header, if present, is passed to VodDetailInfo; a missing
                    // header leaves datatime null.
                    for (Header header : headers) {
                        if ("Date".equals(header.getName())) {
                            datatime = header.getValue();
                            break;
                        }
                    }
                    mDetailSubset = new VodDetailInfo(response, datatime, true);
                } catch (JSONException e) {

                    e.printStackTrace();
                }
                if (mDetailSubset != null) {
                    // videoId, derived from the related field, is the key used to find the stored
                    // record to mark; the playurl field is the fallback when vods yields no usable
                    // entry.
                    String videoId = Tools.getVideoIdFromUrl(
                            mDetailSubset.related);
                    String playUrl = mDetailSubset.playurl;
                    if (mDetailSubset.vods != null
                            && mDetailSubset.vods.size() > 0) {
                        PlayUrlInfo playUrlInfo = Tools.getPlayUrl(mDetailSubset.vods);
                        if (playUrlInfo != null && playUrlInfo.playurl != null) {
                            playUrl = playUrlInfo.playurl;
                        }
                    }
                    if (playUrl != null) {
                        // A record found for videoId is switched to the in-progress status and
                        // given the play url, which is the status the download button checks
                        // before requesting another url.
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
                        // The resolved play url is turned by Tools.getPlayUrl into the url given
                        // to FileDownloader; without a play url nothing is started.
                        mDownloadUrl = Tools.getPlayUrl(getBaseContext(), playUrl,
                                false, mDetailSubset.name, null, videoId, true);
                        FileDownloader.start(mDownloadUrl);
                    }
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Throwable e,
                              JSONObject errorResponse) {
            ShowMessage.showToast(getBaseContext(),
                    getString(R.string.data_loading_error));
        }

        // Called after success or failure, so the toast, cleared selection and reset labels appear
        // either way; onResume then re-reads the database and rebinds listeners.
        @Override
        public void onFinish() {
            MyProgressDialog.closeDialog();
            ShowMessage.TostMsg(getApplicationContext(), "已添加缓存任务");
            selectItems.clear();
            initButton();
            onResume();
        }
    };

    /**
     * Puts the counter, its colour and the select toggle back to the no-selection state; it leaves
     * selectItems alone, so callers clear the list themselves.
     */
    private void initButton() {
        downLoad.setText("开始下载(" + 0 + ")");
        downLoad.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.tab_text_on));
        isSelectedAll = false;
        select.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.tab_text_on));
        select.setText("全选");
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
