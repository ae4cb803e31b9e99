/*
 * Lets a banner page holder report each bound page with its item, pass page clicks on, and signal
 * that the last page was bound.
 */
package com.nornezo.hdnews.components.banner;

import android.view.View;

import com.nornezo.hdnews.model.ColumnItem;

public interface RefreshCompleteCallBack{


    public abstract void refreshComplete();

    public abstract void refreshIndex(View view, int pos, ColumnItem assetItem);

    public abstract void onClick(View v, ColumnItem assetItem);
}
