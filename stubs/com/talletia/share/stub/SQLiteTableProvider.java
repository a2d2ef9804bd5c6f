/*
 * Stands in for the content providers of other apps and of the system that the backup code reads
 * and writes, none of which Robolectric has: Telephony SMS and MMS (with addresses, parts and part
 * files), the call log, Calendar (calendars, events, reminders), the alarm clock, the notepad, the
 * stock and the UME browser bookmarks, and system settings. One instance is one phone: it keeps
 * its rows in an in-memory SQLite database and answers every authority it is registered under, e.g.
 * Robolectric.setupContentProvider(SQLiteTableProvider.class, SQLiteTableProvider.AUTHORITIES).
 * Each table starts with the columns the real provider has and these callers use; a column an
 * insert brings that the table lacks is added, as vendor builds of these providers carry extra
 * columns. Unknown columns in a query fail as they do on a phone (SQLiteException).
 */
package com.talletia.share.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SQLiteTableProvider extends ContentProvider {

	/** Every authority served, joined by ';' as Robolectric.setupContentProvider takes them. */
	public static final String AUTHORITIES = "sms;mms;call_log;com.android.calendar;talletia.com.cn.alarmclock;"
			+ "talletia.com.cn.provider.NotePad;browser;com.ume.browser.bookmark;settings";

	/** Table name, then its columns. Every table also has "_id INTEGER PRIMARY KEY". */
	private static final String[][] TABLES = {
		{ "sms", "thread_id INTEGER", "address TEXT", "person INTEGER", "date INTEGER", "date_sent INTEGER DEFAULT 0",
				"protocol INTEGER", "read INTEGER DEFAULT 0", "status INTEGER DEFAULT -1", "type INTEGER",
				"reply_path_present INTEGER", "subject TEXT", "body TEXT", "service_center TEXT",
				"locked INTEGER DEFAULT 0", "error_code INTEGER DEFAULT 0", "seen INTEGER DEFAULT 0" },
		// one conversation per address; gives SMS rows their thread_id
		{ "threads", "recipient TEXT UNIQUE" },
		{ "pdu", "thread_id INTEGER", "date INTEGER", "date_sent INTEGER DEFAULT 0", "msg_box INTEGER",
				"read INTEGER DEFAULT 0", "m_id TEXT", "sub TEXT", "sub_cs INTEGER", "ct_t TEXT", "ct_l TEXT",
				"exp INTEGER", "m_cls TEXT", "m_type INTEGER", "v INTEGER", "m_size INTEGER", "pri INTEGER",
				"rr INTEGER", "rpt_a INTEGER", "resp_st INTEGER", "st INTEGER", "tr_id TEXT", "retr_st INTEGER",
				"retr_txt TEXT", "retr_txt_cs INTEGER", "read_status INTEGER", "ct_cls INTEGER", "resp_txt TEXT",
				"d_tm INTEGER", "d_rpt INTEGER", "locked INTEGER DEFAULT 0", "seen INTEGER DEFAULT 0" },
		{ "part", "mid INTEGER", "seq INTEGER DEFAULT 0", "ct TEXT", "name TEXT", "chset INTEGER", "cd TEXT",
				"fn TEXT", "cid TEXT", "cl TEXT", "ctt_s INTEGER", "ctt_t TEXT", "_data TEXT", "text TEXT" },
		{ "addr", "msg_id INTEGER", "contact_id INTEGER", "address TEXT", "type INTEGER", "charset INTEGER" },
		{ "calls", "number TEXT", "presentation INTEGER DEFAULT 1", "date INTEGER", "duration INTEGER",
				"type INTEGER", "new INTEGER", "name TEXT", "numbertype INTEGER", "numberlabel TEXT",
				"countryiso TEXT", "is_read INTEGER", "geocoded_location TEXT" },
		{ "calendars", "account_name TEXT", "account_type TEXT", "calendar_displayName TEXT",
				"visible INTEGER DEFAULT 1" },
		{ "events", "calendar_id INTEGER", "title TEXT", "eventLocation TEXT", "description TEXT",
				"dtstart INTEGER", "dtend INTEGER", "duration TEXT", "eventTimezone TEXT", "lastDate INTEGER",
				"allDay INTEGER DEFAULT 0", "rrule TEXT", "hasAlarm INTEGER DEFAULT 0", "_sync_id TEXT",
				"selfAttendeeStatus INTEGER DEFAULT 0", "hasAttendeeData INTEGER DEFAULT 0" },
		{ "reminders", "event_id INTEGER", "minutes INTEGER", "method INTEGER" },
		{ "alarms", "hour INTEGER", "minutes INTEGER", "daysofweek INTEGER", "alarmtime INTEGER",
				"enabled INTEGER", "vibrate INTEGER", "message TEXT", "alert TEXT", "snooze INTEGER",
				"duration INTEGER", "crescendo INTEGER" },
		{ "notes", "title TEXT", "note TEXT", "created INTEGER", "modified INTEGER" },
		{ "bookmarks", "title TEXT", "url TEXT", "visits INTEGER", "date INTEGER", "created INTEGER",
				"bookmark INTEGER", "favicon BLOB", "thumbnail BLOB", "touch_icon BLOB", "user_entered INTEGER" },
		{ "ume_bookmarks", "title TEXT", "url TEXT", "url_hostname TEXT", "folder INTEGER", "parent INTEGER",
				"position INTEGER", "deleted INTEGER DEFAULT 0", "version INTEGER DEFAULT 1", "created INTEGER",
				"modified INTEGER", "dirty INTEGER DEFAULT 0", "sort INTEGER" },
		// the settings provider replaces a setting that is inserted again
		{ "system", "name TEXT UNIQUE ON CONFLICT REPLACE", "value TEXT" },
	};

	/** Authority, first path segment, table: the uris content://authority/segment[/id]. */
	private static final String[][] PATHS = {
		{ "call_log", "calls", "calls" },
		{ "com.android.calendar", "calendars", "calendars" },
		{ "com.android.calendar", "events", "events" },
		{ "com.android.calendar", "reminders", "reminders" },
		{ "talletia.com.cn.alarmclock", "alarm", "alarms" },
		{ "talletia.com.cn.provider.NotePad", "notes", "notes" },
		{ "browser", "bookmarks", "bookmarks" },
		{ "com.ume.browser.bookmark", "bookmarks", "ume_bookmarks" },
		{ "settings", "system", "system" },
	};

	/** Events are read with the account of their calendar, as the calendar provider's view gives them. */
	private static final String EVENTS_VIEW = "(SELECT events.*, calendars.account_name AS account_name,"
			+ " calendars.account_type AS account_type FROM events"
			+ " LEFT JOIN calendars ON events.calendar_id = calendars._id)";

	private static final AtomicInteger instances = new AtomicInteger();

	private SQLiteDatabase db;
	private File partDir;

	/** Where a uri points: a table, the rows of it (where, args), and what an insert there implies. */
	private static class Target {
		String table;
		String where;
		String[] args = new String[0];
		/** uri of the table part, to which a new row id is appended */
		String itemBase;
		String impliedColumn;
		String impliedValue;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String[] table : TABLES) {
			StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table[0]).append(" (_id INTEGER PRIMARY KEY");
			for (int i = 1; i < table.length; i++) {
				sql.append(", ").append(table[i]);
			}
			db.execSQL(sql.append(")").toString());
		}
		partDir = new File(getContext().getCacheDir(), "mms_parts_" + instances.incrementAndGet());
		partDir.mkdirs();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target target = resolve(uri);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("events".equals(target.table) ? EVENTS_VIEW : target.table);
		return builder.query(db, projection, where(target, selection), args(target, selectionArgs), null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target target = resolve(uri);
		ContentValues row = new ContentValues(values);
		// the provider gives the row its id
		row.remove("_id");
		if (target.impliedColumn != null) {
			row.put(target.impliedColumn, target.impliedValue);
		}
		if ("sms".equals(target.table) && row.get("thread_id") == null) {
			row.put("thread_id", threadId(row.getAsString("address")));
		}
		addMissingColumns(target.table, row);
		long id = db.insert(target.table, null, row);
		if (id < 0) {
			return null;
		}
		return ContentUris.withAppendedId(Uri.parse(target.itemBase), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target target = resolve(uri);
		addMissingColumns(target.table, values);
		return db.update(target.table, values, where(target, selection), args(target, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target target = resolve(uri);
		return db.delete(target.table, where(target, selection), args(target, selectionArgs));
	}

	/**
	 * The file of an MMS part, content://mms/part/<id>. Opening it for writing gives the part its
	 * file (column _data) when it has none yet.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Target target = resolve(uri);
		if (!"part".equals(target.table) || target.args.length == 0) {
			throw new FileNotFoundException(uri.toString());
		}
		String data;
		Cursor cursor = db.query("part", new String[] { "_data" }, "_id = ?", target.args, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			data = cursor.getString(0);
		} finally {
			cursor.close();
		}
		if (data == null) {
			if (!mode.contains("w")) {
				throw new FileNotFoundException(uri.toString());
			}
			data = new File(partDir, "PART_" + target.args[0]).getPath();
			ContentValues values = new ContentValues();
			values.put("_data", data);
			db.update("part", values, "_id = ?", target.args);
		}
		return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The phone is put away: its database is closed. */
	@Override
	public void shutdown() {
		db.close();
	}

	private static Target resolve(Uri uri) {
		String authority = uri.getAuthority();
		List<String> segments = uri.getPathSegments();
		Target target = new Target();
		if ("sms".equals(authority)) {
			target.table = "sms";
			target.itemBase = "content://sms";
			if (segments.size() == 1) {
				String segment = segments.get(0);
				if ("inbox".equals(segment) || "sent".equals(segment)) {
					filter(target, "type", "inbox".equals(segment) ? "1" : "2");
				} else {
					byId(target, segment);
				}
			} else if (segments.size() > 1) {
				throw unknown(uri);
			}
		} else if ("mms".equals(authority)) {
			target.table = "pdu";
			target.itemBase = "content://mms";
			if (segments.size() == 1) {
				String segment = segments.get(0);
				if ("inbox".equals(segment) || "sent".equals(segment)) {
					filter(target, "msg_box", "inbox".equals(segment) ? "1" : "2");
				} else {
					byId(target, segment);
				}
			} else if (segments.size() == 2 && "part".equals(segments.get(0))) {
				target.table = "part";
				target.itemBase = "content://mms/part";
				byId(target, segments.get(1));
			} else if (segments.size() == 2 && ("addr".equals(segments.get(1)) || "part".equals(segments.get(1)))) {
				boolean addr = "addr".equals(segments.get(1));
				// the message id; not a number is no uri of this provider
				Long.parseLong(segments.get(0));
				target.table = addr ? "addr" : "part";
				target.itemBase = addr ? "content://mms/" + segments.get(0) + "/addr" : "content://mms/part";
				filter(target, addr ? "msg_id" : "mid", segments.get(0));
			} else if (segments.size() > 1) {
				throw unknown(uri);
			}
		} else {
			if (segments.isEmpty() || segments.size() > 2) {
				throw unknown(uri);
			}
			for (String[] path : PATHS) {
				if (path[0].equals(authority) && path[1].equals(segments.get(0))) {
					target.table = path[2];
				}
			}
			if (target.table == null) {
				throw unknown(uri);
			}
			target.itemBase = "content://" + authority + "/" + segments.get(0);
			if (segments.size() == 2) {
				byId(target, segments.get(1));
			}
		}
		return target;
	}

	/** Rows whose column holds the value; an insert through the uri sets it. */
	private static void filter(Target target, String column, String value) {
		target.where = column + " = ?";
		target.args = new String[] { value };
		target.impliedColumn = column;
		target.impliedValue = value;
	}

	private static void byId(Target target, String id) {
		Long.parseLong(id);
		target.where = "_id = ?";
		target.args = new String[] { id };
	}

	private static IllegalArgumentException unknown(Uri uri) {
		return new IllegalArgumentException("Unknown URI " + uri);
	}

	private static String where(Target target, String selection) {
		if (target.where == null) {
			return selection;
		}
		if (selection == null || selection.length() == 0) {
			return target.where;
		}
		return target.where + " AND (" + selection + ")";
	}

	private static String[] args(Target target, String[] selectionArgs) {
		if (selectionArgs == null || selectionArgs.length == 0) {
			return target.args.length == 0 ? selectionArgs : target.args;
		}
		String[] all = new String[target.args.length + selectionArgs.length];
		System.arraycopy(target.args, 0, all, 0, target.args.length);
		System.arraycopy(selectionArgs, 0, all, target.args.length, selectionArgs.length);
		return all;
	}

	/** The conversation of an address, made on its first message. */
	private long threadId(String address) {
		if (address != null) {
			Cursor cursor = db.query("threads", new String[] { "_id" }, "recipient = ?", new String[] { address },
					null, null, null);
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		ContentValues values = new ContentValues();
		values.put("recipient", address);
		return db.insert("threads", null, values);
	}

	private void addMissingColumns(String table, ContentValues values) {
		Set<String> columns = new HashSet<String>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			while (cursor.moveToNext()) {
				columns.add(cursor.getString(cursor.getColumnIndex("name")));
			}
		} finally {
			cursor.close();
		}
		for (String key : values.keySet()) {
			if (!columns.contains(key)) {
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key.replace("\"", "\"\"") + "\"");
			}
		}
	}
}
