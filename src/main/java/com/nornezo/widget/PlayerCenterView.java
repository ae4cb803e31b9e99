package com.nornezo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Loading, logo and volume/brightness view of the VOD player; the same as the app player's.
 */
public class PlayerCenterView extends com.nornezo.hdnews.components.PlayerCenterView {

    public PlayerCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
