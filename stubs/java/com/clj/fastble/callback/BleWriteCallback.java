// Small stand-in, written for this project, for the FastBle library (com.clj.fastble), which is
// not served by any registry. Only the members this app uses are provided.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Write result, delivered on the main thread. Data is written as one packet (current = total = 1). */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
