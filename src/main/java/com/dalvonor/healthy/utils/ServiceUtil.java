/*
 * Starts, foregrounds and stops background services across Android versions. On Android 8.0 and
 * later startService uses startForegroundService, and the started service must then call
 * startForeground soon after. createNotificationChannel, called from within the service, meets
 * that rule by creating a low-importance channel and a blank notification. stopService stops the
 * service only if a running service with the given class name is found.
 */
package com.dalvonor.healthy.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class ServiceUtil {
    /**
     * 启动后台服务
     * @param con
     * @param intent
     */
    public static void startService(Context con,Intent intent){
        // Below API 26 a plain start is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            con.startForegroundService(intent);

        } else {
            con.startService(intent);
        }
    }

    /**
     * 判断当前系统的版本是否高于或8.0，使用伪前台服务（8.0源级）。
     * @param service
     */
    public static void createNotificationChannel(Service service) {
        Log.e("main","Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT + "---Build.VERSION_CODES.O = " + Build.VERSION_CODES.O);
        // Channels exist only from API 26; on older versions the service stays in the background
        // and this returns at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String CHANNEL_ONE_ID = "DalvoNor_app_1";
        String CHANNEL_ONE_NAME = "DalvoNor_1";
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager)
                service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists does not fail, so this can run on every
        // service start.
        manager.createNotificationChannel(notificationChannel);
        Notification notification = new Notification.Builder(service)
                .setContentTitle("")
                .setContentText("")
                .setChannelId(CHANNEL_ONE_ID)
                .build();
        // startForeground needs a non-zero ID; 1 identifies this notification.
        service.startForeground(1 , notification);
    }

    /**
     * 关闭Service
     * @param con
     * @param serviceClassName　service完整名称
     * @param service
     */
    public static void stopService(Context con,String serviceClassName,Service service){
        ActivityManager activityManager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry the system will return.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo runningServiceInfo : services){
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                // The stop intent targets the class of the service argument; serviceClassName only
                // decides whether a stop is sent, and each matching entry sends it again.
                con.stopService(new Intent(con, service.getClass()));
            }
        }
    }

}
