/*
 * Shows drama episodes as numbered cells and highlights the cell whose episodeid equals the
 * selected id. Every other cell gets the normal border.
 */
package com.nornezo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nornezo.R;
import com.nornezo.models.datas.AssetDramaItem;

import java.util.List;

public class EpisodeAdapter extends BaseAdapter {

	
	LayoutInflater mInflater = null;
	private String mSelectId;
	List<AssetDramaItem> mDramadata = null;
	
	public EpisodeAdapter(LayoutInflater inflater, String id, List<AssetDramaItem> items) {
		mInflater = inflater;
		mSelectId = id;
		mDramadata = items;
	}
	
	@Override
	public int getCount() {
		return mDramadata.size();
	}

	/**
	 * Only stores the id. Cells change on the next bind, for example after notifyDataSetChanged.
	 */
	public void setSelected(String episodeId) {
		mSelectId = episodeId;
	}
	
	@Override
	public Object getItem(int position) {
		return mDramadata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class EpViewHolder {
		TextView num;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		EpViewHolder holder;
		if(view == null) {
			view = mInflater.inflate(R.layout.item_episode, null);
			holder = new EpViewHolder();
			holder.num = (TextView) view.findViewById(R.id.episode_num);
			
			view.setTag(holder);
		} else {
			holder = (EpViewHolder) view.getTag();
		}
		
		AssetDramaItem item = mDramadata.get(position);
		holder.num.setText(item.episode_no);
		
		// The selected id must be non-null here. Both backgrounds are set on every bind, so a
		// recycled cell never keeps a highlight from its previous episode.
		if(mSelectId.equals(item.episodeid)) {
			holder.num.setBackgroundResource(R.drawable.item_episode_border_p);
		} else {
			holder.num.setBackgroundResource(R.drawable.item_episode_border_n);
		}
		
		return view;
	}

}
