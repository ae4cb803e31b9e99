/*
 * Feeds a list view with column items, picking one of two row layouts per item depending on
 * whether its icon field is the string "0". The item list is replaced through updateRes or
 * extended through addRes, and each change triggers a redraw. getItemViewType decides the layout,
 * and getView reuses or inflates a row, caches its views in a matching holder and fills it. Images
 * whose address ends in ".gif" are loaded through a Fresco controller that plays the animation
 * automatically. Any other address gets a Fresco hierarchy with rounded corners.
 */
package com.nornezo.hdnews.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.nornezo.hdnews.model.ColumnItem;

import java.util.ArrayList;
import java.util.List;

public class AssertListAdapter extends BaseAdapter {


    /**
     * The constructor keeps the list it is given without copying it, so updateRes and addRes
     * change the caller's list too. A null argument is replaced by an empty list, so later calls
     * never meet a null list.
     */
    private List<ColumnItem> data;
    private Context context;
    private LayoutInflater inflater;
    /**
     * These two values must lie in 0..getViewTypeCount()-1, as the list view requires; with a
     * count of 2 that means 0 and 1.
     */
    private final int TYPE_1 = 0;
    private final int TYPE_2 = 1;

    public AssertListAdapter(List<ColumnItem> data, Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (data == null) {
            this.data = new ArrayList<>();
        } else {
            this.data = data;
        }
    }


    /**
     * Replaces all rows, but a null or empty list is ignored. So updateRes(emptyList) leaves the
     * old rows showing and can never empty the adapter.
     */
    public void updateRes(List<ColumnItem> list) {
        if (list != null && list.size() > 0) {
            data.clear();
            data.addAll(list);
            this.notifyDataSetChanged();
        }

    }

    /**
     * Appends rows, for example a further page. A null or empty list is ignored and causes no
     * redraw.
     */
    public void addRes(List<ColumnItem> list) {
        if (list != null && list.size() > 0) {
            data.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public ColumnItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the bare position, so an id does not follow its item after updateRes replaces
        // the rows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Only the exact text "0" selects TYPE_1, so "00" or " 0" select TYPE_2. A null icon
        // throws here.
        return data.get(position).icon.equals("0") ? TYPE_1 : TYPE_2;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of distinct values returned by getItemViewType. Otherwise
        // the list view could hand back a recycled row whose tag holds the other holder class, and
        // the cast would fail.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        if (type == TYPE_1) {

            ViewHolder1 viewHolder1;
            if (convertView == null) {
                viewHolder1 = new ViewHolder1();
                // No parent is passed, so the list view assigns its own layout params when it adds
                // the row.
                View viewItem = inflater.inflate(R.layout.assert_list_item, null, false);
                viewHolder1.tv_title = (TextView) viewItem.findViewById(R.id.tv_title_assert_item);
                viewHolder1.tv_series = (TextView) viewItem.findViewById(R.id.tv_series_assert_item);
                viewHolder1.simpleDraweeView = (SimpleDraweeView) viewItem.findViewById(R.id.iv_assert_item_pic);
                viewItem.setTag(viewHolder1);
                convertView = viewItem;
            } else {
                viewHolder1 = (ViewHolder1) convertView.getTag();
            }
            // The suffix check ignores case: "a/B.GIF" takes this branch, while "a/b.gif?x=1" does
            // not.
            if (data.get(position).pic.toLowerCase().endsWith(".gif")){
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(data.get(position).pic))
                        .build();

                // Autoplay starts the animation as soon as the image is loaded, with no extra call
                // needed.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setAutoPlayAnimations(true)
                        .build();
                viewHolder1.simpleDraweeView.setController(controller);
            }else {
                // A fresh hierarchy with a corner radius of 60 is built on every bind. It is
                // applied before setImageURI so the image is drawn with the rounded corners.
                GenericDraweeHierarchy genericDraweeHierarchy = GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                        .setRoundingParams(RoundingParams.fromCornersRadius(60))
                        .build();
                viewHolder1.simpleDraweeView.setHierarchy(genericDraweeHierarchy);
                viewHolder1.simpleDraweeView.setImageURI(Uri.parse(data.get(position).pic));

            }
            // The text fields are set on every bind, so a recycled row never keeps the previous
            // item's title or series.
            viewHolder1.tv_title.setText(data.get(position).title);
            viewHolder1.tv_series.setText(data.get(position).series);
        } else if (type == TYPE_2) {

            ViewHolder2 viewHolder2;
            if (convertView == null) {
                viewHolder2 = new ViewHolder2();
                // The second layout reuses the same view ids as the first, which is why both
                // holders look up identical ids.
                View viewItem = inflater.inflate(R.layout.assert_list_item_2, null, false);
                viewHolder2.tv_title = (TextView) viewItem.findViewById(R.id.tv_title_assert_item);
                viewHolder2.tv_series = (TextView) viewItem.findViewById(R.id.tv_series_assert_item);
                viewHolder2.simpleDraweeView = (SimpleDraweeView) viewItem.findViewById(R.id.iv_assert_item_pic);
                viewItem.setTag(viewHolder2);
                convertView = viewItem;
            } else {
                viewHolder2 = (ViewHolder2) convertView.getTag();
            }
            if (data.get(position).pic.toLowerCase().endsWith(".gif")){
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(data.get(position).pic))
                        .build();

                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setAutoPlayAnimations(true)
                        .build();
                viewHolder2.simpleDraweeView.setController(controller);
            }else {
                GenericDraweeHierarchy genericDraweeHierarchy = GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                        .setRoundingParams(RoundingParams.fromCornersRadius(60))
                        .build();
                viewHolder2.simpleDraweeView.setHierarchy(genericDraweeHierarchy);
                viewHolder2.simpleDraweeView.setImageURI(Uri.parse(data.get(position).pic));

            }
            viewHolder2.tv_title.setText(data.get(position).title);
            viewHolder2.tv_series.setText(data.get(position).series);

        }


        return convertView;
    }


    class ViewHolder1 {

        TextView tv_title;
        TextView tv_series;
        SimpleDraweeView simpleDraweeView;

    }

    class ViewHolder2 {

        TextView tv_title;
        TextView tv_series;
        SimpleDraweeView simpleDraweeView;

    }
}
