/*
 * Lists play history records and lets the user mark rows for deletion in edit mode. Selected rows
 * are kept as positions in a Set<Integer> that the caller can pass in and read back through
 * getSelected. Every bind and every tap posts that set to the handler as a SELECT_MAP message, and
 * taps also report the count to PlayHistoryActivity. selectAll adds every current position and
 * sets a flag that keeps adding positions as rows are bound, until a tap deselects a row or
 * donotselectAll clears both.
 */
package com.nornezo.hdnews.adapter;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nornezo.common.utils.TimeTools;
import com.nornezo.common.utils.Tools;
import com.nornezo.hdnews.PlayHistoryActivity;
import com.nornezo.hdnews.R;
import com.nornezo.models.item.PlayHistoryDO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayHistoryAdapter extends BaseAdapter {
	private List<PlayHistoryDO> mList = null;
	private LayoutInflater mInflater = null;
	/**
	 * Holds positions, not records, so after setData swaps in a reordered list the same positions
	 * stay selected.
	 */
	private Set<Integer> mSelectMap = null;
	public final static int SELECT_MAP = 1;
	private boolean isselectall = false;
	private boolean isEdit = false;
	private Activity activity = null;
	private String timedt = TimeTools.getDateLong(System.currentTimeMillis());
	private int time = Integer.parseInt(TimeTools
			.getDateLong(System.currentTimeMillis()));
	Handler mHandler;

	public PlayHistoryAdapter(LayoutInflater inflater,
			List<PlayHistoryDO> list, Set<Integer> mSelectMap, Handler handler,
			Activity act) {
		this.mInflater = inflater;
		this.mList = list;
		this.mSelectMap = mSelectMap;
		// A null set is replaced by one the adapter owns, and getSelected is then the only way to
		// read it.
		if (this.mSelectMap == null) {
			this.mSelectMap = new HashSet<Integer>();
		}
		this.activity = act;
		this.mHandler = handler;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}
	public void setEdit(boolean isedit) {
		isEdit = isedit;
	}

	/**
	 * Adds 0 through size minus 1 now. The flag makes getView also add each position it binds, so
	 * rows added later by setData are selected once they are shown.
	 */
	public void selectAll() {
		isselectall = true;

		if (mList != null) {
			int len = mList.size();
			for (int i = 0; i < len; i++) {
				mSelectMap.add(i);
			}
		}

	}
	/**
	 * Only swaps the reference, so the caller must call notifyDataSetChanged.
	 */
	public void setData(List<PlayHistoryDO> list){
		mList=list;
	}
	public Set<Integer> getSelected() {

		return mSelectMap;
	}

	public void donotselectAll() {
		isselectall = false;
		mSelectMap.clear();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HViewHolder holder = null;
		if (isselectall) {
			mSelectMap.add(position);
		}
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_playhistory, parent,
					false);
			holder = new HViewHolder();
			assert convertView != null;
			holder.pic = (ImageView) convertView
					.findViewById(R.id.local_more_item_check);
			holder.img = (SimpleDraweeView) convertView
					.findViewById(R.id.local_more_item_img);
			holder.title = (TextView) convertView
					.findViewById(R.id.local_more_item_title);
			holder.text = (TextView) convertView
					.findViewById(R.id.local_more_item_text);
			holder.date = (TextView) convertView
					.findViewById(R.id.play_his_date);
			holder.imgv_vip = (ImageView) convertView.findViewById(R.id.imgv_vip);
			convertView.setTag(holder);
		} else {
			holder = (HViewHolder) convertView.getTag();
		}
		// A recycled view whose tag is null gets a freshly inflated row.
		if (holder == null) {
			convertView = mInflater.inflate(R.layout.item_playhistory, parent, false);
			holder = new HViewHolder();
			assert convertView != null;
			holder.pic = (ImageView) convertView.findViewById(R.id.local_more_item_check);
			holder.img = (SimpleDraweeView) convertView.findViewById(R.id.local_more_item_img);
			holder.title = (TextView) convertView
					.findViewById(R.id.local_more_item_title);
			holder.text = (TextView) convertView.findViewById(R.id.local_more_item_text);
			holder.date = (TextView) convertView.findViewById(R.id.play_his_date);
			holder.imgv_vip = (ImageView) convertView.findViewById(R.id.imgv_vip);
			convertView.setTag(holder);
		}

		holder.title.setText(mList.get(position).name);
		holder.text.setText(Tools.playPresent(mList.get(position).duration,
				mList.get(position).current_time));
		if (!TextUtils.isEmpty(mList.get(position).pic)) {
			Uri uri = Uri.parse(mList.get(position).pic);
			holder.img.setImageURI(uri);
		}else{
			holder.img.setImageResource(R.drawable.default_logo_small);
		}

		// Each bind overwrites the tag, so the listener reads the position this view shows now.
		holder.pic.setTag(position);
		holder.pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				if (!mSelectMap.contains(pos)) {
					mSelectMap.add(pos);
					v.setBackgroundResource(R.mipmap.local_chosen);
				} else {
					// Set.remove takes an Object, so pos is boxed to Integer and that value is
					// removed. Deselecting any row also ends select-all, so later binds stop
					// adding positions.
					mSelectMap.remove(pos);
					isselectall = false;
					v.setBackgroundResource(R.mipmap.local_to_choose);
				}
				// The activity passed in must be a PlayHistoryActivity, or the cast below fails on
				// the first tap.
				synSelectMap();
				((PlayHistoryActivity) activity).setDeleteCount(mSelectMap
						.size());
			}
		});
		if (isEdit) {
			holder.pic.setVisibility(View.VISIBLE);
		} else {
			holder.pic.setVisibility(View.GONE);
		}
		// Posts on every bind, not only on changes. msg.obj is the live set, so the handler also
		// sees later edits.
		synSelectMap();
		if (mSelectMap != null && mSelectMap.contains(position))
			holder.pic.setBackgroundResource(R.mipmap.local_chosen);
		else
			holder.pic.setBackgroundResource(R.mipmap.local_to_choose);
		// A charge of 1 shows the imgv_vip icon. Any other value hides it, which also resets
		// recycled rows.
		if(1 == mList.get(position).charge){
			holder.imgv_vip.setVisibility(View.VISIBLE);
		}else {
			holder.imgv_vip.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Builds a new Message each time. mHandler must be non-null, since it is never defaulted the
	 * way the set is.
	 */
	private void synSelectMap() {
		Message msg = new Message();
		msg.what = SELECT_MAP;
		msg.obj = mSelectMap;
		mHandler.sendMessage(msg);
	}

	class HViewHolder {
		SimpleDraweeView img;
		TextView title;
		TextView text;
		TextView date;
		ImageView pic;
		ImageView imgv_vip;
	}
}
