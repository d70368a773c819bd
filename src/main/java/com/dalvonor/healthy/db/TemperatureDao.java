/*
 * Stores thermometer readings in SQLite as Celsius numbers and returns them as text in the unit
 * currently chosen in SharedPreferencesUtils. insertTemperature parses the text reading and writes
 * one row keyed by famId and devId. The list, max and min reads select the same rows through
 * WHERE_FAM_DEV and convert each value with toUnit. A null famId or devId is written and queried
 * as "", so writes and reads made with null still match. The unit is looked up on every read, so
 * switching it changes all later results without touching stored rows.
 */
package com.dalvonor.healthy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalvonor.healthy.entity.Temperature;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * 本地测温记录。存的是摄氏度，读出时换成当前设置的单位（℃ / ℉），保留一位小数。
 */
public class TemperatureDao {

    private static final String TAG = "TemperatureDao";
    private static final String TABLE = SqliteDataHelper.TABLE_TEMPERATURE;
    private static final String WHERE_FAM_DEV = "famId = ? AND devId = ?";

    private static SQLiteDatabase db(Context context) {
        return SqliteDataHelper.getHelper(context).getWritableDatabase();
    }

    /**
     * 保存一条测温记录
     * @param time        "yyyy-MM-dd HH:mm:ss"
     * @param temperature 摄氏度（文字）；不是数字时不保存
     */
    public static void insertTemperature(Context context, String famId, String devId, String time,
                                         String temperature) {
        double celsius;
        // A null temperature throws on trim() inside the try and is caught like non-numeric text,
        // so nothing is written.
        try {
            // A decimal comma (locale-formatted text) is read as a point.
            celsius = Double.parseDouble(temperature.trim().replace(',', '.'));
        } catch (Exception e) {
            Log.e(TAG, "insertTemperature: not a number: " + temperature);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("famId", nonNull(famId));
        values.put("devId", nonNull(devId));
        values.put("time", time);
        values.put("temp", celsius);
        db(context).insert(TABLE, null, values);
    }

    /** 该家人、该设备的所有测温记录（按时间顺序，当前单位） */
    public static ArrayList<Temperature> getAllTemperatureDatas(Context context, String famId, String devId) {
        boolean fahrenheit = isFahrenheit(context);
        ArrayList<Temperature> list = new ArrayList<>();
        // Time text in "yyyy-MM-dd HH:mm:ss" sorts character by character in date order; id then
        // breaks ties between rows of the same second.
        Cursor cursor = db(context).query(TABLE, new String[]{"time", "temp"}, WHERE_FAM_DEV,
                new String[]{nonNull(famId), nonNull(devId)}, null, null, "time ASC, id ASC");
        try {
            while (cursor.moveToNext()) {
                list.add(new Temperature(cursor.getString(0), toUnit(cursor.getDouble(1), fahrenheit)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** 最高温度（当前单位）；没有记录时 "0.0" */
    public static String getMaxTemperature(Context context, String famId, String devId) {
        // MAX works on the stored Celsius values. ℃ to ℉ only scales and shifts upward, so the
        // Celsius maximum is also the Fahrenheit maximum, and converting after the aggregate is
        // enough.
        return aggregate(context, "MAX(temp)", famId, devId);
    }

    /** 最低温度（当前单位）；没有记录时 "0.0" */
    public static String getMinTemperature(Context context, String famId, String devId) {
        return aggregate(context, "MIN(temp)", famId, devId);
    }

    /** 删除该设备的测温记录 */
    public static int deleteTemepDatasByDevId(Context context, String devId) {
        // Matches devId alone, so that device's rows under every famId are removed; returns the
        // number of rows deleted.
        return db(context).delete(TABLE, "devId = ?", new String[]{nonNull(devId)});
    }

    private static String aggregate(Context context, String function, String famId, String devId) {
        Cursor cursor = db(context).query(TABLE, new String[]{function}, WHERE_FAM_DEV,
                new String[]{nonNull(famId), nonNull(devId)}, null, null, null);
        try {
            // An aggregate over no rows still yields one row holding NULL, which is caught here;
            // the "0.0" fallback is then returned in either unit.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return toUnit(cursor.getDouble(0), isFahrenheit(context));
            }
        } finally {
            cursor.close();
        }
        return "0.0";
    }

    /** 当前单位是否为华氏度（SharedPreferencesUtils 存的是 "℃" 或 "℉"） */
    private static boolean isFahrenheit(Context context) {
        return "\u2109".equals(new SharedPreferencesUtils(context).getTemperatureUnit());
    }

    /** 摄氏度换成当前单位，一位小数：℉ = ℃ × 1.8 + 32 */
    private static String toUnit(double celsius, boolean fahrenheit) {
        // valueOf goes through the double's shortest decimal text, so 36.55 stays 36.55 without a
        // binary tail. In ℉: 36.55 × 1.8 = 65.790, + 32 = 97.790, which rounds to 97.8. In ℃ the
        // same value rounds to 36.6.
        BigDecimal value = BigDecimal.valueOf(celsius);
        if (fahrenheit) {
            value = value.multiply(new BigDecimal("1.8")).add(new BigDecimal("32"));
        }
        return value.setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
