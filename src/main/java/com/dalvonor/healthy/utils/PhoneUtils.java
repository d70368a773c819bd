/*
 * Reads the screen size in pixels from the resources' display metrics, and the device brand and
 * model from Build. These values are fixed for the device and current configuration.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.os.Build;

public class PhoneUtils {

    /** 屏幕高度（像素） */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** 屏幕宽度（像素） */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 手机品牌 */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /** 手机型号 */
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
