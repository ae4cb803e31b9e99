/*
 * A two-button confirm dialog whose title, message and listener come from the constructor.
 * onCreate inflates exit_dialog, binds both buttons to this class, sets the message, and sets the
 * title only when non-empty. A click reports "OK" with 1 or "CANCEL" with 0 to the listener. After
 * that the dialog dismisses itself.
 */
package com.nornezo.hdnews.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nornezo.hdnews.R;

public class ExitDialog extends Dialog implements
        android.view.View.OnClickListener {

    private String mMessage;
    String mTitle;
    private OnExitListener mListener;
    Button btn_ok, btn_cancel;
    TextView tv_title,tv_content;

    /**
     * Only the five-argument constructor sets mListener; without one, a click only dismisses.
     */
    public ExitDialog(Context context) {
        super(context);
    }

    public ExitDialog(Context context, OnExitListener listener,
                      String title, String msg, int theme) {
        super(context, theme);
        mListener = listener;
        mMessage = msg;
        mTitle = title;
    }

    @Override
    public void onClick(View v) {
        // The button ids come from the exit_dialog layout; any other id skips the listener.
        switch (v.getId()) {
            case R.id.umeng_update_id_ok:
                if (mListener != null) {
                    mListener.onMessage("OK", 1);
                }
                break;

            case R.id.umeng_update_id_cancel:
                if (mListener != null) {
                    mListener.onMessage("CANCEL", 0);
                }
                break;
        }
        // Runs after the listener for every click, so the listener sees the dialog still showing.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.exit_dialog);

        tv_title = (TextView) findViewById(R.id.umeng_update_title);
        tv_content = (TextView) findViewById(R.id.umeng_update_content);
        btn_ok = (Button) findViewById(R.id.umeng_update_id_ok);
        btn_cancel = (Button) findViewById(R.id.umeng_update_id_cancel);

        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        tv_content.setText(mMessage);

        // A null or empty title keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(mTitle)) {
            tv_title.setText(mTitle);
        }

        setCancelable(true);
    }

    public interface OnExitListener {
        void onMessage(String msg, int tag);
    }

}
