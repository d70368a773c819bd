// Small stand-in, written for this project, for the FastBle library (com.clj.fastble), which is
// not served by any registry. Only the members this app uses are provided.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/** A remote device as seen by a scan (or looked up by MAC for a connect). */
public class BleDevice {

    private final BluetoothDevice device;
    private final String name;
    private final int rssi;

    /** name may be null (then the system's current name for the device is used). */
    public BleDevice(BluetoothDevice device, String name, int rssi) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        if (name != null) {
            return name;
        }
        // Unlike FastBle, whose getName only asks the BluetoothDevice, this stub prefers the
        // constructor's name and returns null when the platform throws SecurityException.
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getMac() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "BleDevice{" + getName() + ", " + getMac() + ", rssi=" + rssi + "}";
    }
}
