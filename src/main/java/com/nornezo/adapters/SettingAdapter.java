/*
 * Binds settings menu items to rows that each show an icon, a title, a description and top and
 * bottom divider lines. getView reuses row views through a ViewHolder, and initData fills the row
 * from the item. For the item whose id is 5, the description is replaced by the app version from
 * Tools.getVersion.
 */
package com.nornezo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornezo.R;
import com.nornezo.common.utils.Tools;
import com.nornezo.models.item.MyItemDO;

import java.util.List;

public class SettingAdapter extends BaseAdapter {

	private List<MyItemDO> mItems = null;
	private Context mContext = null;
	
	public SettingAdapter(Context context, List<MyItemDO> items) {
		mContext = context;
		mItems = items;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyItemDO item = (MyItemDO) getItem(position);
		final ViewHolder vHolder;
		if(convertView == null) {
			// Inflating against the parent without attaching keeps the layout parameters from the
			// row's XML, while the ListView still adds the row itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_setting, parent, false);
			vHolder = new ViewHolder();
			vHolder.mLineTop1 = convertView.findViewById(R.id.line_top1);
			vHolder.mLineTop2 = convertView.findViewById(R.id.line_top2);
			vHolder.mLineBottom1 = convertView.findViewById(R.id.line_bottom1);
			vHolder.mLineBottom2 = convertView.findViewById(R.id.line_bottom2);
			vHolder.mImgIcon = (ImageView) convertView.findViewById(R.id.imgv_icon);
			vHolder.mTxtTitle = (TextView) convertView.findViewById(R.id.txt_title);
			vHolder.mTxtDesc = (TextView) convertView.findViewById(R.id.txt_desc);
			
			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}
		
		initData(vHolder, item);
		
		return convertView;
	}

	/**
	 * Sets every view on each call, so a recycled row carries no state from the item it showed
	 * before.
	 */
	private void initData(ViewHolder vHolder, MyItemDO item) {
		if((item.icon + "").isEmpty()) {
			vHolder.mImgIcon.setVisibility(View.INVISIBLE);
		} else {
			vHolder.mImgIcon.setImageResource(item.icon);
			vHolder.mImgIcon.setVisibility(View.VISIBLE);
		}
		
		vHolder.mTxtTitle.setText(item.name);
		
		// This overwrites the item's own desc field, so the version text stays on that MyItemDO
		// object after binding.
		if(item.id == 5) {
			item.desc = Tools.getVersion(mContext);
		}
		
		vHolder.mTxtDesc.setText(item.desc);
		
		// Flagged items show their divider lines; other items get the layout's own, so a reused
		// row keeps none of a flagged item's lines.
		if(item.isTop) {
			vHolder.mLineTop1.setVisibility(View.VISIBLE);
			vHolder.mLineTop2.setVisibility(View.VISIBLE);
		} else {
			vHolder.mLineTop1.setVisibility(View.GONE);
			vHolder.mLineTop2.setVisibility(View.GONE);
		}
		
		// The two bottom lines swap: a bottom item shows only mLineBottom2, and every other item
		// shows only mLineBottom1. Exactly one bottom line is visible on every row.
		if(item.isBottom) {
			vHolder.mLineBottom1.setVisibility(View.GONE);
			vHolder.mLineBottom2.setVisibility(View.VISIBLE);
		} else {
			vHolder.mLineBottom1.setVisibility(View.VISIBLE);
			vHolder.mLineBottom2.setVisibility(View.GONE);
		}
	}

	static class ViewHolder {
		View mLineTop1;
		View mLineTop2;
		View mLineBottom1;
		View mLineBottom2;
		ImageView mImgIcon;
		TextView mTxtTitle;
		TextView mTxtDesc;
	}
}
