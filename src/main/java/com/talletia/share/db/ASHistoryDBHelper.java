/*
 * Defines the SQLite file ASHistory.db with its single table ASHistoryFile; SQLiteOpenHelper calls
 * onCreate the first time the file is opened and onUpgrade when DATABASE_VERSION exceeds the
 * stored version.
 */
package com.talletia.share.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地历史记录数据库操作类.
 */

public class ASHistoryDBHelper extends SQLiteOpenHelper {

    // Database Version

    private static final int DATABASE_VERSION = 1;

    // 构造方法

    public ASHistoryDBHelper(Context context) {
        super(context, "ASHistory.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so rows inserted without _id get the
            // next id; LONG is not a native SQLite type and gives those columns NUMERIC affinity.
            db.execSQL("CREATE TABLE ASHistoryFile("
                    + "_id INTEGER PRIMARY KEY,"
                    + "date TEXT,"
                    + "nickName TEXT,"
                    + "nickImage INTEGER,"
                    + "direction TEXT,"
                    + "function TEXT,"
                    + "status INTEGER,"
                    + "time LONG,"
                    + "fileID LONG,"
                    + "fileType TEXT,"
                    + "fileName TEXT,"
                    + "filePath TEXT,"
                    + "mimeType INTEGER,"
                    + "total_bytes LONG,"
                    + "current_bytes LONG,"
                    + "ip TEXT,"
                    + "read_status INTEGER,"
                    + "session_status INTEGER,"
                    + "reserve1 TEXT,"
                    + "reserve2 TEXT,"
                    + "reserve3 TEXT,"
                    + "reserve4 TEXT" + ");");
        } catch (SQLException e) {
            // Rethrowing lets a failed CREATE escape getWritableDatabase, so the helper does not
            // record the version as created.
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version bump discards every stored history row, then rebuilds the empty table
        // through onCreate.
        db.execSQL("DROP TABLE IF EXISTS ASHistoryFile");
        onCreate(db);
    }

}
