/*
 * Builds the dialog's whole layout in the constructor: a vertical column with an image, a text and
 * a row of two buttons of equal width. The image and both buttons start hidden, and the chained
 * setters fill them in and show them. Both buttons report clicks to this dialog's onClick, which
 * calls the listener stored for that button. onClick does not dismiss the dialog, so a listener
 * has to close it itself if needed.
 */
package com.nornezo.common.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog with an image, a text and a positive and a negative button. The views are built in code.
 */
public class ColorDialog extends Dialog implements View.OnClickListener {

    private ImageView mImageView;
    private TextView mTextView;
    private Button mPositiveBtn, mNegativeBtn;
    private OnPositiveListener mPositiveListener;
    private OnNegativeListener mNegativeListener;

    public ColorDialog(Context context) {
        super(context);
        // Must run before setContentView, since window features can't be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16dp in pixels, e.g. 32 at density 2.0; used for the outer padding and the text's top
        // and bottom padding.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        mImageView = new ImageView(context);
        // Lets the image view keep the drawable's aspect ratio when it is scaled to fit.
        mImageView.setAdjustViewBounds(true);
        mImageView.setVisibility(View.GONE);
        root.addView(mImageView);

        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setPadding(0, pad, 0, pad);
        root.addView(mTextView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        mNegativeBtn = new Button(context);
        mPositiveBtn = new Button(context);
        // Each button stays hidden until its setter gives it a label, so calling only one setter
        // shows one button.
        mNegativeBtn.setVisibility(View.GONE);
        mPositiveBtn.setVisibility(View.GONE);
        mNegativeBtn.setOnClickListener(this);
        mPositiveBtn.setOnClickListener(this);
        // Width 0 with weight 1 splits the row between the visible buttons; a GONE button takes no
        // share, so a single button fills the row.
        buttons.addView(mNegativeBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(mPositiveBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /**
     * With animation off the dialog opens and closes without the window animation.
     */
    public ColorDialog setAnimationEnable(boolean enable) {
        // 0 means no animation resource, so the window appears and disappears at once.
        getWindow().setWindowAnimations(enable ? android.R.style.Animation_Dialog : 0);
        return this;
    }

    public ColorDialog setContentText(CharSequence text) {
        mTextView.setText(text);
        return this;
    }

    public ColorDialog setContentImage(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
        // A null drawable hides the image again, so the text moves to the top.
        mImageView.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public ColorDialog setPositiveListener(CharSequence text, OnPositiveListener l) {
        mPositiveBtn.setText(text);
        mPositiveBtn.setVisibility(View.VISIBLE);
        // A null listener leaves the button visible, but clicking it then does nothing.
        mPositiveListener = l;
        return this;
    }

    public ColorDialog setNegativeListener(CharSequence text, OnNegativeListener l) {
        mNegativeBtn.setText(text);
        mNegativeBtn.setVisibility(View.VISIBLE);
        mNegativeListener = l;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Compares by identity, because both buttons share this one listener.
        if (v == mPositiveBtn) {
            if (mPositiveListener != null) {
                mPositiveListener.onClick(this);
            }
        } else if (v == mNegativeBtn) {
            if (mNegativeListener != null) {
                mNegativeListener.onClick(this);
            }
        }
    }

    public interface OnPositiveListener {
        void onClick(ColorDialog dialog);
    }

    public interface OnNegativeListener {
        void onClick(ColorDialog dialog);
    }
}
