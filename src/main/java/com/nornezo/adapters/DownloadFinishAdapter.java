/*
 * Shows finished downloads grouped into lists of DownloadStoreDO, one row per group. A group whose
 * first entry has a non-empty pid is drawn as a folder, with its pName and the number of entries.
 * Any other non-empty group is drawn from its first entry as a single file, with its progress text
 * or a file-missing notice and a thumbnail. In edit mode each row shows a checkbox. Its state is
 * read from a position-to-Boolean map that starts all false and can be replaced by setSelected.
 */
package com.nornezo.adapters;

import android.content.Context;
import android.net.Uri;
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
import com.nornezo.R;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.models.item.DownloadStoreDO;

import java.util.LinkedHashMap;
import java.util.List;

import org.wlf.filedownloader.util.FileUtil;

public class DownloadFinishAdapter extends BaseAdapter {

    private static final String TAG = "DownloadFinishAdapter";

    private Context mContext = null;

    private DbUtils mDbUtils = null;
    private List<List<DownloadStoreDO>> mLists = null;
    private LinkedHashMap<Integer, Boolean> isSelected = null;

    private boolean isEdit = false;

    public DownloadFinishAdapter(Context c, List<List<DownloadStoreDO>> lists) {
        mContext = c;
        mDbUtils = DataBaseHelper.getInstance(c);
        mLists = lists;
        // The map is built only for a non-null, non-empty list, with one false entry per group
        // index. With no groups it stays null until setSelected supplies one.
        if (mLists != null && mLists.size() > 0 && isSelected == null) {
            isSelected = new LinkedHashMap<Integer, Boolean>();
            for (int i = 0; i < mLists.size(); i++) {
                isSelected.put(i, false);
            }
        }
    }

    /**
     * Only the reference is swapped and the selection map is not resized, so positions beyond its
     * entries leave the checkbox as it was in getView.
     */
    public void setLists(List<List<DownloadStoreDO>> lists) {
        mLists = lists;
    }

    public void setSelected(LinkedHashMap<Integer, Boolean> selected) {
        isSelected = selected;
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give zero rows.
        return mLists != null && mLists.size() > 0 ? mLists.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // The holder is stored as the view's tag, so a recycled row skips the lookups and gets
            // its fields back in the else branch.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_download_still, null);
            holder = new ViewHolder();
            holder.mLayout = (LinearLayout) convertView.findViewById(R.id.item_download_layout);
            holder.delete = (TextView) convertView.findViewById(R.id.tv_delete);
            holder.localMoreItemPic = (SimpleDraweeView) convertView.findViewById(R.id.local_more_item_pic);
            holder.localMoreItemPause = (ImageView) convertView.findViewById(R.id.local_more_item_pause);
            holder.localMoreItemTitle = (TextView) convertView.findViewById(R.id.local_more_item_title);
            holder.localMoreDownloadProgress = (TextView) convertView.findViewById(R.id.local_more_download_progress);
            holder.state = (ImageView) convertView.findViewById(R.id.local_more_item_state);
            holder.delCk = (CheckBox) convertView.findViewById(R.id.local_more_item_check_new);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        List<DownloadStoreDO> storeDOs = (List<DownloadStoreDO>) getItem(position);
        // The first entry decides the row kind, and its pid must be non-null for equals to run.
        // For example, a group of 3 entries with a non-empty pid shows its pName and a count built
        // from size 3. An empty group matches neither branch and leaves the row's texts and images
        // as they were last bound.
        if (storeDOs.size() > 0 && !storeDOs.get(0).pid.equals("")) {
            holder.localMoreItemTitle.setText(storeDOs.get(0).pName);
            holder.localMoreDownloadProgress.setText("已下载" + storeDOs.size() + "集");
            // Both branches set the thumbnail visibility and the icon, because a recycled row may
            // come from the other kind.
            holder.localMoreItemPic.setVisibility(View.GONE);
            holder.localMoreItemPause.setImageResource(R.mipmap.ic_folder);
        } else if (storeDOs.size() > 0) {
            DownloadStoreDO storeDO = storeDOs.get(0);
            holder.localMoreItemTitle.setText(storeDO.name);
            // The stored progress text is shown only while a file exists at path; otherwise the
            // row asks for manual deletion.
            if (FileUtil.isFileExist(storeDO.path)) {
                holder.localMoreDownloadProgress.setText(storeDO.process);
            } else {
                holder.localMoreDownloadProgress.setText("文件不存在,请手动删除");
            }
            // The default logo stays as the background, and the image is loaded over it only when
            // pic is non-empty; otherwise a recycled row's image is cleared so the logo shows.
            holder.localMoreItemPic.setBackgroundResource(R.drawable.default_logo_small);
            holder.localMoreItemPic.setVisibility(View.VISIBLE);
            holder.localMoreItemPause.setImageResource(R.mipmap.ic_download_play);
            if (storeDO.pic != null && !storeDO.pic.equals("")) {
                holder.localMoreItemPic.setImageURI(Uri.parse(storeDO.pic));
            } else {
                holder.localMoreItemPic.setImageURI((Uri) null);
            }
        }

        if (isEdit) {
            holder.delCk.setVisibility(View.VISIBLE);
        } else {
            holder.delCk.setVisibility(View.GONE);
        }
        // The checkbox state is set only when the map has an entry for this position; without one,
        // a recycled checkbox keeps its previous state.
        if (isSelected != null && isSelected.get(position) != null) {
            holder.delCk.setChecked(isSelected.get(position));
        }
        return convertView;
    }

    public class ViewHolder {

        public LinearLayout mLayout;
        public TextView delete;
        public SimpleDraweeView localMoreItemPic;
        public ImageView localMoreItemPause;
        public TextView localMoreItemTitle;
        public TextView localMoreDownloadProgress;
        public ImageView state;
        public CheckBox delCk;

    }
}
