/*
 * Shows a grid of episode numbers and styles each one by whether its episodeid is the selected id,
 * is in the downloading list or is in the downloaded list. The two lists hold the cid of each
 * DownloadStoreDO passed to the setters, so a match depends on cid and episodeid sharing values.
 * getView applies the three checks in order, so a later match replaces the background set by an
 * earlier one.
 */
package com.nornezo.hdnews.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornezo.common.utils.StringUtils;
import com.nornezo.hdnews.R;
import com.nornezo.models.datas.AssetDramaItem;
import com.nornezo.models.item.DownloadStoreDO;

import java.util.ArrayList;
import java.util.List;

public class PopTvEpisodeAdapter extends BaseAdapter {
	LayoutInflater mInflater = null;
	private String mSelectId = null;
	List<AssetDramaItem> mDramadata = null;
	private List<String> mDownloadings;
    private List<String> mDownloadeds;

	public PopTvEpisodeAdapter(LayoutInflater inflater, String selectId,
			List<AssetDramaItem> data) {
		mInflater = inflater;
		mSelectId = selectId;
		mDramadata = data;
	}

	/**
	 * 设置下载中集数
	 * 
	 * @param downloadings
	 */
	public void setDownLoadings(List<DownloadStoreDO> downloadings) {
		// Each call builds a new list, so it replaces rather than adds. A null argument leaves an
		// empty list.
		mDownloadings = new ArrayList<String>();
		if (downloadings != null) {
			for (DownloadStoreDO d : downloadings) {
				mDownloadings.add(d.cid);
			}
		}
	}

	/**
	 * 设置已下载集数
	 * 
	 * @param downloadeds
	 */
	public void setDownLoadeds(List<DownloadStoreDO> downloadeds) {
		// Follows the same rule as setDownLoadings: replaced on each call, and empty for null
		// input.
		mDownloadeds = new ArrayList<String>();
		if (downloadeds != null) {
			for (DownloadStoreDO d : downloadeds) {
				mDownloadeds.add(d.cid);
			}
		}
	}

    /**
     * 当前id是否已下载或下载中
     */
	public boolean containDownload(String episodeId) {
		// Before either setter runs, both lists are null and no id counts as downloaded or
		// downloading.
		return (mDownloadeds != null && mDownloadeds.contains(episodeId))
				|| (mDownloadings != null && mDownloadings.contains(episodeId));
	}

	@Override
	public int getCount() {
		// mDramadata must not be null, since unlike the download lists it has no null check.
		return mDramadata.size();
	}

	/**
	 * Takes effect on the next bind. Nothing is redrawn here.
	 */
	public void setSelected(String selectId) {
		mSelectId = selectId;
	}

	@Override
	public Object getItem(int position) {
		return mDramadata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EpViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.pop_grid_item_episode,
					null);
			holder = new EpViewHolder();
			holder.num = (TextView) convertView
					.findViewById(R.id.episode_num);
             holder.imgv_downloaded = (ImageView) convertView.findViewById(R.id.imgv_downloaded);
			convertView.setTag(holder);
		} else {
			holder = (EpViewHolder) convertView.getTag();
		}

		// Recycled cells keep their last indicator and background, so each bind resets both before
		// the checks below.
		AssetDramaItem item = (AssetDramaItem) this.getItem(position);
        // 已下载的标准默认状态
        holder.imgv_downloaded.setVisibility(View.GONE);
		holder.num.setText(item.episode_no);

		// Matches on episodeid, not on position.
		if (!StringUtils.isEmpty(mSelectId)
                && (mSelectId.equals(item.episodeid))) {
            holder.num.setBackgroundResource(R.drawable.pop_item_episode_border_p);
			holder.num.setTextColor(mInflater.getContext().getResources()
					.getColor(R.color.pop_tv_series_selected_color));
		} else {
            holder.num.setBackgroundResource(R.drawable.pop_item_episode_border_n);
			holder.num.setTextColor(mInflater.getContext().getResources()
					.getColor(R.color.pop_tv_series_normal_color));
		}
		// 设置下载中
        if (mDownloadings != null
                && mDownloadings.contains(item.episodeid)) {
            // Overrides the selection background but keeps the text colour chosen above, so a
            // selected episode that is downloading keeps the selected text colour.
            holder.num.setBackgroundResource(R.drawable.pop_item_downloading_border_n);
            holder.imgv_downloaded.setVisibility(View.VISIBLE);
            holder.imgv_downloaded.setImageResource(R.mipmap.pop_series_downloaded);
		}
		// 设置已下载
        if (mDownloadeds != null
                && mDownloadeds.contains(item.episodeid)) {
            // Checked last, so an id in both lists gets the downloaded background and icon.
            holder.num.setBackgroundResource(R.drawable.pop_item_downloaded_border_n);
            holder.imgv_downloaded.setVisibility(View.VISIBLE);
            holder.imgv_downloaded.setImageResource(R.mipmap.pop_series_selecteded);
		}


		return convertView;
	}

	class EpViewHolder {
		TextView num;
        ImageView imgv_downloaded;
	}

}
