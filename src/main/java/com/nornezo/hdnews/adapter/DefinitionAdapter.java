/*
 * Lists the bitrates of PlayUrlInfo entries in a popup and highlights the one matching the current
 * selection string. getView reuses or inflates a row, caches its views in a holder and then styles
 * it. A matching row gets a visible circle, a highlight text color and a background color. Any
 * other row gets a hidden circle and a transparent background.
 */
package com.nornezo.hdnews.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornezo.common.utils.StringUtils;
import com.nornezo.hdnews.R;
import com.nornezo.models.datas.PlayUrlInfo;

import java.util.List;

public class DefinitionAdapter extends BaseAdapter
{

	private List<PlayUrlInfo> mList = null;

	private Context mContext = null;

	private String mDefaultSelect = null;

	public DefinitionAdapter(Context context, List<PlayUrlInfo> list, String select)
	{
		this.mContext = context;
		mList = list;
		this.mDefaultSelect = select;
	}

	/**
	 * Only stores the value, with no redraw of its own. Rows change style the next time getView
	 * runs for them.
	 */
	public void setSelect(String select)
	{
		this.mDefaultSelect = select;
	}

	@Override
	public int getCount()
	{
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		DefinitionViewHolder holder;

		if (view == null)
		{
			view = LayoutInflater.from(mContext).inflate(R.layout.pop_episode_item, parent, false);
			holder = new DefinitionViewHolder();
			assert view != null;
			holder.name = (TextView) view.findViewById(R.id.pop_epi_itemname);
			holder.view_circle = view.findViewById(R.id.pop_view_circle);
			holder.pop_layout = (RelativeLayout) view.findViewById(R.id.pop_layout);
			view.setTag(holder);
		}
		else
		{
			holder = (DefinitionViewHolder) view.getTag();
		}

		// Called with a null list the count is 0, so this line is not reached.
		PlayUrlInfo info = mList.get(position);

		holder.name.setText(info.bitrate);

		// An empty or null selection highlights nothing. Every entry whose bitrate equals the
		// selection is highlighted, so duplicates would light up together.
		if (!StringUtils.isEmpty(mDefaultSelect) && mDefaultSelect.equals(info.bitrate))
		{
			holder.view_circle.setVisibility(View.VISIBLE);
			holder.name.setTextColor(mContext.getResources().getColor(R.color.pop_definition_circle_color));
			holder.pop_layout.setBackgroundColor(mContext.getResources().getColor(R.color.pop_backgroud));
		}
		else
		{
			// INVISIBLE keeps the circle's space, so names stay aligned between highlighted and
			// plain rows. Every style is reset here so a recycled row does not keep an old
			// highlight.
			holder.view_circle.setVisibility(View.INVISIBLE);
			holder.name.setTextColor(mContext.getResources().getColor(R.color.pop_text));
			holder.pop_layout.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
		}
		return view;
	}

	class DefinitionViewHolder
	{
		TextView name;
		View view_circle;
		RelativeLayout pop_layout;
	}

}
