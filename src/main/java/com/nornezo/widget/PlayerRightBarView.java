/*
 * Inflates a right-edge player bar with episodes, download and favourite buttons. The inherited
 * favourite and download flags are mirrored into the button labels, and the bar is forced hidden
 * while the live flag is set. Taps are forwarded to the inherited controller listener.
 */
package com.nornezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.nornezo.R;

public class PlayerRightBarView extends PlayerBaseView implements View.OnClickListener {

    Button btnRightEpisodes;
    Button btnRightDown;
    Button btnRightFav;

    View viewTop;
    View viewBottom;

    public PlayerRightBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
        initEvent();
    }

    /**
     * Resets only the inherited flags; the button labels keep their old text until setFaved or
     * setDownloaded is called again.
     */
    public void cleanData() {
        isFavored = false;
        isDownloaded = false;
    }

    private void initView() {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.view_player_right_bar, this, true);
        btnRightEpisodes = (Button) convertView.findViewById(R.id.btnRightEpisodes);
        viewTop = convertView.findViewById(R.id.viewTop);
        btnRightDown = (Button) convertView.findViewById(R.id.btnRightDown);
        viewBottom = convertView.findViewById(R.id.viewBottom);
        btnRightFav = (Button) convertView.findViewById(R.id.btnRightFav);
    }

    private void initEvent() {
        btnRightEpisodes.setOnClickListener(this);
        btnRightDown.setOnClickListener(this);
        btnRightFav.setOnClickListener(this);

    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
    }

    @Override
    public void setVisibility(int visibility) {
        // When isLive is set, every visibility request, including VISIBLE, becomes GONE, so the
        // bar cannot be shown during live playback.
        if(!isLive){
        	super.setVisibility(visibility);
        } else {
        	super.setVisibility(View.GONE);
        }
    }

    @Override
    public void setIsLive(boolean isLive) {
        super.setIsLive(isLive);
        // Passing false does not make the bar visible again; a caller must call setVisibility
        // afterwards.
        if (isLive) {
            setVisibility(View.GONE);
        }
    }

    public void setVarietySelectedId(String id) {
    	
    }

    @Override
    public void setFaved(boolean isfaved) {
        super.setFaved(isfaved);
        setFavButton(isfaved);
    }

    @Override
    public void setDownloaded(boolean isDownloaded) {
        super.setDownloaded(isDownloaded);
        setDownButton(isDownloaded);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnRightEpisodes:
            break;
        case R.id.btnRightDown:
            break;
        case R.id.btnRightFav:
            // Only the favourite button has its own action; the episodes and download cases fall
            // through to the shared event below.
            mControllListener.onFav();
            break;
        }
        // Runs after every tap, whichever button was pressed, with an empty string.
        mControllListener.onClickEvent("");
    }

    private boolean hasSeries() {
        return false;
    }

    private void setDownButton(boolean downed) {
        // Because hasSeries returns false, a true value shows the downloaded label, and false
        // shows the plain download label.
        if (downed) {
            if (hasSeries()) {
                btnRightDown.setText("下载");
                btnRightDown.setTextColor(getResources().getColor(R.color.player_text_off));
            } else {
                btnRightDown.setText("已下载");
            }
        } else {
            btnRightDown.setText("下载");
        }
    }

    /**
     * The label follows the flag passed in, not the stored field, so it matches whatever value
     * setFaved was just given.
     */
    private void setFavButton(boolean faved) {
        if (faved) {
            btnRightFav.setText("已收藏");
        } else {
            btnRightFav.setText("收藏");
        }
    }

}
