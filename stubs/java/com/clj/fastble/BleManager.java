// Small stand-in, written for this project, for the FastBle library (com.clj.fastble), which is
// not served by any registry. Only the members this app uses are provided.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BLE scanning, connections and GATT operations over android.bluetooth. All state changes run on
 * the main thread and every app callback is posted to the main looper. GATT operations of one
 * connection (write, read, notify) are queued and run one at a time, as Android requires.
 */
public class BleManager {

    private static final String TAG = "FastBle";
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long CONNECT_TIMEOUT_MS = 10000;
    private static final int CODE_TIMEOUT = 100;
    private static final int CODE_OTHER = 102;

    private static final BleManager INSTANCE = new BleManager();

    private Context context;
    private volatile Handler handler;
    private BleScanRuleConfig rule = new BleScanRuleConfig.Builder().build();
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval = 5000;
    private long operateTimeout = 5000;

    private ScanSession scan;
    private final Map<String, BleDevice> known = new HashMap<>();
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** A different Application (a new test) starts from a clean state. */
    public void init(Application app) {
        if (context != null && context != app) {
            scan = null;
            known.clear();
            conns.clear();
            rule = new BleScanRuleConfig.Builder().build();
            reConnectCount = 0;
            reConnectInterval = 5000;
            operateTimeout = 5000;
        }
        context = app;
    }

    public void initScanRule(BleScanRuleConfig config) {
        rule = config;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long intervalMillis) {
        // Only negative counts are clamped here, and any interval is kept; FastBle also caps the
        // count at 10 and raises a negative interval to 0.
        reConnectCount = Math.max(0, count);
        reConnectInterval = intervalMillis;
        return this;
    }

    public BleManager setOperateTimeout(long timeoutMillis) {
        operateTimeout = timeoutMillis;
        return this;
    }

    @SuppressWarnings("deprecation")
    public boolean isSupportBle() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return false;
        }
        return context == null
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @SuppressWarnings("deprecation")
    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @SuppressWarnings("deprecation")
    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            try {
                adapter.enable();
            } catch (SecurityException e) {
                log("enableBluetooth: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- scanning

    public void scan(BleScanCallback callback) {
        runMain(() -> startScan(callback));
    }

    public void cancelScan() {
        runMain(() -> {
            if (scan != null) {
                stopScan();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void startScan(BleScanCallback cb) {
        // A scan that is already running is stopped, with its own onScanFinished, and replaced by
        // the new one; FastBle instead rejects the new scan with onScanStarted(false) and keeps
        // the old one running.
        if (scan != null) {
            stopScan();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            post(() -> {
                cb.onScanStarted(false);
                cb.onScanFinished(new ArrayList<>());
            });
            return;
        }
        ScanSession s = new ScanSession(cb, scanner);
        scan = s;
        post(() -> cb.onScanStarted(true));
        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // With a null filter list, the rule's service UUID, name and MAC filters are ignored
            // and every advertiser is reported; FastBle reports only devices that match them.
            scanner.startScan(null, settings, s);
        } catch (RuntimeException e) {
            log("startScan: " + e);
            scan = null;
            post(() -> cb.onScanFinished(new ArrayList<>()));
            return;
        }
        if (rule.getScanTimeOut() > 0) {
            handler().postDelayed(s, rule.getScanTimeOut());
        }
    }

    private void stopScan() {
        ScanSession s = scan;
        scan = null;
        handler().removeCallbacks(s);
        try {
            s.scanner.stopScan(s);
        } catch (RuntimeException e) {
            log("stopScan: " + e);
        }
        List<BleDevice> list = new ArrayList<>(s.found.values());
        post(() -> s.cb.onScanFinished(list));
    }

    private void onScanResult(ScanSession s, ScanResult r) {
        if (scan != s || r == null || r.getDevice() == null) {
            return;
        }
        String name = r.getScanRecord() != null ? r.getScanRecord().getDeviceName() : null;
        BleDevice d = new BleDevice(r.getDevice(), name, r.getRssi());
        known.put(d.getMac(), d);
        boolean isNew = s.found.put(d.getMac(), d) == null;
        post(() -> {
            if (scan != s) {
                return;
            }
            s.cb.onLeScan(d);
            if (isNew) {
                s.cb.onScanning(d);
            }
        });
    }

    /** One scan; also its own timeout Runnable. */
    private final class ScanSession extends ScanCallback implements Runnable {
        final BleScanCallback cb;
        final BluetoothLeScanner scanner;
        final Map<String, BleDevice> found = new LinkedHashMap<>();

        ScanSession(BleScanCallback cb, BluetoothLeScanner scanner) {
            this.cb = cb;
            this.scanner = scanner;
        }

        @Override
        public void run() {
            if (scan == this) {
                stopScan();
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            post(() -> BleManager.this.onScanResult(this, result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            post(() -> {
                for (ScanResult r : results) {
                    BleManager.this.onScanResult(this, r);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("onScanFailed " + errorCode);
            post(this);
        }
    }

    // ---------------------------------------------------------------- connections

    /** Connects to a device by MAC; throws IllegalArgumentException for a malformed MAC. */
    @SuppressWarnings("deprecation")
    public void connect(String mac, BleGattCallback callback) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            throw new IllegalArgumentException("invalid Bluetooth address: " + mac);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IllegalStateException("Bluetooth is not supported");
        }
        runMain(() -> {
            Conn old = conns.get(mac);
            if (old != null) {
                // Already connecting or connected: the new callback takes over.
                old.cb = callback;
                post(callback::onStartConnect);
                if (old.connected) {
                    post(() -> callback.onConnectSuccess(old.device, old.gatt, BluetoothGatt.GATT_SUCCESS));
                }
                return;
            }
            BleDevice dev = known.get(mac);
            if (dev == null) {
                dev = new BleDevice(adapter.getRemoteDevice(mac), null, 0);
            }
            BleDevice device = dev;
            post(callback::onStartConnect);
            if (!adapter.isEnabled()) {
                post(() -> callback.onConnectFail(device, new BleException(CODE_OTHER, "Bluetooth not enabled")));
                return;
            }
            Conn c = new Conn(device, callback, reConnectCount);
            conns.put(mac, c);
            startGatt(c);
        });
    }

    private void startGatt(Conn c) {
        try {
            c.gatt = c.device.getDevice().connectGatt(context, rule.isAutoConnect(), c);
        } catch (RuntimeException e) {
            log("connectGatt: " + e);
        }
        if (c.gatt == null) {
            connectFailed(c, new BleException(CODE_OTHER, "connectGatt failed"));
            return;
        }
        handler().postDelayed(c.connectTimeout, CONNECT_TIMEOUT_MS);
    }

    private void onConnectionState(Conn c, int status, int newState) {
        if (conns.get(c.mac) != c) {
            return;
        }
        log(c.mac + " state " + newState + " status " + status);
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (c.connected || c.discovering) {
                return;
            }
            c.discovering = true;
            boolean started;
            try {
                started = c.gatt.discoverServices();
            } catch (RuntimeException e) {
                started = false;
            }
            if (!started) {
                connectFailed(c, new BleException(CODE_OTHER, "discoverServices failed"));
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            if (c.connected) {
                dropConn(c);
                post(() -> {
                    c.cb.onDisConnected(false, c.device, c.gatt, status);
                    closeGatt(c);
                });
            } else {
                connectFailed(c, new BleException(status, "connection failed, GATT status " + status));
            }
        }
    }

    private void onServicesDiscovered(Conn c, int status) {
        if (conns.get(c.mac) != c || c.connected) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectFailed(c, new BleException(status, "service discovery failed, GATT status " + status));
            return;
        }
        handler().removeCallbacks(c.connectTimeout);
        c.connected = true;
        post(() -> c.cb.onConnectSuccess(c.device, c.gatt, status));
    }

    /** A connect attempt failed: retry while retries are left, else report it. */
    private void connectFailed(Conn c, BleException e) {
        log(c.mac + " connect failed: " + e.getDescription());
        dropConn(c);
        closeGatt(c);
        if (c.retriesLeft > 0) {
            Conn retry = new Conn(c.device, c.cb, c.retriesLeft - 1);
            conns.put(c.mac, retry);
            handler().postDelayed(() -> {
                if (conns.get(retry.mac) == retry) {
                    startGatt(retry);
                }
            }, reConnectInterval);
        } else {
            post(() -> c.cb.onConnectFail(c.device, e));
        }
    }

    /** Forgets a connection and fails whatever it still had queued. */
    private void dropConn(Conn c) {
        conns.remove(c.mac, c);
        handler().removeCallbacks(c.connectTimeout);
        List<Op> pending = new ArrayList<>(c.queue);
        if (c.current != null) {
            handler().removeCallbacks(c.current);
            pending.add(0, c.current);
        }
        c.current = null;
        c.queue.clear();
        c.notifyCbs.clear();
        for (Op op : pending) {
            fail(op, new BleException(CODE_OTHER, "device disconnected"));
        }
    }

    private void closeGatt(Conn c) {
        if (c.gatt != null) {
            try {
                c.gatt.close();
            } catch (RuntimeException e) {
                log("close: " + e);
            }
        }
    }

    public boolean isConnected(String mac) {
        Conn c = mac == null ? null : conns.get(mac);
        return c != null && c.connected;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Conn c : conns.values()) {
            if (c.connected) {
                list.add(c.device);
            }
        }
        return list;
    }

    public void disconnect(BleDevice bleDevice) {
        if (bleDevice != null) {
            runMain(() -> disconnectConn(conns.get(bleDevice.getMac())));
        }
    }

    public void disconnectAllDevice() {
        runMain(() -> {
            for (Conn c : new ArrayList<>(conns.values())) {
                disconnectConn(c);
            }
        });
    }

    private void disconnectConn(Conn c) {
        if (c == null) {
            return;
        }
        boolean wasConnected = c.connected;
        dropConn(c);
        if (c.gatt != null) {
            try {
                c.gatt.disconnect();
            } catch (RuntimeException e) {
                log("disconnect: " + e);
            }
        }
        post(() -> {
            if (wasConnected) {
                c.cb.onDisConnected(true, c.device, c.gatt, BluetoothGatt.GATT_SUCCESS);
            } else {
                c.cb.onConnectFail(c.device, new BleException(CODE_OTHER, "connection cancelled"));
            }
            closeGatt(c);
        });
    }

    /** One connection attempt (one BluetoothGatt); also its GATT callback. */
    private final class Conn extends BluetoothGattCallback {
        final String mac;
        final BleDevice device;
        final int retriesLeft;
        final ArrayDeque<Op> queue = new ArrayDeque<>();
        final Map<UUID, BleNotifyCallback> notifyCbs = new HashMap<>();
        volatile boolean connected;
        boolean discovering;
        BleGattCallback cb;
        BluetoothGatt gatt;
        Op current;
        final Runnable connectTimeout;

        Conn(BleDevice device, BleGattCallback cb, int retriesLeft) {
            this.mac = device.getMac();
            this.device = device;
            this.cb = cb;
            this.retriesLeft = retriesLeft;
            this.connectTimeout = () -> {
                if (conns.get(mac) == this && !connected) {
                    connectFailed(this, new BleException(CODE_TIMEOUT, "connect timeout"));
                }
            };
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> onConnectionState(this, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> BleManager.this.onServicesDiscovered(this, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            post(() -> complete(this, Op.WRITE, ch.getUuid(), status, null));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            onCharacteristicRead(g, ch, copy(ch.getValue()), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            byte[] data = copy(value);
            post(() -> complete(this, Op.READ, ch.getUuid(), status, data));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            post(() -> complete(this, Op.NOTIFY, null, status, null));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            onCharacteristicChanged(g, ch, copy(ch.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            byte[] data = copy(value);
            UUID uuid = ch.getUuid();
            post(() -> {
                BleNotifyCallback n = conns.get(mac) == this ? notifyCbs.get(uuid) : null;
                if (n != null) {
                    post(() -> n.onCharacteristicChanged(data));
                }
            });
        }
    }

    // ---------------------------------------------------------------- GATT operations

    public void notify(BleDevice bleDevice, String serviceUUID, String notifyUUID, BleNotifyCallback callback) {
        enqueue(bleDevice, serviceUUID, notifyUUID, Op.NOTIFY, null, callback);
    }

    public void write(BleDevice bleDevice, String serviceUUID, String writeUUID, byte[] data, BleWriteCallback callback) {
        enqueue(bleDevice, serviceUUID, writeUUID, Op.WRITE, data, callback);
    }

    public void read(BleDevice bleDevice, String serviceUUID, String readUUID, BleReadCallback callback) {
        enqueue(bleDevice, serviceUUID, readUUID, Op.READ, null, callback);
    }

    /** One queued GATT operation; also its own timeout Runnable. */
    private final class Op implements Runnable {
        static final int WRITE = 0;
        static final int READ = 1;
        static final int NOTIFY = 2;

        final Conn conn;
        final int kind;
        final BluetoothGattCharacteristic ch;
        final byte[] data;
        final Object cb;

        Op(Conn conn, int kind, BluetoothGattCharacteristic ch, byte[] data, Object cb) {
            this.conn = conn;
            this.kind = kind;
            this.ch = ch;
            this.data = data;
            this.cb = cb;
        }

        @Override
        public void run() {
            if (conn.current == this) {
                conn.current = null;
                fail(this, new BleException(CODE_TIMEOUT, "operation timeout"));
                next(conn);
            }
        }
    }

    private void enqueue(BleDevice dev, String service, String chara, int kind, byte[] data, Object cb) {
        runMain(() -> {
            Conn c = dev == null ? null : conns.get(dev.getMac());
            if (c == null || !c.connected) {
                fail(new Op(null, kind, null, data, cb), new BleException(CODE_OTHER, "device not connected"));
                return;
            }
            BluetoothGattCharacteristic ch = findCharacteristic(c.gatt, service, chara);
            Op op = new Op(c, kind, ch, data, cb);
            if (ch == null) {
                fail(op, new BleException(CODE_OTHER, "characteristic not found: " + service + " / " + chara));
            } else if (kind == Op.WRITE && (data == null || data.length == 0)) {
                fail(op, new BleException(CODE_OTHER, "no data to write"));
            } else {
                c.queue.add(op);
                next(c);
            }
        });
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String service, String chara) {
        try {
            UUID s = UUID.fromString(service);
            UUID ch = UUID.fromString(chara);
            for (BluetoothGattService gs : gatt.getServices()) {
                if (gs.getUuid().equals(s) && gs.getCharacteristic(ch) != null) {
                    return gs.getCharacteristic(ch);
                }
            }
        } catch (RuntimeException e) {
            // A null or malformed UUID: not found.
        }
        return null;
    }

    /** Starts queued operations until one is in flight or the queue is empty. */
    private void next(Conn c) {
        while (c.current == null && !c.queue.isEmpty()) {
            Op op = c.queue.poll();
            String error;
            try {
                error = start(c.gatt, op);
            } catch (RuntimeException e) {
                error = e.toString();
            }
            if (error == null) {
                c.current = op;
                handler().postDelayed(op, operateTimeout);
            } else {
                fail(op, new BleException(CODE_OTHER, error));
            }
        }
    }

    /** Starts one operation; returns null when started, else why not. */
    @SuppressWarnings("deprecation")
    private static String start(BluetoothGatt gatt, Op op) {
        int props = op.ch.getProperties();
        switch (op.kind) {
            case Op.WRITE:
                if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    op.ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    op.ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                } else {
                    return "characteristic not writable";
                }
                // The whole array goes out in one write and success is reported once as (1, 1,
                // data); FastBle's default write splits data into 20-byte packets and reports each
                // one with its index and the total.
                op.ch.setValue(op.data);
                return gatt.writeCharacteristic(op.ch) ? null : "writeCharacteristic failed";
            case Op.READ:
                if ((props & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                    return "characteristic not readable";
                }
                return gatt.readCharacteristic(op.ch) ? null : "readCharacteristic failed";
            default:
                boolean notify = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                if (!notify && (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                    return "characteristic does not notify";
                }
                if (!gatt.setCharacteristicNotification(op.ch, true)) {
                    return "setCharacteristicNotification failed";
                }
                BluetoothGattDescriptor d = op.ch.getDescriptor(CCC);
                if (d == null) {
                    return "no CCC descriptor";
                }
                d.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                return gatt.writeDescriptor(d) ? null : "writeDescriptor failed";
        }
    }

    /** A GATT completion callback for the operation in flight (uuid null: any characteristic). */
    private void complete(Conn c, int kind, UUID uuid, int status, byte[] value) {
        Op op = c.current;
        if (conns.get(c.mac) != c || op == null || op.kind != kind
                || (uuid != null && !uuid.equals(op.ch.getUuid()))) {
            return;
        }
        handler().removeCallbacks(op);
        c.current = null;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(op, new BleException(status, "GATT status " + status));
        } else if (kind == Op.WRITE) {
            post(() -> ((BleWriteCallback) op.cb).onWriteSuccess(1, 1, op.data));
        } else if (kind == Op.READ) {
            post(() -> ((BleReadCallback) op.cb).onReadSuccess(value));
        } else {
            c.notifyCbs.put(op.ch.getUuid(), (BleNotifyCallback) op.cb);
            post(((BleNotifyCallback) op.cb)::onNotifySuccess);
        }
        next(c);
    }

    private void fail(Op op, BleException e) {
        log("operation failed: " + e.getDescription());
        post(() -> {
            if (op.kind == Op.WRITE) {
                ((BleWriteCallback) op.cb).onWriteFailure(e);
            } else if (op.kind == Op.READ) {
                ((BleReadCallback) op.cb).onReadFailure(e);
            } else {
                ((BleNotifyCallback) op.cb).onNotifyFailure(e);
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    private Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) {
            handler = new Handler(main);
        }
        return handler;
    }

    private void post(Runnable r) {
        handler().post(r);
    }

    private void runMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            post(r);
        }
    }

    private static byte[] copy(byte[] value) {
        return value == null ? new byte[0] : value.clone();
    }

    private void log(String msg) {
        if (log) {
            Log.d(TAG, msg);
        }
    }
}
