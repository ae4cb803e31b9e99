/*
 * Lets the user pick episodes of a show, split into groups shown as tabs, and queue them for
 * download. The groups arrive in the intent extras. onCreate builds one tab per group, and every
 * onResume marks each episode as downloaded if a stored DownloadStoreDO row has its id as cid,
 * then shows the current group in the list. Selections live in selectItems across all groups,
 * while tag picks the group on screen. The download button records each chosen item; if no stored
 * row is marked "正在下载", it fetches video info for the first chosen id and starts FileDownloader,
 * then onFinish clears the selection and reruns onResume.
 */
package com.nornezo.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornezo.R;
import com.nornezo.adapters.VarietyDownloadAdapter;
import com.nornezo.common.components.MyProgressDialog;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.AndroidDevices;
import com.nornezo.common.utils.AssertUtils;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.ShowMessage;
import com.nornezo.common.utils.Tools;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.PlayUrlInfo;
import com.nornezo.models.datas.SonListDO;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.DownloadStoreDO;
import com.nornezo.services.DownloadService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.wlf.filedownloader.FileDownloader;

public class VarietyDownloadActivity extends AppCompatActivity {
    private static final String TAG = "VarietyDownloadActivity";
    private LayoutInflater mInflater = null;
    private ListView mListView;
    private TextView download;
    private LinearLayout series_detail_episode_range;
    private TextView countText = null;
    private ImageView diskAvi = null;
    private TextView select;
    private TextView local_count;
    private RelativeLayout goLocal;
    private Button btn_back = null;
    /**
     * Outer list holds the groups and each inner list holds that group's episodes; tag indexes the
     * outer list. Filled from intent extras in initData and left null when there are no extras.
     */
    private List<List<SonListDO>> list = null;
    /**
     * Chosen items from every group, not only the one on screen; membership is tested with
     * contains/remove on SonListDO.
     */
    private List<SonListDO> selectItems;
    private VarietyDownloadAdapter adapter;
    private CategoryDO mCategoryType;
    private DbUtils dbUtils;
    private String pName = "";
    private String pid = "";
    private String pic = "";
    private VodDetailInfo mDetailSubset = null;
    /**
     * Index of the group shown in the list and highlighted among the tabs; starts at 0, matching
     * the first tab that drawEpisode colours as active.
     */
    private int tag = 0;
    /**
     * True when every not-yet-downloaded item of the current group is in selectItems; it decides
     * whether the select label reads "全选" or "全不选".
     */
    private boolean isSelectedAll = false;

    /**
     * Layout for the first tab, given a 10dp left margin in onCreate; params2 is the layout for
     * the other tabs, with a 30dp left margin. Both are centred.
     */
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up before anything else because initData is followed by drawEpisode and
        // initEvent, which use the view fields. drawEpisode needs list from initData. The adapter
        // is only created later, in drawList from onResume, so it is still null while onCreate
        // runs.
        setContentView(R.layout.download_variety);
        mInflater = LayoutInflater.from(this);
        dbUtils = DataBaseHelper.getInstance(this);
        selectItems = new ArrayList<>();
        params.gravity = android.view.Gravity.CENTER;
        params2.gravity = android.view.Gravity.CENTER;
        params.leftMargin = Tools.dip2px(this, 10);
        params2.leftMargin = Tools.dip2px(this, 30);
        initView();
        initData();
        drawEpisode();
        initEvent();
    }

    private void initEvent() {
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        goLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VarietyDownloadActivity.this, DownloadActivity.class);
                startActivity(intent);
            }
        });

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This toggle affects only the current group (tag). Selections made in other
                // groups stay in selectItems, so the download count covers all groups.
                int len = list.get(tag).size();
                // Deselecting removes every item of the current group. Selecting adds only items
                // that are not downloaded and not already present, so no duplicates build up.
                // Example: a group of 3 with 1 downloaded adds 2 items.
                if (isSelectedAll) {
                    isSelectedAll = false;
                    select.setTextColor(getResources().getColor(R.color.tab_text_on));
                    select.setText("全选");
                    for (int index = 0; index < len; index++) {
                        selectItems.remove(list.get(tag).get(index));
                    }
                } else {
                    isSelectedAll = true;
                    select.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_off));
                    for (int i = 0; i < len; i++) {
                        if (!list.get(tag).get(i).isDownloaded && !selectItems.contains(list.get(tag).get(i))) {
                            selectItems.add(list.get(tag).get(i));
                        }
                    }
                    select.setText("全不选");
                }
                // After toggling, the flag and colour are worked out again from selectItems, so they match
                // the actual selection.
                if (selectItems.size() > 0) {
                    download.setText("开始下载(" + selectItems.size() + ")");
                    download.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_off));
                    isSelectedAll = true;
                    //判断未下载的是否已全部选中
                    for (int i = 0; i < len; i++) {
                        if (!list.get(tag).get(i).isDownloaded
                                && !selectItems.contains(list.get(tag).get(i))) {
                            isSelectedAll = false;
                            break;
                        }
                    }
                    if (isSelectedAll) {
                        isSelectedAll = true;
                        select.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_off));
                    } else {
                        isSelectedAll = false;
                        select.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_on));
                    }
                } else {
                    // Reached when nothing is selected in any group, for example select-all on a
                    // group whose items are all downloaded. The labels are reset to zero and "全选".
                    initButton();
                }

                adapter.setSelected(selectItems);
                adapter.notifyDataSetChanged();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on downloaded items do nothing. Whether the row is selected is read from
                // the visibility of its download_status icon: GONE means not selected, so the item
                // is added. This depends on the adapter showing that icon for items passed to
                // setSelected.
                if (!list.get(tag).get(position).isDownloaded) {
                    ImageView image = (ImageView) view.findViewById(R.id.download_status);
                    if (image.getVisibility() == View.GONE) {
                        selectItems.add(list.get(tag).get(position));
                    } else {
                        selectItems.remove(list.get(tag).get(position));
                    }
                    adapter.setSelected(selectItems);
                    adapter.notifyDataSetChanged();
                    if (selectItems.size() > 0) {
                        download.setText("开始下载(" + selectItems.size() + ")");
                        download.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_off));
                        //判断未下载的是否已全部选中
                        int len = list.get(tag).size();
                        isSelectedAll = true;
                        for (int j = 0; j < len; j++) {
                            if (!list.get(tag).get(j).isDownloaded
                                    && !selectItems.contains(list.get(tag).get(j))) {
                                isSelectedAll = false;
                                break;
                            }
                        }
                        if (isSelectedAll) {
                            isSelectedAll = true;
                            select.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_off));
                            select.setText("全不选");
                        } else {
                            isSelectedAll = false;
                            select.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_on));
                            select.setText("全选");
                        }
                        download.setText("开始下载(" + selectItems.size() + ")");
                        download.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_off));
                    } else {
                        // The last selected item was removed, so the labels return to the zero
                        // state.
                        initButton();
                    }
                }
            }
        });

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectItems != null && selectItems.size() > 0) {
                    // The service is started before any item is recorded or a download begins.
                    Intent intent = new Intent(VarietyDownloadActivity.this, DownloadService.class);
                    startService(intent);
                    MyProgressDialog.show(VarietyDownloadActivity.this, "加载数据中…");
                    // Records the parent show once, by name and pid, before its episodes are
                    // added.
                    AssertUtils.addDownloadSub(dbUtils, pName, pid);
                    // Every item anywhere in list whose id equals a chosen id is flagged as
                    // downloaded, so a repeat of the same episode in another group also shows as
                    // downloaded. This costs selected × total items comparisons.
                    for (SonListDO selected : selectItems) {
                        int len = list.size();
                        for (int i = 0; i < len; i++) {
                            if (list.get(i) != null) {
                                int sLen = list.get(i).size();
                                for (int j = 0; j < sLen; j++) {
                                    if (list.get(i).get(j).id.equals(selected.id)) {
                                        list.get(i).get(j).isDownloaded = true;
                                    }
                                }
                            }
                        }
                        AssertUtils.addDownload(getBaseContext(), dbUtils,
                                selected.id, selected.name,
                                selected.pic, "",
                                pid, pName);
                    }
                    try {
                        // Only one fetch runs per press, and only when no stored row is marked
                        // "正在下载". Otherwise the new items exist only as the rows added above, and
                        // the screen is reset at once, matching what onFinish does.
                        DownloadStoreDO current = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "正在下载"));
                        if (current == null) {
                            getDownloadUrl(selectItems.get(0).id);
                        } else {
                            MyProgressDialog.closeDialog();
                            ShowMessage.TostMsg(getApplicationContext(), "已添加缓存任务");
                            selectItems.clear();
                            initButton();
                            // Called directly to refresh free space, the stored count and the
                            // downloaded flags in the list.
                            onResume();
                        }

                    } catch (DbException e) {
                        e.printStackTrace();
                    }

                } else {
                    ShowMessage.showToast(getApplicationContext(), "请选择需要下载的资源");
                }
            }
        });
    }

    /**
     * The id is appended to the info URL. No query parameters are sent, and the reply goes to
     * videoInfoResponseHandler.
     */
    private void getDownloadUrl(String id) {
        String url = "http://clientapi.video.example/Phone/vodinfo/id/" + id;
        final RequestParams requestParams = new RequestParams();
        HttpDataClient.get(url, requestParams, videoInfoResponseHandler);
    }

    /**
     * JSON请求回调，用于获取视频信息
     */
    AsyncHttpResponseHandler videoInfoResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (response != null && response.length() > 0) {
                // The server's Date header value, if present, is passed into VodDetailInfo; it
                // stays null when the header is missing.
                String datatime = null;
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
                    // The video id is taken from the related URL and used to find the stored row
                    // for this item.
                    String videoId = Tools.getVideoIdFromUrl(mDetailSubset.related);
                    String playUrl = mDetailSubset.playurl;
                    // The top-level playurl is the default. A non-null playurl from
                    // Tools.getPlayUrl over vods replaces it.
                    if (mDetailSubset.vods != null && mDetailSubset.vods.size() > 0) {
                        PlayUrlInfo playUrlInfo = Tools.getPlayUrl(mDetailSubset.vods);
                        if (playUrlInfo != null && playUrlInfo.playurl != null) {
                            playUrl = playUrlInfo.playurl;
                        }
                    }
                    if (playUrl != null) {
                        // Setting process to "正在下载" is what makes the check in the download
                        // handler see a running download on later presses.
                        DownloadStoreDO storeDO = AssertUtils.getStoreDO(dbUtils, videoId);
                        if (storeDO != null) {
                            storeDO.url = playUrl;
                            storeDO.process = "正在下载";
                            try {
                                dbUtils.saveOrUpdate(storeDO);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                        // The final URL is built from the chosen play URL, the name and the video
                        // id, and is handed to FileDownloader.
                        String downloadUrl = Tools.getPlayUrl(getBaseContext(), playUrl, false, mDetailSubset.name, null, videoId, true);
                        FileDownloader.start(downloadUrl);
                        Log.e(TAG, "start download");
                    }
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
            // Only a toast is shown here; the dialog is closed and the selection cleared in
            // onFinish.
            ShowMessage.showToast(getApplicationContext(), getString(R.string.data_loading_error));
        }

        @Override
        public void onFinish() {
            // The async HTTP library calls this after both success and failure, so the dialog
            // always closes and the selection is emptied.
            MyProgressDialog.closeDialog();
            ShowMessage.TostMsg(getApplicationContext(), "已添加缓存任务");
            selectItems.clear();
            initButton();
            onResume();
        }
    };

    /**
     * Adds one tab per group, labelled with the ym of the group's first item, so every group must
     * be non-empty. Each tab stores its group index as its tag.
     */
    private void drawEpisode() {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                TextView txt = new TextView(this);
                if (i == 0) {
                    txt.setTextColor(ContextCompat.getColor(this, R.color.tab_text_off));
                } else {
                    txt.setTextColor(ContextCompat.getColor(this, R.color.text_series));
                }
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txt.setText(list.get(i).get(0).ym);
                txt.setTag(i);
                txt.setGravity(android.view.Gravity.CENTER);
                if (i == 0) {
                    txt.setLayoutParams(params);
                } else {
                    txt.setLayoutParams(params2);
                }
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // All tabs are reset to the inactive colour before the tapped one is
                        // highlighted, so only one stays active.
                        int len = series_detail_episode_range.getChildCount();
                        for (int i = 0; i < len; i++) {
                            TextView textView = (TextView) series_detail_episode_range.getChildAt(i);
                            textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_series));
                        }
                        TextView textView = (TextView) view;
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_off));
                        // Before the first onResume there is no adapter, so a tap then only
                        // changes colours and tag stays unchanged.
                        if (adapter != null) {
                            // The select label is recomputed for the new group, because
                            // selectItems still holds choices made in other groups. Example: if 2
                            // of this group's 2 undownloaded items were chosen earlier, it shows
                            // "全不选".
                            tag = (Integer) view.getTag();

                            int length = list.get(tag).size();
                            isSelectedAll = true;
                            //判断未下载的是否已全部选中
                            for (int i = 0; i < length; i++) {
                                if (!list.get(tag).get(i).isDownloaded && !selectItems.contains(list.get(tag).get(i))) {
                                    isSelectedAll = false;
                                    break;
                                }
                            }
                            if (isSelectedAll) {
                                isSelectedAll = true;
                                select.setText("全不选");
                                select.setTextColor(ContextCompat.getColor(VarietyDownloadActivity.this, R.color.tab_text_off));
                            } else {
                                isSelectedAll = false;
                                select.setText("全选");
                                select.setTextColor(ContextCompat.getColor(VarietyDownloadActivity.this, R.color.tab_text_on));
                            }
                            // Only the group on screen is swapped; selectItems is left untouched.
                            adapter.setData(list.get(tag));
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                series_detail_episode_range.addView(txt);
            }
        }
    }

    /**
     * Syncs every item's isDownloaded flag with the database by looking up a DownloadStoreDO whose
     * cid equals the item id, one query per item. It then shows the current group in the list.
     */
    private void drawList() {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    int len = list.get(i).size();
                    for (int j = 0; j < len; j++) {
                        DownloadStoreDO storeDO = null;
                        try {
                            storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", list.get(i).get(j).id));
                            // A found row means the item was queued or downloaded. No row sets the
                            // flag back to false. If the query throws, the flag is left as it was.
                            if (storeDO != null) {
                                list.get(i).get(j).isDownloaded = true;
                            } else {
                                list.get(i).get(j).isDownloaded = false;
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The adapter is created on the first onResume and reused after that, with only its
            // data replaced.
            if (adapter == null) {
                adapter = new VarietyDownloadAdapter(mInflater, list.get(tag));
                mListView.setAdapter(adapter);
            } else {
                adapter.setData(list.get(tag));
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void initData() {
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            // Unchecked cast of the serialized group list; the keys must match what the starting
            // activity put in the extras.
            list = (List<List<SonListDO>>) bd.getSerializable("URL_VIDEO_LIST");
            mCategoryType = (CategoryDO) bd.getSerializable("CATEGORY");
            pName = bd.getString("name");
            pid = bd.getString("pid");
            pic = bd.getString("pic");
        }
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.listview_detail_amuse);
        download = (TextView) findViewById(R.id.download_count);
        series_detail_episode_range = (LinearLayout) findViewById(R.id.series_detail_episode_range);
        select = (TextView) findViewById(R.id.select_text);
        local_count = (TextView) findViewById(R.id.local_count);
        goLocal = (RelativeLayout) findViewById(R.id.download_go_more);
        countText = (TextView) findViewById(R.id.local_disk_count_text);
        diskAvi = (ImageView) findViewById(R.id.local_disk_count_avi);
        btn_back = (Button) findViewById(R.id.btn_back);
    }

    /**
     * Shows free disk space and the total number of stored download rows, then re-syncs the list.
     * It is also called directly after items are queued.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AndroidDevices.showSpaceFree(countText, diskAvi, this);
        try {
            // Counts every stored DownloadStoreDO row, not only this show's.
            long count = dbUtils.count(DownloadStoreDO.class);
            local_count.setText("" + count);
        } catch (DbException e) {
            e.printStackTrace();
        }
        drawList();
    }

    /**
     * Zero-selection state: the button reads "开始下载(0)", colours are inactive and isSelectedAll is
     * false.
     */
    private void initButton() {
        download.setText("开始下载(0)");
        download.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_on));
        isSelectedAll = false;
        select.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_on));
        select.setText("全选");
    }
}
