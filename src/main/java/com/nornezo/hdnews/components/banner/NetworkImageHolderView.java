/*
 * Turns each ColumnItem into one banner page. createView builds a BannerHomeItemView and keeps it,
 * and UpdateUI must run after it to fill that same view. When a callback is present, UpdateUI also
 * reports each bound position, forwards clicks on the page, and signals completion once the last
 * position is bound.
 */
package com.nornezo.hdnews.components.banner;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.CBPageAdapter;
import com.nornezo.hdnews.components.BannerHomeItemView;
import com.nornezo.hdnews.model.ColumnItem;

//这是一个广告栏view，用户实现CBPageAdapter.Holder
public class NetworkImageHolderView implements CBPageAdapter.Holder<ColumnItem> {
    private ImageView imageView;
    private RefreshCompleteCallBack mCallBack;
    /**
     * Number of banner items; binding position mCount - 1 counts as the end of a refresh, so a
     * count of 3 fires refreshComplete when position 2 is bound.
     */
    private int mCount;
    BannerHomeItemView mItemView;

    public NetworkImageHolderView(int count,RefreshCompleteCallBack callBack) {
        mCount = count;
        mCallBack=callBack;
    }

    public NetworkImageHolderView(int count) {
        mCount = count;
    }

    @Override
    public View createView(Context context) {
        // Held in a field so UpdateUI can fill it; UpdateUI called before createView would find
        // mItemView null.
        mItemView = new BannerHomeItemView(context);
        return mItemView;
    }

    @Override
    public void UpdateUI(Context context, int position, final ColumnItem assetItem) {
        mItemView.initData(assetItem);
        // A holder built with the count alone has no callback and only shows its item.
        if (mCallBack == null) {
            return;
        }
        // Reported before the click listener is set, so the callback sees every bound page with
        // its position and item.
        mCallBack.refreshIndex(mItemView,position, assetItem);
        mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    mCallBack.onClick(v, assetItem);
            }
        });
        // Compares with the count given at construction, so a count that differs from the real
        // item total fires refreshComplete early or never.
        if (position == mCount -1){
            mCallBack.refreshComplete();
        }
    }
}
