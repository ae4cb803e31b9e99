/*
 * Adapter that turns a list of video entries into rows with a picture, a name and an update time,
 * and highlights the row whose id matches the id given to setSelectId. setData copies the entries
 * into mList, and getView binds each row from that list. Inflated rows are reused, and the child
 * views are looked up once and cached in a ViewHolder stored as the row's tag. Each row is bound
 * as an AssetItem or a SonListDO depending on its runtime type.
 */
package com.nornezo.adapters;

import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nornezo.R;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.common.utils.TimeTools;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.SonListDO;

import java.util.ArrayList;
import java.util.List;

public class VarietyListAdapter extends BaseAdapter {
    LayoutInflater mInflater = null;
    ArrayList<Object> mList = null;// holds AssetItem or SonListDO items
    private AssetItem mAdItem1;
    private AssetItem mAdItem2;
    private int pageId = 0;
    private String mSelectedId;

    public VarietyListAdapter(LayoutInflater inflater, List<SonListDO> list) {
	super();
	mInflater = inflater;
	setData(list);
    }
    @Override
    public int getCount() {
	return mList.size();
    }
    public void setData(List<SonListDO> list){
	// The list is copied, so later changes to the caller's list do not show until setData runs
	// again. A null list throws here.
	mList = new ArrayList<Object>();
	for (SonListDO item:list) {
	    mList.add(item);
	}
    }
    public void setPageId(int pageId){
	this.pageId = pageId;
    }
    
    public void setSelectId(String selectId){
    	this.mSelectedId = selectId;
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

	// Only a new row is inflated. A recycled row keeps its holder in its tag.
	if (convertView == null) {
	    convertView = mInflater.inflate(R.layout.item_list_variety, parent,false);
	    ViewHolder holder = new ViewHolder();

	    holder.item_pic = (SimpleDraweeView)  convertView.findViewById(R.id.item_pic);
	    holder.item_update = (TextView) convertView.findViewById(R.id.item_update);
	    holder.item_name = (TextView) convertView.findViewById(R.id.item_name);
	    holder.layout_variety  = (LinearLayout) convertView.findViewById(R.id.layout_variety);

	    convertView.setTag(holder);
	}
	ViewHolder holder = (ViewHolder) convertView.getTag();
	// setData only adds SonListDO objects, so this branch runs only if some other code puts an
	// AssetItem into mList.
	if(getItem(position) instanceof AssetItem) {
	    AssetItem item = (AssetItem) getItem(position);
	    holder.item_name.setText(item.title);
	    holder.item_update.setText(item.desc);
	    holder.item_pic.setImageURI(Uri.parse(item.pic));
	    // An asset row always gets the unselected colours, because a recycled row may still carry
	    // the highlight.
	    holder.layout_variety.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.white));
		holder.item_name.setTextColor(mInflater.getContext().getResources().getColor(R.color.text_series));

	} else {
	    SonListDO item = (SonListDO)getItem(position);
	    // For a null entry nothing is rebound, so the row shows whatever the recycled view last
	    // held.
	    if(null != item) {
			holder.item_name.setText(item.name);
			if (!StringUtils.isEmpty(item.time)) {
				String tString = item.time;
				// A time without '-' is taken as a raw value and converted by TimeTools. If that
				// conversion throws NumberFormatException, the raw string is shown instead.
				if(!item.time.contains("-")){
					try {
						tString = TimeTools.GetTimeStrFromMimSYMD(item.time);
					} catch (NumberFormatException e) {

					}
				}
				// If the formatted time is empty, the update text is not set, so a recycled row
				// keeps its earlier text.
				if(!TextUtils.isEmpty(tString)){
					holder.item_update.setText(""+tString);
				}
			}
			holder.item_pic.setImageURI(Uri.parse(item.pic));
			// item.id must not be null. A null mSelectedId matches no row.
			if (item.id.equals(mSelectedId)){
				setSelectedView(holder.layout_variety, holder.item_name);
			} else {
				setUnSelectedView(holder.layout_variety, holder.item_name);
			}
	    }
	}

	return convertView;
    }
    class ViewHolder{
	TextView item_name;
	TextView item_update;
	LinearLayout layout_variety;
	SimpleDraweeView item_pic;
    }


    /**
     * Both the background and the name colour are set on every bind, so a recycled row loses its
     * old selection state.
     */
    private void setSelectedView(LinearLayout layout, TextView name) {
		layout.setBackgroundColor(ContextCompat.getColor(mInflater.getContext(), R.color.variety_color));
		name.setTextColor(ContextCompat.getColor(mInflater.getContext(), R.color.tab_text_off));
    }

	private void setUnSelectedView(LinearLayout layout, TextView name) {
		layout.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.white));
		name.setTextColor(ContextCompat.getColor(mInflater.getContext(), R.color.text_series));
    }
}
