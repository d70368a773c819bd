/*
 * Reports whether the active network is connected. A null context or a missing ConnectivityManager
 * counts as no network. A missing permission counts as available, so the request goes ahead and
 * its own error shows up instead.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetManagerUtils {

    /**
     * 判断网络是否可用
     * @param context
     * @return true:有已连接的网络
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A connected network does not prove the server can be reached. That only shows when
            // the request itself succeeds or fails.
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // No ACCESS_NETWORK_STATE: cannot tell, let the request try.
            Log.e("NetManagerUtils", "isNetworkAvailable: " + e.getMessage());
            return true;
        }
    }
}
