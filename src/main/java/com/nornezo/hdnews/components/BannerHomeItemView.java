/*
 * A single banner page that inflates item_assert_home_banner into itself and shows one
 * ColumnItem's pic in its drawee view. BannerView's click callback casts the clicked page to this
 * class and reads getIndex() to number its statistics events. Views must be inflated before
 * initData runs, since initData writes straight into mAssert_image.
 */
package com.nornezo.hdnews.components;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nornezo.hdnews.R;
import com.nornezo.hdnews.model.ColumnItem;

public class BannerHomeItemView extends LinearLayout{

    ImageView mImgv_vip;
    SimpleDraweeView mAssert_image;
    Context mContext;
    ColumnItem mData;
    int mIndex = 0;


    public BannerHomeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        if(mData != null) {
            initData(mData);
        }
    }

    public BannerHomeItemView(Context context) {
        super(context);
        initView(context);
        if(mData != null){
            initData(mData);
        }
    }

    /**
     * The index is kept only for getIndex(); 0 means first page, e.g. index 2 becomes event
     * "lunbotu3" in BannerView.
     */
    public BannerHomeItemView(Context context, ColumnItem data, int index) {
        super(context);
        initView(context);
        initData(data);
        mIndex = index;
    }

    public void initData(ColumnItem data) {
        mData = data;
        // Uri.parse throws NullPointerException on a null string, so data.pic must be set.
        mAssert_image.setImageURI(Uri.parse(data.pic));
    }

    private void initView(Context context) {
        mContext = context;
        // With a null context no views are found, and a later initData call would fail on the null
        // mAssert_image.
        if(mContext != null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_assert_home_banner, this, true);
            mAssert_image = (SimpleDraweeView) view.findViewById(R.id.assert_image);
            mImgv_vip = (ImageView) view.findViewById(R.id.imgv_vip);


        }
    }

    public ColumnItem getItemData(){
        return mData;
    }

    public int getIndex(){
        return mIndex;
    }
}
