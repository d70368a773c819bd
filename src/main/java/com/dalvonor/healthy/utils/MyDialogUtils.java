/*
 * Builds alarm and reminder dialogs and an editor for the guardian phone number. The high and low
 * warnings share the layout from createNoticeDialog. Each time they are shown, they read the
 * threshold and unit from SharedPreferencesUtils. However the user closes them, they post what 0
 * to the caller's sound handler. The phone dialog sends the number to the server through
 * GeneralHttpConnector, using a HandlerHttpCallBack bound to a main-thread Handler. Only after the
 * server replies "UpdateSuccess" is the number stored locally and broadcast. Every dialog is
 * returned before it is shown.
 */
package com.dalvonor.healthy.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.https.HandlerHttpCallBack;

import okhttp3.FormBody;

/**
 * 报警与提醒弹窗。返回的 Dialog 尚未显示，由调用者 show()。
 */
public class MyDialogUtils {

    // soundHandler 收到 0 时停止报警音
    private static final int STOP_SOUND = 0;

    /**
     * 高温报警弹窗
     * @param title        标题（设备名）
     * @param soundHandler 关闭时收到 what 0
     */
    public static Dialog showWarnHighTempDialog(Context context, String title, Handler soundHandler) {
        return createWarnDialog(context, title, soundHandler, true);
    }

    /**
     * 低温报警弹窗
     * @param title        标题（设备名）
     * @param soundHandler 关闭时收到 what 0
     */
    public static Dialog showWarnLowTempDialog(Context context, String title, Handler soundHandler) {
        return createWarnDialog(context, title, soundHandler, false);
    }

    /**
     * 提醒关闭体温计的弹窗
     */
    public static Dialog showRemindShutdownDialog(Context context) {
        // Reuses the notice layout with fixed title and message strings. It has no sound handler,
        // so the OK button only dismisses the dialog.
        final Dialog dialog = createNoticeDialog(context);
        ((TextView) dialog.findViewById(R.id.dialog_utils_title)).setText(R.string.utils_shutdown_title);
        ((TextView) dialog.findViewById(R.id.dialog_utils_msg)).setText(R.string.utils_shutdown_msg);
        dialog.findViewById(R.id.dialog_utils_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * 网格员（监护人）电话弹窗：保存或删除，发给服务器后存到本地并广播 SetGridBrocast / DelGridBrocast
     */
    public static Dialog showGridPhoneDialog(final Context context) {
        // The input field is built in code rather than from a layout. It is prefilled with the
        // stored number, so saving without changes sends the same number again.
        final EditText etPhone = new EditText(context);
        etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        etPhone.setText(new SharedPreferencesUtils(context).getGridPhone());
        return new AlertDialog.Builder(context)
                .setTitle(R.string.label_guardian_phone)
                .setView(etPhone)
                .setPositiveButton(R.string.label_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = etPhone.getText().toString().trim();
                        // An invalid number only shows a toast. An AlertDialog button still closes
                        // the dialog after its click, so the user has to open it again.
                        if (!MyTextUtils.isPhoneNumber(phone)) {
                            MyToaskUtils.showCenterToask(context, context.getString(R.string.phone_number_input_error_please_check));
                            return;
                        }
                        updGridPhone(context, phone);
                    }
                })
                .setNegativeButton(R.string.utils_grid_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty number asks the server to delete the guardian phone. There is
                        // no confirmation step.
                        updGridPhone(context, "");
                    }
                })
                .create();
    }

    /** userCtrl/updGridPhoneApp.do; an empty phone deletes it. */
    private static void updGridPhone(final Context context, final String phone) {
        final SharedPreferencesUtils preferencesUtils = new SharedPreferencesUtils(context);
        // The callback arrives on OkHttp's thread, but this Handler uses the main Looper.
        // handleMessage therefore runs on the UI thread, where the toasts and broadcasts are made.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 1 and 2 are the resultWhat and failureWhat passed at the send below. A result
                // other than "UpdateSuccess" is treated as a failure, and its text is shown after
                // the failure message, for example "HTTP 500".
                if (msg.what == 1 && "UpdateSuccess".equals(msg.obj)) {
                    // The local value changes only after the server confirms, so a failed request
                    // leaves the old number in place.
                    preferencesUtils.setGridPhone(phone);
                    if (phone.isEmpty()) {
                        BroadcastUtil.sendBroadcast(context, "DelGridBrocast");
                    } else {
                        // The empty second key makes BroadcastUtil skip the second extra.
                        // Receivers read the number from "grid".
                        BroadcastUtil.sendBroadcastPutValue(context, "SetGridBrocast", "grid", phone, "", "");
                    }
                } else {
                    MyToaskUtils.showCenterToask(context, context.getString(R.string.utils_grid_failed) + msg.obj);
                }
            }
        };
        FormBody body = new FormBody.Builder()
                .add("userId", preferencesUtils.getUserId())
                .add("gridPhone", phone)
                .build();
        // The reply arrives later, possibly after the dialog has closed. Until then, the handler
        // keeps a reference to the context.
        GeneralHttpConnector.sendGeneralRequestBody(context, "userCtrl/updGridPhoneApp.do", body,
                new HandlerHttpCallBack(handler, 1, 2));
    }

    /**
     * isHigh chooses both the message string and which threshold is read.
     */
    private static Dialog createWarnDialog(final Context context, String title, final Handler soundHandler,
                                           final boolean isHigh) {
        final Dialog dialog = createNoticeDialog(context);
        ((TextView) dialog.findViewById(R.id.dialog_utils_title)).setText(title);
        final TextView tvMsg = dialog.findViewById(R.id.dialog_utils_msg);
        Button btnOk = dialog.findViewById(R.id.dialog_utils_ok);
        // The thresholds may change between shows: the text is refreshed on each show.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Preferences are read on every show, so a threshold changed after the dialog was
                // built still shows correctly. The threshold value is joined directly to the unit
                // text.
                SharedPreferencesUtils preferencesUtils = new SharedPreferencesUtils(context);
                String unit = preferencesUtils.getTemperatureUnit();
                if (isHigh) {
                    tvMsg.setText(context.getString(R.string.utils_warn_high_msg,
                            preferencesUtils.getHighWarnTemp() + unit));
                } else {
                    tvMsg.setText(context.getString(R.string.utils_warn_low_msg,
                            preferencesUtils.getLowWarnTemp() + unit));
                }
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() does not call the OnCancelListener, so the sound is stopped here
                // explicitly. The back key goes through cancel() instead, which triggers onCancel.
                // Either way, each close sends one stop message.
                dialog.dismiss();
                stopSound(soundHandler);
            }
        });
        // Back key closes it too, and stops the sound the same way.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                stopSound(soundHandler);
            }
        });
        return dialog;
    }

    /**
     * A null handler means the caller has no sound to stop, so nothing is sent.
     */
    private static void stopSound(Handler soundHandler) {
        if (soundHandler != null) {
            soundHandler.sendEmptyMessage(STOP_SOUND);
        }
    }

    /** 标题 + 文字 + 确定按钮的弹窗 */
    private static Dialog createNoticeDialog(Context context) {
        Dialog dialog = new Dialog(context);
        // Must come before setContentView, because window features can only be requested before
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_utils_notice);
        // Touches outside do not close the dialog, so an alarm cannot be dismissed by accident.
        // The back key still cancels it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
