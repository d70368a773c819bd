package com.dalvonor.healthy.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvonor.healthy.R;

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
    public static Dialog showWarnHeightTempDialog(Context context, String title, Handler soundHandler) {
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

    private static Dialog createWarnDialog(final Context context, String title, final Handler soundHandler,
                                           final boolean isHigh) {
        final Dialog dialog = createNoticeDialog(context);
        ((TextView) dialog.findViewById(R.id.dialog_utils_title)).setText(title);
        final TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_utils_msg);
        Button btnOk = (Button) dialog.findViewById(R.id.dialog_utils_ok);
        // The thresholds may change between shows: the text is refreshed on each show.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                SharedPreferencesUtils preferencesUtils = new SharedPreferencesUtils(context);
                String unit = preferencesUtils.getTemperatureUnit();
                if (isHigh) {
                    tvMsg.setText(context.getString(R.string.utils_warn_high_msg,
                            preferencesUtils.getHeightWarnTemp() + unit));
                } else {
                    tvMsg.setText(context.getString(R.string.utils_warn_low_msg,
                            preferencesUtils.getLowWarnTemp() + unit));
                }
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    private static void stopSound(Handler soundHandler) {
        if (soundHandler != null) {
            soundHandler.sendEmptyMessage(STOP_SOUND);
        }
    }

    /** 标题 + 文字 + 确定按钮的弹窗 */
    private static Dialog createNoticeDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_utils_notice);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
