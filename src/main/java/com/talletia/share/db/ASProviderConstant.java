package com.talletia.share.db;

import android.net.Uri;

/**
 * URIs of the history provider (authority com.talletia.share.history).
 */
public final class ASProviderConstant {

    private static final String AUTHORITY = "com.talletia.share.history";

    private ASProviderConstant() {
    }

    /**
     * The ASHistoryFile table; a row's URI is CONTENT_URI plus "/" and its _id.
     */
    public static final class TableInfo {

        private static final String TABLE_NAME = "ASHistoryFile";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        private TableInfo() {
        }
    }
}
