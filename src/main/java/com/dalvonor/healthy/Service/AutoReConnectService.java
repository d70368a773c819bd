/*
 * Keeps trying to reconnect BLE devices in the background through a Timer loop started in
 * onCreate. Each tick schedules the next one a second later. It then stops for that tick unless
 * auto reconnect is enabled, no auto-connect is already running and no scan is in progress. A tick
 * that gets past these checks reloads saved devices from BluetoothDevicesDao and starts a FastBle
 * scan. The scan callback connects either to a device whose name contains T0, T1 or T3, or to a
 * saved device whose MAC matches and which allows auto reconnect; onDestroy cancels the timer and
 * any scan.
 */
package com.dalvonor.healthy.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.utils.ServiceUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AutoReConnectService extends Service {
    private BluetoothUtils bluetoothUtils;
    private SharedPreferencesUtils preferencesUtils;
    /**
     * Saved devices, reloaded on each tick that starts a scan and read by the scan callback;
     * onDestroy sets it to null.
     */
    private ArrayList<MyBluetoothDevice> bluetoothList;
    private String devMac;
    private Timer autoConnectTimer;
    /**
     * Static, so it is shared by every instance of this service and readable from other classes
     * without a reference.
     */
    public static boolean isScanning;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("lihua", "audoReConnectService--->onCreate");
        preferencesUtils = new SharedPreferencesUtils(this);
        autoConnectTimer = new Timer();
        bluetoothUtils = new BluetoothUtils(this);
        // Started here, once per service, so a repeated start adds no second one-second loop.
        tryReConnectDevice(AutoReConnectService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceUtil.createNotificationChannel(AutoReConnectService.this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Description : 当一个服务被停止或不再使用时，系统清除该服务，所以需要在onDestroy里面清除不用的资源占用，否则资源被占用
     */
    @Override
    public void onDestroy() {
        if (autoConnectTimer != null) {
            try {
                autoConnectTimer.cancel();
            } catch (Exception e) {
                Log.e("main", "onDestroy: 取消定时任务出错:" + e.getMessage());
            }
        }
        stopForeground(true);
        bluetoothUtils = null;
        bluetoothList = null;
        try {
            BleManager.getInstance().cancelScan();
        } catch (Exception e) {
            Log.e("main", "onDestroy:退出服务取消扫描出错---" + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void tryReConnectDevice(final Context context) {
        try {
            if (autoConnectTimer == null) {
                autoConnectTimer = new Timer();
            }
            // The next tick is scheduled before any of the early returns below, so the loop keeps
            // its one-second rhythm whether or not this tick scans. Once the Timer is cancelled,
            // schedule throws, the catch at the end logs it and the chain stops.
            autoConnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    tryReConnectDevice(context);
                }
            }, 1000);

            //1.自动重连的设置是open的。
            if (!BluetoothUtils.isIsCanAutoReConnect()) {
                return;
            }
            if (BluetoothUtils.isIsStartAutoConnecting()) {
                return;
            }
            // isScanning is set by a started scan in onScanStarted and cleared in onScanFinished;
            // ticks in between never start a second scan.
            if (isScanning) {
                return;
            }
            // An empty or null list switches onScanning to matching by device name instead of by
            // saved MAC.
            bluetoothList = BluetoothDevicesDao.getAllDevices(context);
            BleManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {
                    isScanning = success;
                    Log.e("main", "onScanStarted: 开始扫描 isScanning = " + success);
                }

                @Override
                public void onScanning(BleDevice bleDevice) {
                    //有曾经被扫描到的设备 -- 代表曾经被配对过的设备// 否则没有配对过
                    if (BluetoothUtils.isIsStartAutoConnecting() || bluetoothList == null || bluetoothList.size() == 0) {
                        // The name match is case-insensitive: a device named "abc-t3" upper-cases
                        // to "ABC-T3" and contains "T3", so it is connected and the scan is
                        // cancelled. Devices with an empty name are skipped.
                        if (!TextUtils.isEmpty(bleDevice.getName()) && (bleDevice.getName().toUpperCase().contains("T1") || bleDevice.getName().toUpperCase().contains("T3")
                                || bleDevice.getName().toUpperCase().contains("T0"))) {
                            bluetoothUtils.connectDevice(context, bleDevice.getMac());
                            BleManager.getInstance().cancelScan();
                        }
                        // Returns for every device in this mode, so the saved-list loop below runs
                        // only when no auto-connect is running and saved devices exist.
                        return;
                    }

                    for (MyBluetoothDevice savedDevice : bluetoothList) {
                        // This lookup does not depend on savedDevice, so a scanned MAC that is
                        // absent from the database ends the whole callback on the first pass.
                        if (BluetoothDevicesDao.findDeviceByDeviceMac(context, bleDevice.getMac()) == null) {
                            return;
                        }
                        if (savedDevice.getDeviceMac().equals(bleDevice.getMac()) && savedDevice.isCanAutoReconnect()) {
                            // A device the user disconnected is not reconnected. Scan is cancelled
                            // before connecting, and the break keeps it to one connect per match.
                            BleManager.getInstance().cancelScan();
                            bluetoothUtils.connectDevice(context, savedDevice.getDeviceMac());
                            Log.i("main", bluetoothUtils + "---context==" + context + "--重新连接--" + bleDevice.getMac() + "--&&&&&--isCanAutoReconnect==" + savedDevice.isCanAutoReconnect());
                            break;
                        }
                    }
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    isScanning = false;
                    Log.e("main", "onScanFinished: 扫描完成 isScanning = false");
                }
            });
        } catch (Exception e) {
            // Any exception in this tick is only logged; the next tick was already scheduled,
            // unless schedule itself was what threw.
            Log.e("main", "tryReConnectDevice: " + e.getMessage());
        }
    }
}
