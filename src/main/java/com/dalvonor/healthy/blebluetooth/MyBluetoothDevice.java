/*
 * Holds one saved Bluetooth device as BluetoothDevicesDao reads it from its table: its ids, its
 * name and MAC, three UUID strings, an auto-reconnect flag and a bound family member's id. Values
 * are stored exactly as given, with no checks, so every String field may be null.
 */
package com.dalvonor.healthy.blebluetooth;

/**
 * 保存在本地数据库的蓝牙设备
 */
public class MyBluetoothDevice {

    private String devId;//设备Id（服务器的，未登录时为 Mac）
    private String deviceName;
    private String deviceMac;
    /**
     * The three UUIDs are kept as the strings read from the table and are never parsed here.
     */
    private String serviceUUID;
    private String notifyUUID;
    private String writeUUID;
    /**
     * Filled from the table's canReconnect column, which is true only when the stored value is
     * "1".
     */
    private boolean canAutoReconnect;//可自动重连
    private String bindFamId;//绑定的家人Id

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getNotifyUUID() {
        return notifyUUID;
    }

    public void setNotifyUUID(String notifyUUID) {
        this.notifyUUID = notifyUUID;
    }

    public String getWriteUUID() {
        return writeUUID;
    }

    public void setWriteUUID(String writeUUID) {
        this.writeUUID = writeUUID;
    }

    public boolean isCanAutoReconnect() {
        return canAutoReconnect;
    }

    public void setCanAutoReconnect(boolean canAutoReconnect) {
        this.canAutoReconnect = canAutoReconnect;
    }

    public String getBindFamId() {
        return bindFamId;
    }

    public void setBindFamId(String bindFamId) {
        this.bindFamId = bindFamId;
    }
}
