// Small stand-in, written for this project, for the FastBle library (com.clj.fastble), which is
// not served by any registry. Only the members this app uses are provided.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Notification subscription events, delivered on the main thread. */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
