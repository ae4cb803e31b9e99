/*
 * Left-side bar with a single lock button. isLockScreen holds the state, the button background
 * reflects it, and every change, whether from a tap or from setLockScreen, calls
 * mControllListener.onLock so the host can read getLockScreen.
 */
package com.nornezo.hdnews.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.nornezo.hdnews.R;

/**
 * 播放界面,控制视图(左侧)
 *
 */
public class PlayerLeftBarView extends PlayerBaseView implements View.OnClickListener {
    Button btnLock;
    boolean isLockScreen = false;

    public PlayerLeftBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        initView();
        initEvent();
    }

    private void initView() {
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        View convertView = mInflater.inflate(R.layout.view_player_left_bar, this, true);
        btnLock = (Button)convertView.findViewById(R.id.btnLock);
    }

    private void initEvent() {
        btnLock.setOnClickListener(this);
    }

    public boolean getLockScreen(){
        return isLockScreen;
    }


    /**
     * The listener is notified even when the value does not change. mControllListener is used
     * without a null check, so it must be set before this call.
     */
    public void setLockScreen(boolean lockScreen){
        isLockScreen = lockScreen;
        if(isLockScreen){
            btnLock.setBackgroundResource(R.drawable.player_btn_lock_selector);
        }else{
            btnLock.setBackgroundResource(R.drawable.player_btn_unlock_selector);
        }
        // 通知主ui锁屏状态变化
        mControllListener.onLock();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLock:

                // Each tap flips the state, then the background and the listener follow.
                isLockScreen = !isLockScreen;
                if(isLockScreen){
                    btnLock.setBackgroundResource(R.drawable.player_btn_lock_selector);
                }else{
                    btnLock.setBackgroundResource(R.drawable.player_btn_unlock_selector);
                }
                // 通知主ui锁屏状态变化
                mControllListener.onLock();
                break;

            default:
                break;
        }
    }
}
