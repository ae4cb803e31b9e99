package com.nornezo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Shared state for the VOD player overlay views; the same as the app player's.
 */
public abstract class PlayerBaseView extends com.nornezo.hdnews.components.PlayerBaseView {

    public PlayerBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
