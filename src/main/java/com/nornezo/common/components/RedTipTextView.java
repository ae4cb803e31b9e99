/*
 * A plain TextView subclass that has only the constructor layout inflation calls.
 */
package com.nornezo.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RedTipTextView extends TextView {

    public RedTipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
