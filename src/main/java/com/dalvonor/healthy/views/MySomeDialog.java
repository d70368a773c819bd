/*
 * Two static factories around AlertDialog. Between calls they keep nothing but a weak handle on
 * the last profile request, which showFinishInfoDialog checks before it builds another.
 */
package com.dalvonor.healthy.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.PersonalCenterActivity;

import java.lang.ref.WeakReference;

/**
 * Small ready-made dialogs: a loading dialog (spinner and text) and the request to complete the
 * user's profile.
 */
public class MySomeDialog {

    /** The profile request last shown, so that several device pages ask only once at a time. */
    private static WeakReference<AlertDialog> finishInfoDialog;

    /**
     * No instances; the class is used only through its static methods.
     */
    private MySomeDialog() {
    }

    /**
     * A dialog with a spinning progress bar and the text. It is not shown: the caller shows and
     * dismisses it.
     */
    public static AlertDialog createLoadingDialog(Context context, String text, boolean cancelable,
                                                  boolean cancelOnTouchOutside) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_loading_dialog, null);
        TextView tvText = view.findViewById(R.id.tv_loading_dialog_text);
        // Null or empty text hides the label, leaving only the spinner.
        if (text == null || text.isEmpty()) {
            tvText.setVisibility(View.GONE);
        } else {
            tvText.setText(text);
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(cancelable)
                .create();
        // Touch-outside cancelling is set on the dialog itself, after create.
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    /**
     * Asks the user to fill in the profile; OK opens PersonalCenterActivity. Nothing happens when
     * the activity is gone or the request is already on screen.
     */
    public static void showFinishInfoDialog(final Activity activity) {
        // A dialog cannot be shown for an activity that is finishing or destroyed, as it has no
        // usable window, so the method returns early.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The reference is weak, so it does not keep the dialog or its activity alive; a cleared
        // reference counts as no request on screen.
        AlertDialog shown = finishInfoDialog == null ? null : finishInfoDialog.get();
        if (shown != null && shown.isShowing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.views_finish_info_title)
                .setMessage(R.string.views_finish_info_msg)
                .setCancelable(true)
                .setNegativeButton(R.string.views_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.views_fill_in_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // The dialog is closed before PersonalCenterActivity is started on top of
                        // this activity.
                        activity.startActivity(new Intent(activity, PersonalCenterActivity.class));
                    }
                })
                .create();
        // Outside touches do not close it, but the back key still does, since it is cancelable.
        dialog.setCanceledOnTouchOutside(false);
        finishInfoDialog = new WeakReference<>(dialog);
        dialog.show();
    }
}
