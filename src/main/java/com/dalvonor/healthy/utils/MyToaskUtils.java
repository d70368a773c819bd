/*
 * Shows short Toasts at the centre or near the top of the screen. The application context is used,
 * so a pending toast does not keep an activity alive. When called off the main thread, the toast
 * is posted to the main Looper and appears after the work already queued there.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public class MyToaskUtils {

    // 顶部 Toast 的下移距离（像素）
    private static final int TOP_OFFSET_Y = 150;

    /** 屏幕中间显示 Toast */
    public static void showCenterToask(Context context, String text) {
        show(context, text, Gravity.CENTER, 0);
    }

    /** 屏幕顶部显示 Toast */
    public static void showTopToask(Context context, String text) {
        // The offset is 150 raw pixels, not dp, so the on-screen distance varies with screen
        // density.
        show(context, text, Gravity.TOP | Gravity.CENTER_HORIZONTAL, TOP_OFFSET_Y);
    }

    private static void show(Context context, final String text, final int gravity, final int yOffset) {
        if (context == null) {
            return;
        }
        // getApplicationContext() can be null for some contexts, so the given context is used as a
        // fallback.
        Context app = context.getApplicationContext();
        final Context con = app != null ? app : context;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(con, text, Toast.LENGTH_SHORT);
                toast.setGravity(gravity, 0, yOffset);
                toast.show();
            }
        };
        // Some callers run on a BLE or timer thread: a Toast needs the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
