/*
 * Opens the app's local SQLite database as one shared helper and defines the four table names and
 * CREATE statements that the DAOs query. getHelper keeps a single instance per application
 * context. onCreate, onUpgrade and initDatabase all run the same CREATE TABLE IF NOT EXISTS list,
 * so running them again leaves existing tables and rows as they are.
 */
package com.dalvonor.healthy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库（单例）
 */
public class SqliteDataHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "healthy.db";
    /**
     * Raising it calls onUpgrade, which only creates missing tables: CREATE TABLE IF NOT EXISTS
     * never changes the columns of a table that already exists.
     */
    private static final int DB_VERSION = 1;

    // 表名
    public static final String TABLE_DEVICE = "bluetooth_device";
    public static final String TABLE_FAMILY = "family";
    public static final String TABLE_TEMPERATURE = "temperature";
    public static final String TABLE_VALIDITY_TEMPERATURE = "validity_temperature";

    /**
     * Each table's autoincrement id is the save order that the DAOs sort by.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS " + TABLE_DEVICE + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "devId TEXT,"
                    + "deviceName TEXT,"
                    + "deviceMac TEXT,"
                    + "serviceUUID TEXT,"
                    + "notifyUUID TEXT,"
                    + "writeUUID TEXT,"
                    + "canReconnect TEXT,"//"1" 可重连，"0" 不可
                    + "devIsCheck TEXT,"//"1" 最近连上的设备
                    + "bindFamId TEXT)",
            "CREATE TABLE IF NOT EXISTS " + TABLE_FAMILY + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "famId TEXT,"
                    + "userId TEXT,"
                    + "famName TEXT,"
                    + "famSex TEXT,"
                    + "famBirthday TEXT,"
                    + "famIcon TEXT,"
                    + "famIsCheck TEXT)",
            "CREATE TABLE IF NOT EXISTS " + TABLE_TEMPERATURE + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "famId TEXT,"
                    + "devId TEXT,"
                    + "time TEXT,"
                    + "temp REAL)",//摄氏度
            "CREATE TABLE IF NOT EXISTS " + TABLE_VALIDITY_TEMPERATURE + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "tempId TEXT,"
                    + "famId TEXT,"
                    + "time TEXT,"
                    + "temp TEXT,"//摄氏度
                    + "tempCreateTime TEXT,"
                    + "tempUpdateTime TEXT)"
    };

    /**
     * The shared instance; it is only read and replaced inside the synchronized getHelper.
     */
    private static SqliteDataHelper helper;

    /**
     * The context this helper was built with, compared by identity in getHelper to decide whether
     * to build a new one.
     */
    private final Context appContext;

    private SqliteDataHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * 获得数据库帮助类（单例）
     */
    public static synchronized SqliteDataHelper getHelper(Context context) {
        // The application context is used so the helper never holds an Activity; the given context
        // is used only when there is none.
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        // A new Application (e.g. a new test) gets a new helper.
        if (helper == null || helper.appContext != app) {
            // The old helper is closed first, which closes its database before a new helper opens
            // the same file.
            if (helper != null) {
                helper.close();
            }
            helper = new SqliteDataHelper(app);
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old and new versions are ignored; only missing tables are created.
        createTables(db);
    }

    /**
     * 初始化数据库：缺少的表都建好
     */
    public void initDatabase() {
        // Opening the database runs onCreate first on a new file, and the same statements then run
        // again with no effect.
        createTables(getWritableDatabase());
    }

    private static void createTables(SQLiteDatabase db) {
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }
}
