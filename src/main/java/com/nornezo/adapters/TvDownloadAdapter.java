/*
 * Shows the episodes of a series as numbered cells with a download status icon. Downloaded
 * episodes show the finished icon. Episodes found in the selected list show the in-progress icon,
 * and all others show no icon. setData and setSelected only swap the references, so the caller
 * must refresh the list to see the change.
 */
package com.nornezo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornezo.R;
import com.nornezo.models.datas.AssetDramaItem;

import java.util.List;

public class TvDownloadAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater = null;
	private List<AssetDramaItem> items = null;
	private List<AssetDramaItem> mSelectedIds = null;
	private List<AssetDramaItem> mDataItems;
	
	public TvDownloadAdapter(LayoutInflater inflater, List<AssetDramaItem> items) {
		mInflater = inflater;
		mDataItems = items;
	}
	
	@Override
	public int getCount() {
		// A null data list counts as empty. getItem and getView expect only positions below this
		// count.
		return mDataItems == null ? 0 : mDataItems.size();
	}

	public void setData(List<AssetDramaItem> items) {
		mDataItems = items;
	}
	
	public void setSelected(List<AssetDramaItem> ids) {
		mSelectedIds = ids;
	}
	
	@Override
	public Object getItem(int position) {
		return mDataItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		final TvpViewHolder holder;
		if(view == null) {
			view = mInflater.inflate(R.layout.item_download_episode, null);
			holder = new TvpViewHolder();
			holder.num = (TextView) view.findViewById(R.id.episode_num);
			holder.status = (ImageView) view.findViewById(R.id.download_status);
			
			view.setTag(holder);
		} else {
			holder = (TvpViewHolder) view.getTag();
		}
		
		AssetDramaItem item = mDataItems.get(position);
		
		// Downloaded takes priority over selected. Otherwise the icon is hidden first and shown
		// again only when the selection contains this item, so a recycled cell never keeps a stale
		// icon.
		if(mDataItems.get(position).isDownloaded) {
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setBackgroundResource(R.mipmap.xiazaiwancheng);
		} else {
			holder.status.setVisibility(View.GONE);
			// Membership uses List.contains, so it depends on AssetDramaItem's equals. A null
			// selection means nothing is selected.
			if(mSelectedIds != null && mSelectedIds.contains(mDataItems.get(position))) {
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setBackgroundResource(R.mipmap.zhengzaixiazai);
			}
		}
		holder.num.setText(item.episode_no);
		
		return view;
	}

	class TvpViewHolder {
		ImageView status;
		TextView num;
	}
}
