/*
 * Shows downloadable variety episodes with a picture, a title, an update note and a download
 * status icon. Downloaded items show the finished icon. Items in the selected list show the
 * in-progress icon, and all others hide the icon. setData and setSelected only replace references,
 * so the list shows the change after the caller refreshes it.
 */
package com.nornezo.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nornezo.R;
import com.nornezo.models.datas.SonListDO;

import java.util.List;

/**
 * 可下载综艺节目列表
 * 
 */
public class VarietyDownloadAdapter extends BaseAdapter {

	private static final String TAG = "VarietyDownloadAdapter";
	LayoutInflater mInflater = null;
	List<SonListDO> mList = null;
	List<SonListDO> mIds = null;

	public VarietyDownloadAdapter(LayoutInflater inflater, List<SonListDO> list) {
		mInflater = inflater;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}
	
	public void setSelected(List<SonListDO> ids) {
		mIds = ids;
	}
	
	public void setData(List<SonListDO> list) {
		mList = list;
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
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.item_variety_download, parent,
					false);
			holder = new ViewHolder();
			holder.textView = (TextView) view.findViewById(R.id.episode_num);
			holder.status = (ImageView) view.findViewById(R.id.download_status);
			holder.amuse_item_pic = (SimpleDraweeView) view.findViewById(R.id.amuse_item_pic);
			holder.amuse_item_update = (TextView)view.findViewById(R.id.amuse_item_update);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		// For an item that is not downloaded, the in-progress background is always set, and only
		// its visibility depends on whether the selection contains the item. A null selection
		// hides the icon.
		if(mList.get(position).isDownloaded) {
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setBackgroundResource(R.mipmap.xiazaiwancheng);
		} else {
			holder.status.setBackgroundResource(R.mipmap.zhengzaixiazai);
			if (mIds != null) {
				if (mIds.contains(mList.get(position))) {
					holder.status.setVisibility(View.VISIBLE);
				} else {
					holder.status.setVisibility(View.GONE);
				}
			} else {
				holder.status.setVisibility(View.GONE);
			}
		}
		
		if (mList.get(position) != null) {
			holder.amuse_item_pic.setImageURI(Uri.parse(mList.get(position).pic));
			// The name is split on "_". The first part is the title, the second is the update
			// note, and a third is added under the title on a new line. For example, "A_B_C" shows
			// "A\nC" as the title and "B" as the update note. Any parts after the third are
			// ignored.
			if (mList.get(position).name.contains("_")) {
				String[] values = mList.get(position).name.split("_");
				if(values.length > 0)
					holder.textView.setText(values[0]);
				if(values.length > 1)
					holder.amuse_item_update.setText(values[1]);
				if(values.length > 2)
					holder.textView.setText(values[0] + "\n" + values[2]);
			}else
				holder.textView.setText(mList.get(position).name);
		}
		
		return view;
	}
	
	class ViewHolder {
		SimpleDraweeView amuse_item_pic;
		TextView textView;
		ImageView status;
		TextView amuse_item_update;
	}
}
