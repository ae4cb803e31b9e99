/*
 * Shows the downloads whose stored status is not "下载已完成", reads them from the local database
 * through DbUtils, and lets the user start, pause, queue, select and delete them. Each action
 * writes a status string into the DownloadStoreDO rows and drives FileDownloader by URL. It then
 * calls onResume, which reloads the rows and redraws the list and the bottom buttons. Selection is
 * kept by list position in two maps: isSelected for the adapter's checkboxes and deleteMaps for
 * the rows to delete. When a row has no local download record, its play URL is fetched from the
 * server and the download starts from the JSON reply.
 */
package com.nornezo.fragments;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nornezo.R;
import com.nornezo.activitys.DownloadActivity;
import com.nornezo.adapters.DownloadingAdapter;
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.AndroidDevices;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.NotifyUtil;
import com.nornezo.common.utils.ShowMessage;
import com.nornezo.common.utils.Tools;
import com.nornezo.models.datas.PlayUrlInfo;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.DownloadStoreDO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFilesListener;
import org.wlf.filedownloader.util.NetworkUtil;

/**
 * Implements OnDeleteDownloadFilesListener so it can pass itself to FileDownloader.delete and
 * finish the row cleanup in the completion callback.
 */
public class DowningFragment extends Fragment implements View.OnClickListener, OnDeleteDownloadFilesListener {

    private static final String TAG = "DowningFragment";
    private ListView listView = null;
    private DownloadingAdapter adapter;
    private TextView countText = null;
    private ImageView diskAvi = null;

    private DbUtils dbUtils = null;
    /**
     * Rows last loaded with a status other than "下载已完成". Many handlers reassign it, and positions
     * stored in isSelected and deleteMaps refer to its order at the time they were set.
     */
    private List<DownloadStoreDO> dos = null;
    private LinearLayout allNone;
    private Button edit_still;
    private Button edit_finish;
    private LinearLayout mLayout_edit;
    private Button startOrSelect;
    private Button pauseOrDelete;
    /**
     * Selected rows keyed by list position. Its size drives the delete label, and setDeleteCount
     * compares it with dos to decide the select-all state.
     */
    private Map<Integer, DownloadStoreDO> deleteMaps;
    private NotifyUtil mNotifyUtil;
    /**
     * Edit mode flag. It survives onResume reloads, and onDelete clears it when no rows remain.
     */
    private boolean isEdit = false;
    /**
     * Position to checked state, handed to the adapter. Entries are reset to false for every
     * loaded row whenever edit mode starts or rows are deleted.
     */
    private LinkedHashMap<Integer, Boolean> isSelected = null;
    /**
     * Set only by setDeleteCount, when every loaded row is in deleteMaps. It decides whether the
     * select button clears or fills the selection.
     */
    private boolean isSelectAll = false;


    /**
     * Inflates the layout without a parent, then gets the database helper, a NotifyUtil built with
     * 1, and empty selection maps before initView. onResume and the click handlers rely on all of
     * these being set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download_still, null);
        dbUtils=DataBaseHelper.getInstance(getContext());
        mNotifyUtil = new NotifyUtil(getContext(), 1);
        isSelected = new LinkedHashMap<Integer, Boolean>();
        deleteMaps = new LinkedHashMap<Integer, DownloadStoreDO>();
        initView(v);
        return v;
    }

    /**
     * Calls onResume on both show and hide, so the rows and disk space are reloaded each time this
     * fragment is switched in or out.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onResume();
    }

    /**
     * The first call marks every row unselected (for example, 3 rows give keys 0, 1 and 2 set to
     * false), builds the adapter, registers it for download status events and attaches it to the
     * list. Later calls register it again, because onStop unregisters it, and ask it to refresh
     * through updateShow instead of building a new adapter.
     */
    private void drawDownloads() {
        if (adapter == null) {
            for (int i = 0; i < dos.size(); i++) {
                isSelected.put(i, false);
            }
            adapter = new DownloadingAdapter(getContext(), dos, this);
            adapter.setSelected(isSelected);
            FileDownloader.registerDownloadStatusListener(adapter);
            listView.setAdapter(adapter);
        } else {
            FileDownloader.registerDownloadStatusListener(adapter);
            adapter.updateShow();
        }
    }

    /**
     * Also called directly by most handlers to refresh the screen. It reloads the non-completed
     * rows; with rows it draws them and shows the edit controls, and with an empty result it shows
     * the empty layout and hides those controls. On a DbException the views stay as they were.
     */
    @Override
    public void onResume() {
        Log.e(TAG, "onResume");
        refreshDiskCount();
        // edit_finish belongs to the host activity and is hidden on every reload.
        edit_finish.setVisibility(View.GONE);
        try {
            dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
            if (dos != null && dos.size() > 0) {
                drawDownloads();
                listView.setVisibility(View.VISIBLE);
                allNone.setVisibility(View.GONE);
                mLayout_edit.setVisibility(View.VISIBLE);
                edit_still.setVisibility(View.VISIBLE);
                // isEdit survives reloads, so the label matches the current mode; out of edit mode
                // the bottom buttons start and pause again.
                edit_still.setText(isEdit ? "取消" : "编辑");
                if (!isEdit) {
                    startOrSelect.setText("全部开始");
                    pauseOrDelete.setText("全部暂停");
                }
                // Listeners are set again on each reload with rows. setOnClickListener replaces
                // the earlier listener, so they do not pile up.
                initEvent();
            } else {
                listView.setVisibility(View.GONE);
                allNone.setVisibility(View.VISIBLE);
                mLayout_edit.setVisibility(View.GONE);
                edit_still.setVisibility(View.GONE);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Wires the edit toggle in the host activity, the two bottom buttons (both go to onClick) and
     * row taps. It is only called once rows exist, so adapter is never null inside these
     * listeners.
     */
    private void initEvent() {
        edit_still.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "isEdit:" + isEdit);
                // Leaving edit mode drops the selection. setDeleteCount runs first and sets the
                // select and delete labels, and the lines after it overwrite those labels with the
                // start and pause texts. Swapping that order would leave the edit labels showing.
                if (isEdit) {
                    isEdit = false;
                    adapter.setEdit(isEdit);
                    deleteMaps.clear();
                    setDeleteCount();
                    startOrSelect.setText("全部开始");
                    pauseOrDelete.setText("全部暂停");
                    startOrSelect.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_all_txt_selector));
                    pauseOrDelete.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_all_txt_selector));
                    adapter.notifyDataSetChanged();
                } else {
                    // Entering edit mode reloads the rows so isSelected gets one false entry per
                    // current row before the adapter redraws its checkboxes.
                    isEdit = true;
                    adapter.setEdit(isEdit);
                    startOrSelect.setText("全选");
                    try {
                        dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    for (int i = 0; i < dos.size(); i++) {
                        isSelected.put(i, false);
                    }
                    adapter.setSelected(isSelected);
                    adapter.notifyDataSetChanged();
                    // This "删除(0)" differs in spacing from the "删除 (n )" form written by
                    // setDeleteCount. onClick only compares this button's label with "全部暂停", so
                    // either form reaches the delete branch.
                    pauseOrDelete.setText("删除(0)");
                }
                edit_still.setText(isEdit ? "取消" : "编辑");
            }
        });
        startOrSelect.setOnClickListener(this);
        pauseOrDelete.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row view's tag is cast to the adapter's ViewHolder so its checkbox and
                // status text can be read and changed directly.
                DownloadingAdapter.ViewHolder holder = (DownloadingAdapter.ViewHolder) view.getTag();
                DownloadStoreDO storeDO = (DownloadStoreDO) adapter.getItem(position);
                // In edit mode a tap only toggles the row's checkbox. The result is mirrored into
                // deleteMaps and isSelected under the same position, and no download state
                // changes.
                if (isEdit) {
                    holder.delCk.toggle();
                    if (holder.delCk.isChecked()) {
                        deleteMaps.put(position, storeDO);
                    } else {
                        deleteMaps.remove(position);
                    }
                    setDeleteCount();
                    isSelected.put(position, holder.delCk.isChecked());
                    adapter.setSelected(isSelected);
                    adapter.notifyDataSetChanged();
                } else {
                    // Outside edit mode a tap steps the row's stored status: "等待下载" becomes "暂停中"
                    // and is paused; "暂停中" is queued or started; "正在下载" is restarted after a
                    // timeout and paused otherwise. A row whose shown text contains "文件不存在" is
                    // deleted. Each of these cases then calls onResume to reload.
                    if (NetworkUtil.isNetworkAvailable(getContext())) {
                        DownloadFileInfo fileInfo = null;
                        // An empty path means no temp file yet, so no FileDownloader record is
                        // looked up. fileInfo stays null, and the later branches fall back to
                        // fetching the play URL.
                        if (!storeDO.path.equals("")) {
                            fileInfo = FileDownloader.getDownloadFileByTempPath(storeDO.path);
                        }
                        if (storeDO.process.equals("等待下载")) {
                            storeDO.process = "暂停中";
                            try {
                                dbUtils.saveOrUpdate(storeDO);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            if (fileInfo != null)
                                FileDownloader.pause(fileInfo.getUrl());
                        } else if (storeDO.process.equals("暂停中")) {
                            boolean isDownExist = false;
                            try {
                                // Reloads from the database so the check for a running row sees
                                // the current statuses and not the list loaded earlier.
                                dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            if (dos != null)
                                for (DownloadStoreDO record : dos) {
                                    if (record.process.equals("正在下载")) {
                                        isDownExist = true;
                                        break;
                                    }
                                }
                            // only one item downloads at a time; others are queued
                            if (isDownExist) {
                                Log.e(TAG, "isDownExist is True");
                                holder.process.setText("等待下载");
                                storeDO.process = "等待下载";
                                try {
                                    dbUtils.saveOrUpdate(storeDO);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // With a download record the row is saved as "正在下载" and resumed by
                                // URL. Without one, the status is left as "暂停中", and the reply
                                // handler sets it once the URL arrives.
                                if (fileInfo != null) {
                                    storeDO.process = "正在下载";
                                    try {
                                        dbUtils.saveOrUpdate(storeDO);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                    FileDownloader.start(fileInfo.getUrl());
                                } else {
                                    getDownloadUrl(storeDO.cid);
                                }

                            }
                        } else if (storeDO.process.equals("正在下载")) {
                            // The timeout is judged from the text shown in the row, not from the
                            // stored status. The row keeps "正在下载" and is simply started again.
                            if (holder.process.getText().toString().contains("网络超时")) {
                                if (fileInfo != null)
                                    FileDownloader.start(fileInfo.getUrl());
                                else
                                    getDownloadUrl(storeDO.cid);
                            } else {
                                storeDO.process = "暂停中";
                                try {
                                    dbUtils.saveOrUpdate(storeDO);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                if (fileInfo != null) {
                                    FileDownloader.pause(fileInfo.getUrl());

                                } else {
                                    Log.e(TAG, "FileInfo is null");
                                }
                            }

                        } else if (holder.process.getText().toString().contains("文件不存在")) {
                            try {
                                dbUtils.delete(storeDO);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                        onResume();
                    } else {
                        Toast.makeText(getContext(), "网络异常，请检查网络", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Appends the id to the detail path and sends a GET with empty params through HttpDataClient.
     * The reply goes to the shared videoInfoResponseHandler, which carries no id, so the handler
     * finds the row again from the response.
     */
    private void getDownloadUrl(String id) {
        String url = "http://clientapi.example/Phone/vodinfo/id/" + id;
        RequestParams params = new RequestParams();
        HttpDataClient.get(url, params, videoInfoResponseHandler);
    }
    /**
     * One handler instance serves every getDownloadUrl call, so it works only from the JSON reply
     * and the response headers.
     */
    AsyncHttpResponseHandler videoInfoResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
            // called before request is started
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
            // A null or empty reply does nothing. Otherwise the value of the Date response header,
            // or null if there is none, is passed with the JSON to VodDetailInfo.
            if (response != null && response.length() > 0) {
                // 拿到当前服务器的时间
                String datatime = null;
                for (Header header : headers) {
                    String name = header.getName();
                    if ("Date".equals(name)) {
                        datatime = header.getValue();
                        break;
                    }
                }
                VodDetailInfo detailInfo = null;
                try {
                    detailInfo = new VodDetailInfo(response, datatime, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (detailInfo != null) {
                    // The row is looked up by the video id taken from detailInfo.related, not by
                    // the id that was requested. If no row matches, none is updated, but the
                    // download still starts.
                    String videoId = Tools.getVideoIdFromUrl(detailInfo.related);
                    // The top-level playurl is the default. It is replaced when Tools.getPlayUrl
                    // picks an entry from vods whose playurl is not null.
                    String playUrl = detailInfo.playurl;
                    if (detailInfo.vods != null && detailInfo.vods.size() > 0) {
                        PlayUrlInfo playUrlInfo = Tools.getPlayUrl(detailInfo.vods);
                        if (playUrlInfo != null && playUrlInfo.playurl != null) {
                            playUrl = playUrlInfo.playurl;
                        }
                    }
                    // Without any play URL nothing starts, and the row keeps whatever status it
                    // had.
                    if (playUrl != null) {
                        try {
                            DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", videoId));
                            if (storeDO != null){
                                storeDO.process = "正在下载";
                                storeDO.url = playUrl;
                                dbUtils.saveOrUpdate(storeDO);
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        // The URL handed to FileDownloader is built by Tools.getPlayUrl from the
                        // play URL, the video name and the video id, not used raw.
                        String downloadUrl = Tools.getPlayUrl(getContext(),playUrl,false, detailInfo.name,null, videoId,true);
                        FileDownloader.start(downloadUrl);
                    }
                }
            }
        }

        // A failure changes no row. A row that was saved as "正在下载" before the request, as in the
        // start-all path, stays that way.
        @Override
        public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
            // The user may have left the screen before the reply came.
            if (isAdded()) {
                ShowMessage.showToast(getContext(),getString(R.string.data_loading_error) );
            }
        }

        @Override
        public void onFinish() {
        }

    };



    /**
     * Mixes views from this fragment's layout with views looked up in the host activity
     * (edit_still, edit_finish, the disk text and icon). The activity layout must therefore
     * already hold those ids when onCreateView runs.
     */
    private void initView(View view) {
        listView = (ListView) view.findViewById(R.id.local_listview);
        allNone = (LinearLayout) view.findViewById(R.id.all_none);
        edit_still = (Button) getActivity().findViewById(R.id.edit_still);
        edit_still.setVisibility(View.VISIBLE);
        edit_finish = (Button) getActivity().findViewById(R.id.edit_finish);
        countText = (TextView) getActivity().findViewById(R.id.local_disk_count_text);
        diskAvi = (ImageView) getActivity().findViewById(R.id.local_disk_count_avi);
        mLayout_edit = (LinearLayout) view.findViewById(R.id.local_control_download_bottom);
        startOrSelect = (Button) view.findViewById(R.id.btn_start_or_select);
        pauseOrDelete = (Button) view.findViewById(R.id.btn_pause_or_delete);

    }

    /**
     * AndroidDevices fills the free-space text and icon. This runs at the start of every onResume.
     */
    private void refreshDiskCount() {
        AndroidDevices.showSpaceFree(countText, diskAvi, getContext());
    }

    /**
     * Chooses each button's action by its current label text, not by isEdit, so the labels must be
     * kept in step with edit mode.
     */
    @Override
    public void onClick(View v) {
        if (v == startOrSelect) {
            // Start all works in two passes. First, every row except "文件不存在" is saved as "等待下载", a
            // row already "正在下载" keeps that status, and "文件不存在" rows are deleted. Second, exactly
            // one row is started. For rows [暂停中, 文件不存在, 暂停中]: the first becomes "正在下载" and starts,
            // the second is deleted, and the third waits.
            if (startOrSelect.getText().toString().equals("全部开始")) {
                if (NetworkUtil.isNetworkAvailable(getContext())) {
                    try {
                        dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    for (int i = 0; i < dos.size(); i++) {
                        DownloadStoreDO storeDO = dos.get(i);
                        if (!storeDO.process.equals("文件不存在")) {
                            if (storeDO.process.equals("正在下载")) {
                                // Assigning the same value keeps a running row running, and the
                                // row is still saved like the others.
                                storeDO.process = "正在下载";
                            } else {
                                storeDO.process = "等待下载";
                            }
                            try {
                                dbUtils.saveOrUpdate(storeDO);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                dbUtils.delete(storeDO);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    DownloadStoreDO storeDO = null;
                    try {
                        storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "正在下载"));
                        if (storeDO == null) {
                            // The in-memory list still holds rows just deleted, so the status
                            // check skips them. The loop stops at the first row it starts or
                            // requests a URL for.
                            for (int i = 0; i < dos.size(); i++) {
                                if (!dos.get(i).process.equals("文件不存在")) {
                                    dos.get(i).process = "正在下载";
                                    dbUtils.saveOrUpdate(dos.get(i));
                                    DownloadFileInfo fileInfo = null;
                                    if (!dos.get(i).path.equals("")) {
                                        fileInfo = FileDownloader.getDownloadFileByTempPath(dos.get(i).path);
                                    }
                                    if (fileInfo != null) {
                                        FileDownloader.start(fileInfo.getUrl());
                                        break;
                                    } else {
                                        getDownloadUrl(dos.get(i).cid);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // The row already downloading is resumed, or its play URL is fetched
                            // when it has no download record.
                            DownloadFileInfo fileInfo = FileDownloader.getDownloadFileByTempPath(storeDO.path);
                            if (fileInfo != null)
                                FileDownloader.start(fileInfo.getUrl());
                            else
                                getDownloadUrl(storeDO.cid);
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    // Reloads so the new statuses and labels are shown.
                    onResume();
                } else {
                    ShowMessage.showToast(getContext(),"网络异常，请检查网络" );
                }
            } else {
                //全选
                deleteMaps.clear();
                // When every row is already selected this clears the selection; otherwise it
                // selects every loaded row by position. For 4 rows, the labels become "删除 (4 )"
                // and "取消全选".
                if (isSelectAll) {
                    deleteMaps.clear();
                    setDeleteCount();
                    for (int i = 0; i < dos.size(); i++) {
                        isSelected.put(i, false);
                    }
                    adapter.setSelected(isSelected);
                    adapter.notifyDataSetChanged();
                } else {
                    // Rows are reloaded only when the list is empty, so positions match what the
                    // adapter shows.
                    if (dos.size() == 0) {
                        try {
                            dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                    for (int i = 0; i < dos.size(); i++) {
                        deleteMaps.put(i, dos.get(i));
                    }
                    // setDeleteCount runs once deleteMaps holds every row, so it sets isSelectAll
                    // and the "取消全选" label before the checkboxes are redrawn.
                    setDeleteCount();
                    for (int i = 0; i < dos.size(); i++) {
                        isSelected.put(i, true);
                    }
                }
                adapter.setSelected(isSelected);
                adapter.notifyDataSetChanged();
            }

        } else if (v == pauseOrDelete) {
            //全部暂停和删除
            if (pauseOrDelete.getText().toString().equals("全部暂停")) {
                // Pause all saves every row except "文件不存在" as "暂停中" and deletes the "文件不存在" rows.
                // It then pauses every FileDownloader task at once.
                try {
                    dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
                } catch (DbException e) {
                    e.printStackTrace();
                }
                for (DownloadStoreDO storeDO : dos) {
                    if (!storeDO.process.equals("文件不存在")) {
                        storeDO.process = "暂停中";
                        try {
                            dbUtils.saveOrUpdate(storeDO);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            dbUtils.delete(storeDO);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                }
                FileDownloader.pauseAll();
                onResume();
            } else {
                // Collects FileDownloader URLs for selected rows that have a temp path and a
                // record. With none, the rows are removed from the database right here; otherwise
                // FileDownloader.delete runs and onDeleteDownloadFilesCompleted finishes the same
                // cleanup. An empty selection does nothing.
                List<String> urls = new ArrayList<String>();
                if (deleteMaps.size() > 0) {
                    for (DownloadStoreDO storeDO : deleteMaps.values()) {
                        if (!storeDO.path.equals("")) {
                            DownloadFileInfo info = FileDownloader.getDownloadFileByTempPath(storeDO.path);
                            if (info != null && info.getUrl() != null) {
                                urls.add(info.getUrl());
                            }
                        }
                    }
                    if (urls == null || urls.size() <= 0) {
                        // onDelete removes every selected row, including those without a file
                        // record, and resets the selection for the rows that remain.
                        onDelete();
                        // The notice reopens DownloadActivity single-top with extra id 2. Request
                        // code 1 with FLAG_UPDATE_CURRENT reuses and updates the same
                        // PendingIntent each time. The count is read from deleteMaps before it is
                        // cleared.
                        Intent intent = new Intent(getActivity(), DownloadActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", 2);
                        intent.putExtras(bundle);
                        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mNotifyUtil.notify_normal_singline(contentIntent, R.drawable.ic_launcher,
                                "您有一条新通知", "删除信息", deleteMaps.size() + "个数据被删除", false, false, false);
                        // Cleared only after the notification text has taken its size.
                        // setDeleteCount then resets both labels to the empty-selection form.
                        deleteMaps.clear();
                        setDeleteCount();
                        onResume();
                    } else {
                        FileDownloader.delete(urls, true, this);
                    }
                }
            }

        }
    }

    /**
     * Deletes each selected row, then re-queries the non-completed rows. If any remain, isSelected
     * gets one false per row and the adapter stays in edit mode; if none remain, the edit controls
     * are hidden, the empty layout is shown and edit mode ends. It leaves deleteMaps for the
     * caller to clear, and a DbException part-way stops the loop.
     */
    private void onDelete() {
        try {
            for (DownloadStoreDO storeDO : deleteMaps.values()) {
                dbUtils.delete(storeDO);
            }
            List<DownloadStoreDO> remaining = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
            isSelected.clear();
            if (remaining != null && remaining.size() > 0) {
                for (int i = 0; i < remaining.size(); i++) {
                    isSelected.put(i, false);
                }
                adapter.setSelected(isSelected);
                // isEdit is not touched here, so it stays true and matches the adapter.
                adapter.setEdit(true);
            } else {
                edit_still.setVisibility(View.GONE);
                allNone.setVisibility(View.VISIBLE);
                mLayout_edit.setVisibility(View.GONE);
                isEdit = false;
                adapter.setEdit(false);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the selected count into the delete label and colours it by whether anything is
     * selected. It also flips the select button: when the selection size equals the number of
     * loaded rows, isSelectAll is set. With 3 rows and 2 selected, the labels read "删除 (2 )" and
     * "全选"; with 3 of 3 they read "删除 (3 )" and "取消全选".
     */
    public void setDeleteCount() {
        pauseOrDelete.setText("删除 (" + deleteMaps.size() + " )");
        if (deleteMaps.size() > 0) {
            pauseOrDelete.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_del_txt_selector));
        } else {
            pauseOrDelete.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_all_txt_selector));
        }
        // Equal sizes also hold when both are zero, so an empty list counts as fully selected.
        if (dos != null && dos.size() == deleteMaps.size()) {
            isSelectAll = true;
            startOrSelect.setText("取消全选");
            startOrSelect.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_del_txt_selector));
        } else {
            isSelectAll = false;
            startOrSelect.setText("全选");
            startOrSelect.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_all_txt_selector));
        }
    }

    /**
     * This pairs with the registration in drawDownloads, so the adapter gets no status events while
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The null check covers a stop before any rows were loaded, when drawDownloads never built
        // the adapter.
        if (adapter != null)
            FileDownloader.unregisterDownloadStatusListener(adapter);
    }

    /**
     * 在删除前回调，可忽略
     *
     * @param downloadFilesNeedDelete 需要删除的下载文件列表
     */
    @Override
    public void onDeleteDownloadFilesPrepared(List<DownloadFileInfo> downloadFilesNeedDelete) {
    }

    /**
     * 在删除过程中回调，可忽略
     *
     * @param downloadFilesNeedDelete 需要删除的文件列表
     * @param downloadFilesDeleted    已经删除完的文件列表
     * @param downloadFilesSkip       跳过的文件列表，即无法删除的文件
     * @param downloadFileDeleting    正在删除中的文件
     */
    @Override
    public void onDeletingDownloadFiles(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted, List<DownloadFileInfo> downloadFilesSkip, DownloadFileInfo downloadFileDeleting) {
    }

    /**
     * 删除完成后回调
     *
     * @param downloadFilesNeedDelete 需要删除的文件列表
     * @param downloadFilesDeleted    已经删除完的文件列表
     */
    @Override
    public void onDeleteDownloadFilesCompleted(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted) {
        // Runs the same cleanup as the direct-delete path in onClick: it removes the selected
        // rows, posts the notice with the count, clears the selection and reloads. The order
        // matters, because the notice text reads deleteMaps before it is cleared.
        onDelete();
        Intent intent = new Intent(getActivity(), DownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putInt("id", 2);
        intent.putExtras(bundle);
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyUtil.notify_normal_singline(contentIntent, R.drawable.ic_launcher,
                "您有一条新通知", "删除信息", deleteMaps.size() + "个数据被删除", false, false, false);
        deleteMaps.clear();
        setDeleteCount();
        onResume();
    }

}
