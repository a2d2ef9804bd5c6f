/*
 * Stands in for the system's Contacts provider (authority ContactsContract.AUTHORITY,
 * "com.android.contacts"), which Robolectric lacks. Runs and tests register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 * It keeps, in an SQLite database of its own (in memory, so each instance is an empty phone
 * book), the raw contacts, their data rows by mimetype, the groups and the aggregate contacts,
 * and serves what the contacts backup and restore use: contacts, raw_contacts(/#), data,
 * data/phones|emails|postals, groups, phone_lookup/<number> and applyBatch (one transaction,
 * back references through ContentProvider.applyBatch); and, for a contact shared from the contacts
 * app, contacts/as_vcard/<key> (the contact's _id stands for its lookup key): one row with its
 * _display_name, and its vCard, composed by the app's own VCardComposer, through openAssetFile.
 * As in the real provider: every raw contact gets its aggregate contact (this one never joins
 * two raw contacts into one contact); the contact's display name comes from the structured name,
 * whose display name is joined from the name parts when none is given; deleting a raw contact of
 * the local (null) account removes it with its data, one of an account is only marked deleted;
 * a contact goes with its last raw contact that is not deleted; phone_lookup matches numbers as
 * PhoneNumberUtils.compare does.
 */
package com.talletia.share.stub;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.android.vcard.VCardComposer;
import com.android.vcard.VCardConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Each request is matched against the uri codes below, and query, insert, update, delete and
 * openAssetFile switch on that code over one SQLiteOpenHelper database. Data rows are read through
 * the view_data view, which adds the owning raw contact's contact_id and account columns, but
 * writes go to the data table itself. Inserting a structured name writes its display name through
 * to the raw contact and its contact. applyBatch opens the transaction before handing the
 * operations to the base class, so every operation shares it and an exception leaves none of them
 * applied.
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int RAW_CONTACTS_ID = 3;
    private static final int DATA = 4;
    private static final int PHONES = 5;
    private static final int EMAILS = 6;
    private static final int POSTALS = 7;
    private static final int GROUPS = 8;
    private static final int PHONE_LOOKUP = 9;
    private static final int AS_VCARD = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/postals", POSTALS);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "contacts/as_vcard/*", AS_VCARD);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                        + " deleted INTEGER NOT NULL DEFAULT 0, display_name TEXT)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                        + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0");
                for (int i = 1; i <= 15; i++) {
                    // TEXT as in the real provider; a photo (data15) stays a BLOB
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(')').toString());
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                        + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
                db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
            case EMAILS:
            case POSTALS:
                return db.query("view_data", projection, and("mimetype=?", selection),
                        withArg(mimetypeOf(uri), selectionArgs), null, null, sortOrder);
            case GROUPS:
                return db.query("contact_groups", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP:
                return lookUpPhone(db, uri.getLastPathSegment(), projection, selection, selectionArgs);
            case AS_VCARD:
                return db.query("contacts", new String[] {"display_name AS _display_name"}, "_id=?",
                        new String[] {uri.getLastPathSegment()}, null, null, null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The vCard of the contact of an as_vcard Uri, written to a file in the cache and opened to read. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != AS_VCARD) {
            throw new FileNotFoundException("No file at " + uri);
        }
        File vcard = new File(getContext().getCacheDir(), "contact" + uri.getLastPathSegment() + ".vcf");
        VCardComposer composer = new VCardComposer(getContext(), VCardConfig.VCARD_TYPE_DEFAULT, true);
        composer.addHandler(composer.new HandlerForOutputStream(new FileOutputStream(vcard)));
        boolean written = composer.init("_id=?", new String[] {uri.getLastPathSegment()}) && composer.createOneEntry();
        composer.terminate();
        if (!written) {
            throw new FileNotFoundException("No contact at " + uri);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(vcard, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /** Contacts with a phone number equal to the number, one row per matching phone row. */
    private Cursor lookUpPhone(SQLiteDatabase db, String number, String[] projection, String selection,
            String[] selectionArgs) {
        String[] columns = {"_id", "display_name", "number", "type", "label"};
        Cursor phones = db.query("view_data JOIN contacts ON view_data.contact_id = contacts._id",
                new String[] {"contacts._id", "contacts.display_name", "data1", "data2", "data3"},
                and("mimetype=?", selection), withArg(Phone.CONTENT_ITEM_TYPE, selectionArgs), null, null, null);
        MatrixCursor result = new MatrixCursor(projection != null ? projection : columns);
        try {
            while (phones.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, phones.getString(2))) {
                    continue;
                }
                MatrixCursor.RowBuilder row = result.newRow();
                for (int i = 0; i < columns.length; i++) {
                    row.add(columns[i], phones.getString(i));
                }
            }
        } finally {
            phones.close();
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                contact.putNull("display_name");
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", db.insertOrThrow("contacts", null, contact));
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                        db.insertOrThrow("raw_contacts", null, raw));
            }
            case DATA: {
                ContentValues row = new ContentValues(values);
                boolean name = StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"));
                if (name && TextUtils.isEmpty(row.getAsString(StructuredName.DISPLAY_NAME))) {
                    row.put(StructuredName.DISPLAY_NAME, joinName(row));
                }
                long id = db.insertOrThrow("data", null, row);
                if (name) {
                    setDisplayName(db, row.getAsString("raw_contact_id"), row.getAsString(StructuredName.DISPLAY_NAME));
                }
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            }
            case GROUPS:
                return ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI,
                        db.insertOrThrow("contact_groups", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** prefix, given, middle, family and suffix name, those that are there, with spaces between. */
    private static String joinName(ContentValues name) {
        StringBuilder sb = new StringBuilder();
        for (String key : new String[] {StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
                StructuredName.FAMILY_NAME, StructuredName.SUFFIX}) {
            String part = name.getAsString(key);
            if (!TextUtils.isEmpty(part)) {
                sb.append(sb.length() > 0 ? " " : "").append(part);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    private static void setDisplayName(SQLiteDatabase db, String rawContactId, String displayName) {
        ContentValues values = new ContentValues();
        values.put("display_name", displayName);
        db.update("raw_contacts", values, "_id=?", new String[] {rawContactId});
        db.execSQL("UPDATE contacts SET display_name=? WHERE _id=(SELECT contact_id FROM raw_contacts WHERE _id=?)",
                new Object[] {displayName, rawContactId});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Unlike the real provider, which also updates through contacts, groups and the whole
        // raw_contacts uri, only a single raw contact and data rows can be updated here.
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS_ID:
                return db.update("raw_contacts", values, and("_id=?", selection),
                        withArg(uri.getLastPathSegment(), selectionArgs));
            case DATA:
                // Unlike the real provider, changing a structured name here does not change the
                // display name of its raw contact or contact; only insert sets it.
                return db.update("data", values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only raw_contacts is accepted, whereas the real provider also deletes through data,
        // contacts, groups and other uris, which throw IllegalArgumentException here.
        if (MATCHER.match(uri) != RAW_CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor raw = db.query("raw_contacts", new String[] {"_id", "contact_id", "account_name", "account_type"},
                selection, selectionArgs, null, null, null);
        int count = 0;
        try {
            while (raw.moveToNext()) {
                String[] id = {raw.getString(0)};
                if (raw.isNull(2) && raw.isNull(3)) {
                    db.delete("data", "raw_contact_id=?", id);
                    db.delete("raw_contacts", "_id=?", id);
                } else {
                    // its account's sync adapter removes it later
                    ContentValues deleted = new ContentValues();
                    deleted.put("deleted", 1);
                    db.update("raw_contacts", deleted, "_id=?", id);
                }
                db.delete("contacts",
                        "_id=? AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id=? AND deleted=0)",
                        new String[] {raw.getString(1), raw.getString(1)});
                count++;
            }
        } finally {
            raw.close();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The real provider answers with a MIME type, such as the contact or raw contact directory
        // type; this stub gives null for every uri.
        return null;
    }

    private static String mimetypeOf(Uri uri) {
        switch (MATCHER.match(uri)) {
            case PHONES:
                return Phone.CONTENT_ITEM_TYPE;
            case EMAILS:
                return Email.CONTENT_ITEM_TYPE;
            default:
                return StructuredPostal.CONTENT_ITEM_TYPE;
        }
    }

    private static String and(String condition, String selection) {
        return TextUtils.isEmpty(selection) ? condition : condition + " AND (" + selection + ")";
    }

    private static String[] withArg(String arg, String[] selectionArgs) {
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = arg;
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }
}
