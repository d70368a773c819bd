/*
 * Reads and writes the device table through the shared SqliteDataHelper, using static methods and
 * no state of its own. In practice the MAC is the key: insertDevice replaces any row with the same
 * MAC, and updates and deletes select rows by it. Reads map each row into a MyBluetoothDevice
 * through readDevice, which turns the "1"/"0" text flag into a boolean. Changes made of more than
 * one statement run inside a transaction.
 */
package com.dalvonor.healthy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地保存的蓝牙设备
 */
public class BluetoothDevicesDao {

    private static final String TABLE = SqliteDataHelper.TABLE_DEVICE;

    /**
     * Every call goes through the singleton helper, and SQLiteOpenHelper hands back the same open
     * database once it is open. Nothing here closes it, since that would affect every other
     * caller.
     */
    private static SQLiteDatabase db(Context context) {
        return SqliteDataHelper.getHelper(context).getWritableDatabase();
    }

    /** 所有设备（保存顺序） */
    public static ArrayList<MyBluetoothDevice> getAllDevices(Context context) {
        ArrayList<MyBluetoothDevice> list = new ArrayList<>();
        // Ordered by the autoincrement id, which is save order. Because insertDevice deletes and
        // inserts again, a device that is saved again moves to the end.
        Cursor cursor = db(context).query(TABLE, null, null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                list.add(readDevice(cursor));
            }
        } finally {
            // Closed in finally, so the cursor is released even when readDevice throws on a
            // missing column.
            cursor.close();
        }
        return list;
    }

    /** 按 Mac 查找设备；没有时返回 null */
    public static MyBluetoothDevice findDeviceByDeviceMac(Context context, String deviceMac) {
        // Returns early because Android query arguments cannot be null.
        if (deviceMac == null) {
            return null;
        }
        Cursor cursor = db(context).query(TABLE, null, "deviceMac = ?", new String[]{deviceMac},
                null, null, "id ASC", "1");
        try {
            return cursor.moveToFirst() ? readDevice(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 保存设备；同一 Mac 已有的行先删除
     * @param canReconnect "1" 可重连，"0" 不可
     */
    public static void insertDevice(Context context, String devId, String deviceName, String deviceMac,
                                    String serviceUUID, String notifyUUID, String writeUUID,
                                    String canReconnect, String bindFamId) {
        SQLiteDatabase db = db(context);
        ContentValues values = new ContentValues();
        values.put("devId", devId);
        values.put("deviceName", deviceName);
        values.put("deviceMac", deviceMac);
        values.put("serviceUUID", serviceUUID);
        values.put("notifyUUID", notifyUUID);
        values.put("writeUUID", writeUUID);
        values.put("canReconnect", canReconnect);
        // A saved row always starts unchecked, even if the row it replaces was the checked one.
        values.put("devIsCheck", "0");
        values.put("bindFamId", bindFamId);
        // The delete and the insert commit together, so a failure rolls both back and the old row
        // is kept.
        db.beginTransaction();
        try {
            // With a null MAC nothing is deleted, so rows with a null MAC can pile up.
            if (deviceMac != null) {
                db.delete(TABLE, "deviceMac = ?", new String[]{deviceMac});
            }
            db.insert(TABLE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 按 Mac 删除；"" 删除全部 */
    public static int deleteDeviceByMac(Context context, String deviceMac) {
        // Null and "" both clear the whole table; the return value is the number of rows deleted.
        // For example, deleteDeviceByMac(context, null) empties it.
        if (TextUtils.isEmpty(deviceMac)) {
            return db(context).delete(TABLE, null, null);
        }
        return db(context).delete(TABLE, "deviceMac = ?", new String[]{deviceMac});
    }

    /** 修改设备名 */
    public static int updateDeviceNameByMac(Context context, String deviceMac, String deviceName) {
        ContentValues values = new ContentValues();
        values.put("deviceName", deviceName);
        return update(context, deviceMac, values);
    }

    /** 修改是否可重连（"1"/"0"） */
    public static int updateDeviceIsCanReConnByMac(Context context, String deviceMac, String canReconnect) {
        ContentValues values = new ContentValues();
        values.put("canReconnect", canReconnect);
        return update(context, deviceMac, values);
    }

    /** 该设备标为选中（"1"），其余为 "0" */
    public static void updateDeviceCheckByMac(Context context, String deviceMac) {
        if (deviceMac == null) {
            return;
        }
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            ContentValues none = new ContentValues();
            none.put("devIsCheck", "0");
            // Clears every flag first and then sets one. If no row has that MAC, every row ends at
            // "0", and the transaction means no reader ever sees two checked rows.
            db.update(TABLE, none, null, null);
            ContentValues one = new ContentValues();
            one.put("devIsCheck", "1");
            db.update(TABLE, one, "deviceMac = ?", new String[]{deviceMac});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 修改绑定的家人Id */
    public static int updateDeviceBindFamId(Context context, String deviceMac, String bindFamId) {
        ContentValues values = new ContentValues();
        values.put("bindFamId", bindFamId);
        return update(context, deviceMac, values);
    }

    /** Mac -> 是否可重连 */
    public static Map<String, Boolean> getAllDevicesIsCanReconnect(Context context) {
        Map<String, Boolean> map = new HashMap<>();
        for (MyBluetoothDevice device : getAllDevices(context)) {
            // The map is keyed by MAC. If two rows share a MAC, the later row (higher id) wins,
            // because getAllDevices returns them in id order.
            map.put(device.getDeviceMac(), device.isCanAutoReconnect());
        }
        return map;
    }

    /** Mac -> 绑定的家人Id */
    public static Map<String, String> getAllDevicesBindFamId(Context context) {
        Map<String, String> map = new HashMap<>();
        for (MyBluetoothDevice device : getAllDevices(context)) {
            // Keyed by MAC the same way; a device with no bound member maps to whatever the column
            // holds, which may be null.
            map.put(device.getDeviceMac(), device.getBindFamId());
        }
        return map;
    }

    /**
     * Shared by the single-column updates. A null MAC changes nothing and returns 0, which is also
     * the result when no row has that MAC.
     */
    private static int update(Context context, String deviceMac, ContentValues values) {
        if (deviceMac == null) {
            return 0;
        }
        return db(context).update(TABLE, values, "deviceMac = ?", new String[]{deviceMac});
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved the cursor to it.
     */
    private static MyBluetoothDevice readDevice(Cursor cursor) {
        MyBluetoothDevice device = new MyBluetoothDevice();
        device.setDevId(getString(cursor, "devId"));
        device.setDeviceName(getString(cursor, "deviceName"));
        device.setDeviceMac(getString(cursor, "deviceMac"));
        device.setServiceUUID(getString(cursor, "serviceUUID"));
        device.setNotifyUUID(getString(cursor, "notifyUUID"));
        device.setWriteUUID(getString(cursor, "writeUUID"));
        // Any other value, including null, reads as false.
        device.setCanAutoReconnect("1".equals(getString(cursor, "canReconnect")));
        device.setBindFamId(getString(cursor, "bindFamId"));
        return device;
    }

    /**
     * Package-private so FamilyDao reads its columns the same way. getColumnIndexOrThrow throws
     * IllegalArgumentException when the column is not in the result.
     */
    static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
