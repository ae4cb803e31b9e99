/*
 * Lists the unfinished downloads stored in the local database and lets the user start, pause or
 * delete them, with an edit mode for picking rows. Each row is a DownloadStoreDO whose process
 * string holds its state, and onResume reloads every row whose process is not 下载已完成 and redraws
 * the list. Most actions save a changed state and then call onResume again to refresh. A row is
 * resumed through FileDownloader when a download record exists for its temp path; otherwise
 * getDownloadUrl asks the server for a play URL, and the response handler starts the download.
 * Picks are kept by list position in isSelected, which is shared with the adapter, and in
 * deleteMaps, which setDeleteCount shows on the bottom buttons.
 */
package com.nornezo.hdnews.fragment;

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
import com.nornezo.common.https.HttpDataClient;
import com.nornezo.common.utils.AndroidDevices;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.NotifyUtil;
import com.nornezo.common.utils.ShowMessage;
import com.nornezo.common.utils.Tools;
import com.nornezo.hdnews.DownloadActivity;
import com.nornezo.hdnews.R;
import com.nornezo.hdnews.adapter.DownloadingAdapter;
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
 * Serves as the click listener for the two bottom buttons and as the delete listener handed to
 * FileDownloader.delete, so both button clicks and the end of a file deletion come back into this
 * class.
 */
public class DowningFragment extends Fragment implements View.OnClickListener, OnDeleteDownloadFilesListener {

    private static final String TAG = "DowningFragment";
    private ListView listView;
    private DownloadingAdapter adapter;
    /**
     * The disk-space label and icon are found in the activity's layout, not the fragment's, and
     * refreshDiskCount fills them on each onResume.
     */
    private TextView countText = null;
    private ImageView diskAvi = null;

    private DbUtils dbUtils = null;
    /**
     * Latest query result of unfinished rows, reloaded by onResume and by several click handlers;
     * the integer keys in isSelected and deleteMaps are positions in this list.
     */
    private List<DownloadStoreDO> dos;
    /**
     * Edit mode flag; it is not reset by onResume, so a reload keeps the fragment in whichever
     * mode it was in.
     */
    private boolean isEdit = false;
    /**
     * Both of these buttons belong to the hosting activity, so they are shared with whatever else
     * the activity shows.
     */
    private Button edit_finish;
    private Button edit_still;
    private LinearLayout allNone;
    private LinearLayout mLayout_edit;
    /**
     * The current label text of these two buttons decides what onClick does, so the labels act as
     * mode state: start-all and pause-all outside edit mode, select and delete inside it.
     */
    private Button startOrSelect, pauseOrDelete;
    private NotifyUtil mNotifyUtil;

    /**
     * Position to checked flag for each row; the same map object is handed to the adapter, which
     * reads it when drawing the checkboxes.
     */
    private LinkedHashMap<Integer, Boolean> isSelected = null;
    /**
     * Set only by setDeleteCount, true when deleteMaps holds as many rows as dos.
     */
    private boolean isSelectAll = false;
    /**
     * Position to row picked for deletion; its size is the count shown on the delete button.
     */
    private Map<Integer, DownloadStoreDO> deleteMaps;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The maps are created before initView so that later handlers and drawDownloads find them
        // ready; initView needs the activity's views to exist already.
        View v = inflater.inflate(R.layout.fragment_download_still, null);
        dbUtils = DataBaseHelper.getInstance(getContext());
        // The notifier built here posts the deletion notices sent after rows are removed.
        mNotifyUtil = new NotifyUtil(getContext(), 1);
        isSelected = new LinkedHashMap<Integer, Boolean>();
        deleteMaps = new LinkedHashMap<Integer, DownloadStoreDO>();
        initView(v);
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads the list both when the fragment is shown and when it is hidden, since onResume
        // is used as the refresh routine here.
        onResume();
    }

    /**
     * Only the first call builds the adapter, handing it dos and marking each position unchecked;
     * later calls only re-register it and ask it to updateShow, and the newly loaded dos is not
     * passed to it here.
     */
    private void drawDownloads() {
        if (adapter == null) {
            for (int i = 0; i < dos.size(); i++) {
                isSelected.put(i, false);
            }
            adapter = new DownloadingAdapter(getContext(), dos, this);
            adapter.setSelected(isSelected);
            // Registering lets the adapter receive download progress and status changes from
            // FileDownloader.
            FileDownloader.registerDownloadStatusListener(adapter);
            listView.setAdapter(adapter);
        } else {
            // Registered again because onStop unregisters the adapter, so a fragment coming back
            // after a stop would otherwise get no status updates.
            FileDownloader.registerDownloadStatusListener(adapter);
            adapter.updateShow();
        }
    }

    /**
     * Called both by the lifecycle and directly by the handlers below as a refresh, so it must not
     * rely on being called only once; super.onResume runs at the end.
     */
    @Override
    public void onResume() {
        Log.e(TAG, "onResume");
        refreshDiskCount();
        edit_finish.setVisibility(View.GONE);
        try {
            // findAll may give null or an empty list; either case is handled below by switching to
            // the empty view and hiding the edit controls.
            dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
            if (dos != null && dos.size() > 0) {

                drawDownloads();
                listView.setVisibility(View.VISIBLE);
                allNone.setVisibility(View.GONE);
                mLayout_edit.setVisibility(View.VISIBLE);
                edit_still.setVisibility(View.VISIBLE);

                // Keeps the toolbar label in step with isEdit after a reload, since isEdit
                // survives onResume; out of edit mode the bottom buttons start and pause again.
                edit_still.setText(isEdit ? "取消" : "编辑");
                if (!isEdit) {
                    startOrSelect.setText("全部开始");
                    pauseOrDelete.setText("全部暂停");
                }
                // Listeners are set again on each reload with rows; each set call replaces the
                // earlier listener, so handlers are not stacked.
                initEvent();
            } else {
                listView.setVisibility(View.GONE);
                allNone.setVisibility(View.VISIBLE);
                mLayout_edit.setVisibility(View.GONE);
                edit_still.setVisibility(View.GONE);
            }
        } catch (DbException e) {
            // A database error is only logged; the views keep whatever they showed before.
            e.printStackTrace();
        }
        super.onResume();
    }

    private void initEvent() {

        // Toggles edit mode on the activity's edit button.
        edit_still.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "isEdit:" + isEdit);
                // 编辑状态
                if (isEdit) {
                    isEdit = false;
                    adapter.setEdit(isEdit);
                    deleteMaps.clear();
                    // setDeleteCount rewrites both button labels for edit mode, so the start and
                    // pause labels must be written after it or the buttons would keep their select
                    // and delete texts.
                    setDeleteCount();
                    startOrSelect.setText("全部开始");
                    pauseOrDelete.setText("全部暂停");
                    startOrSelect.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_all_txt_selector));
                    pauseOrDelete.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_all_txt_selector));
                    adapter.notifyDataSetChanged();
                }
                // 非编辑状态
                else {
                    isEdit = true;
                    adapter.setEdit(isEdit);
                    startOrSelect.setText("全选");
                    try {
                        // Reloads rows so that every current position gets an unchecked flag
                        // before the adapter redraws with checkboxes.
                        dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    for (int i = 0; i < dos.size(); i++) {
                        isSelected.put(i, false);
                    }
                    adapter.setSelected(isSelected);
                    adapter.notifyDataSetChanged();
                    pauseOrDelete.setText("删除(0)");
                }
                edit_still.setText(isEdit ? "取消" : "编辑");
            }
        });
        // The bottom buttons share the fragment-level onClick, which tells them apart by identity
        // and label.
        startOrSelect.setOnClickListener(this);
        pauseOrDelete.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The holder is the tag the adapter set on the row view; its checkbox and status
                // text are read and changed directly.
                DownloadingAdapter.ViewHolder holder = (DownloadingAdapter.ViewHolder) view.getTag();
                DownloadStoreDO storeDO = (DownloadStoreDO) adapter.getItem(position);
                //编辑取消状态
                if (isEdit) {
                    // In edit mode a click toggles the row's checkbox and mirrors it into
                    // deleteMaps and isSelected. For example, with three rows, checking positions
                    // 0 and 2 makes deleteMaps size 2 and the button reads 删除 (2 ); checking
                    // position 1 too makes the size equal dos.size(), so the select button turns
                    // to 取消全选.
                    holder.delCk.toggle();

                    if (holder.delCk.isChecked()) {
                        deleteMaps.put(position, storeDO);
                    } else {
                        deleteMaps.remove(position);
                    }
                    setDeleteCount();
                    // Copying the checkbox state into isSelected lets the adapter draw the same
                    // state when the row is rebuilt on redraw.
                    isSelected.put(position, holder.delCk.isChecked());
                    adapter.setSelected(isSelected);
                    adapter.notifyDataSetChanged();
                }
                //正常点击状态
                else {
                    //是否利用当前网络
                    if (NetworkUtil.isNetworkAvailable(getContext())) {
                        DownloadFileInfo fileInfo = null;
                        // An empty path means no temp file was ever recorded, so fileInfo stays
                        // null and later branches fall back to fetching a URL.
                        if (!storeDO.path.equals(""))
                            fileInfo = FileDownloader.getDownloadFileByTempPath(storeDO.path);

                        //正常点击状态下"等待下载" -->暂停中
                        if (storeDO.process.equals("等待下载")) {
                            storeDO.process = "暂停中";
                            try {
                                dbUtils.saveOrUpdate(storeDO);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            if (fileInfo != null) {
                                FileDownloader.pause(fileInfo.getUrl());
                            }
                        }
                        //正常点击状态下"暂停中"
                        else if (storeDO.process.equals("暂停中")) {
                            //是否存在下载状态
                            boolean isDownExist = false;
                            try {
                                // The fresh query is needed because another row's state may have
                                // changed since dos was last loaded.
                                dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            if (dos != null) {
                                for (DownloadStoreDO record : dos) {
                                    if (record.process.equals("正在下载")) {
                                        isDownExist = true;
                                        break;
                                    }
                                }
                            }

                            //存在下载状态
                            if (isDownExist) {
                                Log.e(TAG, "isDownExist is True");
                                // The row's text is changed at once; the onResume call at the end
                                // redraws it from the saved state anyway.
                                holder.process.setText("等待下载");
                                storeDO.process = "等待下载";
                                try {
                                    dbUtils.saveOrUpdate(storeDO);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                            //不存在下载状态
                            else {
                                //存在DownloadFileInfo
                                if (fileInfo != null) {
                                    storeDO.process = "正在下载";
                                    try {
                                        dbUtils.saveOrUpdate(storeDO);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                    // Resuming by URL lets FileDownloader continue the existing
                                    // record rather than begin a new one.
                                    FileDownloader.start(fileInfo.getUrl());
                                }
                                //不存在DowloadFileInfo
                                else {
                                    // With no download record the play URL is fetched first; the
                                    // response handler later marks the matching row 正在下载 and
                                    // starts it.
                                    getDownloadUrl(storeDO.cid);
                                }
                            }
                        }
                        //正常点击状态下"正在下载"  -->暂停中
                        else if (storeDO.process.equals("正在下载")) {
                            // A downloading row whose status text shows 网络超时 is restarted instead
                            // of paused, and its saved state stays 正在下载.
                            if (holder.process.getText().toString().contains("网络超时")) {
                                if (fileInfo != null) {
                                    FileDownloader.start(fileInfo.getUrl());
                                }//不存在DownloadFileInfo重新获取url开启
                                else {
                                    getDownloadUrl(storeDO.cid);
                                }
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
                        }
                        //如果有误处理再删除
                        else if (holder.process.getText().toString().contains("文件不存在")) {
                            try {
                                dbUtils.delete(storeDO);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                        // Refreshes after every network-available branch so the list shows the
                        // saved states.
                        onResume();
                    }
                    //网络异常
                    else {
                        Toast.makeText(getContext(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    /**
     * Sends a GET for the video's detail record; the id is appended to the path and no query
     * parameters are set. The reply is handled later, off this call, by the shared
     * videoInfoResponseHandler.
     */
    private void getDownloadUrl(String id) {
        String url = "http://clientapi.example/Phone/vodinfo/id/" + id;
        RequestParams params = new RequestParams();
        HttpDataClient.get(url, params, videoInfoResponseHandler);
    }

    /**
     * One handler instance serves every getDownloadUrl request, so a reply is matched to its row
     * only by the video id found in the reply itself.
     */
    AsyncHttpResponseHandler videoInfoResponseHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // A null or empty JSON reply is ignored without any message.
            if (response != null && response.length() > 0) {
                String datatime = null;
                // The server's Date header is passed to VodDetailInfo; if the header is absent the
                // value stays null.
                for (Header header : headers) {
                    if ("Date".equals(header.getName())) {
                        datatime = header.getValue();
                        break;
                    }
                }
                VodDetailInfo detailInfo = null;
                // A parse failure leaves detailInfo null, so no row is updated and no download
                // starts.
                try {
                    detailInfo = new VodDetailInfo(response, datatime, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (detailInfo != null) {
                    // The row to update is found by the id Tools.getVideoIdFromUrl takes from
                    // detailInfo.related, so that id must equal the row's cid for the state and
                    // URL to be saved.
                    String videoId = Tools.getVideoIdFromUrl(detailInfo.related);
                    String playUrl = detailInfo.playurl;
                    if (detailInfo.vods != null && detailInfo.vods.size() > 0) {
                        // The plain playurl is the default; a URL chosen by Tools.getPlayUrl from
                        // the vods list replaces it when one is found.
                        PlayUrlInfo playUrlInfo = Tools.getPlayUrl(detailInfo.vods);
                        if (playUrlInfo != null && playUrlInfo.playurl != null)
                            playUrl = playUrlInfo.playurl;
                    }
                    if (playUrl != null) {
                        try {
                            // If no row matches, the download below still starts but no database
                            // row records it.
                            DownloadStoreDO storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", videoId));
                            if (storeDO != null) {
                                storeDO.process = "正在下载";
                                storeDO.url = playUrl;
                                dbUtils.saveOrUpdate(storeDO);
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                        }

                        // The final download address is built from the play URL, the title and the
                        // video id before FileDownloader starts it.
                        String downloadUrl = Tools.getPlayUrl(getContext(), playUrl, false, detailInfo.name, null, videoId, true);
                        FileDownloader.start(downloadUrl);
                    }
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
            // The user may have left the screen before the reply came.
            if (isAdded()) {
                ShowMessage.showToast(getContext(), getString(R.string.data_loading_error));
            }
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Views come from two places: the list, empty view and bottom bar from the fragment's layout,
     * and the edit buttons and disk-space views from the activity, so the activity's layout must
     * already be in place when this runs.
     */
    private void initView(View v) {
        listView = (ListView) v.findViewById(R.id.local_listview);
        allNone = (LinearLayout) v.findViewById(R.id.all_none);
        edit_still = (Button) getActivity().findViewById(R.id.edit_still);
        edit_still.setVisibility(View.VISIBLE);
        edit_finish = (Button) getActivity().findViewById(R.id.edit_finish);
        countText = (TextView) getActivity().findViewById(R.id.local_disk_count_text);
        diskAvi = (ImageView) getActivity().findViewById(R.id.local_disk_count_avi);
        mLayout_edit = (LinearLayout) v.findViewById(R.id.local_control_download_bottom);
        startOrSelect = (Button) v.findViewById(R.id.btn_start_or_select);
        pauseOrDelete = (Button) v.findViewById(R.id.btn_pause_or_delete);

    }


    /**
     * 显示磁盘剩余空间
     */
    private void refreshDiskCount() {
        AndroidDevices.showSpaceFree(countText, diskAvi, getContext());
    }

    /**
     * Each button's meaning is read from its current label, so changing any label string here or
     * in setDeleteCount changes which branch runs.
     */
    @Override
    public void onClick(View v) {

        //全选按钮点击监听
        if (v == startOrSelect) {

            if (startOrSelect.getText().toString().equals("全部开始")) {
                //网络可用时全部开始
                if (NetworkUtil.isNetworkAvailable(getContext())) {

                    try {
                        dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }

                    //改变状态为"正在下载"和"等待下载"
                    for (int i = 0; i < dos.size(); i++) {
                        DownloadStoreDO storeDO = dos.get(i);
                        if (!storeDO.process.equals("文件不存在")) {
                            if (storeDO.process.equals("正在下载"))
                                storeDO.process = "正在下载";
                            else
                                storeDO.process = "等待下载";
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

                    try {
                        // After the queue is marked, only one row is actually started: the one
                        // already 正在下载, or failing that the first remaining row in dos.
                        DownloadStoreDO downloading = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("process", "=", "正在下载"));
                        if (downloading == null) {
                            for (int i = 0; i < dos.size(); i++) {
                                // The in-memory dos still holds the deleted 文件不存在 rows, so they
                                // are skipped here; the break ensures only the first eligible row
                                // is promoted.
                                if (!dos.get(i).process.equals("文件不存在")) {
                                    dos.get(i).process = "正在下载";
                                    dbUtils.saveOrUpdate(dos.get(i));
                                    DownloadFileInfo fileInfo = null;
                                    if (!dos.get(i).path.equals(""))
                                        fileInfo = FileDownloader.getDownloadFileByTempPath(dos.get(i).path);
                                    if (fileInfo != null) {
                                        FileDownloader.start(fileInfo.getUrl());
                                    } else {
                                        getDownloadUrl(dos.get(i).cid);
                                    }
                                    break;
                                }
                            }
                        } else {
                            // Otherwise the row that is already downloading is resumed, or its play
                            // URL is fetched when it has no download record.
                            DownloadFileInfo fileInfo = FileDownloader.getDownloadFileByTempPath(downloading.path);
                            if (fileInfo != null) {
                                FileDownloader.start(fileInfo.getUrl());
                            } else {
                                getDownloadUrl(downloading.cid);
                            }
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    // Refreshes so the list shows the new queued and downloading states.
                    onResume();
                } else {
                    ShowMessage.showToast(getContext(), "网络异常，请检查网络");
                }
            }
            //全选按钮
            else {
                // deleteMaps is cleared first so the picks are rebuilt from nothing in either
                // branch.
                deleteMaps.clear();

                //当前状态在全选
                if (isSelectAll) {
                    deleteMaps.clear();
                    setDeleteCount();
                    for (int i = 0; i < dos.size(); i++) {
                        isSelected.put(i, false);
                    }
                    adapter.setSelected(isSelected);
                    adapter.notifyDataSetChanged();
                }
                //当前状态不在全选
                else {
                    // dos is reloaded only when it is empty, so picks are made against the list
                    // last loaded.
                    if (dos.size() == 0) {
                        try {
                            dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                    // Keys are positions 0 to size minus 1, the same keys the row clicks use.
                    for (int i = 0; i < dos.size(); i++) {
                        deleteMaps.put(i, dos.get(i));
                    }
                    setDeleteCount();
                    for (int i = 0; i < dos.size(); i++) {
                        isSelected.put(i, true);
                    }
                }
                adapter.setSelected(isSelected);
                adapter.notifyDataSetChanged();
            }
        }
        //删除或全部暂停
        else if (v == pauseOrDelete) {
            //全部暂停
            if (pauseOrDelete.getText().toString().equals("全部暂停")) {
                try {
                    dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
                } catch (DbException e) {
                    e.printStackTrace();
                }
                // Every row except 文件不存在 is saved as 暂停中 and the rest are deleted, then pauseAll
                // stops any running transfer.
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
            }
            // 删除
            else {
                // Only picked rows that have a recorded path and a download record with a URL are
                // handed to FileDownloader; the rest are removed from the database only.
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
                    // When there are files to delete, the database cleanup and notification wait
                    // for onDeleteDownloadFilesCompleted; otherwise they run here at once.
                    if (urls != null && urls.size() > 0) {
                        FileDownloader.delete(urls, true, this);
                    } else {
                        onDelete();
                        // The notification reopens DownloadActivity as single top with extra id 2;
                        // the deleted count is read from deleteMaps before it is cleared.
                        Intent notifyIntent = new Intent(getActivity(), DownloadActivity.class);
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", 2);
                        notifyIntent.putExtras(bundle);
                        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 1, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mNotifyUtil.notify_normal_singline(pendingIntent, R.drawable.ic_launcher,
                                "您有一条新通知", "删除信息", deleteMaps.size() + "个数据被删除",
                                false, false, false);

                        // Clearing the picks and refreshing the label resets the delete button to
                        // zero before the list reloads.
                        deleteMaps.clear();
                        setDeleteCount();
                        onResume();
                    }
                }
            }
        }
    }

    /**
     * Removes the selected rows, then resets the flags for the rows that remain, all unchecked and
     * still in edit mode. When none remain, the edit controls are hidden and edit mode ends.
     */
    private void onDelete() {
        try {
            for (DownloadStoreDO storeDO : deleteMaps.values()) {
                dbUtils.delete(storeDO);
            }
            // The remaining rows are used only to size the fresh flags; dos is not updated here,
            // and callers call onResume afterwards to reload it.
            List<DownloadStoreDO> remaining = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "<>", "下载已完成"));
            // Flags are cleared first so positions left over from the longer list do not stay set.
            isSelected.clear();
            if (remaining == null || remaining.size() <= 0) {
                edit_still.setVisibility(View.GONE);
                allNone.setVisibility(View.VISIBLE);
                mLayout_edit.setVisibility(View.GONE);
                isEdit = false;
                adapter.setEdit(false);
            } else {
                for (int i = 0; i < remaining.size(); i++) {
                    isSelected.put(i, false);
                }
                adapter.setSelected(isSelected);
                adapter.setEdit(true);
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除按钮显示
     */
    public void setDeleteCount() {
        // Shows the pick count and uses the delete color only when at least one row is picked.
        pauseOrDelete.setText("删除 (" + deleteMaps.size() + " )");
        if (deleteMaps.size() > 0) {
            pauseOrDelete.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_del_txt_selector));
        } else {
            pauseOrDelete.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_all_txt_selector));
        }

        // Select-all is decided by comparing counts alone: 4 rows in dos and 4 picks gives 取消全选, 4
        // rows and 3 picks gives 全选. When both are zero the label also becomes 取消全选.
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

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            // Pairs with the registration in drawDownloads.
            FileDownloader.unregisterDownloadStatusListener(adapter);
        }
    }

    /**
     * The prepare and progress callbacks are left empty; only completion acts.
     */
    @Override
    public void onDeleteDownloadFilesPrepared(List<DownloadFileInfo> downloadFilesNeedDelete) {
    }

    @Override
    public void onDeletingDownloadFiles(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted, List<DownloadFileInfo> downloadFilesSkip, DownloadFileInfo downloadFileDeleting) {
    }

    /**
     * Runs when FileDownloader finishes deleting the files, doing the same database cleanup,
     * notification and reset as the path with no files to delete.
     */
    @Override
    public void onDeleteDownloadFilesCompleted(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted) {
        onDelete();
        Intent notifyIntent = new Intent(getActivity(), DownloadActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putInt("id", 2);
        notifyIntent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 1, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The count in the notice is taken before deleteMaps is cleared below, so the order of
        // these steps matters.
        mNotifyUtil.notify_normal_singline(pendingIntent, R.drawable.ic_launcher,
                "您有一条新通知", "删除信息", deleteMaps.size() + "个数据被删除",
                false, false, false);

        deleteMaps.clear();
        setDeleteCount();
        onResume();
    }
}
