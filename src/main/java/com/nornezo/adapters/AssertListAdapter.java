/*
 * Backs a list of AssetItem cells. The constructor fixes the cell sizes once from the screen
 * width. setData replaces the items and addDatas appends them. getView builds each cell as a
 * horizontal or vertical item view, chosen by mImageType and given mCategoryType. Each call
 * creates a new view instead of reusing convertView.
 */
package com.nornezo.adapters;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.nornezo.common.components.HorizontalItemView;
import com.nornezo.common.components.VerticalItemView;
import com.nornezo.common.utils.DisplayUtil;
import com.nornezo.common.utils.Tools;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;

import java.util.List;

public class AssertListAdapter extends ArrayAdapter<AssetItem> {
    public static final int TYPE_H = 1;
    public static final int TYPE_V = 2;
    public static final int TYPE_L = 3;

    int mImageType = TYPE_H;

    Context mContext;

    CategoryDO mCategoryType;

    private int mWidth = 0;// 横图item宽
    private int mSixwidth = 0;// 竖图item宽
    private int mSixheight = 0;// 竖图item高

    public AssertListAdapter(Context context, int resource) {
        super(context, 0);
    }

    public AssertListAdapter(Context context, List<AssetItem> datas,
                             CategoryDO catetype, int type) {
        super(context, 0);
        mContext = context;
        // Sizes use integer division: if screen_width is 1080 and dip2px returns 78, the width is
        // (1080 - 78) / 2 = 501.
        mWidth = (DisplayUtil.screen_width - Tools.dip2px(mContext, 26)) / 2;
        mSixwidth = (DisplayUtil.screen_width - Tools.dip2px(mContext, 38)) / 3;
        // Multiplying by 171 before dividing by 318 keeps integer precision, since 171 / 318 alone
        // is 0. With 1080 and a dip2px result of 114, the height is 966 * 171 / 318 = 519 and the
        // width above is 966 / 3 = 322.
        mSixheight = (DisplayUtil.screen_width - Tools.dip2px(mContext, 38))
                * 171 / 318;
        setData(datas);
        mImageType = type;
        mCategoryType = catetype;
    }

    public void setCategory(CategoryDO catetype) {
        mCategoryType = catetype;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setImageType(int imagetype) {
        mImageType = imagetype;
    }

    public void setData(List<AssetItem> homeDoVector) {
        clear();
        addDatas(homeDoVector);
    }

    public void addDatas(List<AssetItem> homeDoVector) {
        // ArrayAdapter.addAll exists only from Honeycomb, so older versions add one item at a
        // time; neither path checks the list for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            addAll(homeDoVector);
        } else {
            for (AssetItem item : homeDoVector) {
                add(item);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AssetItem item = getItem(position);
        // Only TYPE_H gives the horizontal cell, with a fixed width and wrapped height. TYPE_V,
        // TYPE_L and any other value fall to the vertical cell, with both sides fixed.
        if (mImageType == TYPE_H) {
            convertView = new HorizontalItemView(mContext, item, mCategoryType);
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    mWidth, AbsListView.LayoutParams.WRAP_CONTENT));
        } else {
            convertView = new VerticalItemView(mContext, item, mCategoryType);
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    mSixwidth, mSixheight));
        }
        return convertView;
    }
}
