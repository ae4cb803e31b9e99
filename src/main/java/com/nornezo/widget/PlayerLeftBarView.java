/*
 * Inflates a left-edge player bar holding a single lock button and tracks whether the screen is
 * locked. A tap on the button and a call to setLockScreen both store the flag, swap the button
 * background between the lock and unlock selectors, and then call onLock on the inherited
 * controller listener.
 */
package com.nornezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.nornezo.R;

public class PlayerLeftBarView extends PlayerBaseView implements View.OnClickListener {
    
    
    Button btnLock;
    /**
     * Starts unlocked, so the first tap on the button turns the lock on.
     */
    boolean isLockScreen = false;
    
    public PlayerLeftBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set before initView because inflation reads mContext.
        mContext = context;
        initView();
        initEvent();
    }

    private void initView() {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.view_player_left_bar, this, true);
        btnLock = (Button) convertView.findViewById(R.id.btnLock);
    }

    private void initEvent() {
        btnLock.setOnClickListener(this);
    }

    public boolean getLockScreen() {
        return isLockScreen;
    }

    public void setLockScreen(boolean isLock) {
        isLockScreen = isLock;
        if (isLockScreen)
            btnLock.setBackgroundResource(R.drawable.player_btn_lock_selector);
        else
            btnLock.setBackgroundResource(R.drawable.player_btn_unlock_selector);
        // The listener is notified even when the new value equals the old one, and
        // mControllListener must already be set or this throws.
        mControllListener.onLock();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btnLock:
            // Flips the flag, so two quick taps leave it as it was, but the listener is still
            // called twice.
            isLockScreen = !isLockScreen;
            if (isLockScreen)
                btnLock.setBackgroundResource(R.drawable.player_btn_lock_selector);
            else
                btnLock.setBackgroundResource(R.drawable.player_btn_unlock_selector);
            mControllListener.onLock();
            break;
        }
    }
}
