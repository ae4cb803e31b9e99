/*
 * Shows the individual DownloadStoreDO entries of one download group, one row per entry, in the
 * same row layout as the grouped list. Each row gets the entry's name and either its stored
 * progress text or a file-missing notice, depending on whether a file exists at its path. It also
 * shows the entry's thumbnail over the default logo. In edit mode a checkbox is shown, checked
 * from a position-to-Boolean map that starts all false and can be replaced by setSelected.
 * setLists swaps the entries without touching that map.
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
import com.nornezo.R;
import com.nornezo.models.item.DownloadStoreDO;

import java.util.LinkedHashMap;
import java.util.List;

import org.wlf.filedownloader.util.FileUtil;

public class DownloadFinishSubAdapter extends BaseAdapter {

    private static final String TAG = "DownloadFinishSubAdapter";

    private Context mContext = null;

    private List<DownloadStoreDO> mLists = null;
    private LinkedHashMap<Integer, Boolean> isSelected = null;

    private boolean isEdit = false;

    public DownloadFinishSubAdapter(Context c, List<DownloadStoreDO> lists) {
        mContext = c;
        mLists = lists;
        // The map is built only for a non-empty list, with one false entry per index. For a null
        // or empty list it stays null, and no checkbox state is applied until setSelected supplies
        // a map.
        if (mLists != null && mLists.size() > 0 && isSelected == null) {
            isSelected = new LinkedHashMap<Integer, Boolean>();
            for (int i = 0; i < mLists.size(); i++) {
                isSelected.put(i, false);
            }
        }
    }

    public void setLists(List<DownloadStoreDO> lists) {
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
            // The view is inflated without a parent, and the holder kept in its tag lets recycled
            // rows skip the lookups.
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

        DownloadStoreDO storeDO = (DownloadStoreDO) getItem(position);
        // A null entry skips all binding, so a recycled row keeps the texts and image of the entry
        // it showed before.
        if(storeDO != null) {
            holder.localMoreItemTitle.setText(storeDO.name);
            // Example: an entry whose file is no longer on disk shows the notice instead of its
            // progress text, while its name and thumbnail still appear.
            if (FileUtil.isFileExist(storeDO.path)) {
                holder.localMoreDownloadProgress.setText(storeDO.process);
            } else {
                holder.localMoreDownloadProgress.setText("文件不存在,请手动删除");
            }
            // The default logo stays as the background, and the image is loaded over it only when
            // pic is non-empty; otherwise a recycled row's image is cleared so the logo shows.
            holder.localMoreItemPic.setBackgroundResource(R.drawable.default_logo_small);
            // Visibility and the play icon are set on every bind, in the same way as the file rows
            // of the grouped adapter that share this layout.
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
        // Without a map entry for this position, the checkbox is left as the recycled row had it.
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
