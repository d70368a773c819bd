/*
 * Downloads an APK from the "url" extra and offers to install it. InitThread first reads the size
 * with a GET, preallocates the target file and posts MSG_INIT. The main-thread Handler then starts
 * DownloadThread and shows a progress notification. DownloadThread streams a ranged request into
 * the file, refreshing the notification about once a second, and posts DOWNLOAD_SUCCESS or
 * NET_ERROR. On success, or when the notification is tapped, installApk opens the system
 * installer, but only if the APK's package name and signatures match the installed app.
 */
package com.dalvonor.healthy.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DownloadApkService extends Service {

    private NotificationManager notificationManager;
    private Notification notification;//定义通知的样式
    private String url;
    public static final String TAG = "download";
    private static final int MSG_INIT = 0;
    private static final int URL_ERROR = 1;
    private static final int NET_ERROR = 2;
    private static final int DOWNLOAD_SUCCESS = 3;
    /**
     * Files go under the external storage root's downloads folder; InitThread creates that folder
     * with mkdir if it is missing.
     */
    public final static String DOWNLOAD_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/downloads/";
    private int length;
    private NotificationCompat.Builder builder;
    private RemoteViews contentView;
    private MyBroadcastReceiver receiver;
    private String fileName;

    {
        //获取apk名称
        fileName = "dalvonor.apk";
    }

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the service, the
     * main thread, and both worker threads post their results to it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    // obj is the Integer boxed by InitThread; only positive lengths are ever
                    // posted, which keeps updateNotification from dividing by zero.
                    length = (int) msg.obj;
                    DownloadThread downloadThread = new DownloadThread(url, length);
                    downloadThread.start();
                    createNotification();
                    break;
                case URL_ERROR:
                    MyToaskUtils.showCenterToask(DownloadApkService.this, getString(R.string.url_error));
                    break;
                case NET_ERROR:
                    MyToaskUtils.showCenterToask(DownloadApkService.this, getString(R.string.connection_failed_please_check_network_settings));
                    break;
                case DOWNLOAD_SUCCESS:
                    // Sets the bar to 100% and its text to the completion string before installApk
                    // checks the file.
                    updateNotification(100, 100);
                    installApk(DownloadApkService.this, new File(DOWNLOAD_PATH, fileName));
                    MyToaskUtils.showCenterToask(DownloadApkService.this, getString(R.string.download_completion));
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        register();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceUtil.createNotificationChannel(DownloadApkService.this);
        // A null intent starts no download.
        if (intent != null) {
            url = intent.getStringExtra("url");
            // InitThread only measures and preallocates the file; the transfer itself begins when
            // MSG_INIT comes back to the handler.
            if (url != null && !TextUtils.isEmpty(url)) {
                new InitThread(url).start();
            } else {
                mHandler.sendEmptyMessage(URL_ERROR);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        stopForeground(true);
    }

    class InitThread extends Thread {

        String url = "";

        public InitThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            HttpURLConnection con = null;
            RandomAccessFile raf = null;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(3000);
                con.setRequestMethod("GET");

                int len = -1;
                // If the reply is not 200, or Content-Length is missing (-1) or zero, nothing is
                // posted, so no toast appears and no download starts.
                if (con.getResponseCode() == 200) {
                    len = con.getContentLength();
                }
                if (len > 0) {

                    File dir = new File(DOWNLOAD_PATH);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    File file = new File(dir, fileName);
                    // "rwd" mode writes content changes through to storage. setLength preallocates
                    // the full size, for example 5,242,880 bytes for a 5 MB APK, and
                    // DownloadThread then overwrites that from offset 0.
                    raf = new RandomAccessFile(file, "rwd");
                    raf.setLength(len);
                    mHandler.obtainMessage(MSG_INIT, len).sendToTarget();
                }
            } catch (Exception e) {
                // Any failure here, from a malformed URL to an I/O error, is reported as a URL
                // error.
                mHandler.sendEmptyMessage(URL_ERROR);
                e.printStackTrace();
            } finally {
                try {
                    con.disconnect();
                    raf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    class DownloadThread extends Thread {

        String url;
        int length;

        public DownloadThread(String url, int length) {
            this.url = url;
            this.length = length;
        }

        @Override
        public void run() {
            InputStream in = null;
            RandomAccessFile raf = null;
            HttpURLConnection con = null;
            try {
                URL u = new URL(url);
                con = (HttpURLConnection) u.openConnection();
                con.setConnectTimeout(3000);
                con.setRequestMethod("GET");
                // Requests the file from byte 0; only a 206 Partial Content reply is streamed
                // below, while a plain 200 or any other status posts NET_ERROR.
                con.setRequestProperty("Range", "bytes=0-" + length);

                File file = new File(DOWNLOAD_PATH, fileName);
                raf = new RandomAccessFile(file, "rwd");
                raf.seek(0);
                if (con.getResponseCode() == 206) {
                    in = con.getInputStream();
                    int len = -1;
                    byte[] buff = new byte[1024 * 4];

                    long progress = 0;
                    long time = System.currentTimeMillis();
                    // Reads up to 4 KB at a time and writes each chunk at the file's running
                    // offset; progress counts the bytes written so far.
                    while ((len = in.read(buff)) != -1) {
                        raf.write(buff, 0, len);
                        progress += len;
                        long curTime = System.currentTimeMillis();
                        // Refreshes the notification only after more than a second has passed. For
                        // example, 1,000,000 of 4,000,000 bytes at that point shows 25%.
                        if (curTime - time > 1000) {//每隔一秒刷新一次
                            time = curTime;
                            updateNotification(progress, length);
                        }
                    }
                    // Sent when the stream ends, whatever progress reached; the handler then
                    // forces the bar to 100%.
                    mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(NET_ERROR);
                }

            } catch (Exception e) {
                // A stream failure shows the same network toast as a refused range request.
                e.printStackTrace();
                mHandler.sendEmptyMessage(NET_ERROR);
            } finally {
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                    if (raf != null) {
                        raf.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called from the handler after DownloadThread starts. Tapping the notification sends the
     * install broadcast handled by MyBroadcastReceiver, and uptimeMillis serves as the
     * PendingIntent request code. Notification id 123 is shared with updateNotification, so each
     * update replaces this notification.
     */
    public void createNotification() {
        Intent intent = new Intent();
        intent.setAction("com.dalvonor.healthy.InstallApkBrocast");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(DownloadApkService.this, (int) SystemClock.uptimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.take_attention);
        builder.setContentTitle(fileName);
        builder.setContentText("0%");
        notificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        builder.setProgress(100, 0, false);
        builder.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= 26) {
            // 当API>=26（8.0）的时候，弹出通知可能不会正常显示，因为26以上的通知需要添加channelId
            String channelId = "123";
            /**
             * 这里的 IMPORTANCE_LOW 就是对通知的重要性程度的设置，有五个常量。
             IMPORTANCE_NONE：关闭通知
             IMPORTANCE_MIN：开启通知，不会弹出，但没有提示音，状态栏中无显示
             IMPORTANCE_LOW：开启通知，不会弹出，不发出提示音，状态栏中显示
             IMPORTANCE_DEFAULT：开启通知，不会弹出，发出提示音，状态栏中显示
             IMPORTANCE_HIGH：开启通知，会弹出，发出提示音，状态栏中显示
             */
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "channel", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = builder.setChannelId(channelId).build();
        } else {
            notification = builder.build();
        }
        notificationManager.notify(123, notification);

    }

    private void updateNotification(long currentLength, long totalLength) {
        // Multiplies before dividing, in long, so large sizes do not overflow and the result is
        // floored: 4,096 of 20,000 bytes gives 409,600 / 20,000 = 20. totalLength is never zero,
        // because MSG_INIT only carries positive lengths.
        int percent = (int) ((currentLength * 100) / totalLength);
         builder.setProgress(100, percent, false);
        // Exactly 100 shows the completion text instead of a percentage; the handler's final call
        // with (100, 100) always lands here.
        if(percent==100){
            builder.setContentText(getString(R.string.download_completion));
        }else{
            builder.setContentText(getString(R.string.download)+" "+percent + "%");
        }
        // Called on DownloadThread during the transfer and on the main thread at the end, reusing
        // the builder that createNotification set up.
        notificationManager.notify(123, builder.build());
    }

    /**
     * Called from the handler on success and from the receiver on a notification tap; a file that
     * fails the package and signature check is not opened.
     */
    public static void installApk(Context context, File apkFile) {
        if (!matchesInstalledPackage(context, apkFile)) {
            Log.e(TAG, "installApk: package or signature does not match the installed app");
            return;
        }
        Intent intent = new Intent();
        Uri uri = Uri.fromFile(apkFile);

        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".myprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // NEW_TASK is required because the activity is started from a service context rather than
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Returns true only when the archive parses, has signatures, declares this app's package name
     * and has the same signer set as the installed app; any exception counts as a mismatch.
     */
    private static boolean matchesInstalledPackage(Context context, File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Sets make the comparison ignore order and duplicates: [A, B] against [B, A] is
            // equal, while [A] against [A, B] is not.
            Set<Signature> archiveSignatures = new HashSet<>(Arrays.asList(archive.signatures));
            Set<Signature> installedSignatures = new HashSet<>(Arrays.asList(installed.signatures));
            return archiveSignatures.equals(installedSignatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 注册广播到系统
     */
    private void register() {
        receiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalvonor.healthy.InstallApkBrocast");
        // Registered in onCreate and unregistered in onDestroy, so taps on the notification reach
        // this service while it runs.
        registerReceiver(receiver, intentFilter);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("main", "onReceive: action==" + intent.getAction());
            // Re-runs installApk on the downloaded file, so each tap on the notification offers
            // installation again.
            if ("com.dalvonor.healthy.InstallApkBrocast".equals(intent.getAction())) {
                installApk(DownloadApkService.this, new File(DOWNLOAD_PATH, fileName));
            }
        }
    }
}
