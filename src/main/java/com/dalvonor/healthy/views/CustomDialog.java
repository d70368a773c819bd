/*
 * Builds a one-button message dialog from values gathered by the nested Builder. create inflates
 * the layout, then fills or hides each text line. It labels the button and wires its click, and
 * finally sets the view as the dialog's content. Setters may be called in any order before create;
 * values set afterwards do not reach a dialog already created.
 */
package com.dalvonor.healthy.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalvonor.healthy.R;

/**
 * A small message dialog: two lines of text and one button. Built with {@link Builder}; the
 * button calls the given listener with {@link DialogInterface#BUTTON_POSITIVE}, or just closes
 * the dialog when no listener was given.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {

        private final Context context;
        private String message1;
        private String message2;
        private String buttonText;
        private DialogInterface.OnClickListener buttonListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** The first, main line. */
        public Builder setMessage1(String message1) {
            this.message1 = message1;
            return this;
        }

        /** The second, smaller line; hidden when empty. */
        public Builder setMessage2(String message2) {
            this.message2 = message2;
            return this;
        }

        /** The button's text and what it does. */
        public Builder setTvBtnOkClick(String text, DialogInterface.OnClickListener listener) {
            this.buttonText = text;
            this.buttonListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context, R.style.MyDialog);
            // Window features must be requested before setContentView further down, or Android
            // rejects them.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(context).inflate(R.layout.view_custom_dialog, null);
            TextView tvMessage1 = view.findViewById(R.id.tv_custom_dialog_message1);
            TextView tvMessage2 = view.findViewById(R.id.tv_custom_dialog_message2);
            TextView tvBtnOk = view.findViewById(R.id.tv_custom_dialog_ok);

            setTextOrHide(tvMessage1, message1);
            setTextOrHide(tvMessage2, message2);
            // Null or empty button text falls back to the R.string.ok resource.
            if (buttonText != null && !buttonText.isEmpty()) {
                tvBtnOk.setText(buttonText);
            } else {
                tvBtnOk.setText(R.string.ok);
            }
            tvBtnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a listener the dialog stays open unless the listener dismisses it; the
                    // dialog is passed in so that it can.
                    if (buttonListener != null) {
                        buttonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            dialog.setContentView(view);
            return dialog;
        }

        private static void setTextOrHide(TextView textView, String text) {
            // Empty counts like null, so setMessage1("") hides the main line as well.
            if (text == null || text.isEmpty()) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            }
        }
    }
}
