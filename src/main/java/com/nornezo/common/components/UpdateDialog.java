/*
 * Builds an AlertDialog through the nested Builder. The Builder stores a title, a message and up
 * to two button labels with their listeners, and create applies them to a new dialog. The
 * constructor is protected, so code outside the package gets an instance from Builder.create.
 */
package com.nornezo.common.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Update prompt: title, message, and an upgrade and a later button.
 */
public class UpdateDialog extends AlertDialog {

    protected UpdateDialog(Context context) {
        super(context);
    }

    /**
     * The setters only store values and touch no dialog, so they can be called in any order before
     * create.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog from the current values; a null title or message is passed
         * on unchanged.
         */
        public Dialog create() {
            UpdateDialog dialog = new UpdateDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            // A button is added only when its label was set; a null listener still adds the
            // button.
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            return dialog;
        }
    }
}
