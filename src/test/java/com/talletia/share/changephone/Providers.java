package com.talletia.share.changephone;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.talletia.share.stub.ContactsProvider;
import com.talletia.share.stub.SQLiteTableProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The phones' providers (the contacts and data-kind stand-ins): filled on the old phone, read back on the new. */
final class Providers {

	private Providers() {
	}

	/** The columns compared per uri: what each kind moves. */
	private static final String[][] KINDS = {
		{ "content://sms/", "address", "body", "date", "type" },
		{ "content://mms/", "msg_box", "sub", "tr_id", "m_type" },
		{ "content://call_log/calls", "number", "date", "duration", "type", "name" },
		{ "content://com.android.calendar/events", "title", "eventLocation", "dtstart", "dtend", "allDay" },
		{ "content://talletia.com.cn.alarmclock/alarm", "hour", "minutes", "daysofweek", "enabled", "message" },
		{ "content://talletia.com.cn.provider.NotePad/notes", "title", "note", "created" },
	};

	/** The old phone: two contacts and some rows of every other kind the list offers. */
	static void oldPhone() throws Exception {
		// Registers the providers and the local calendar first; the inserts below need those
		// providers to exist.
		emptyPhone();
		contact("Li Lei", "+8613800000001");
		contact("Han Meimei", "+8613800000002");
		sms("+8613800000001", "Hello 你好", 1);
		sms("10086", "sent one", 2);
		// insert() returns the new message's uri, so its address and part rows go under that
		// message's own path.
		Uri mms = insert("content://mms/", "msg_box", 1, "m_type", 132, "date", 1500000200L, "read", 1, "sub", "Photo",
				"sub_cs", 106, "ct_t", "application/vnd.wap.multipart.related", "v", 18, "tr_id", "T1001");
		insert(mms + "/addr", "address", "+8613800000002", "type", 137, "charset", 106);
		insert(mms + "/part", "seq", 0, "ct", "text/plain", "chset", 106, "text", "Look");
		insert("content://call_log/calls", "number", "+8613800000001", "date", 1500000000000L, "duration", 65, "type",
				1, "new", 0, "name", "Li Lei");
		// This call gives no "name", so contents() prints the value the cursor returns for it (the
		// text "null" if the provider keeps null).
		insert("content://call_log/calls", "number", "10010", "date", 1500000300000L, "duration", 0, "type", 3, "new",
				1);
		insert("content://com.android.calendar/events", "calendar_id", 1, "title", "Dentist", "eventLocation",
				"Main St. 1", "dtstart", 1500001200000L, "dtend", 1500004800000L, "eventTimezone",
				TimeZone.getDefault().getID(), "allDay", 0, "hasAlarm", 0);
		insert("content://talletia.com.cn.alarmclock/alarm", "hour", 7, "minutes", 30, "daysofweek", 31, "alarmtime",
				0, "enabled", 1, "vibrate", 1, "message", "Get up");
		note("Shopping", "Milk");
	}

	/** A phone with nothing in it but the local calendar every phone has. */
	static void emptyPhone() {
		// Contacts go to the ContactsProvider stub and every other authority to the SQLite table
		// stub; the calendar insert below needs the second one.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(SQLiteTableProvider.class, SQLiteTableProvider.AUTHORITIES);
		insert("content://com.android.calendar/calendars", "account_name", "Phone", "account_type", "LOCAL");
	}

	/** A phone whose contacts can't be written: it has no contacts provider. */
	static void phoneWithoutContacts() {
		// Resetting the resolver drops every provider registered so far, so only the table stub is
		// registered again and the contacts authority has none.
		ShadowContentResolver.reset();
		Robolectric.setupContentProvider(SQLiteTableProvider.class, SQLiteTableProvider.AUTHORITIES);
	}

	/** Every contact (its data rows) and the compared columns of every other kind, sorted. */
	static Map<String, List<String>> contents() {
		// A LinkedHashMap keeps "contacts" first and then the kinds in KINDS order, so two maps
		// compare key by key.
		Map<String, List<String>> contents = new LinkedHashMap<String, List<String>>();
		// Groups data rows by raw contact id and then drops the ids, because the ids differ
		// between phones while the contents should match.
		Map<String, List<String>> byRawContact = new TreeMap<String, List<String>>();
		Cursor c = resolver().query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1 },
				null, null, null);
		while (c.moveToNext()) {
			String mimetype = c.getString(1);
			// Keeps only the MIME type after its last '/', e.g. Phone.CONTENT_ITEM_TYPE
			// "vnd.android.cursor.item/phone_v2" gives "phone_v2=+8613800000001".
			byRawContact.computeIfAbsent(c.getString(0), id -> new ArrayList<String>())
					.add(mimetype.substring(mimetype.lastIndexOf('/') + 1) + "=" + c.getString(2));
		}
		c.close();
		List<String> contacts = new ArrayList<String>();
		for (List<String> rows : byRawContact.values()) {
			// Sorted inside each contact, a contact's line reads "name=... phone_v2=..." whatever
			// order its data rows came back in.
			Collections.sort(rows);
			contacts.add(String.join(" ", rows));
		}
		// The contacts are sorted as well, so a difference in raw contact ids or insert order
		// doesn't break the comparison.
		Collections.sort(contacts);
		contents.put("contacts", contacts);
		for (String[] kind : KINDS) {
			List<String> rows = new ArrayList<String>();
			// Fetches every column; only those named in the kind are read, so extra columns on
			// either phone are ignored.
			Cursor cursor = resolver().query(Uri.parse(kind[0]), null, null, null, null);
			while (cursor.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i < kind.length; i++) {
					// getColumnIndexOrThrow throws when the provider lacks a listed column, which
					// fails the test instead of skipping the column; a null value appends as
					// "null".
					row.append(kind[i]).append('=').append(cursor.getString(cursor.getColumnIndexOrThrow(kind[i])))
							.append(' ');
				}
				// trim() removes the space after the last column, giving e.g. "address=10086
				// body=sent one date=... type=2".
				rows.add(row.toString().trim());
			}
			cursor.close();
			Collections.sort(rows);
			contents.put(kind[0], rows);
		}
		return contents;
	}

	/** A message received (type 1) or sent (type 2). */
	static void sms(String address, String body, int type) {
		// the message file keeps whole seconds
		insert("content://sms/", "address", address, "body", body, "date", 1500000000000L + 60000L * body.length(),
				"type", type, "read", 1);
	}

	/**
	 * Fixed created and modified times make the "created" column the same on every run.
	 */
	static void note(String title, String text) {
		insert("content://talletia.com.cn.provider.NotePad/notes", "title", title, "note", text, "created",
				1500000000000L, "modified", 1500000000000L);
	}

	/** A contact of the phone's own (no account) with a mobile number. */
	static void contact(String name, String number) throws Exception {
		// All three inserts go in one batch so that the data rows can point back at the raw
		// contact created by the first operation.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null)
				.withValue(RawContacts.ACCOUNT_TYPE, null).build());
		// A back reference to operation 0 fills RAW_CONTACT_ID with the id from the first insert's
		// result uri.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name)
				.build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		// The batch goes to the contacts authority; with phoneWithoutContacts() there is no
		// provider for it.
		resolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/**
	 * Takes alternating column names and values; an odd count throws
	 * ArrayIndexOutOfBoundsException when it reads the missing last value.
	 */
	private static Uri insert(String uri, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			// Every value is stored as text through String.valueOf, e.g. 1500000200L becomes
			// "1500000200" and null becomes "null".
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		return resolver().insert(Uri.parse(uri), values);
	}

	/**
	 * Looked up on each call, so it always goes through the current application's resolver and its
	 * registered providers.
	 */
	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}
}
