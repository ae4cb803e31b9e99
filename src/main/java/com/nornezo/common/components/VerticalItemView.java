/*
 * Card view that inflates item_assert_v into itself and binds an AssetItem's image and title. The
 * image address prefers intropic and falls back to pic, and a Fresco controller with autoplay is
 * used when either address ends in .gif.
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
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;

public class VerticalItemView extends LinearLayout {

	TextView mAssert_content;
	SimpleDraweeView mAssert_image;
    AssetItem mData;
    Context mContext;
    CategoryDO mCategoryType;

    public VerticalItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        // mData is still null at this point, so a view from XML shows nothing until initData is
        // called.
        if (mData != null) {
            initData(mCategoryType, mData);
        }
    }
    public VerticalItemView(Context context, AssetItem data, CategoryDO categoryType) {
        super(context);
        initView(context);
        initData(categoryType, data);
    }
    /**
     * data must be non-null; mData is stored only when categoryType is non-null.
     */
    public void initData(CategoryDO categoryType, AssetItem data) {
        if (categoryType != null) {
            mData = data;
        }
        mCategoryType = categoryType;

        // 优先使用 intropic，没有时退回 pic
        Uri uri = data.intropic == null ? null : Uri.parse(data.intropic);
		// pic must be non-null whenever intropic is null.
		if(uri == null){
			uri = Uri.parse(data.pic);
		}
        // Either field can turn on animation: with intropic "a.jpg" and pic "b.gif", the loaded
        // address is a.jpg, yet the autoplay controller is still used.
        if((data.intropic!=null && data.intropic.toLowerCase().endsWith(".gif")) || (data.pic!=null && data.pic.toLowerCase().endsWith(".gif"))){
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(request)
            .setAutoPlayAnimations(true)
            .build();
            mAssert_image.setController(controller);
        }else {
			mAssert_image.setImageURI(uri);
        }

		// A null title leaves the text view unchanged.
		if(data.title!=null){
			mAssert_content.setText(data.title);
		}

    }
    private void initView(Context context) {
        mContext = context;
        View root = LayoutInflater.from(mContext).inflate(R.layout.item_assert_v, this, true);
        mAssert_content = (TextView)root.findViewById(R.id.assert_content);
        mAssert_image = (SimpleDraweeView)root.findViewById(R.id.assert_image);
    }
}
