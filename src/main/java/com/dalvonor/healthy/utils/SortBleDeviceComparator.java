/*
 * Sorts BleDevice objects by RSSI, strongest first, so -40 comes before -70. Integer.compare
 * avoids overflow from subtraction.
 */
package com.dalvonor.healthy.utils;

import com.clj.fastble.data.BleDevice;

import java.util.Comparator;

/**
 * 按信号强度排序：信号最强的在前
 */
public class SortBleDeviceComparator implements Comparator<BleDevice> {

    @Override
    public int compare(BleDevice d1, BleDevice d2) {
        return Integer.compare(d2.getRssi(), d1.getRssi());
    }
}
