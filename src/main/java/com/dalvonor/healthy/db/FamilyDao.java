/*
 * Reads and writes the family table through the shared SqliteDataHelper, using static methods and
 * no state of its own. Rows are selected by famId, where an empty famId means every row for
 * queries and deletes. Each row maps into a Family through readFamily, which reuses
 * BluetoothDevicesDao.getString. The famIsCheck column marks the chosen member:
 * updateFamilyCheckByFamId sets it, and findIsCheckFamily reads it.
 */
package com.dalvonor.healthy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dalvonor.healthy.entity.Family;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的家庭成员
 */
public class FamilyDao {

    private static final String TABLE = SqliteDataHelper.TABLE_FAMILY;

    /**
     * Goes through the same singleton helper as the device table and is never closed here.
     */
    private static SQLiteDatabase db(Context context) {
        return SqliteDataHelper.getHelper(context).getWritableDatabase();
    }

    /**
     * 查询家人（保存顺序）
     * @param famId "" 查询全部
     */
    public static ArrayList<Family> queryFamily(Context context, String famId) {
        ArrayList<Family> list = new ArrayList<>();
        Cursor cursor;
        // Null and "" both return every row, in save order.
        if (TextUtils.isEmpty(famId)) {
            cursor = db(context).query(TABLE, null, null, null, null, null, "id ASC");
        } else {
            // This can return more than one row, because insertAllFamily does not check for an
            // existing famId.
            cursor = db(context).query(TABLE, null, "famId = ?", new String[]{famId}, null, null, "id ASC");
        }
        try {
            while (cursor.moveToNext()) {
                list.add(readFamily(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** 保存一组家人 */
    public static void insertAllFamily(Context context, List<Family> families) {
        // A null or empty list returns at once without opening a transaction.
        if (families == null || families.isEmpty()) {
            return;
        }
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        // Every insert commits in one transaction, so an exception part-way leaves none of the
        // list saved. Null entries are skipped.
        try {
            for (Family family : families) {
                if (family == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("famId", family.getFamId());
                values.put("userId", family.getUserId());
                values.put("famName", family.getFamName());
                values.put("famSex", family.getFamSex());
                values.put("famBirthday", family.getFamBirthday());
                values.put("famIcon", family.getFamIcon());
                // The flag is copied as given, so a list with several "1" values leaves several
                // rows checked, and findIsCheckFamily then returns the lowest id among them.
                values.put("famIsCheck", family.getFamIsCheck());
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 删除家人
     * @param famId "" 删除全部
     */
    public static int deleteFamily(Context context, String famId) {
        // Null and "" both clear the whole table; the result is the number of rows deleted.
        if (TextUtils.isEmpty(famId)) {
            return db(context).delete(TABLE, null, null);
        }
        return db(context).delete(TABLE, "famId = ?", new String[]{famId});
    }

    /** 按Id查找；没有时返回 null */
    public static Family findFamilyById(Context context, String famId) {
        // Returns null at once for null or "", so an empty id never means "any member" here.
        if (TextUtils.isEmpty(famId)) {
            return null;
        }
        return findOne(context, "famId = ?", new String[]{famId});
    }

    /** 选中的家人（famIsCheck = "1"）；没有时返回 null */
    public static Family findIsCheckFamily(Context context) {
        // If several rows hold "1", findOne's id order returns the first one saved.
        return findOne(context, "famIsCheck = ?", new String[]{"1"});
    }

    /** 该家人设为选中（"1"），其余为 "0" */
    public static void updateFamilyCheckByFamId(Context context, String famId) {
        // Every flag is cleared first, and the one match is then set, inside one transaction. An
        // empty famId therefore leaves no member checked: updateFamilyCheckByFamId(context, "")
        // turns every row to "0".
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            ContentValues none = new ContentValues();
            none.put("famIsCheck", "0");
            db.update(TABLE, none, null, null);
            if (!TextUtils.isEmpty(famId)) {
                ContentValues one = new ContentValues();
                one.put("famIsCheck", "1");
                db.update(TABLE, one, "famId = ?", new String[]{famId});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static Family findOne(Context context, String selection, String[] args) {
        // With the id order and a limit of one, the oldest matching row wins. The cursor is closed
        // in finally, even when readFamily throws.
        Cursor cursor = db(context).query(TABLE, null, selection, args, null, null, "id ASC", "1");
        try {
            return cursor.moveToFirst() ? readFamily(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every column is read as a string from the cursor's current row; a missing column throws from
     * getColumnIndexOrThrow.
     */
    private static Family readFamily(Cursor cursor) {
        Family family = new Family();
        family.setFamId(BluetoothDevicesDao.getString(cursor, "famId"));
        family.setUserId(BluetoothDevicesDao.getString(cursor, "userId"));
        family.setFamName(BluetoothDevicesDao.getString(cursor, "famName"));
        family.setFamSex(BluetoothDevicesDao.getString(cursor, "famSex"));
        family.setFamBirthday(BluetoothDevicesDao.getString(cursor, "famBirthday"));
        family.setFamIcon(BluetoothDevicesDao.getString(cursor, "famIcon"));
        family.setFamIsCheck(BluetoothDevicesDao.getString(cursor, "famIsCheck"));
        return family;
    }
}
