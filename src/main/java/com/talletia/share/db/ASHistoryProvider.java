/*
 * Publishes the ASHistoryFile table through a ContentProvider. A shared UriMatcher sorts each URI
 * into the whole table or one row by numeric id; query feeds that choice into a SQLiteQueryBuilder
 * limited to projectionMap, while insert, delete and update map both cases to one table name and
 * pass values and selections straight to SQLiteDatabase. The helper is built in onCreate and opens
 * the database lazily on each call.
 */
package com.talletia.share.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Serves the ASHistoryFile table under authority com.talletia.share.history; projectionMap and the
 * helper's CREATE TABLE must name the same columns.
 */
public class ASHistoryProvider extends ContentProvider {

    // 整张表
    public static final int HISTORY_COLLECTION = 1;

    // 单条记录
    public static final int HISTORY_SINGLE = 2;

    /**
     * Unmatched URIs yield NO_MATCH and no case runs; insert then uses an empty table name,
     * SQLiteDatabase.insert returns -1 and null is returned.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(
                                                            UriMatcher.NO_MATCH);

    private static final HashMap<String, String> projectionMap;

    static {
        uriMatcher.addURI("com.talletia.share.history",
                        "ASHistoryFile",
                            HISTORY_COLLECTION);
        // The # wildcard matches one numeric segment, so ASHistoryFile/42 maps to HISTORY_SINGLE
        // while ASHistoryFile/abc matches nothing.
        uriMatcher.addURI("com.talletia.share.history",
                        "ASHistoryFile" + "/#",
                            HISTORY_SINGLE);

        // Identity map: once set, SQLiteQueryBuilder rejects a requested column missing here with
        // IllegalArgumentException, and a null projection selects all mapped columns.
        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("date", "date");
        projectionMap.put("nickName", "nickName");
        projectionMap.put("nickImage", "nickImage");
        projectionMap.put("direction", "direction");
        projectionMap.put("function", "function");
        projectionMap.put("status", "status");
        projectionMap.put("time", "time");
        projectionMap.put("fileID", "fileID");
        projectionMap.put("fileType", "fileType");
        projectionMap.put("fileName", "fileName");
        projectionMap.put("filePath", "filePath");
        projectionMap.put("mimeType", "mimeType");
        projectionMap.put("total_bytes", "total_bytes");
        projectionMap.put("current_bytes", "current_bytes");
        projectionMap.put("ip", "ip");
        projectionMap.put("read_status", "read_status");
        projectionMap.put("session_status", "session_status");
        projectionMap.put("reserve1", "reserve1");
        projectionMap.put("reserve2", "reserve2");
        projectionMap.put("reserve3", "reserve3");
        projectionMap.put("reserve4", "reserve4");

    }

    private ASHistoryDBHelper dbHelper = null;

    @Override
    public Cursor query(Uri uri, String[] projections, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case HISTORY_COLLECTION:
                sqLiteQueryBuilder.setTables("ASHistoryFile");
                sqLiteQueryBuilder.setProjectionMap(projectionMap);
                break;
            case HISTORY_SINGLE:
                sqLiteQueryBuilder.setTables("ASHistoryFile");
                sqLiteQueryBuilder.setProjectionMap(projectionMap);
                // For a URI ending in ASHistoryFile/42, getPathSegments() is [ASHistoryFile, 42],
                // so _id=42 is added and ANDed with any caller selection; the matcher already
                // ensured the segment is digits.
                sqLiteQueryBuilder.appendWhere("_id"
                        + "="
                        + uri.getPathSegments().get(1));
                break;
        }
        if (TextUtils.isEmpty(sortOrder)){
            // Null or empty sort order falls back to newest id first.
            sortOrder = "_id desc";
        }
        Cursor cursor = sqLiteQueryBuilder.query(db, projections, selection,
                                                selectionArgs, null, null, sortOrder);
        // Only insert in this class sends change notifications, so this cursor refreshes on
        // inserts but not on delete or update.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = -1;
        String tableName = "";
        Uri cUri = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case HISTORY_COLLECTION:
            // A single-row URI inserts into the table just like the collection URI; its id segment
            // is not used.
            case HISTORY_SINGLE:
                tableName = "ASHistoryFile";
                cUri = ASProviderConstant.TableInfo.CONTENT_URI;
                break;
        }
        rowId = db.insert(tableName, null, values);
        Uri newUri = null;
        // SQLiteDatabase.insert returns -1 on failure; the row URI, such as CONTENT_URI/7 for
        // rowId 7, is built and announced only on success, otherwise null is returned.
        if (rowId > 0) {
            newUri = ContentUris.withAppendedId(cUri, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
        }
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = "";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case HISTORY_COLLECTION:
            // The id of a single-row URI is not applied here; only selection picks rows, and a
            // null selection deletes every row.
            case HISTORY_SINGLE:
                tableName = "ASHistoryFile";
                break;
        }
        int count = db.delete(tableName, selection, selectionArgs);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        String tableName = "";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case HISTORY_COLLECTION:
            // As in delete, a single-row URI's id is not applied; the count is the number of rows
            // selection matched.
            case HISTORY_SINGLE:
                tableName = "ASHistoryFile";
                break;
        }
        int count = db.update(tableName, values, selection, selectionArgs);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String contentType = "";
        // Collection URIs get a dir MIME type, single-row URIs an item type; anything else throws
        // IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case HISTORY_COLLECTION:
                contentType = "vnd.android.cursor.dir/vnd.myprovider.user";
                break;
            case HISTORY_SINGLE:
                contentType = "vnd.android.cursor.item/vnd.myprovider.user";
                break;
            default:
                throw new IllegalArgumentException("UnKnown URI" + uri);
        }
        return contentType;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new ASHistoryDBHelper(getContext());
        return true;
    }

}
