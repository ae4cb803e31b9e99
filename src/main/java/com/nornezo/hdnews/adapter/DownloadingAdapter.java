/*
 * Shows the download records that are not finished in a list and keeps their rows current as the
 * file downloader reports progress. initDownloadFileInfos loads the records from the database.
 * getView binds each one, looks up the downloader's info by the record's temp path and caches the
 * bound view under its position. The listener callbacks find a record by that same path and either
 * write into the cached view or reload everything through updateShow. The cache holds only between
 * reloads, and most callbacks act only while DownloadService.isCompleted is true.
 */
package com.nornezo.hdnews.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.NotifyUtil;
import com.nornezo.hdnews.DownloadActivity;
import com.nornezo.hdnews.R;
import com.nornezo.hdnews.service.DownloadService;
import com.nornezo.models.item.DownloadStoreDO;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnRetryableFileDownloadStatusListener;
import org.wlf.filedownloader.util.FileUtil;

@SuppressWarnings("unused")
public class DownloadingAdapter extends BaseAdapter implements
        OnRetryableFileDownloadStatusListener {

    private Context mContext;
    /**
     * Replaced, not refilled, on every reload, and holds only records whose process is not
     * "下载已完成".
     */
    private List<DownloadStoreDO> mList;
    private DbUtils dbUtils;
    private Fragment mFragment;
    private static final String TAG = "DownloadingAdapter";
    private boolean isEdit;
    private LinkedHashMap<Integer, Boolean> isSelected = null;
    /**
     * Maps a position to the row view last bound there, only for records with a path, so callbacks
     * can change one row without a reload. Each view sits under at most one key, and each reload
     * empties the map because positions may then point to other records.
     */
    private Map<Integer,View> mConvertViews =new LinkedHashMap<Integer,View>();
    private NotifyUtil mNotifyUtil;
    /**
     * The list passed in is cleared by initDownloadFileInfos and then replaced by the query
     * result, so the caller's list ends up empty rather than mirroring the adapter.
     */
    public DownloadingAdapter(Context context, List<DownloadStoreDO> list,
                              Fragment fragment) {
        dbUtils = DataBaseHelper.getInstance(context);
        mNotifyUtil = new NotifyUtil(context,1);
        this.mFragment = fragment;
        mContext = context;
        mList = list;
        initDownloadFileInfos();

    }

    /**
     * Kept by reference, so later edits by the caller show on the next bind. Nothing is redrawn
     * here.
     */
    public void setSelected(LinkedHashMap<Integer, Boolean> isSelected) {
        this.isSelected = isSelected;
    }

    public void setEdit(boolean edit) {
        this.isEdit = edit;
    }

    /**
     * Clears the current list, then queries every DownloadStoreDO whose process column is not
     * "下载已完成". If the query throws, the cleared list stays and no rows show. A null result also
     * counts as zero rows in getCount.
     */
    public void initDownloadFileInfos() {
        try {
            if (mList != null) {
                mList.clear();
            }
            mList = dbUtils.findAll(Selector.from(DownloadStoreDO.class)
                    .where("process", "<>", "下载已完成"));
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Dropped because positions can shift after a reload, and a stale entry would let a
        // callback write progress into a row that now shows another record.
        mConvertViews.clear();
    }

    public void updateShow() {
        initDownloadFileInfos();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadFileInfo downloadFileInfo = null;

        final DownloadStoreDO dso = (DownloadStoreDO) getItem(position);
        // An empty path skips the downloader lookup, so downloadFileInfo stays null, progress
        // falls back to 0% below and the row is not cached.
        if(!dso.path.equals("")) {
            downloadFileInfo = FileDownloader.getDownloadFileByTempPath(dso.path);
        }
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_download_still, null);
            holder = new ViewHolder();
            holder.mLayout = (LinearLayout) convertView
                    .findViewById(R.id.item_download_layout);
            holder.img = (SimpleDraweeView) convertView.findViewById(R.id.local_more_item_pic);
            holder.state = (ImageView) convertView
                    .findViewById(R.id.local_more_item_state);
            holder.pause = (ImageView) convertView
                    .findViewById(R.id.local_more_item_pause);
            holder.rate = (TextView) convertView.findViewById(R.id.local_more_rate);
            holder.title = (TextView) convertView
                    .findViewById(R.id.local_more_item_title);
            holder.process = (TextView) convertView
                    .findViewById(R.id.local_more_download_progress);
            holder.delCk = (CheckBox) convertView
                    .findViewById(R.id.local_more_item_check_new);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only rows with a path are cached, under the position the view shows now. A recycled
        // view's entry for the position it showed before is dropped.
        mConvertViews.values().remove(convertView);
        if(!dso.path.equals("")){
            mConvertViews.put(position, convertView);
        }



        holder.title.setText(dso.name);
        // The default logo is the background, so it stays under the image whether or not a picture
        // URI is set.
        holder.img.setBackgroundResource(R.drawable.default_logo_small);
        if (dso.pic != null && !dso.pic.equals("")) {
            Uri uri = Uri.parse(dso.pic);
            holder.img.setImageURI(uri);
        } else {
            holder.img.setImageURI((Uri) null);
        }

        if (isEdit) {
            holder.delCk.setVisibility(View.VISIBLE);
        } else {
            holder.delCk.setVisibility(View.GONE);
        }
        // Selection is keyed by position. A null map or a missing key shows the box unchecked,
        // which also resets a recycled row.
        if (isSelected != null && isSelected.get(position) != null) {
            holder.delCk.setChecked(isSelected.get(position));
        } else {
            holder.delCk.setChecked(false);
        }

        // Starts as the stored status. The known statuses below append to it, and any other status
        // is shown unchanged. For example, a paused record with a quarter of its bytes downloaded
        // reads "暂停中,已完成25.0%".
        String process = dso.process;
        if(dso.process .equals("等待下载")){
            holder.rate.setVisibility(View.GONE);
            holder.pause.setImageResource(R.mipmap.ic_download_loading);
        }
        else if(dso.process .equals("暂停中")){
            holder.rate.setVisibility(View.GONE);
            holder.pause.setImageResource(R.mipmap.ic_download_pause);
            if (downloadFileInfo != null) {
                process = process + ",已完成" + getProgressText(downloadFileInfo);
            } else {
                process = process + ",已完成0%";
            }
        }else if(dso.process .equals("正在下载")){
            holder.rate.setVisibility(View.VISIBLE);
            holder.pause.setImageResource(R.mipmap.ic_download_ing);
            if (downloadFileInfo != null) {
                // status 7: network denied
                if(downloadFileInfo.getStatus()== 7){
                    process = mContext.getString(R.string.main__network_timeout)+","+mContext.getString(R.string.main__check_network);
                    holder.rate.setVisibility(View.GONE);
                    holder.pause.setImageResource(R.mipmap.ic_download_fault);
                }else process = process + ",已完成" + getProgressText(downloadFileInfo);
            } else {
                Log.e(TAG, "downloadFileInfo is null");
                process = process + ",已完成0%";
            }
        }
        else if(dso.process .equals("文件不存在")){
            holder.rate.setVisibility(View.GONE);
            holder.pause.setImageResource(R.mipmap.ic_download_fault);
            process = process + ",请点击删除";
        }


        // Runs after the status branches so its text wins. A record that has downloaded bytes but
        // whose temp and final files are both gone is switched to "文件不存在" and saved. A record with
        // zero downloaded bytes is left as is.
        if (downloadFileInfo != null && !FileUtil.isFileExist(downloadFileInfo.getTempFilePath())
                && !FileUtil.isFileExist(downloadFileInfo.getFilePath())
                && downloadFileInfo.getDownloadedSizeLong() > 0) {
            process = "文件不存在，点击删除";
            dso.process = "文件不存在";
            try {
                // Once saved, the next reload shows this record through the "文件不存在" branch above.
                // The block runs on each bind while the condition holds, so every redraw saves and
                // notifies again.
                dbUtils.saveOrUpdate(dso);
            } catch (DbException e) {
                e.printStackTrace();
            }
            holder.pause.setImageResource(R.mipmap.ic_download_fault);
            Intent intent = new Intent(mContext, DownloadActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Bundle bundle = new Bundle();
            bundle.putInt("id", 2);
            intent.putExtras(bundle);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so any of these notifications opens DownloadActivity with id 2. SINGLE_TOP
            // delivers the intent to an instance already on top instead of stacking a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1,intent ,PendingIntent.FLAG_UPDATE_CURRENT);
            mNotifyUtil.notify_normal_singline(pendingIntent, R.drawable.ic_launcher,
                    "您有一条新通知", dso.name, "文件不存在",
                    false, false, false);
        }

        holder.process.setText(process);

        return convertView;
    }

    @Override
    public void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo,
                                             int retryTimes) {
        // Retrying, waiting and prepared events reload the list only while
        // DownloadService.isCompleted is true, and otherwise change nothing.
        if (DownloadService.isCompleted) {
            Log.e(TAG, "onFileDownloadStatusRetrying");
            updateShow();
        }
    }

    @Override
    public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
        if (DownloadService.isCompleted) {
            updateShow();
        }
    }

    @Override
    public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {

    }

    @Override
    public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
        if (DownloadService.isCompleted) {
            updateShow();
        }
    }

    @Override
    public void onFileDownloadStatusDownloading(
            DownloadFileInfo downloadFileInfo, float downloadSpeed,
            long remainingTime) {
        // The last matching position wins. If none matches, position stays -1, no cached view is
        // found and the list is reloaded.
        int position = -1;
        // Compares each record's path with the downloader's temp file path, the same key getView
        // used for its lookup.
        for(int i=0;i<mList.size();i++){
            if(mList.get(i).path.equals(downloadFileInfo.getTempFilePath())){
                position = i;
            }
        }
        View v = mConvertViews.get(position);
        if(v != null){
            TextView process = ((TextView) v.findViewById(R.id.local_more_download_progress));
            process.setText(mContext.getString(R.string.main__downloading) + ",已完成"
                    + getProgressText(downloadFileInfo));
            ((ImageView) v.findViewById(R.id.local_more_item_pause)).setImageResource(R.mipmap.ic_download_ing);
            TextView rate = ((TextView) v.findViewById(R.id.local_more_rate));
            rate.setVisibility(View.VISIBLE);
            // Speed is shown with two decimals and is divided by 1000 above 1000. For example,
            // 2345.6 becomes 2.3456, rounds to 235 hundredths and reads "2.35Mb/s". 512.3 reads
            // "512.3Kb/s".
            if (downloadSpeed > 1000) {
                float divide = (downloadSpeed / (float) 1000);
                float downS = (float) Math.round(divide * 100) / 100;
                rate.setText(downS + "Mb/s");
            } else {
                float downS = (float) Math.round(downloadSpeed * 100) / 100;
                rate.setText(downS + "Kb/s");
            }
            // Rebinds the visible rows through getView, which recomputes the progress text from
            // the downloader's record but leaves the rate text set here.
            this.notifyDataSetChanged();
        }
        else{
            // The row is not cached (no path, no match, or a reload cleared the cache), so the whole
            // list is reloaded instead.
            updateShow();
        }
    }

    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
    }

    @Override
    public void onFileDownloadStatusCompleted(
            DownloadFileInfo downloadFileInfo) {
        // Completion is passed to the fragment's onResume instead of reloading here, and only
        // while the flag is set.
        if (DownloadService.isCompleted) {
            mFragment.onResume();
        }
    }

    @Override
    public void onFileDownloadStatusFailed(String url,
                                           DownloadFileInfo downloadFileInfo,
                                           OnFileDownloadStatusListener.FileDownloadStatusFailReason failReason) {
        // Only a network-denied failure updates a single row, with the same timeout message
        // getView shows for status 7. Any other failure reloads the list while the flag is set and
        // is otherwise ignored.
        if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_NETWORK_DENIED.equals(failReason
                .getType())) {
            int position = -1;
            // The path search runs only when the flag is set. Otherwise position stays -1 and the
            // list is reloaded.
            if (DownloadService.isCompleted) {
                for(int i=0;i<mList.size();i++){
                    if(mList.get(i).path.equals(downloadFileInfo.getTempFilePath())){
                        position = i;
                    }
                }
            }
            View v = mConvertViews.get(position);
            if(v != null){
                TextView process = ((TextView) v.findViewById(R.id.local_more_download_progress));
                process.setText(mContext.getString(R.string.main__network_timeout)+","+mContext.getString(R.string.main__check_network));
                ((ImageView) v.findViewById(R.id.local_more_item_pause)).setImageResource(R.mipmap.ic_download_fault);
                TextView rate = ((TextView) v.findViewById(R.id.local_more_rate));
                rate.setVisibility(View.GONE);
                this.notifyDataSetChanged();
            }
            else{
                updateShow();
            }
        }else if (DownloadService.isCompleted) {
            updateShow();
        }
    }

    /**
     * Converts both byte counts to megabytes in float and rounds the ratio to two decimals. For
     * example, 5,242,880 of 20,971,520 bytes is 5 MB of 20 MB, or 25 percent, which rounds to 2500
     * hundredths and gives "25.0%".
     */
    public String getProgressText(DownloadFileInfo downloadFileInfo) {

        double downloadedMb = (downloadFileInfo.getDownloadedSizeLong() / (float) 1024.00)
                / (float) 1024.00;
        double fileSizeMb = (downloadFileInfo.getFileSizeLong() / (float) 1024.00)
                / (float) 1024.00;
        // A zero file size with nothing downloaded gives NaN, which Math.round turns into 0, so
        // the text is "0.0%".
        double percent = downloadedMb / fileSizeMb * 100;
        return Math.round(percent * 100) / (float) 100.00 + "%";
    }

    public class ViewHolder {
        public LinearLayout mLayout;
        public SimpleDraweeView img;
        public ImageView pause;
        public ImageView state;
        public TextView title;
        public TextView delete;
        public CheckBox delCk;
        public TextView process;
        public TextView rate;
    }
}
