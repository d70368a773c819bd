/*
 * Keeps valid readings in their own SQLite table until they are sent. insertValidityTemperature
 * writes every value exactly as given, without parsing, and returns the new row id.
 * queryValidityTemperatureByTempId reads all rows of one tempId in id order, with each row's id
 * filled in. deleteValidityTemperatureById then removes a single row by that id. The row id is
 * only known from the insert result or from the query, so rows are read before they are deleted.
 */
package com.dalvonor.healthy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 有效测温记录（待上传服务器），温度为摄氏度。
 * UploadTemperatureService 按 tempId 读出，上传成功后按行Id删除。
 */
public class ValidityTemperatureDao {

    private static final String TABLE = SqliteDataHelper.TABLE_VALIDITY_TEMPERATURE;

    private static SQLiteDatabase db(Context context) {
        return SqliteDataHelper.getHelper(context).getWritableDatabase();
    }

    /**
     * 保存一条有效测温记录
     * @param tempId         本次测温Id（服务器的）
     * @param time           测温时间 "yyyy-MM-dd HH:mm:ss"
     * @param temp           摄氏度
     * @return 行Id，失败时 -1
     */
    public static long insertValidityTemperature(Context context, String tempId, String famId, String time,
                                                 String temp, String tempCreateTime, String tempUpdateTime) {
        ContentValues values = new ContentValues();
        values.put("tempId", tempId);
        values.put("famId", famId);
        values.put("time", time);
        values.put("temp", temp);
        values.put("tempCreateTime", tempCreateTime);
        values.put("tempUpdateTime", tempUpdateTime);
        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written.
        return db(context).insert(TABLE, null, values);
    }

    /** 该次测温的所有记录（保存顺序） */
    public static ArrayList<ValidityTemperature> queryValidityTemperatureByTempId(Context context, String tempId) {
        ArrayList<ValidityTemperature> list = new ArrayList<>();
        if (tempId == null) {
            return list;
        }
        // A null column list selects every column; ordering by id gives the rows in the order they
        // were saved.
        Cursor cursor = db(context).query(TABLE, null, "tempId = ?", new String[]{tempId},
                null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                ValidityTemperature row = new ValidityTemperature();
                // getColumnIndexOrThrow fails at once if the result has no id column, and the id
                // is what deletion needs. The other columns go through
                // BluetoothDevicesDao.getString.
                row.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                row.tempId = BluetoothDevicesDao.getString(cursor, "tempId");
                row.famId = BluetoothDevicesDao.getString(cursor, "famId");
                row.time = BluetoothDevicesDao.getString(cursor, "time");
                row.temp = BluetoothDevicesDao.getString(cursor, "temp");
                row.tempCreateTime = BluetoothDevicesDao.getString(cursor, "tempCreateTime");
                row.tempUpdateTime = BluetoothDevicesDao.getString(cursor, "tempUpdateTime");
                list.add(row);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** 按行Id删除；返回删除的行数 */
    public static int deleteValidityTemperatureById(Context context, long id) {
        // Returns 0 when no row has that id, for example on a second delete of the same row.
        return db(context).delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * 表中的一行
     */
    public static class ValidityTemperature {
        /**
         * These fields have no setters; the outer class fills them directly while reading the
         * cursor, which Java allows for a nested class.
         */
        private long id;
        private String tempId;
        private String famId;
        private String time;
        private String temp;
        private String tempCreateTime;
        private String tempUpdateTime;

        public long getId() {
            return id;
        }

        public String getTempId() {
            return tempId;
        }

        public String getFamId() {
            return famId;
        }

        public String getTime() {
            return time;
        }

        public String getTemp() {
            return temp;
        }

        public String getTempCreateTime() {
            return tempCreateTime;
        }

        public String getTempUpdateTime() {
            return tempUpdateTime;
        }
    }
}
