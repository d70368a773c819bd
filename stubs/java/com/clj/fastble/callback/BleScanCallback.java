// Small stand-in, written for this project, for the FastBle library (com.clj.fastble), which is
// not served by any registry. Only the members this app uses are provided.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/** Scan events, delivered on the main thread. Every scan ends with onScanFinished. */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** Called once per device (MAC) found during this scan. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);

    /** Called for every advertisement received, repeats included. */
    public void onLeScan(BleDevice bleDevice) {
    }
}
