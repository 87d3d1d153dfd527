/*
 * Defines the SQLite schema of a step-counter database and provides one shared helper to open it.
 * The framework calls onCreate to build the five tables when the database file is first opened.
 * When DB_VERSION is raised above the version stored in the file, onUpgrade drops every table and
 * runs onCreate again. The raw, smart and minute step tables share one layout: an auto-increment
 * id, a timestamp and a step count.
 */
package jp.co.velsafen.htbapp.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *  ヘルパークラス
 *
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {

    /* 万歩計DB用(ここから)
     * daily_step_log table(テーブル)
     * ymd      text
     * total    integer
     * latestValue integer
     */
    static final String CREATE_TABLE_DAILY_STEP_LOG =
            "create table daily_step_log ( "
                    + "_id integer primary key autoincrement, "
                    + "ymd  text           , "
                    + "total integer       , "
                    + "latestValue integer  "
                    + ");";
    /**
     * Each drop uses "if exists", so the upgrade does not fail when an older file lacks a table.
     */
    static final String DROP_TABLE_DAILY_STEP_LOG =
            "drop table if exists daily_step_log;";

    /* minute_step_log テーブル */
    static final String CREATE_TABLE_MINUTE_STEP =
            "create table minute_step_log ( "
                    + "_id integer primary key autoincrement, "
                    + "timestamp  integer , "
                    + "stepcount  integer  "
                    + ");";
    static final String DROP_TABLE_MINUTE_STEP_LOG =
            "drop table if exists minute_step_log;";

    /* smart_step_log テーブル */
    static final String CREATE_TABLE_SMART_STEP_LOG =
            "create table smart_step_log ( "
                    + "_id integer primary key autoincrement, "
                    + "timestamp  integer , "
                    + "stepcount  integer  "
                    + ");";
    static final String DROP_TABLE_SMART_STEP_LOG =
            "drop table if exists smart_step_log;";

    /* raw_step_log テーブル */
    static final String CREATE_TABLE_RAW_STEP_LOG =
            "create table raw_step_log ( "
                    + "_id integer primary key autoincrement, "
                    + "timestamp  integer , "
                    + "stepcount  integer  "
                    + ");";
    static final String DROP_TABLE_RAW_STEP_LOG =
            "drop table if exists raw_step_log;";

    /*
     * utilityテーブル key と value を保持する
     */
    static final String CREATE_TABLE_UTILITY =
            "create table utility_table ( "
                    + "_id integer primary key autoincrement, "
                    + "key    text , "
                    + "value  integer  "
                    + ");";
    static final String DROP_TABLE_UTILITY =
            "drop table if exists utility_table;";

    static final String DB = "system.db"; // DB名
    /**
     * Raising this number makes the framework call onUpgrade on existing installs, and that
     * deletes all stored step data.
     */
    static final int DB_VERSION = 3;

    /**
     * One shared instance means every caller uses the same helper and the same connection. The
     * synchronized getInstance keeps two threads from each creating one.
     */
    private static MySQLiteOpenHelper sSingleton;//SQLitehelper singlton
    //  シングルトンアクセサ
    public static synchronized MySQLiteOpenHelper getInstance(Context context) {
        if (sSingleton == null) {
            // Only the context passed on the first call is kept. Contexts passed on later calls
            // are ignored.
            sSingleton = new MySQLiteOpenHelper(context);
        }
        return sSingleton;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private MySQLiteOpenHelper(Context context) {
        super(context, DB, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_RAW_STEP_LOG);
        db.execSQL(CREATE_TABLE_DAILY_STEP_LOG);
        db.execSQL(CREATE_TABLE_SMART_STEP_LOG);
        db.execSQL(CREATE_TABLE_MINUTE_STEP);
        db.execSQL(CREATE_TABLE_UTILITY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //今は全て破棄して作り直す
        db.execSQL(DROP_TABLE_RAW_STEP_LOG);
        db.execSQL(DROP_TABLE_DAILY_STEP_LOG);
        db.execSQL(DROP_TABLE_SMART_STEP_LOG);
        db.execSQL(DROP_TABLE_MINUTE_STEP_LOG);
        db.execSQL(DROP_TABLE_UTILITY);
        // Rebuilds the empty schema after the drops. Without this call the upgraded database would
        // have no tables.
        onCreate(db);
    }
}
