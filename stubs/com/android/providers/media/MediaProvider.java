/*
 * Stands in for the phone's media provider (com.android.providers.media, authority "media"), the
 * other app behind MediaStore that lists the pictures, music and videos on the storage. Nothing
 * registers it in the app: a run registers it for "media" and inserts a row for each media file it
 * puts on the storage volume. Like the real provider it keeps the rows in SQLite, answers queries
 * through SQLiteQueryBuilder (so a selection may close its bracket and add a GROUP BY, as
 * ASpicProvider does), fills a picture's bucket columns from the folder it lies in and, as the
 * real one, gives "<unknown>" for an artist or album that is not known. A picture's, song's or
 * video's own Uri (the table's Uri and its _id) answers that one row. Thumbnail
 * tables exist but stay empty. The rows go back as a copy, the way a cursor from another process
 * arrives, whose column lookup ignores case.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;

public class MediaProvider extends ContentProvider {

	private static final String[] TABLES = { "images", "audio", "video", "image_thumbnails", "video_thumbnails" };

	private static final int ITEM = 5;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "external/images/media", 0);
		MATCHER.addURI("media", "external/audio/media", 1);
		MATCHER.addURI("media", "external/video/media", 2);
		MATCHER.addURI("media", "external/images/thumbnails", 3);
		MATCHER.addURI("media", "external/video/thumbnails", 4);
		// one row of images, audio or video (TABLES[match - ITEM]), as another app shares it
		MATCHER.addURI("media", "external/images/media/#", ITEM);
		MATCHER.addURI("media", "external/audio/media/#", ITEM + 1);
		MATCHER.addURI("media", "external/video/media/#", ITEM + 2);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		String media = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER, "
				+ "mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER";
		db.execSQL("CREATE TABLE images (" + media
				+ ", bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER, orientation INTEGER)");
		db.execSQL("CREATE TABLE audio (" + media
				+ ", artist TEXT DEFAULT '<unknown>', album TEXT DEFAULT '<unknown>', duration INTEGER)");
		db.execSQL("CREATE TABLE video (" + media + ", duration INTEGER, datetaken INTEGER)");
		db.execSQL("CREATE TABLE image_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER, _data TEXT, kind INTEGER)");
		db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id INTEGER, _data TEXT, kind INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int table = MATCHER.match(uri);
		if (table < 0) {
			return null;
		}
		if (table >= ITEM) {
			table -= ITEM;
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLES[table]);
		Cursor rows = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		MatrixCursor copy = new MatrixCursor(rows.getColumnNames(), rows.getCount());
		while (rows.moveToNext()) {
			Object[] row = new Object[rows.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(i) : rows.getString(i);
			}
			copy.addRow(row);
		}
		rows.close();
		return copy;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int table = MATCHER.match(uri);
		if (table < 0) {
			return null;
		}
		ContentValues row = new ContentValues(values);
		String data = row.getAsString("_data");
		if (data != null && !row.containsKey("_display_name")) {
			row.put("_display_name", new File(data).getName());
		}
		if (table == 0 && data != null && !row.containsKey("bucket_id")) {
			File folder = new File(data).getParentFile();
			row.put("bucket_id", folder.getPath().toLowerCase().hashCode());
			row.put("bucket_display_name", folder.getName());
		}
		long id = db.insert(TABLES[table], null, row);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
