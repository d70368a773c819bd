// Small stand-in, written for this project, for the FastBle library (com.clj.fastble), which is
// not served by any registry. Only the members this app uses are provided.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Read result, delivered on the main thread. */
public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
