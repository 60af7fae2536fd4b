/*
 * Stores and reads trip records in a single SQLite table named record. The table's six columns are
 * defined as constants and assembled into the CREATE statement. The nested helper creates the
 * table the first time the database is opened. open() must run before getall, delete, createrecord
 * or any query method, because they all use the db field, and only open() sets it. Each query
 * method turns rows into PathRecord objects, parsing the start column through Util.parseLocation,
 * and closes its cursor before returning. clerTable takes its own writable handle from the helper,
 * so it works without open(); close() closes the helper's database.
 */
package com.zalterel.wiiwatch.module.map.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.zalterel.wiiwatch.module.map.record.PathRecord;
import com.zalterel.wiiwatch.module.map.recorduitl.Util;

import java.util.ArrayList;
import java.util.List;

public class TracereplayDbAdapter {

    /**
     * context对象
     */
    private Context mCtx = null;
    /**
     * version
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * table: record
     */
    private static final String RECORD_TABLE = "record";

    /**
     * Declared integer primary key, so SQLite assigns the row id when createrecord leaves this
     * column out.
     */
    public static final String KEY_ROWID = "id";// this is id

    public static final String KEY_STRAT = "stratpoint";// start location

    public static final String KEY_TIME = "time";// this is time

    public static final String KEY_ADDRESS = "address";// this is address

    public static final String KEY_BATTERY="battery";//this is battery

    public static final String KEY_DATE="date";//this is date

    /**
     * create--command #SQL
     */
    private static final String RECORD_CREATE = "create table  "+RECORD_TABLE+"("+
            KEY_ROWID+" integer primary key ,"+KEY_STRAT+" STRING,"
            +KEY_TIME+" STRING,"+KEY_ADDRESS+" STRING,"+KEY_BATTERY+" STRING,"+KEY_DATE+" STRING);";

    /**
     * 数据库helper
     */
    private DatabaseHelper dbHelper;
    /**
     * 数据库实例
     */
    private SQLiteDatabase db;
    /**
     * 数据库地址
     */
    private static final String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/recordPath";
    /**
     * 初始化数据库信息
     */
    static final String DATABASE_NAME = DATABASE_PATH + "/record.db";

    /**
     * 日志标签
     */
    public static final String TAG = "TracereplayDbAdapter";

    /**
     * TracereplayDbAdapter 构造器
     *
     * @param mCtx
     *            上下文context
     */
    public TracereplayDbAdapter(Context mCtx) {
        this.mCtx = mCtx;
        // Building the helper opens nothing; the database file is created or opened on the first
        // getWritableDatabase call.
        dbHelper = new DatabaseHelper(this.mCtx);
    }

    /**
     * @Title: open
     * @Description: 打开数据库
     * @return TracereplayDbAdapter
     * @throws android.database.SQLException
     */
    public TracereplayDbAdapter open() throws SQLException {
        // Opens or creates the database, running onCreate the first time, and keeps the handle for
        // the other methods; returning this lets a caller write new
        // TracereplayDbAdapter(ctx).open() in one expression.
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * @Title: close
     * @Description: 关闭数据库
     * @return void
     */
    public void close() {
        // Closes the helper's database; after this, methods that use db need open() again.
        dbHelper.close();
    }

    /**
     * @Title: getall
     * @Description: 查询所有记录
     * @return Cursor
     */
    public Cursor getall() {
        // The caller receives an open cursor over every column and must close it.
        return db.rawQuery("SELECT * FROM " + RECORD_TABLE, null);
    }

    /**
     * @Title: delete
     * @Description: 删除指定id的记录
     * @return boolean
     */
    public boolean delete(long rowId) {
        // True only when a row with this id existed; since id is the primary key, at most one row
        // is removed.
        return db.delete(RECORD_TABLE, KEY_ROWID+"=" + rowId, null) > 0;
    }

    /**
     * @Title: createrecord
     * @Description: 向路径表中添加数据
     * @param stratpoint
     * @param time
     * @param address
     * @param battery
     * @param date
     * @return long
     */
    public long createrecord(String stratpoint, String time, String address, String battery, String date) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_STRAT, stratpoint);
        initialValues.put(KEY_TIME, time);
        initialValues.put(KEY_ADDRESS, address);
        initialValues.put(KEY_BATTERY,battery);
        initialValues.put(KEY_DATE,date);
        // Returns the new row's id, or -1 if the insert failed.
        return db.insert(RECORD_TABLE, null, initialValues);
    }

    public List<PathRecord> queryRecordAll(){
        List<PathRecord> pathRecordList = new ArrayList<>();
        // No ORDER BY, so rows come back in whatever order SQLite yields.
        Cursor cursor = db.query(RECORD_TABLE,getColumns(),null,null,null,null,null);
        while (cursor.moveToNext()){
            PathRecord bean = new PathRecord();
            // Address is not copied into these records.
            bean.setId(cursor.getInt(cursor.getColumnIndex(KEY_ROWID)));
            bean.setDate(cursor.getString(cursor.getColumnIndex(KEY_DATE)));//日期
            bean.setStartpoint(Util.parseLocation(cursor.getString(cursor.getColumnIndex(KEY_STRAT))));//起点
            bean.setTime(cursor.getString(cursor.getColumnIndex(KEY_TIME)));//耗时
            bean.setBattery(cursor.getString(cursor.getColumnIndex(KEY_BATTERY)));//耗电
            pathRecordList.add(bean);
        }
        cursor.close();
        return pathRecordList;
    }


    public PathRecord queryRecordById(int id) {
        // The id is bound as a parameter instead of being concatenated into the selection.
        String[] selectArgs = { String.valueOf(id)};
        Cursor cursor = db.query(RECORD_TABLE, getColumns(), KEY_ROWID+"=?", selectArgs,
                null, null, null);
        // When no row matches, the caller gets this empty PathRecord rather than null; address is
        // never filled here.
        PathRecord record = new PathRecord();
        if (cursor.moveToNext()) {
            record.setId(cursor.getInt(cursor.getColumnIndex(KEY_ROWID)));
            record.setStartpoint(Util.parseLocation(cursor.getString(cursor.getColumnIndex(KEY_STRAT))));
            record.setDate(cursor.getString(cursor.getColumnIndex(KEY_DATE)));
            record.setTime(cursor.getString(cursor.getColumnIndex(KEY_TIME)));
            record.setBattery(cursor.getString(cursor.getColumnIndex(KEY_BATTERY)));
        }
        cursor.close();
        return record;
    }

    public List<PathRecord> queryRecordByDate(String date) {
        // Wrapping the value in % makes LIKE a substring match: date "03" matches every stored
        // date that contains "03".
        String[] selectArgs = {"%"+date+"%"};
        Cursor cursor = db.query(RECORD_TABLE, getColumns(), KEY_DATE+" like ? ", selectArgs,
                null, null, null);

        List<PathRecord> mList = new ArrayList<>();
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs and an empty list is returned; these records carry no id.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PathRecord record = new PathRecord();
            record.setStartpoint(Util.parseLocation(cursor.getString(cursor.getColumnIndex(KEY_STRAT))));
            record.setDate(cursor.getString(cursor.getColumnIndex(KEY_DATE)));
            record.setTime(cursor.getString(cursor.getColumnIndex(KEY_TIME)));
            record.setBattery(cursor.getString(cursor.getColumnIndex(KEY_BATTERY)));
            mList.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return mList;
    }


    public PathRecord queryRecordByLocation(String startpoint) {
        String[] selectArgs = {startpoint};
        // Without added wildcards LIKE compares the whole value, but ASCII letters match
        // case-insensitively, and any % or _ inside startpoint still acts as a wildcard.
        Cursor cursor = db.query(RECORD_TABLE, getColumns(),KEY_STRAT+" like ? ", selectArgs,
                null, null, null);
        PathRecord record = new PathRecord();
        // Only the first matching row is read; this is the one query that fills address, and it
        // leaves id unset.
        if (cursor.moveToNext()) {
            record.setStartpoint(Util.parseLocation(cursor.getString(cursor.getColumnIndex(KEY_STRAT))));
            record.setAddress(cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)));
            record.setDate(cursor.getString(cursor.getColumnIndex(KEY_DATE)));
            record.setTime(cursor.getString(cursor.getColumnIndex(KEY_TIME)));
            record.setBattery(cursor.getString(cursor.getColumnIndex(KEY_BATTERY)));
        }
        cursor.close();
        return record;
    }



    private String[] getColumns() {
        // Readers find each column by name with getColumnIndex, so the order here does not matter.
        return new String[] { KEY_ROWID, KEY_STRAT, KEY_TIME,
                KEY_ADDRESS, KEY_BATTERY,KEY_DATE };
    }

    /**
     * 清空表数据
     */
    public void clerTable(){
        // Uses a local handle from the helper instead of the db field, so it works even if open()
        // was never called.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "DELETE FROM "+RECORD_TABLE;
            db.execSQL(sql);
        Log.d(TAG, "celer: 清空数据");
    }

    /**
     * notes: 据库helper类
     */
    public static class DatabaseHelper extends SQLiteOpenHelper{

        public DatabaseHelper(Context context) {
            super(context,"record.db",null,DATABASE_VERSION);
            Log.d(TAG, DATABASE_NAME);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "创建数据库表");
            // Runs only when the database file does not yet exist.
            db.execSQL(RECORD_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs, so raising DATABASE_VERSION would leave an existing table unchanged.
            Log.d(TAG, "更新数据库表");
        }
    }
}
