/*
 * Backs an edit-capable list of collected entries for CollectActivity, tracking selected rows as a
 * set of positions. The set is shared with whoever passed it in and is also posted to the handler
 * as message SELECT_MAP after every bind and every checkbox tap. Tapping a row's check image
 * toggles its position in the set. The activity then receives the new selected count through
 * setDeleteCount. setEdit controls whether the check images are visible.
 */
package com.nornezo.hdnews.adapter;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nornezo.hdnews.CollectActivity;
import com.nornezo.hdnews.R;
import com.nornezo.models.datas.CollectDO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectAdapter extends BaseAdapter
{

	private List<CollectDO> mList = null;

	private LayoutInflater mInflater = null;

	/**
	 * Holds list positions, not items. If setData swaps the list, stored positions point at
	 * whatever now sits at those indexes.
	 */
	private Set<Integer> mSelectMap = null;

	public CollectAdapter(LayoutInflater inflater, List<CollectDO> list, Set<Integer> map,Handler handler,Activity act)
	{
		
		mInflater = inflater;
		mList = list;
		mSelectMap = map;
		
		// A null set is replaced so the add, remove and contains calls below never see null.
		if(mSelectMap == null){
			mSelectMap = new HashSet<Integer>();
		}
		
		this.activity = act;

		this.mHandler = handler;
	}

	@Override
	public int getCount()
	{
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	/**
	 * When true, getView also adds each bound position, so rows keep showing as chosen after
	 * selectAll. A tap that deselects a row clears this flag.
	 */
	private boolean isselectall = false;
	public void setEdit(boolean flag)
	{
		this.isEdit = flag;
	}
	public void selectAll(){
		isselectall = true;
		if(mList!=null){
			// Adds the index of every current entry. For example, a list of 3 gives the set {0, 1,
			// 2}.
			for(int i = 0;i < mList.size();i++){
				mSelectMap.add(i);
			}
		}
	}
	public void setData(List<CollectDO> data){
		mList = data;
	}
	public Set<Integer> getSelected(){
		return mSelectMap;
	}
	public void donotselectAll(){
		isselectall = false;
		mSelectMap.clear();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if(isselectall){
			// The set ignores duplicates, so rebinding an already-selected row leaves its size
			// unchanged.
			mSelectMap.add(position);
		}
		HViewHolder holder;

		if (view == null)
		{
			view = mInflater.inflate(R.layout.item_collect, parent, false);
			holder = new HViewHolder();
			assert view != null;
			holder.pic = (ImageView) view.findViewById(R.id.local_more_item_check);
			holder.img = (SimpleDraweeView) view.findViewById(R.id.local_more_item_img);
			holder.title = (TextView) view.findViewById(R.id.local_more_item_title);
			holder.text = (TextView) view.findViewById(R.id.local_more_item_text);
			holder.imgv_vip = (ImageView) view.findViewById(R.id.imgv_vip);
			view.setTag(holder);
		}
		else
		{
			holder = (HViewHolder) view.getTag();
		}
		holder.title.setText(mList.get(position).name);
		// The second text line is hidden on every bind regardless of the item.
		holder.text.setVisibility(View.GONE);


        // An entry with a null or empty pic shows the bundled default logo instead of loading from
        // a URI.
        if(mList.get(position).pic != null && !mList.get(position).pic.equals("")){
            holder.img.setImageURI(Uri.parse(mList.get(position).pic));
        }else{
            holder.img.setImageResource(R.drawable.default_logo_small);
        }

		// The tag is rewritten on every bind, so the listener on a recycled view reads the
		// position it currently shows, not the one it was created for.
		holder.pic.setTag(position);
		holder.pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (int)v.getTag();

				if(!mSelectMap.contains(position)){
					mSelectMap.add(position);
					v.setBackgroundResource(R.mipmap.local_chosen);
				}else{
					mSelectMap.remove(position);
					isselectall = false;
					v.setBackgroundResource(R.mipmap.local_to_choose);
				}
				synSelectMap();
				
				((CollectActivity)activity).setDeleteCount(mSelectMap.size());

			}
		});

		if(isEdit){
			holder.pic.setVisibility(View.VISIBLE);
		}else{
			holder.pic.setVisibility(View.GONE);
		}
		if(mSelectMap != null && mSelectMap.contains(position)){
			holder.pic.setBackgroundResource(R.mipmap.local_chosen);
		}else{
			holder.pic.setBackgroundResource(R.mipmap.local_to_choose);
		}
		// Only a charge value of exactly 1 shows the vip badge.
		if(1 == mList.get(position).charge)holder.imgv_vip.setVisibility(View.VISIBLE);
		else holder.imgv_vip.setVisibility(View.GONE);
		synSelectMap();

		return view;
	}
	private boolean isEdit = false;

	class HViewHolder
	{
		ImageView pic;
		SimpleDraweeView img;
		TextView title;
		TextView text;
		ImageView imgv_vip;
	}
	
	private Activity activity = null;
	/*
	 * 将更改后的选择状态同步回主线程
	 */
	public static final int SELECT_MAP = 1;
	Handler mHandler;
	/**
	 * The message carries the live set itself, so the receiver sees later changes as well. A null
	 * handler makes this throw on the first bind.
	 */
	private void synSelectMap(){
		Message msg=new Message();
		msg.what = SELECT_MAP;
		msg.obj = mSelectMap;
		mHandler.sendMessage(msg);
	}
}
