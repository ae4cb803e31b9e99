package com.nornezo.hdnews.adapter;

import android.content.Context;

import com.nornezo.hdnews.model.ColumnItem;

import java.util.List;

/**
 * 首页专辑列表. The same ColumnItem rows as the album list.
 */
public class SchoolAdapter extends AssertListAdapter {

    public SchoolAdapter(Context context, List<ColumnItem> data) {
        super(data, context);
    }
}
