/*
 * Forwards insert, delete, update and query calls for history records to the Context's
 * ContentResolver, always against ASProviderConstant.TableInfo.CONTENT_URI, so callers supply only
 * values, selections and sort order.
 */
package com.talletia.share.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * 历史记录数据库操作类.
 */
public class ASHistoryDB {

    /**
     * Must be non-null: every method calls getContentResolver on it, so a null context fails with
     * NullPointerException on first use.
     */
    private Context mContext = null;

    public ASHistoryDB(Context context) {
        mContext = context;
    }

    public Uri insert(ContentValues values) {
        ContentResolver cResolver = mContext.getContentResolver();
        return cResolver.insert(ASProviderConstant.TableInfo.CONTENT_URI,
                                values);
    }

    public int delete(String selection, String[] selectionArgs) {
        ContentResolver cResolver = mContext.getContentResolver();
        return cResolver.delete(ASProviderConstant.TableInfo.CONTENT_URI,
                                selection, selectionArgs);
    }

    public int update(ContentValues values, String selection,
            String[] selectionArgs) {
        ContentResolver cResolver = mContext.getContentResolver();
        return cResolver.update(ASProviderConstant.TableInfo.CONTENT_URI,
                                values, selection, selectionArgs);
    }

    /**
     * The returned Cursor belongs to the caller, who must close it; it can be null if the resolver
     * finds no provider for the URI.
     */
    public Cursor query(String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        ContentResolver cResolver = mContext.getContentResolver();
        return cResolver.query(ASProviderConstant.TableInfo.CONTENT_URI,
                                projection, selection, selectionArgs, sortOrder);
    }

}
