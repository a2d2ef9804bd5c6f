package com.talletia.backup.composer.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

import com.talletia.share.stub.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The phone book of the phone under test: the Contacts provider stand-in, filled and read as a contacts app does. */
final class PhoneBook {

	private PhoneBook() {
	}

	/** Registers a fresh, empty Contacts provider: the phone book of a new phone. */
	static void newPhone() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** One data row: its mimetype, then column, value pairs. */
	static ContentValues row(String mimetype, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		values.put(Data.MIMETYPE, mimetype);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			if (value instanceof byte[]) {
				values.put((String) columnsAndValues[i], (byte[]) value);
			} else {
				values.put((String) columnsAndValues[i], String.valueOf(value));
			}
		}
		return values;
	}

	/** Adds a contact of the account (null: the phone's own) with its data rows in one batch. */
	static void add(String accountName, String accountType, ContentValues... rows) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, accountName).withValue(RawContacts.ACCOUNT_TYPE, accountType).build());
		for (ContentValues row : rows) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(row)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0).build());
		}
		resolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	static long group(String title) {
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		return Long.parseLong(resolver().insert(Groups.CONTENT_URI, values).getLastPathSegment());
	}

	/**
	 * Every contact by display name (a second one of the same name as "name #2") with its data rows,
	 * sorted: mimetype, is_primary and data1..data14 (a postal row without its formatted address, which
	 * is derived), a photo as base64 and a group membership as the group's title.
	 */
	static Map<String, List<String>> contents() {
		Map<String, List<String>> contacts = new TreeMap<String, List<String>>();
		Cursor c = resolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			List<String> rows = new ArrayList<String>();
			Cursor raw = resolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
					RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0",
					new String[] {c.getString(c.getColumnIndex(ContactsContract.Contacts._ID))}, null);
			while (raw.moveToNext()) {
				rows.addAll(rows(raw.getString(0)));
			}
			raw.close();
			Collections.sort(rows);
			String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			for (int n = 2; contacts.containsKey(name); n++) {
				name = name.replaceFirst(" #\\d+$", "") + " #" + n;
			}
			contacts.put(name, rows);
		}
		c.close();
		return contacts;
	}

	private static List<String> rows(String rawContactId) {
		List<String> rows = new ArrayList<String>();
		Cursor data = resolver().query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?", new String[] {rawContactId}, null);
		while (data.moveToNext()) {
			String mimetype = data.getString(data.getColumnIndex(Data.MIMETYPE));
			StringBuilder sb = new StringBuilder(mimetype.substring(mimetype.lastIndexOf('/') + 1));
			if (mimetype.equals(Photo.CONTENT_ITEM_TYPE)) {
				sb.append(' ').append(Base64.encodeToString(data.getBlob(data.getColumnIndex(Photo.PHOTO)), Base64.NO_WRAP));
			} else if (mimetype.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
				sb.append(' ').append(groupTitle(data.getString(data.getColumnIndex(GroupMembership.GROUP_ROW_ID))));
			} else {
				sb.append(" primary=").append(data.getString(data.getColumnIndex(Data.IS_PRIMARY)));
				for (int i = 1; i <= 14; i++) {
					String value = data.getString(data.getColumnIndex("data" + i));
					if (value != null && !(i == 1 && mimetype.equals(StructuredPostal.CONTENT_ITEM_TYPE))) {
						sb.append(" data").append(i).append('=').append(value);
					}
				}
			}
			rows.add(sb.toString());
		}
		data.close();
		return rows;
	}

	private static String groupTitle(String id) {
		Cursor c = resolver().query(Groups.CONTENT_URI, new String[] {Groups.TITLE}, Groups._ID + "=?", new String[] {id},
				null);
		String title = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return title;
	}
}
