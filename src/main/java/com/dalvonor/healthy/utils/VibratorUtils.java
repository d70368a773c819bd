/*
 * Vibrates the device once or by a pattern. From API 26 it uses VibrationEffect, and before that
 * the older vibrate calls. getVibrator returns null when there is no context or no vibrator
 * hardware, and both methods then do nothing. Errors from the service, such as a SecurityException
 * without the VIBRATE permission, are logged and not thrown.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

public class VibratorUtils {

    /**
     * 震动一次
     * @param context
     * @param milliseconds 震动时长
     */
    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = getVibrator(context);
        if (vibrator == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // createOneShot throws IllegalArgumentException for a duration of 0 or less. The
                // catch below logs it.
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(milliseconds);
            }
        } catch (Exception e) {
            Log.e("VibratorUtils", "vibrate: " + e.getMessage());
        }
    }

    /**
     * 按节奏震动
     * @param context
     * @param pattern  {等待, 震动, 等待, 震动, ...}（毫秒）
     * @param isRepeat true:从头反复，直到取消
     */
    public static void vibrateArraySetting(Context context, long[] pattern, boolean isRepeat) {
        Vibrator vibrator = getVibrator(context);
        if (vibrator == null || pattern == null || pattern.length == 0) {
            return;
        }
        // Index 0 loops the whole pattern from the start, and -1 plays it once. A looping pattern
        // keeps running until Vibrator.cancel() is called elsewhere.
        int repeat = isRepeat ? 0 : -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The pattern starts with a wait. For example, {0, 500, 200, 500} buzzes at once
                // for 500 ms, pauses 200 ms, then buzzes 500 ms.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
            } else {
                vibrator.vibrate(pattern, repeat);
            }
        } catch (Exception e) {
            Log.e("VibratorUtils", "vibrateArraySetting: " + e.getMessage());
        }
    }

    private static Vibrator getVibrator(Context context) {
        if (context == null) {
            return null;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return null;
        }
        return vibrator;
    }
}
