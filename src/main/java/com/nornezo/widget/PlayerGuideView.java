package com.nornezo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Landscape guide of the VOD player; the same as the app player's.
 */
public class PlayerGuideView extends com.nornezo.hdnews.components.PlayerGuideView {

    public PlayerGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
