/*
 * Card view that inflates item_assert_h into itself and fills it from an AssetItem: the image,
 * animated when the address ends in .gif, an optional series line, the title, and a description
 * shown only for category cid "37". initView finds the views once, and initData can be called
 * again to rebind them.
 */
package com.nornezo.common.components;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nornezo.R;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;

public class HorizontalItemView extends LinearLayout {

	TextView mAssert_desc,mAssert_content,mAssert_title;
	SimpleDraweeView mAssert_image;
    AssetItem mData;
    Context mContext;
    CategoryDO mCategoryType;
    boolean mIsFromHome = false;

    public HorizontalItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mData is never set before this check, so a view built from XML stays empty until
        // initData is called.
        initView(context);
        if (mData != null) {
            initData(mCategoryType, mData);
        }
    }
    public HorizontalItemView(Context context, AssetItem data, CategoryDO categoryType) {
        super(context);
        initView(context);
        initData(categoryType, data);
    }
    /**
     * data and data.pic must be non-null, as must categoryType.cid when categoryType is given;
     * mData is kept only for a non-null category, while mCategoryType is always overwritten.
     */
    public void initData(CategoryDO categoryType, AssetItem data) {
        if (categoryType != null) {
            mData = data;
        }
        mCategoryType = categoryType;

        // The lowercased check below makes "X.GIF" use the autoplaying controller as well.
        Uri uri = Uri.parse(data.pic);
        // gif 图片需要开启动画自动播放
        if(data.pic.toLowerCase().endsWith(".gif")){
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .build();
            mAssert_image.setController(controller);
        }else {
            mAssert_image.setImageURI(uri);
        }

		String series = data.series;
		// An empty or null series leaves the title view as it was, so a repeated bind keeps the
		// earlier text and visibility.
		if(!StringUtils.isEmpty(series)){
			mAssert_title.setText(series);
		    mAssert_title.setVisibility(View.VISIBLE);
		}
		mAssert_content.setText(data.title);
        // The description is made visible only for cid "37" and is never hidden again here, so a
        // rebind with another category keeps it.
        if(mCategoryType != null){
            if(mCategoryType.cid.equals("37")){
            	mAssert_desc.setVisibility(View.VISIBLE);
                mAssert_desc.setText(data.desc);
            }
        }
    }
    private void initView(Context context) {
        mContext = context;
        View root = LayoutInflater.from(mContext).inflate(R.layout.item_assert_h, this, true);
        mAssert_desc = (TextView)root.findViewById(R.id.assert_desc);
        // INVISIBLE rather than GONE keeps the description's space in the layout while it is
        // hidden.
        mAssert_desc.setVisibility(View.INVISIBLE);
        mAssert_content = (TextView)root.findViewById(R.id.assert_content);
        mAssert_title	= (TextView)root.findViewById(R.id.assert_title);
        mAssert_image = (SimpleDraweeView)root.findViewById(R.id.assert_image);
    }
}
