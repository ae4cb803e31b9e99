/*
 * Lists the finished downloads for one pid, read from the xUtils database, and lets the user play
 * one or pick several to delete. onResume reloads the rows and shows either the list with the edit
 * button or the empty view; a posted "download_complete" string runs the same reload. In edit
 * mode, row taps toggle a checkbox and keep deleteStores and the position-keyed isSelected map in
 * step, and the adapter reads that map. setDeleteCount turns those counts into the delete and
 * select-all button states. Delete gathers downloader URLs for the picked rows, asks
 * FileDownloader to remove them, deletes the database rows, and reloads.
 */
package com.nornezo.fragments;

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
import com.nornezo.R;
import com.nornezo.activitys.VodPlayerActivity;
import com.nornezo.adapters.DownloadFinishSubAdapter;
import com.nornezo.common.utils.AndroidDevices;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.common.utils.NotifyUtil;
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
 * Serves as the click listener for the edit, select-all and delete buttons and as the listener
 * passed to FileDownloader.delete.
 */
public class DownFinishSubFragment extends Fragment implements View.OnClickListener, OnDeleteDownloadFilesListener {

    private static final String TAG = "DownFinishSubFragment";
    private TextView countText = null;
    private ImageView diskAvi = null;
    private List<List<DownloadStoreDO>> mLists;
    private DownloadFinishSubAdapter adapter;
    /**
     * Rows currently checked for deletion; its size drives the delete button label and whether
     * select-all counts as active.
     */
    private List<DownloadStoreDO> deleteStores = new ArrayList<>();
    private ListView listView;
    private DbUtils dbUtils = null;
    private NotifyUtil mNotifyUtil;
    /**
     * When true, a row tap toggles its selection instead of opening the player, and the edit
     * button reads as cancel.
     */
    private boolean isEdit = false;
    /**
     * Checkbox state keyed by list position in dos, handed to the adapter; it is rebuilt after
     * deletion because the positions shift.
     */
    private LinkedHashMap<Integer, Boolean> isSelected = null;
    private Button edit;
    /**
     * Completed rows for pid; null until the first query, and left unchanged whenever pid is null.
     */
    private List<DownloadStoreDO> dos;
    private LinearLayout allNone;
    private String pid;
    private Button selectAll;
    private Button delete;
    /**
     * Set only by setDeleteCount; it decides whether the select-all button selects every row or
     * clears them.
     */
    private boolean isSelectAll = false;
    private LinearLayout local_more_bottom;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's own layout params are not applied.
        View view = inflater.inflate(R.layout.fragment_download_finish, null);
        // Registered here and unregistered in onDestroyView, so a view made again (back stack or
        // pager) registers it once more without a clash.
        EventBus.getDefault().register(this);
        dbUtils = DataBaseHelper.getInstance(getContext());
        isSelected = new LinkedHashMap<>();
        mLists = new ArrayList<>();
        mNotifyUtil = new NotifyUtil(getContext(), 1);
        // pid comes from the host activity's intent, so every instance inside one activity shows
        // the same pid.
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
        // Only the exact "download_complete" message reacts; calling onResume re-runs the query
        // and view switching on the main thread, as the subscription's thread mode requires.
        if (msg.equals("download_complete")) {
            LogUtil.e(msg);
            onResume();
        }
    }

    /**
     * Called from onResume each time the list is non-empty; setOnClickListener and
     * setOnItemClickListener replace earlier listeners rather than adding more.
     */
    private void initEvent() {
        edit.setOnClickListener(this);
        selectAll.setOnClickListener(this);
        delete.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isEdit) {
                    Intent intent = new Intent(getActivity(), VodPlayerActivity.class);
                    // The database row can outlive the file, so the path is checked first; without
                    // a file the row's progress text is overwritten in place instead of starting
                    // the player.
                    if (FileUtil.isFileExist(dos.get(position).path)) {
                        intent.putExtra("URL", dos.get(position).path);
                        intent.putExtra("NAME", dos.get(position).name);
                        intent.putExtra("mSelectId", dos.get(position).cid);
                        startActivity(intent);
                    } else {
                        Log.e(TAG, "文件不存在");
                        DownloadFinishSubAdapter.ViewHolder holder = (DownloadFinishSubAdapter.ViewHolder) view.getTag();
                        holder.localMoreDownloadProgress.setText("文件不存在,请手动删除");
                    }
                } else {
                    // Example: tapping position 2 twice adds then removes dos.get(2) from
                    // deleteStores and leaves isSelected with 2=false.
                    DownloadFinishSubAdapter.ViewHolder holder = (DownloadFinishSubAdapter.ViewHolder) view.getTag();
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
            // Without a pid no query runs and dos keeps its previous value; at first that is null,
            // so the empty view shows.
            if (pid != null)
                dos = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("pid", "=", pid).and("process", "=", "下载已完成"));
            if (dos != null && dos.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                allNone.setVisibility(View.GONE);
                edit.setVisibility(View.VISIBLE);
                // Keeps the label matched to isEdit, which survives reloads.
                edit.setText(isEdit ? "取消" : "编辑");
                // The adapter is reused so the edit and selection state already set on it stays in
                // place across reloads.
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
        AndroidDevices.showSpaceFree(countText, diskAvi, this.getContext());
    }

    private void initView(View view) {
        listView = (ListView) view.findViewById(R.id.local_listview);
        allNone = (LinearLayout) view.findViewById(R.id.all_none);
        // These three views are looked up in the activity's layout, not this fragment's, so they
        // depend on the host activity containing these ids.
        edit = (Button) getActivity().findViewById(R.id.edit_still);
        countText = (TextView) getActivity().findViewById(R.id.local_disk_count_text);
        diskAvi = (ImageView) getActivity().findViewById(R.id.local_disk_count_avi);
        local_more_bottom = (LinearLayout) view.findViewById(R.id.local_more_bottom);
        selectAll = (Button) view.findViewById(R.id.btn_select_all);
        delete = (Button) view.findViewById(R.id.btn_select_delete);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity to tell which of the three buttons fired.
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
                // Entering edit mode writes one false entry for each current row before the
                // adapter redraws.
                for (int i = 0; i < dos.size(); i++) {
                    isSelected.put(i, false);
                }
                adapter.setSelected(isSelected);
                adapter.notifyDataSetChanged();
                local_more_bottom.setVisibility(View.VISIBLE);
            }
            edit.setText(isEdit ? "取消" : "编辑");
        } else if (v == selectAll) {
            // Example with 3 rows: the first press copies all 3 into deleteStores, setDeleteCount
            // sees 3 == 3 and makes isSelectAll true; the next press clears them all.
            if (isSelectAll) {
                deleteStores.clear();
                setDeleteCount();
                for (int i = 0; i < dos.size(); i++) {
                    isSelected.put(i, false);
                }
                adapter.setSelected(isSelected);
            } else {
                deleteStores.clear();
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
                // Only rows with a non-empty path are looked up in the downloader to get their
                // URL; a row the downloader no longer knows has no file to remove there.
                if (!storeDO.path.equals("")) {
                    DownloadFileInfo info = FileDownloader.getDownloadFileBySavePath(storeDO.path);
                    if (info != null) {
                        urls.add(info.getUrl());
                    }
                }
            }
            // The delete call runs only when at least one URL was found, and it reports through
            // this fragment's listener callbacks.
            if (urls != null && urls.size() > 0) {
                FileDownloader.delete(urls, true, this);
            }
            // The database rows are removed right after the request, without waiting for the
            // downloader callbacks; then the selection is reset and the list reloaded.
            onDelete();
            deleteStores.clear();
            setDeleteCount();
            onResume();
        }
    }

    /**
     * Produces labels such as "删除 (2 )". Select-all turns active when the counts match, so an
     * empty list with nothing picked also counts as all selected.
     */
    private void setDeleteCount() {
        delete.setText("删除 (" + deleteStores.size() + " )");
        if (deleteStores.size() > 0) {
            delete.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_del_txt_selector));
        } else {
            delete.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_all_txt_selector));
        }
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


    /**
     * The three delete callbacks are empty; the screen refreshes through onDelete and onResume
     * instead.
     */
    @Override
    public void onDeleteDownloadFilesPrepared(List<DownloadFileInfo> downloadFilesNeedDelete) {

    }

    @Override
    public void onDeletingDownloadFiles(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted, List<DownloadFileInfo> downloadFilesSkip, DownloadFileInfo downloadFileDeleting) {

    }

    @Override
    public void onDeleteDownloadFilesCompleted(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted) {

    }


    private void onDelete() {
        try {
            // After the database rows are removed, the selection map is resized to the remaining
            // completed rows of this pid. Edit mode stays on while any of them remain.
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
                // With no rows left, edit mode is switched off and the edit button and bottom bar
                // are hidden.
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
