/*
 * A single-message info dialog with an optional title, built from message_tip_dialog in onCreate
 * and left cancelable. The message is always written to the content view, even when null.
 */
package com.nornezo.hdnews.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.nornezo.hdnews.R;

public class MessageTipDialog extends Dialog{

    private String mMessage;
    String mTitle;
    TextView tv_title,tv_content;

    public MessageTipDialog(Context context) {
        super(context);
    }

    public MessageTipDialog(Context context, String msg,int theme) {
        super(context,theme);
        mMessage = msg;
    }


    public MessageTipDialog(Context context, String msg,String title,int theme) {
        super(context,theme);
        mMessage = msg;
        mTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.message_tip_dialog);
        tv_title = (TextView) findViewById(R.id.umeng_update_id_title);
        tv_content = (TextView)findViewById(R.id.umeng_update_content);
        tv_content.setText(mMessage);

        // A null or empty title, as with the two shorter constructors, keeps the layout's own
        // title text.
        if(!TextUtils.isEmpty(mTitle)){
            tv_title.setText(mTitle);
        }

        setCancelable(true);
    }
}
