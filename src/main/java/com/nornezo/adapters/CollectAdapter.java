/*
 * Lists CollectDO entries, each with a title, an image or the default logo, a VIP marker and a
 * selection toggle shown only in edit mode. The selected positions live in one Set of Integer
 * shared with the caller. The set comes in through the constructor and is returned by getSelected.
 * After every bind and every toggle it is posted to the supplied handler as the object of a
 * SELECT_MAP message. Toggling also reports the selection size to the hosting activity, which must
 * therefore be a CollectActivity.
 */
package com.nornezo.adapters;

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
import com.nornezo.R;
import com.nornezo.activitys.CollectActivity;
import com.nornezo.models.datas.CollectDO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectAdapter extends BaseAdapter {
    public static final  int SELECT_MAP          = 1;

    private List<CollectDO> mList                = null;
    private LayoutInflater  mInflater            = null;
    /* 已选中的行 */
    private Set<Integer>    mSelectMap           = null;
    /**
     * While true, every position bound by getView is added to the selection, so rows reached later
     * stay selected. Only donotselectAll and deselecting a row reset it.
     */
    private boolean         isselectall          = false;
    private boolean         isEdit               = false;
    private Activity        activity             = null;

    Handler mHandler;

    public CollectAdapter(LayoutInflater inflater, List<CollectDO> mList, Set<Integer> mSelectMap,Handler handler, Activity act) {
        super();
        mInflater = inflater;
        this.mList = mList;
        this.mSelectMap = mSelectMap;
        // A null set is replaced by a new HashSet, so the caller then sees the selection only
        // through getSelected or the handler messages.
        if (this.mSelectMap == null) {
            this.mSelectMap = new HashSet<Integer>();
        }
        activity = act;
        mHandler = handler;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    public void setEdit(boolean flag) {
        isEdit = flag;
    }

    /**
     * Adds every current index from 0 to size - 1. This method does not call notifyDataSetChanged,
     * so rows already shown keep their old marks until the list is redrawn.
     */
    public void selectAll() {
        isselectall = true;
        if(mList != null){
           int len = mList.size();
            for(int i =0; i< len; i++){
                mSelectMap.add(i);
            }
        }
    }

    /**
     * Replaces the list reference only; positions already in the selection set are kept and are
     * not checked against the new list.
     */
    public void setData(List<CollectDO> list){
        mList = list;
    }

    public Set<Integer> getSelected(){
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
    public View getView(final int position, View convertView, ViewGroup parent) { // convertView是缓存，是ListView中的一行
        View view = convertView;
        if(isselectall){
            mSelectMap.add(position);
        }
        if (view == null) {
            view = mInflater.inflate(R.layout.item_collect, parent, false);
            HViewHolder holder = new HViewHolder();
            assert view != null;

            holder.pic = (ImageView) view.findViewById(R.id.local_more_item_check);
            holder.img = (SimpleDraweeView) view.findViewById(R.id.local_more_item_img);
            holder.title = (TextView) view.findViewById(R.id.local_more_item_title);
            holder.text = (TextView) view.findViewById(R.id.local_more_item_text);
            holder.imgv_vip = (ImageView)view.findViewById(R.id.imgv_vip);

            view.setTag(holder);
        }
        HViewHolder holder = (HViewHolder) view.getTag();
        holder.title.setText(mList.get(position).name);
        holder.text.setVisibility(View.GONE);
        if (mList.get(position).pic != null && !mList.get(position).pic.equals("")) {
            holder.img.setImageURI(Uri.parse(mList.get(position).pic));
        } else {
            holder.img.setImageResource(R.drawable.default_logo_small);
        }
        // The position is stored on the toggle at each bind and read back by the listener, so a
        // recycled row reports the item it now shows. Example: after selectAll on three rows the
        // set is {0, 1, 2}; tapping row 1 removes it, clears the select-all flag and reports a
        // count of 2.
        holder.pic.setTag(position);
        holder.pic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int pos = (Integer) v.getTag();
                if (!mSelectMap.contains(pos)) {
                    mSelectMap.add(pos);
                    v.setBackgroundResource(R.mipmap.local_chosen);
                }
                else {
                    mSelectMap.remove(pos);
                    // Clearing the flag stops the next bind of this row from adding it back.
                    isselectall = false;
                    v.setBackgroundResource(R.mipmap.local_to_choose);
                }
                synSelectMap();
                ((CollectActivity)activity).setDeleteCount(mSelectMap.size());

            }
        });
        if (isEdit) {
            holder.pic.setVisibility(View.VISIBLE);
        } else {
            holder.pic.setVisibility(View.GONE);
        }
        // The mark is set from the set on every bind, because a recycled toggle still carries the
        // background of the row it showed before.
        if (mSelectMap != null && mSelectMap.contains(position)) {
            holder.pic.setBackgroundResource(R.mipmap.local_chosen);
        }
        else {
            holder.pic.setBackgroundResource(R.mipmap.local_to_choose);
        }
        if(1 == mList.get(position).charge){
            holder.imgv_vip.setVisibility(View.VISIBLE);
        }else{
            holder.imgv_vip.setVisibility(View.GONE);
        }
        // Each bind posts the same Set instance, not a copy, so the handler sees whatever the set
        // holds when the message is handled.
        synSelectMap();
        return view;
    }

    private void synSelectMap(){
        Message msg = new Message();
        msg.what = SELECT_MAP;
        msg.obj = mSelectMap;
        mHandler.sendMessage(msg);
    }

    class HViewHolder{
        SimpleDraweeView img;
        TextView  title;
        TextView text;
        ImageView pic;
        ImageView imgv_vip;
    }

}
