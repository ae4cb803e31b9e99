/*
 * Shows the finished downloads of one series, named by the "pid" extra of the host activity's
 * intent, as read from the local database where process equals "下载已完成". onResume does every
 * reload: it queries, switches between the list and the empty view, and reattaches listeners. A
 * "download_complete" EventBus string and each delete both run it again. Tapping a row plays its
 * file outside edit mode. In edit mode, row taps, select-all and the edit toggle keep two
 * selection records in step: deleteStores holds the records and isSelected holds the positions.
 * Delete removes the downloader's entries, then the database rows, then reloads.
 */
package com.nornezo.hdnews.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.nornezo.adapters.DownloadFinishSubAdapter;
import com.nornezo.common.utils.AndroidDevices;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.common.utils.NotifyUtil;
import com.nornezo.hdnews.MyApplication;
import com.nornezo.hdnews.R;
import com.nornezo.hdnews.WasuDetailPlayerActivity;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.item.DownloadStoreDO;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.base.Log;
import org.wlf.filedownloader.listener.OnDeleteDownloadFilesListener;
import org.wlf.filedownloader.util.FileUtil;

/**
 * 下载完成列表
 */
public class DownFinishSubFragment extends Fragment implements View.OnClickListener, OnDeleteDownloadFilesListener {
    private static final String TAG = "DownFinishSubFragment";
    private ListView listView;
    private TextView countText = null;
    private ImageView diskAvi = null;
    private LinearLayout allNone;
    private DownloadFinishSubAdapter adapter;
    /**
     * Records checked for deletion; setDeleteCount reads its size for the button label and to
     * decide the select-all state.
     */
    private List<DownloadStoreDO> deleteStores = new ArrayList<>();
    private DbUtils dbUtils = null;
    /**
     * Rows of the latest query; list positions index straight into it, so it must match what the
     * adapter shows.
     */
    private List<DownloadStoreDO> dos;
    // 编辑
    private Button edit;
    /**
     * True while checkboxes are shown; decides whether a row tap plays the file or toggles its
     * checkbox.
     */
    private boolean isEdit = false;
    /**
     * Maps each position to its checked flag for the adapter; every row is set to false when edit
     * mode starts and after a delete.
     */
    private LinkedHashMap<Integer, Boolean> isSelected = null;
    // 全选按钮
    private boolean isSelectAll = false;
    private Button selectAll;
    // 删除按钮
    private Button delete;
    // 底部功能区域
    private LinearLayout local_more_bottom;
    // 剧集ID
    private String pid;
    private List<List<DownloadStoreDO>> mLists;
    private NotifyUtil mNotifyUtil;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_finish, null);
        // Registration here pairs with the unregister in onDestroyView, so events arrive only
        // while this view exists.
        EventBus.getDefault().register(this);
        dbUtils = DataBaseHelper.getInstance(getContext());
        isSelected = new LinkedHashMap<>();
        mLists = new ArrayList<List<DownloadStoreDO>>();
        mNotifyUtil = new NotifyUtil(getContext(),1);
        // Read before initView and the first onResume, which filters its query by it.
        pid = getActivity().getIntent().getStringExtra("pid");
        initView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onPostEventBus(String msg) {
        // 下载成功之后，更新下载完成并刷新列表
        if (msg.equals("download_complete")) {
            LogUtil.e(msg);
            // Reruns the whole reload, including super.onResume, so a newly finished file shows
            // up.
            onResume();
        }
    }

    /**
     * Called on every non-empty reload; each setter replaces the earlier listener rather than
     * adding another.
     */
    private void initEvent() {
        edit.setOnClickListener(this);
        selectAll.setOnClickListener(this);
        delete.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // 播放
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isEdit) {
                    Intent intent = new Intent(getActivity(), WasuDetailPlayerActivity.class);
                    // A row whose file is gone from disk is not played; its progress text asks the
                    // user to delete it by hand.
                    if (FileUtil.isFileExist(dos.get(position).path)) {
                        intent.setClass(getContext(), WasuDetailPlayerActivity.class);
                        // Finishes a player instance held in MyApplication before starting
                        // another.
                        if (MyApplication.mWasuDetailPlayerActivity != null) {
                            MyApplication.mWasuDetailPlayerActivity.finish();
                        }
                        Bundle bd = new Bundle();
                        AssetItem assetItem = new AssetItem();
                        // The detail address ends with the record's pid when that is non-empty,
                        // otherwise with its cid; cid is also passed as "sid".
                        if (dos.get(position).pid != null && !dos.get(position).pid.equals("")) {
                            assetItem.info = "http://clientapi.vendor.example/Phone/vodinfo/id/" + dos.get(position).pid;
                        } else {
                            assetItem.info = "http://clientapi.vendor.example/Phone/vodinfo/id/" + dos.get(position).cid;
                        }
                        bd.putSerializable("DETAIL", assetItem);
                        bd.putSerializable("sid", dos.get(position).cid);
                        intent.putExtras(bd);
                        startActivity(intent);
                    } else {
                        Log.e(TAG, "文件不存在");
                        DownloadFinishSubAdapter.ViewHolder holder = (DownloadFinishSubAdapter.ViewHolder) view.getTag();
                        holder.localMoreDownloadProgress.setText("文件不存在,请手动删除");
                    }
                } else {
                    DownloadFinishSubAdapter.ViewHolder holder = (DownloadFinishSubAdapter.ViewHolder) view.getTag();
                    // Toggles the checkbox first, then copies its new state into deleteStores and
                    // isSelected so both match the screen.
                    holder.delCk.toggle();
                    if (holder.delCk.isChecked()) {
                        deleteStores.add(dos.get(position));
                    } else {
                        deleteStores.remove(dos.get(position));
                    }
                    isSelected.put(position, holder.delCk.isChecked());
                    adapter.setSelected(isSelected);
                    setDeleteCount();
                }
            }
        });
    }

    @Override
    public void onResume() {
        mLists.clear();
        refreshDiskCount();
        try {
            // With a null pid the query is skipped and dos keeps its earlier value, which is null
            // on the first pass and leads to the empty state.
            if (pid != null) {
                // 查询数据库已完成数据
                dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("pid", "=", pid).and("process", "=", "下载已完成"));
            }
            if (dos != null && dos.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                allNone.setVisibility(View.GONE);
                edit.setVisibility(View.VISIBLE);
                // Edit mode survives reloads, so the label is set again from isEdit.
                edit.setText(isEdit ? "取消" : "编辑");
                // After the first load the same adapter is reused and handed the new list.
                if (adapter != null) {
                    adapter.setLists(dos);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new DownloadFinishSubAdapter(getContext(), dos);
                    listView.setAdapter(adapter);
                }
                initEvent();
            } else {
                local_more_bottom.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                allNone.setVisibility(View.VISIBLE);
                edit.setVisibility(View.GONE);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    private void refreshDiskCount() {
        AndroidDevices.showSpaceFree(countText, diskAvi, getContext());
    }

    private void initView(View view) {
        listView = (ListView) view.findViewById(R.id.local_listview);
        allNone = (LinearLayout) view.findViewById(R.id.all_none);
        // The edit button and disk usage views are looked up in the activity's layout, not this
        // fragment's, so they must exist there when this view is created.
        edit = (Button) getActivity().findViewById(R.id.edit_still);
        countText = (TextView) getActivity().findViewById(R.id.local_disk_count_text);
        diskAvi = (ImageView) getActivity().findViewById(R.id.local_disk_count_avi);

        local_more_bottom = (LinearLayout) view.findViewById(R.id.local_more_bottom);
        selectAll = (Button) view.findViewById(R.id.btn_select_all);
        delete = (Button) view.findViewById(R.id.btn_select_delete);
    }

    @Override
    public void onClick(View v) {
        // 编辑按钮
        if (v == edit) {
            if (isEdit) {
                isEdit = false;
                adapter.setEdit(isEdit);
                deleteStores.clear();
                setDeleteCount();
                adapter.notifyDataSetChanged();
                local_more_bottom.setVisibility(View.GONE);
            } else {
                isEdit = true;
                adapter.setEdit(true);
                // Entering edit mode marks every row unchecked; deleteStores is already empty
                // here, since leaving edit mode and deleting both clear it.
                for (int i = 0; i < dos.size(); i++) {
                    isSelected.put(i, false);
                }
                adapter.setSelected(isSelected);
                adapter.notifyDataSetChanged();
                local_more_bottom.setVisibility(View.VISIBLE);
            }
            edit.setText(isEdit ? "取消" : "编辑");
        } else if (v == selectAll) {
            // isSelectAll comes from setDeleteCount; for example, with 5 rows and 5 selected, this
            // tap clears the selection.
            if (isSelectAll) {
                deleteStores.clear();
                setDeleteCount();
                for (int i = 0; i < dos.size(); i++) {
                    isSelected.put(i, false);
                }
                adapter.setSelected(isSelected);
            } else {
                deleteStores.clear();
                // Fills deleteStores with every row before setDeleteCount runs, which then sees
                // equal sizes and switches the button to 取消全选.
                for (DownloadStoreDO storeDo : dos) {
                    deleteStores.add(storeDo);
                }
                setDeleteCount();
                for (int i = 0; i < dos.size(); i++) {
                    isSelected.put(i, true);
                }
                adapter.setSelected(isSelected);
            }
            adapter.notifyDataSetChanged();
        } else if (v == delete) {
            List<String> urls = new ArrayList<>();
            for (DownloadStoreDO storeDO : deleteStores) {
                // Records with an empty path are skipped. For the rest, the downloader's record
                // for that save path, if it still has one, supplies the URL to delete.
                if (!storeDO.path.equals("")) {
                    DownloadFileInfo info = FileDownloader.getDownloadFileBySavePath(storeDO.path);
                    if (info != null) {
                        urls.add(info.getUrl());
                    }
                }
            }
            if (urls != null && urls.size() > 0) {
                // This fragment is passed as the listener, but its callbacks are empty, so nothing
                // below waits for the downloader.
                FileDownloader.delete(urls, true, this);
            }

            // onDelete must run before the clear, since it deletes exactly the records in
            // deleteStores; onResume then reloads the list.
            onDelete();
            deleteStores.clear();
            setDeleteCount();
            onResume();
        }
    }

    private void setDeleteCount() {
        // For example, three selected records give the label "删除 (3 )".
        delete.setText("删除 (" + deleteStores.size() + " )");
        if (deleteStores.size() > 0) {
            delete.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_del_txt_selector));
        } else {
            delete.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_all_txt_selector));
        }
        // With an empty but non-null dos, both sizes are zero and the list counts as all selected.
        if (dos != null && dos.size() == deleteStores.size()) {
            isSelectAll = true;
            selectAll.setText("取消全选");
            selectAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_del_txt_selector));
        } else {
            isSelectAll = false;
            selectAll.setText("全选");
            selectAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_all_txt_selector));
        }
    }

    @Override
    public void onDeleteDownloadFilesPrepared(List<DownloadFileInfo> downloadFilesNeedDelete) {

    }

    @Override
    public void onDeletingDownloadFiles(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted, List<DownloadFileInfo> downloadFilesSkip, DownloadFileInfo downloadFileDeleting) {

    }

    @Override
    public void onDeleteDownloadFilesCompleted(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted) {

    }

    /**
     * Deletes the selected rows, then rebuilds isSelected as all false. Edit mode stays on if
     * completed rows of this title remain; otherwise the empty state is shown and edit mode ends.
     */
    private void onDelete() {
        try {
            dbUtils.deleteAll(deleteStores);
            List<DownloadStoreDO> remaining = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("pid", "=", pid).and("process", "=", "下载已完成"));
            isSelected.clear();
            if (remaining != null && remaining.size() > 0) {
                for (int i = 0; i < remaining.size(); i++) {
                    isSelected.put(i, false);
                }
                adapter.setSelected(isSelected);
                adapter.setEdit(true);
            } else {
                edit.setVisibility(View.GONE);
                allNone.setVisibility(View.VISIBLE);
                local_more_bottom.setVisibility(View.GONE);
                isEdit = false;
                adapter.setEdit(false);
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
