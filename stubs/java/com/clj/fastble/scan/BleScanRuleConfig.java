// Small stand-in, written for this project, for the FastBle library (com.clj.fastble), which is
// not served by any registry. Only the members this app uses are provided.
package com.clj.fastble.scan;

/** Scan and connect options, built with {@link Builder}. */
public class BleScanRuleConfig {

    private final boolean autoConnect;
    private final long scanTimeOut;

    private BleScanRuleConfig(boolean autoConnect, long scanTimeOut) {
        this.autoConnect = autoConnect;
        this.scanTimeOut = scanTimeOut;
    }

    /** The autoConnect argument passed to connectGatt. */
    public boolean isAutoConnect() {
        return autoConnect;
    }

    /** Scan length in milliseconds; 0 or less scans until cancelScan. */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private boolean autoConnect = false;
        private long scanTimeOut = 10000;

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long scanTimeOut) {
            this.scanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(autoConnect, scanTimeOut);
        }
    }
}
