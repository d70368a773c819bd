/*
 * Sends broadcasts that only this app's own receivers get, by setting the Intent's package to the
 * app's package name. The second method adds up to two String extras, skipping any pair whose key
 * is null or empty. MyDialogUtils uses it with an empty second key to send a single value.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class BroadcastUtil {

    /**
     * 发送广播（只发给本应用）
     * @param context
     * @param action
     */
    public static void sendBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        // Receivers are registered NOT_EXPORTED: the intent names the app's package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * 发送带两个值的广播；key 为空时不添加该值
     */
    public static void sendBroadcastPutValue(Context context, String action, String key1, String value1,
                                           String key2, String value2) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        // When a key is empty its value is dropped too. A null value with a non-empty key is still
        // added.
        if (!TextUtils.isEmpty(key1)) {
            intent.putExtra(key1, value1);
        }
        if (!TextUtils.isEmpty(key2)) {
            intent.putExtra(key2, value2);
        }
        context.sendBroadcast(intent);
    }
}
