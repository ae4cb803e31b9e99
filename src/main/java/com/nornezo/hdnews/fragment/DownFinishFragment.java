/*
 * Shows finished downloads read from the database, where records sharing a non-empty pid with a
 * DownloadStoreSubDO form one row and each record with an empty pid forms a row of its own.
 * onResume rebuilds those rows from the database. It runs on the normal lifecycle, when the
 * fragment is shown again, and when a "download_complete" event arrives. An edit mode toggled by a
 * button in the host activity lets rows be checked, with isSelected and deleteMaps keyed by row
 * position and setDeleteCount keeping the button labels in step. Deleting looks up each selected
 * file's download URL, hands the URLs to FileDownloader, removes the database records and reloads
 * the list.
 */
package com.nornezo.hdnews.fragment;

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
import com.nornezo.adapters.DownloadFinishAdapter;
import com.nornezo.common.utils.AndroidDevices;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.common.utils.NotifyUtil;
import com.nornezo.hdnews.DownloadSubActivity;
import com.nornezo.hdnews.MyApplication;
import com.nornezo.hdnews.R;
import com.nornezo.hdnews.WasuDetailPlayerActivity;
import com.nornezo.models.datas.AssetItem;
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
 * Acts as the click listener for the edit, select-all and delete buttons, and as the delete
 * listener passed to FileDownloader.delete.
 */
public class DownFinishFragment extends Fragment implements View.OnClickListener,OnDeleteDownloadFilesListener{
    private final static String TAG = "DownFinishFragment";

    // 已下载列表
    private ListView listView;
    // 无数据时显示的界面
    private LinearLayout allNone;
    // 底部 全选 删除 界面
    private LinearLayout local_more_bottom;
    // 当前列表数据
    private List<DownloadStoreDO> mStoreDOs;
    /**
     * Group records; each one's pid gathers the finished records that share it into one row.
     */
    private List<DownloadStoreSubDO> mSubDOs;
    /**
     * One inner list per row; the outer index is the adapter position and the key used by
     * isSelected and deleteMaps.
     */
    private List<List<DownloadStoreDO>> mLists;
    // 当前适配器
    private DownloadFinishAdapter adapter;

    // 编辑按钮
    private Button edit_still,edit_finish;
    private Button selectAll,delete;

    // 磁盘空间大小文字和磁盘图
    private TextView countText = null;
    /**
     * Both are looked up in the host activity's layout, not in this fragment's view.
     */
    private ImageView diskAvi = null;

    private DbUtils dbUtils = null;
    private boolean isEdit = false;
    /**
     * Row position to checked state, handed to the adapter so it can draw the check boxes.
     */
    private LinkedHashMap<Integer,Boolean> isSelected = null;
    /**
     * Row position to that row's records; only the rows held here are deleted.
     */
    private Map<Integer, List<DownloadStoreDO>> deleteMaps;

    /**
     * Set only by setDeleteCount, and read by the select-all branch of onClick to choose between
     * checking and unchecking all rows.
     */
    private boolean isSelectAll = false;

    private NotifyUtil mNotifyUtil = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so the subscription spans the time
        // its view exists, and a view made again registers it once more without a clash.
        View view = inflater.inflate(R.layout.fragment_download_finish,null);
        EventBus.getDefault().register(this);

        // 公共参数初始化
        dbUtils = DataBaseHelper.getInstance(getContext());
        mNotifyUtil = new NotifyUtil(getContext(), 1);

        // These holders are made anew with each view, so selections do not outlive the view.
        isSelected = new LinkedHashMap<>();
        mLists = new ArrayList<>();
        deleteMaps = new LinkedHashMap<>();
        // initView reads views from the host activity, so that activity's layout must already hold
        // them when this runs.
        initView(view);
        return view;
    }



    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide and show transactions do not resume a fragment, so the reload is started here by
        // hand when it becomes visible.
        if(!hidden){
            onResume();
        }
    }

    /**
     * Called on each reload that finds data; setting a listener replaces the previous one.
     */
    private void initEvent() {
        selectAll.setOnClickListener(this);
        delete.setOnClickListener(this);
        edit_finish.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each adapter item is a whole row, meaning the list of records it groups.
                List<DownloadStoreDO> storeDOs = (List<DownloadStoreDO>)adapter.getItem(position);
                if(!isEdit) {
                    Intent intent = new Intent();
                    // An empty pid marks a standalone record, which opens the player; otherwise
                    // the group opens DownloadSubActivity for its pid.
                    if (storeDOs.get(0).pid.equals("")) {
                        if (FileUtil.isFileExist(storeDOs.get(0).path)){
                            intent.setClass(getContext(), WasuDetailPlayerActivity.class);
                            // The player instance held in MyApplication is finished before a new
                            // one is started.
                            if (MyApplication.mWasuDetailPlayerActivity != null) {
                                MyApplication.mWasuDetailPlayerActivity.finish();
                            }
                            Bundle bd = new Bundle();
                            AssetItem assetItem = new AssetItem();
                            assetItem.info = "http://api.example/Phone/vodinfo/id/" + storeDOs.get(0).cid;
                            bd.putSerializable("DETAIL", assetItem);
                            bd.putSerializable("sid", storeDOs.get(0).cid);
                            intent.putExtras(bd);
                            startActivity(intent);
                        } else {
                            // When the saved file is gone, the message is written into that row's
                            // progress text instead of opening anything.
                            DownloadFinishAdapter.ViewHolder holder = (DownloadFinishAdapter.ViewHolder) view.getTag();
                            holder.localMoreDownloadProgress.setText("文件不存在,请手动删除");
                        }
                    } else {
                        intent.setClass(getContext(), DownloadSubActivity.class);
                        intent.putExtra("pid", storeDOs.get(0).pid);
                        startActivity(intent);
                    }
                }else {
                    // In edit mode a tap toggles the row's check box, and the row is added to or
                    // removed from deleteMaps under its position.
                    DownloadFinishAdapter.ViewHolder  holder = (DownloadFinishAdapter.ViewHolder)view.getTag();
                    holder.delCk.toggle();
                    Log.e(TAG, "isChecked"+holder.delCk.isChecked());
                    if (holder.delCk.isChecked()){
                        deleteMaps.put(position,storeDOs);
                        Log.e(TAG, "addAll"+holder.delCk.isChecked());
                    }else{
                        deleteMaps.remove(position);
                    }
                    // Mirrors the new check state so the adapter redraws the row to match.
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

    /**
     * Receives every posted String on the main thread; only "download_complete" reloads the list.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onPostEventBus(String msg) {
        if(msg.equals("download_complete")) {
            LogUtil.e(msg);
            onResume();
        }
    }

    /**
     * Appends rows to mLists, so the caller must clear it first, as onResume does. Grouped rows
     * come first in the order of the group records, then one row per empty-pid record. Example: A
     * and B with pid "p1", C with pid "", and one group "p1" give rows [A,B] and [C]. A record
     * whose pid matches no group record ends up in no row.
     */
    private void getList() throws DbException {
        if(mSubDOs != null) {
            for(int i = 0; i < mSubDOs.size(); i++){
                List<DownloadStoreDO> storeDOs = new ArrayList<>();
                DownloadStoreSubDO subDO = mSubDOs.get(i);
                for(int j = 0; j < mStoreDOs.size(); j++) {
                    if(!mStoreDOs.get(j).pid.equals("") && mStoreDOs.get(j).pid.equals(subDO.pid)) {
                        storeDOs.add(mStoreDOs.get(j));
                    }
                }
                // A group with no finished records adds no row.
                if(storeDOs != null && storeDOs.size() > 0) {
                    mLists.add(storeDOs);
                }
            }
        }
        for (DownloadStoreDO storeDO : mStoreDOs) {
            if(storeDO.pid.equals("")) {
                List<DownloadStoreDO> storeDOs = new ArrayList<>();
                storeDOs.add(storeDO);
                mLists.add(storeDOs);
            }
        }
        List<List<DownloadStoreDO>> lists = new ArrayList<>();
        for(List<DownloadStoreDO> list : mLists) {
            if(!lists.contains(list)) {
                lists.add(list);
            }
        }
        // Later reloads reuse the adapter and pass it the rebuilt mLists.
        if (adapter != null) {
            adapter.setLists(mLists);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new DownloadFinishAdapter(getContext(),mLists);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        Log.e(TAG,"onResume()");
        // getList appends, so without this clear every reload would repeat the rows.
        mLists.clear();
        // 刷新磁盘空间
        refreshDiskCount();
        edit_still.setVisibility(View.GONE);
        try {
            // Only records whose process column holds the finished text are listed.
            mStoreDOs = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process","=","下载已完成"));
            mSubDOs = dbUtils.findAll(Selector.from(DownloadStoreSubDO.class));
            if (mStoreDOs != null && mStoreDOs.size() > 0){
                getList();
                listView.setVisibility(View.VISIBLE);
                allNone.setVisibility(View.GONE);
                edit_finish.setVisibility(View.VISIBLE);
                // isEdit survives reloads, so the label keeps showing the current mode.
                edit_finish.setText(isEdit?"取消":"编辑");

                initEvent();
            } else {
                // 隐藏控件
                local_more_bottom.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                allNone.setVisibility(View.VISIBLE);
                edit_finish.setVisibility(View.GONE);
            }
        } catch (DbException e) {
            // On a database error the list and views keep their previous state.
            e.printStackTrace();
        }
        // Reached also when onResume is called by hand from onHiddenChanged or the event handler.
        super.onResume();
    }

    private void refreshDiskCount() {
        // Fills the free-space text and the disk image in the activity's layout.
        AndroidDevices.showSpaceFree(countText, diskAvi, getContext());
    }



    /**
     * 初始化view
     * @param view
     */
    private void initView(View view){
        listView = (ListView) view.findViewById(R.id.local_listview);
        allNone = (LinearLayout) view.findViewById(R.id.all_none);

        // Belongs to the host activity's layout; onClick tells it apart by comparing the clicked
        // view with this reference.
        edit_finish = (Button) getActivity().findViewById(R.id.edit_finish);

        edit_finish.setVisibility(View.VISIBLE);

        edit_still = (Button) getActivity().findViewById(R.id.edit_still);

        countText = (TextView)getActivity().findViewById(R.id.local_disk_count_text);
        diskAvi = (ImageView)getActivity().findViewById(R.id.local_disk_count_avi);

        local_more_bottom = (LinearLayout) view.findViewById(R.id.local_more_bottom);

        selectAll = (Button) view.findViewById(R.id.btn_select_all);
        delete = (Button) view.findViewById(R.id.btn_select_delete);
    }

    @Override
    public void onClick(View v) {
        if (v == edit_finish){
            if (adapter != null){
                // Leaving edit mode empties deleteMaps and hides the bottom bar; isSelected is
                // left as is because entering edit mode resets every row to unchecked.
                if (isEdit){
                    isEdit = false;
                    adapter.setEdit(isEdit);
                    deleteMaps.clear();
                    setDeleteCount();
                    adapter.notifyDataSetChanged();
                    local_more_bottom.setVisibility(View.GONE);
                }else{
                    isEdit = true;
                    adapter.setEdit(true);
                    for (int i=0;i<mLists.size();i++){
                        isSelected.put(i, false);
                    }
                    adapter.setSelected(isSelected);
                    adapter.notifyDataSetChanged();
                    // The bottom select-all/delete bar is shown only when there are finished
                    // records.
                    if (mStoreDOs != null && mStoreDOs.size() > 0) {
                        local_more_bottom.setVisibility(View.VISIBLE);
                    } else {
                        local_more_bottom.setVisibility(View.GONE);
                    }
                }
            }
            edit_finish.setText(isEdit?"取消":"编辑");
        }else if (v == selectAll){
            // When everything is already selected, this unchecks all rows; otherwise every row is
            // put into deleteMaps and checked.
            if (isSelectAll){
                deleteMaps.clear();
                setDeleteCount();
                for (int i=0;i<mLists.size();i++){
                    isSelected.put(i, false);
                }
                adapter.setSelected(isSelected);
            }else{
                deleteMaps.clear();
                for (int i=0;i<mLists.size();i++){
                    deleteMaps.put(i,mLists.get(i));
                    isSelected.put(i,true);
                }
                setDeleteCount();
                adapter.setSelected(isSelected);
            }
            adapter.notifyDataSetChanged();
        }else if (v == delete){
            // With nothing selected the delete button does nothing.
            if (deleteMaps.size() > 0){
                List<String> urls = new ArrayList<>();
                for (List<DownloadStoreDO> storeDOs : deleteMaps.values()) {
                    for(DownloadStoreDO storeDO : storeDOs) {
                        // Records with an empty path are skipped, and the download URL is looked
                        // up by save path because FileDownloader.delete takes URLs.
                        if(storeDO != null && !storeDO.path.equals("")) {
                            DownloadFileInfo info = FileDownloader.getDownloadFileBySavePath(storeDO.path);
                            if(info != null) {
                                urls.add(info.getUrl());
                            }
                        }
                    }
                }
                if(urls != null && urls.size() > 0) {
                    FileDownloader.delete(urls, true, this);
                }
                // Runs right after the delete request rather than in the completion callback, and
                // before deleteMaps is cleared, because onDelete reads it.
                onDelete();
                deleteMaps.clear();
                setDeleteCount();
                onResume();
            }
        }
    }

    /**
     * 整体删除
     */
    private void onDelete() {
        // Removes every record of every selected row, then queries the finished records that
        // remain to reset the selection state.
        try {
            for(List<DownloadStoreDO> storeDOs : deleteMaps.values()) {
                dbUtils.deleteAll(storeDOs);
            }
            List<DownloadStoreDO> remaining  = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process","=","下载已完成"));
            isSelected.clear();
            if(remaining != null && remaining.size() > 0) {
                // One unchecked entry is added for each remaining record, not for each row, and
                // edit mode stays on.
                for(int i = 0; i < remaining.size(); i++){
                    isSelected.put(i,false);
                }
                adapter.setSelected(isSelected);
                adapter.setEdit(true);
            } else {
                // When nothing remains the empty view is shown and edit mode is turned off.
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
     * Counts records, not rows: selecting rows [A,B] and [C] gives the label "删除 (3 )".
     */
    private void setDeleteCount(){
        int size = 0;
        for (List<DownloadStoreDO> storeDOs : deleteMaps.values()) {
            size += storeDOs.size();
        }
        delete.setText("删除 (" + size + " )");
        // The delete text color changes to the delete color once at least one row is selected.
        if (deleteMaps.size() > 0){
            delete.setTextColor(ContextCompat.getColor(getActivity(),R.color.btn_select_del_txt_selector));
        }else{
            delete.setTextColor(ContextCompat.getColor(getActivity(),R.color.btn_select_all_txt_selector));
        }
        // Select-all reads as active only when the selected record count equals the number of
        // finished records loaded in onResume.
        if (mStoreDOs != null && mStoreDOs.size() == size){
            isSelectAll = true;
            selectAll.setText("取消全选");
            selectAll.setTextColor(ContextCompat.getColor(getActivity(),R.color.btn_select_del_txt_selector));
        } else {
            isSelectAll = false;
            selectAll.setText("全选");
            selectAll.setTextColor(ContextCompat.getColor(getActivity(),R.color.btn_select_all_txt_selector));
        }
    }

    /**
     * The preparing and progress callbacks are empty; the interface requires them.
     */
    @Override
    public void onDeleteDownloadFilesPrepared(List<DownloadFileInfo> downloadFilesNeedDelete) {
    }

    @Override
    public void onDeletingDownloadFiles(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted, List<DownloadFileInfo> downloadFilesSkip, DownloadFileInfo downloadFileDeleting) {
    }

    @Override
    public void onDeleteDownloadFilesCompleted(List<DownloadFileInfo> downloadFilesNeedDelete, List<DownloadFileInfo> downloadFilesDeleted) {
        // Completion is only logged, because the list was already reloaded in onClick.
        Log.e(TAG,"onDeleteDownloadFilesCompleted");
    }
}
