/*
 * Lists finished downloads kept in a local database and lets the user play, open or delete them.
 * onResume does the refresh: it queries records whose process column holds the finished status,
 * and getList groups them into rows before handing them to DownloadFinishAdapter. There is one row
 * per parent pid with matching records, plus one row per record with an empty pid. The host
 * activity's edit button toggles an edit mode in which row taps fill deleteMaps and isSelected,
 * and setDeleteCount keeps the bottom buttons in step. Deleting removes the downloader's files by
 * URL and then the database rows, and refreshes; unhiding the fragment or a "download_complete"
 * bus message also refreshes.
 */
package com.nornezo.fragments;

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

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.nornezo.R;
import com.nornezo.activitys.DownloadSubActivity;
import com.nornezo.activitys.VodPlayerActivity;
import com.nornezo.adapters.DownloadFinishAdapter;
import com.nornezo.common.utils.AndroidDevices;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.common.utils.NotifyUtil;
import com.nornezo.models.item.DownloadStoreDO;
import com.nornezo.models.item.DownloadStoreSubDO;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFilesListener;
import org.wlf.filedownloader.util.FileUtil;

/**
 * Serves as its own click listener for the edit, select-all and delete buttons and as the
 * downloader's delete listener, whose callbacks only log.
 */
public class DownFinishFragment extends Fragment implements View.OnClickListener, OnDeleteDownloadFilesListener {
    private static final String TAG = "DownFinishFragment";
    private ListView listView;
    private DownloadFinishAdapter adapter;
    private Button edit_finish;
    private Button edit_still;
    private TextView countText = null;
    private ImageView diskAvi = null;
    private DbUtils dbUtils = null;
    private LinearLayout allNone;
    private NotifyUtil mNotifyUtil;

    /**
     * Rows shown by the list; each inner list is one row, either all finished records sharing one
     * parent pid or a single record with an empty pid. It is cleared and rebuilt on every
     * onResume.
     */
    private List<List<DownloadStoreDO>> mLists;
    /**
     * Finished records from the last query; setDeleteCount compares the number of picked records
     * with its size to decide whether everything is selected.
     */
    private List<DownloadStoreDO> mStoreDOs;
    private List<DownloadStoreSubDO> mSubDOs;

    /**
     * Rows picked for deletion, keyed by row position and kept in insertion order; picking a
     * position again replaces its entry.
     */
    private Map<Integer, List<DownloadStoreDO>> deleteMaps;
    private Button selectAll;
    private Button delete;

    private boolean isEdit = false;
    /**
     * Checked state per row position, passed to the adapter so it can draw the check boxes.
     */
    private LinkedHashMap<Integer, Boolean> isSelected = null;
    /**
     * Set only by setDeleteCount; tells the select-all button whether the next tap clears or
     * selects.
     */
    private boolean isSelectAll = false;

    private LinearLayout local_more_bottom;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so no container layout params are applied to the root.
        View view = inflater.inflate(R.layout.fragment_download_finish, null);
        // Registered here and unregistered in onDestroyView, so events reach this fragment while
        // its view exists, and a view made again registers it once more without a clash.
        EventBus.getDefault().register(this);
        dbUtils = DataBaseHelper.getInstance(getContext());
        mNotifyUtil = new NotifyUtil(getContext(), 1);

        isSelected = new LinkedHashMap<>();
        mLists = new ArrayList<>();
        deleteMaps = new LinkedHashMap<>();
        // initView reaches into getActivity() for the edit button and disk-space views, so the
        // host activity's layout must already be set when this view is created.
        initView(view);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show and hide transactions do not call onResume, so showing the fragment again runs the
        // same refresh by hand.
        if (!hidden)  onResume();
    }

    /**
     * onResume calls this on each refresh that finds records; each setter replaces the previous
     * listener rather than adding another.
     */
    private void initEvent() {
        selectAll.setOnClickListener(this);
        delete.setOnClickListener(this);
        edit_finish.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each adapter item is a whole row list, and its first element decides the action.
                List<DownloadStoreDO> storeDOs = (List<DownloadStoreDO>) adapter.getItem(position);

                if (!isEdit) {
                    Intent intent = new Intent();
                    // An empty pid marks a standalone file, which is played directly if it is
                    // still on disk; any other row stands for a parent entry that
                    // DownloadSubActivity opens by pid.
                    if (storeDOs.get(0).pid.equals("")) {
                        if (FileUtil.isFileExist(storeDOs.get(0).path)) {
                            intent.setClass(getContext(), VodPlayerActivity.class);
                            intent.putExtra("URL", storeDOs.get(0).path);
                            intent.putExtra("NAME", storeDOs.get(0).name);
                            intent.putExtra("mSelectId", storeDOs.get(0).cid);
                            startActivity(intent);
                        } else {
                            DownloadFinishAdapter.ViewHolder holder = (DownloadFinishAdapter.ViewHolder) view.getTag();
                            // Only this row's progress label changes, telling the user the file is
                            // missing and must be deleted by hand; the record stays listed.
                            holder.localMoreDownloadProgress.setText("文件不存在,请手动删除");
                        }

                    } else {
                        intent.setClass(getContext(), DownloadSubActivity.class);
                        intent.putExtra("pid", storeDOs.get(0).pid);
                        startActivity(intent);
                    }

                } else {
                    // In edit mode a tap toggles the row's check box instead of opening it; the
                    // new state decides whether the whole row enters or leaves deleteMaps.
                    DownloadFinishAdapter.ViewHolder holder = (DownloadFinishAdapter.ViewHolder) view.getTag();
                    holder.delCk.toggle();
                    Log.e(TAG, "isChecked" + holder.delCk.isChecked());
                    if (holder.delCk.isChecked()) {
                        deleteMaps.put(position, storeDOs);
                        Log.e(TAG, "addAll" + holder.delCk.isChecked());
                    } else {
                        deleteMaps.remove(position);
                    }
                    isSelected.put(position, holder.delCk.isChecked());
                    adapter.setSelected(isSelected);
                    setDeleteCount();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onPostEventBus(String msg) {
        // Runs on the main thread, so the refresh may touch views; any other string message is
        // ignored.
        if (msg.equals("download_complete")) {
            LogUtil.e(msg);
            onResume();
        }
    }

    /**
     * Builds mLists from mStoreDOs and mSubDOs. Example: with parent pid "a", records a1 and a2
     * under it, and record y with an empty pid, the rows are [a1, a2] then [y]. Parents with no
     * finished records add no row, and a record whose non-empty pid matches no parent appears in
     * no row.
     */
    private void getList() throws DbException {

        if (mSubDOs != null) {

            for (int i = 0; i < mSubDOs.size(); i++) {
                List<DownloadStoreDO> storeDOs = new ArrayList<>();
                DownloadStoreSubDO subDO = mSubDOs.get(i);
                for (int j = 0; j < mStoreDOs.size(); j++) {
                    if (!mStoreDOs.get(j).pid.equals("") && mStoreDOs.get(j).pid.equals(subDO.pid)) {
                        storeDOs.add(mStoreDOs.get(j));
                    }
                }

                if (storeDOs != null && storeDOs.size() > 0) {
                    mLists.add(storeDOs);
                }
            }
        }

        // Standalone records come after all grouped rows, each in its own single-element row.
        for (DownloadStoreDO storeDO : mStoreDOs) {
            if (storeDO.pid.equals("")) {
                List<DownloadStoreDO> storeDOs = new ArrayList<>();
                storeDOs.add(storeDO);
                mLists.add(storeDOs);
            }
        }

        List<List<DownloadStoreDO>> lists = new ArrayList<>();
        for (List<DownloadStoreDO> list : mLists) {
            if (!lists.contains(list)) {
                lists.add(list);
            }
        }


        // The adapter is built once; later refreshes swap its lists and notify, so the ListView
        // keeps the same adapter.
        if (adapter != null) {
            adapter.setLists(mLists);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new DownloadFinishAdapter(getContext(), mLists);
            listView.setAdapter(adapter);
        }

    }

    @Override
    public void onResume() {

        Log.e("DownFinishFragment", "onResume()");
        // Cleared first because getList only appends.
        mLists.clear();
        refreshDiskCount();
        edit_still.setVisibility(View.GONE);

        try {
            mStoreDOs = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "=", "下载已完成"));
            mSubDOs = dbUtils.findAll(Selector.from(DownloadStoreSubDO.class));

            // When records exist, the list and edit button are shown, and the label follows the
            // current mode, so a refresh during edit mode keeps it. When there are none, the empty
            // view replaces the list and the bottom bar and edit button are hidden.
            if (mStoreDOs != null && mStoreDOs.size() > 0) {
                getList();

                listView.setVisibility(View.VISIBLE);
                allNone.setVisibility(View.GONE);
                edit_finish.setVisibility(View.VISIBLE);
                edit_finish.setText(isEdit ? "取消" : "编辑");

                initEvent();

            } else {

                local_more_bottom.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                allNone.setVisibility(View.VISIBLE);
                edit_finish.setVisibility(View.GONE);
            }
        } catch (DbException e) {
            // A database error is only printed, and the refresh stops there.
            e.printStackTrace();
        }
        super.onResume();
    }

    private void refreshDiskCount() {
        AndroidDevices.showSpaceFree(countText, diskAvi, getContext());
    }

    /**
     * The list, empty view and bottom bar come from this fragment's layout; the edit button and
     * disk views belong to the activity and are shared with whatever else it shows.
     */
    private void initView(View view) {
        listView = (ListView) view.findViewById(R.id.local_listview);
        allNone = (LinearLayout) view.findViewById(R.id.all_none);

        edit_finish = (Button) getActivity().findViewById(R.id.edit_finish);
        edit_finish.setVisibility(View.VISIBLE);
        edit_still = (Button) getActivity().findViewById(R.id.edit_still);
        countText = (TextView) getActivity().findViewById(R.id.local_disk_count_text);
        diskAvi = (ImageView) getActivity().findViewById(R.id.local_disk_count_avi);

        local_more_bottom = (LinearLayout) view.findViewById(R.id.local_more_bottom);
        selectAll = (Button) view.findViewById(R.id.btn_select_all);
        delete = (Button) view.findViewById(R.id.btn_select_delete);


    }

    @Override
    public void onClick(View v) {
        // Leaving edit mode drops every pick; entering it marks each current row unchecked and
        // shows the bottom bar only when finished records exist. With no adapter yet, only the
        // label is refreshed.
        if (v == edit_finish) {
            if (adapter != null) {
                if (isEdit) {
                    isEdit = false;
                    adapter.setEdit(isEdit);
                    deleteMaps.clear();
                    setDeleteCount();
                    adapter.notifyDataSetChanged();
                    local_more_bottom.setVisibility(View.GONE);
                } else {
                    isEdit = true;
                    adapter.setEdit(true);
                    for (int i = 0; i < mLists.size(); i++) {
                        isSelected.put(i, false);
                    }
                    adapter.setSelected(isSelected);
                    adapter.notifyDataSetChanged();
                    if (mStoreDOs != null && mStoreDOs.size() > 0)
                        local_more_bottom.setVisibility(View.VISIBLE);
                    else local_more_bottom.setVisibility(View.GONE);
                }
            }
            edit_finish.setText(isEdit ? "取消" : "编辑");
        } else if (v == selectAll) {

            // Select-all either clears every pick or puts every row of mLists into deleteMaps at
            // its own position, so a later single tap on a row toggles the same key.
            if (isSelectAll) {
                deleteMaps.clear();
                setDeleteCount();
                for (int i = 0; i < mLists.size(); i++) {
                    isSelected.put(i, false);
                }
                adapter.setSelected(isSelected);
            } else {
                deleteMaps.clear();
                for (int i = 0; i < mLists.size(); i++) {
                    deleteMaps.put(i, mLists.get(i));
                    isSelected.put(i, true);
                }
                setDeleteCount();
                adapter.setSelected(isSelected);
            }
            adapter.notifyDataSetChanged();

        } else if (v == delete && deleteMaps.size() > 0) {
            // The delete button does nothing while no row is picked.
            List<String> urls = new ArrayList<>();

            for (List<DownloadStoreDO> storeDOs : deleteMaps.values()) {
                for (DownloadStoreDO storeDO : storeDOs) {
                    if (storeDO != null && !storeDO.path.equals("")) {
                        // Records are matched to downloader entries by save path; a record with an
                        // empty path or no entry adds no URL but still loses its database row in
                        // onDelete.
                        DownloadFileInfo info = FileDownloader.getDownloadFileBySavePath(storeDO.path);
                        if (info != null) {
                            urls.add(info.getUrl());
                        }
                    }
                }
            }
            if (urls != null && urls.size() > 0) {
                // File removal is handed to FileDownloader with this fragment as listener, and the
                // database rows are removed right after, without waiting for its callbacks.
                FileDownloader.delete(urls, true, this);
            }
            // onDelete must run before deleteMaps is cleared, since it reads the picks from it;
            // onResume then rebuilds the rows from what is left.
            onDelete();
            deleteMaps.clear();
            setDeleteCount();
            onResume();

        }
    }


    /**
     * Deletes every picked record from the database, then re-queries finished records to choose
     * the next state. If some remain, isSelected is reset to one unchecked entry per remaining
     * record and edit mode stays on. If none remain, the empty view is shown and edit mode is
     * turned off.
     */
    private void onDelete() {
        try {

            for (List<DownloadStoreDO> storeDOs : deleteMaps.values()) {

                dbUtils.deleteAll(storeDOs);
            }

            List<DownloadStoreDO> remaining = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process", "=", "下载已完成"));
            isSelected.clear();
            if (remaining != null && remaining.size() > 0) {
                for (int i = 0; i < remaining.size(); i++) {
                    isSelected.put(i, false);
                }
                adapter.setSelected(isSelected);

                adapter.setEdit(true);
            } else {
                local_more_bottom.setVisibility(View.GONE);
                allNone.setVisibility(View.VISIBLE);
                edit_finish.setVisibility(View.GONE);
                isEdit = false;
                adapter.setEdit(false);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts picked records, not rows, for the delete label: picks {0: [a1, a2], 2: [y]} give "删除
     * (3 )". When that count equals the size of mStoreDOs, the select-all button switches to its
     * cancel wording and colour.
     */
    private void setDeleteCount() {
        int size = 0;

        for (List<DownloadStoreDO> storeDOs : deleteMaps.values()) {
            size += storeDOs.size();
        }

        delete.setText("删除" + " (" + size + " )");
        // The delete button uses the highlight colour whenever at least one row is picked.
        if (deleteMaps.size() > 0) {
            delete.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_del_txt_selector));
        } else {
            delete.setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_select_all_txt_selector));
        }
        if (mStoreDOs != null && mStoreDOs.size() == size) {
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
     * Left empty; nothing needs preparing before files are removed.
     */
    @Override
    public void onDeleteDownloadFilesPrepared(List<DownloadFileInfo> downloadFilesNeedDelete) {

    }

    @Override
    public void onDeletingDownloadFiles(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted, List<DownloadFileInfo> downloadFilesSkip, DownloadFileInfo downloadFileDeleting) {

    }

    @Override
    public void onDeleteDownloadFilesCompleted(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted) {
        // Only logs; onClick refreshes the list without waiting for this callback.
        Log.e(TAG, "onDeleteDownloadFilesCompleted");
    }

}
