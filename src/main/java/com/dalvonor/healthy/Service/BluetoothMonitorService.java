/*
 * Started service that carries out one Bluetooth request per start: the "from" extra picks the
 * action and "deviceMac" names the device. The list, main and code-scan requests pause for 200 ms,
 * cancel any FastBle scan and then connect. "search" connects after the pause without cancelling a
 * scan. "deviceListDisConnect" disconnects, and any other value does nothing.
 */
package com.dalvonor.healthy.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.utils.ServiceUtil;

public class BluetoothMonitorService extends Service {
    private String deviceMac;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceUtil.createNotificationChannel(BluetoothMonitorService.this);
        // The system passes a null intent when it restarts the service; nothing is dispatched
        // then.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String from = intent.getStringExtra("from");
        deviceMac = intent.getStringExtra("deviceMac");
        Log.e("lihua", "onStartCommand: deviceMac==" + deviceMac);
        // Null extras become empty strings, so an absent "from" matches no branch.
        if (from == null) {
            from = "";
        }
        if (deviceMac == null) {
            deviceMac = "";
        }
        BluetoothUtils bluetoothUtils = new BluetoothUtils(BluetoothMonitorService.this);
        if ("deviceListConnect".equals(from) || "main".equals(from) || "scanCodeConnect".equals(from)) {
            try {
                // onStartCommand runs on the main thread, so this pause blocks it before
                // connecting.
                Thread.sleep(200);
                BleManager.getInstance().cancelScan();
                bluetoothUtils.connectDevice(BluetoothMonitorService.this, deviceMac);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if ("deviceListDisConnect".equals(from)) {
            BluetoothUtils.disConnectDeviceByMac(deviceMac);
        } else if ("search".equals(from)) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bluetoothUtils.connectDevice(BluetoothMonitorService.this, deviceMac);
        }

        return super.onStartCommand(intent, 3, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }
}
