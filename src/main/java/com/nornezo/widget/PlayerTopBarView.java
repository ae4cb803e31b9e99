/*
 * Inflates the top player bar: a title, a back button, and landscape buttons for definition,
 * decode and share. Favourite, download, ad and live state pass through to the base class, and ad
 * playback also hides the title bar. The definition and decode buttons each open one list popup
 * under the button, tracked in mPopupWindow, and flip that button's arrow icon up while it is
 * open. Back and popup clicks are reported through the inherited controller listener.
 */
package com.nornezo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornezo.R;

public class PlayerTopBarView extends PlayerBaseView implements View.OnClickListener {

    RelativeLayout layout_title_bar;
    LinearLayout layout_land_controll;
    TextView tvTitleP;
    ImageButton btnBackP;
    Button btn_land_definition;
    Button btn_land_decode;
    ImageButton btn_land_share;

    /**
     * Holds the single open popup and is reset to null when it is dismissed.
     */
    PopupWindow mPopupWindow = null;
    /**
     * The definition button's label, replaced by setBitrate.
     */
    private String mBitrate = "设置";

    public PlayerTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
        initEvent();
    }

    private void initView() {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.view_player_top_bar, this, true);
        tvTitleP = (TextView) convertView.findViewById(R.id.tvTitleP);
        btnBackP = (ImageButton) convertView.findViewById(R.id.btnBackP);
        layout_title_bar = (RelativeLayout) convertView.findViewById(R.id.layout_title_bar);
        layout_land_controll = (LinearLayout) convertView.findViewById(R.id.layout_land_controll);
        btn_land_definition = (Button) convertView.findViewById(R.id.btn_land_definition);
        btn_land_decode = (Button) convertView.findViewById(R.id.btn_land_decode);
        btn_land_share = (ImageButton) convertView.findViewById(R.id.btn_land_share);
        // Share starts GONE; initLiveData later makes it INVISIBLE, which keeps its space in the
        // layout while still hiding it.
        btn_land_share.setVisibility(View.GONE);
    }

    /**
     * Clears the inherited flags first, then hides share and sets the title, so a live session
     * starts with no favourite or download state.
     */
    public void initLiveData(String title) {
        cleanData();
        btn_land_share.setVisibility(View.INVISIBLE);
        setTitle(title);
    }

    public void cleanData() {
        isFavored = false;
        isDownloaded = false;
    }

    /**
     * Resolves a string resource id and uses the String overload.
     */
    public void setTitle(int id) {
        setTitle(mContext.getString(id));
    }

    public void setTitle(String title) {
        tvTitleP.setText(title);
    }

    @Override
    public void setFaved(boolean isfaved) {
        super.setFaved(isfaved);
        // setFavButton has no body, so only the inherited flag changes here; the same is true of
        // setDownloadButton below.
        setFavButton();
    }

    @Override
    public void setDownloaded(boolean isDownloaded) {
        super.setDownloaded(isDownloaded);
        setDownloadButton();
    }

    @Override
    public void setPlayAD(boolean isPlayAD) {
        super.setPlayAD(isPlayAD);
        // During an ad the whole title bar, including back and the landscape buttons, is GONE.
        if (isPlayAD) {
            layout_title_bar.setVisibility(View.GONE);
        } else {
            layout_title_bar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setIsLive(boolean isLive) {
        super.setIsLive(isLive);
        // Re-applies the current orientation so the base class can lay out again for the new live
        // state.
        setOrientation(mOrientation);
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
    }

    private void setFavButton() {
    }

    private void setDownloadButton() {
    }

    private void initEvent() {
        btnBackP.setOnClickListener(this);
        btn_land_definition.setOnClickListener(this);
        btn_land_decode.setOnClickListener(this);
        btn_land_share.setOnClickListener(this);

    }

    /**
     * Only type 2 shows the decode items; any other type shows the display items. Only type 1
     * anchors under the definition button; any other type anchors under decode. For example, type
     * 3 would show the display items under the decode button.
     */
    private void showPopupWindow(int type, final Button showview) {

        // Closes any earlier popup first, so mPopupWindow never refers to two open windows.
        dismissPopupWindow();
        View popupWindowDefinitional = LayoutInflater.from(mContext)
                .inflate(R.layout.pop_player_setting, null, false);
        ListView lvSelection = (ListView) popupWindowDefinitional.findViewById(R.id.lvSelection);
        String[] display_array = getContext().getResources().getStringArray(R.array.player_setting_display_items);
        String[] decode_array = null;
        if (type == 2) {
            decode_array = getContext().getResources().getStringArray(R.array.player_setting_decode_items);
        }
        lvSelection.setAdapter(new ArrayAdapter<String>(mContext, R.layout.pop_episode_item, R.id.pop_epi_itemname,
                type == 2 ? decode_array : display_array));

        // The width is a fixed 200 pixels and the height fills the parent; the last argument makes
        // the popup focusable.
        mPopupWindow = new PopupWindow(popupWindowDefinitional,
                200,
                LinearLayout.LayoutParams.MATCH_PARENT,
                true);

        if (type == 1) {
            mPopupWindow.showAsDropDown(btn_land_definition);
        } else {
            mPopupWindow.showAsDropDown(btn_land_decode);
        }

        // Touching the popup closes it and restores the down arrow
        popupWindowDefinitional.setOnTouchListener(new View.OnTouchListener() {
            // Any touch on the popup content closes it and resets the arrow on the button that
            // opened it. Returning false lets the touch carry on to the list.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                }
                Drawable drawableRight = getResources().getDrawable(R.mipmap.player_definition_arrow_down);
                showview.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableRight, null);
                return false;
            }
        });
        lvSelection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }

        });
        // Turns the arrow up while the popup is open; it goes back down when the popup is touched
        // or dismissed.
        Drawable drawableRight = getResources().getDrawable(R.mipmap.player_definition_arrow_up);
        showview.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableRight, null);
    }

    /**
     * Does nothing if no popup is showing. It restores the down arrow only on the definition
     * button, even when the popup came from the decode button.
     */
    public void dismissPopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
            Drawable drawableRight = getResources().getDrawable(R.mipmap.player_definition_arrow_down);
            btn_land_definition.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableRight, null);
        }
    }

    /**
     * Stores the text and shows it on the definition button at once.
     */
    public void setBitrate(String bitrate) {
        mBitrate = bitrate;
        btn_land_definition.setText(mBitrate);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnBackP:
            mControllListener.onBack();
            break;
        case R.id.btn_land_definition:
            // Opens the popup before reporting the tap. The share button has a listener but no
            // case here, so tapping it does nothing.
            showPopupWindow(1, btn_land_definition);
            mControllListener.onClickEvent("");
            break;

        case R.id.btn_land_decode:
            showPopupWindow(2, btn_land_decode);
            mControllListener.onClickEvent("");
            break;
        }
    }

}
