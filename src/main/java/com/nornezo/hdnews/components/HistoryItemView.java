/*
 * A history list entry that inflates item_hor_his and fills its picture and title from a
 * PlayHistoryDO. GIF addresses get an auto-playing animated controller. Other images are shown
 * through a hierarchy with rounded corners. Only the constructor that takes a PlayHistoryDO fills
 * the views; the AttributeSet one leaves them as inflated.
 */
package com.nornezo.hdnews.components;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nornezo.hdnews.R;
import com.nornezo.models.item.PlayHistoryDO;

public class HistoryItemView extends RelativeLayout {

    private RelativeLayout layout_pic;
    private SimpleDraweeView item_pic;
    private ImageView iv_vip;
    private TextView tv_title;
    private PlayHistoryDO mHistoryDo;

    /**
     * The record is stored first because initData reads mHistoryDo, and initView must run before
     * initData so item_pic and tv_title exist.
     */
    public HistoryItemView(Context context, PlayHistoryDO historyDO) {
        super(context);
        mHistoryDo = historyDO;
        initView(context);
        initData(context);
    }


    public HistoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        if(mHistoryDo != null) {
            initData(context);
        }
    }

    private void initData(Context context) {
        if (mHistoryDo != null) {
            // A null pic leaves the image untouched but the name is still applied below.
            if (mHistoryDo.pic != null) {
                item_pic.setImageURI(Uri.parse(mHistoryDo.pic));
                Uri uri = Uri.parse(mHistoryDo.pic);
                // The suffix test is case-insensitive, e.g. "a/B.GIF" takes the animated branch; a
                // GIF address with a query string after the extension does not.
                if(mHistoryDo.pic.toLowerCase().endsWith(".gif")) {
                    // The GIF branch keeps the view's existing hierarchy, so these images are not
                    // given the rounded corners.
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                            .build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setAutoPlayAnimations(true)
                            .build();
                    item_pic.setController(controller);
                }else {
                    // Builds a fresh hierarchy with a 65-pixel corner radius each time, replacing
                    // any earlier one before the image is set again.
                    GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(context.getResources()).setRoundingParams( RoundingParams.fromCornersRadius(65f) ).build();
                    item_pic.setHierarchy(hierarchy);
                    item_pic.setImageURI(uri);
                }
            }
            // A null name keeps the layout's default title text.
            if (null != mHistoryDo.name) {
                tv_title.setText(mHistoryDo.name);
            }
        }
    }

    private void initView(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_hor_his, this, true);

        item_pic = (SimpleDraweeView) view.findViewById(R.id.iv_history_pic);
        tv_title = (TextView) view.findViewById(R.id.tv_title_history_item);
    }
}
