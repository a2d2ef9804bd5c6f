/*
 * Turns stored contacts into vCard text and hands each card to the registered handlers. init
 * starts every handler and opens a cursor of contact ids, and each createOneEntry call builds the
 * card for the id under that cursor and then moves it forward. The build gathers the Data rows of
 * all of a contact's raw contacts into one map keyed by mimetype. Each known mimetype is removed
 * from the map as its properties are written, so whatever is left at the end goes out as custom
 * lines. mErrorReason, the group-title cache and the cursor are state shared across calls, and
 * terminate releases them.
 */
package com.android.vcard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes one vCard 2.1 per row of ContactsContract.Contacts (in _id order, filtered by the
 * selection given to init) from the Data rows of its raw contacts that are not deleted. Text is
 * UTF-8; a value holding non-ASCII or control characters is written quoted-printable with
 * CHARSET=UTF-8, photos as base64. Group memberships are written as CATEGORIES (group titles),
 * and rows of any mimetype without a vCard property as
 * "X-ANDROID-CUSTOM:mimetype;data1;...;data15". Only vCard 2.1 is written, whatever the type.
 * Use: addHandler, init, then createOneEntry until isAfterLast, then terminate.
 */
public class VCardComposer {
    private static final String LOG_TAG = "VCardComposer";
    /**
     * mErrorReason starts as NO_ERROR and is only ever overwritten with a failure text, so a
     * reason stays readable after later calls that succeed.
     */
    public static final String NO_ERROR = "No error";
    public static final String FAILURE_REASON_FAILED_TO_GET_DATABASE_INFO = "Failed to get database information";
    public static final String FAILURE_REASON_NOT_INITIALIZED = "The vCard composer object is not correctly initialized";
    public static final String FAILURE_REASON_HANDLER_INIT = "An entry handler failed to initialize";
    /**
     * Ends every written line, including the folded base64 lines and the quoted-printable soft
     * breaks.
     */
    private static final String CRLF = "\r\n";
    /**
     * Used both for the handler's writer and for the bytes that quoted-printable encodes, so the
     * CHARSET=UTF-8 parameter matches the data.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Receives every vCard the composer makes. */
    public interface OneEntryHandler {
        /**
         * Returning false stops init only when the composer was built with careHandlerErrors;
         * otherwise the failure is ignored.
         */
        boolean onInit(Context context);

        /**
         * Receives one complete card, from BEGIN:VCARD to the CRLF after END:VCARD, once per
         * contact.
         */
        boolean onEntryCreated(String vcard);

        /**
         * Called by terminate for every handler, even when init failed part way.
         */
        void onTerminate();
    }

    /** Writes the vCards to a stream as UTF-8; onTerminate flushes and closes the stream. */
    public class HandlerForOutputStream implements OneEntryHandler {
        /**
         * Owned by this handler from then on: onTerminate closes it.
         */
        private final OutputStream mOutputStream;
        /**
         * Null until onInit runs, so onInit must come before onEntryCreated.
         */
        private Writer mWriter;

        public HandlerForOutputStream(OutputStream outputStream) {
            mOutputStream = outputStream;
        }

        public boolean onInit(Context context) {
            // Buffered, so the text reaches the stream when the buffer fills or when onTerminate
            // flushes.
            mWriter = new BufferedWriter(new OutputStreamWriter(mOutputStream, UTF_8));
            return true;
        }

        public boolean onEntryCreated(String vcard) {
            try {
                mWriter.write(vcard);
                return true;
            } catch (IOException e) {
                // The inner class writes the reason into the enclosing composer, where
                // getErrorReason reads it; the composer itself sets no reason when a handler
                // returns false.
                mErrorReason = "IOException occurred during exportOneContactData: " + e.getMessage();
                return false;
            }
        }

        public void onTerminate() {
            try {
                // Stays null if onInit never ran; the stream is still closed below.
                if (mWriter != null) {
                    mWriter.flush();
                }
                // After the flush, sync pushes file data down to the storage device; other stream
                // types have no descriptor to sync.
                if (mOutputStream instanceof FileOutputStream) {
                    ((FileOutputStream) mOutputStream).getFD().sync();
                }
            } catch (IOException e) {
                // Logged rather than thrown, so the close below still runs after a failed flush.
                Log.w(LOG_TAG, "IOException during onTerminate: " + e.getMessage());
            }
            try {
                mOutputStream.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "IOException during closing the output stream: " + e.getMessage());
            }
        }
    }

    private final Context mContext;
    private final ContentResolver mContentResolver;
    /**
     * When true, a handler returning false makes init or createOneEntry return false at once, and
     * handlers later in the list are skipped for that call.
     */
    private final boolean mCareHandlerErrors;
    /**
     * Handlers are called in the order they were added.
     */
    private final List<OneEntryHandler> mHandlerList = new ArrayList<OneEntryHandler>();
    /**
     * Maps group row id to title, including null for a group that could not be read, so each group
     * is queried at most once per composer.
     */
    private final Map<String, String> mGroupTitles = new HashMap<String, String>();
    /**
     * Holds only the _id column; its position is the next contact to write. It is null before init
     * and after terminate.
     */
    private Cursor mCursor;
    private int mIdColumn;
    private String mErrorReason = NO_ERROR;

    /** careHandlerErrors: a handler's failure in onInit or onEntryCreated makes that call fail. */
    public VCardComposer(Context context, int vcardType, boolean careHandlerErrors) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mCareHandlerErrors = careHandlerErrors;
    }

    public void addHandler(OneEntryHandler handler) {
        // Must be called before init, because init calls onInit only for the handlers already in
        // the list.
        mHandlerList.add(handler);
    }

    public boolean init() {
        // With no selection every contact is matched.
        return init(null, null);
    }

    /**
     * Starts the handlers and queries the contacts. False (see getErrorReason) when a handler
     * fails or the query gives no cursor; an empty result is a success with getCount() 0.
     */
    public boolean init(String selection, String[] selectionArgs) {
        // Handlers start before the query. A failure that counts returns before mCursor is set, so
        // createOneEntry then reports FAILURE_REASON_NOT_INITIALIZED.
        for (OneEntryHandler handler : mHandlerList) {
            if (!handler.onInit(mContext) && mCareHandlerErrors) {
                mErrorReason = FAILURE_REASON_HANDLER_INIT;
                return false;
            }
        }
        // Sorting by _ID fixes the order of the cards across runs.
        mCursor = mContentResolver.query(Contacts.CONTENT_URI, new String[] {Contacts._ID}, selection,
                selectionArgs, Contacts._ID);
        if (mCursor == null) {
            mErrorReason = FAILURE_REASON_FAILED_TO_GET_DATABASE_INFO;
            return false;
        }
        mIdColumn = mCursor.getColumnIndex(Contacts._ID);
        // On an empty result isAfterLast is already true, so a loop that tests isAfterLast writes
        // nothing.
        mCursor.moveToFirst();
        return true;
    }

    /** Writes the contact under the cursor to every handler and moves to the next one. */
    public boolean createOneEntry() {
        // Also reached by calling after the last contact or after terminate.
        if (mCursor == null || mCursor.isAfterLast()) {
            mErrorReason = FAILURE_REASON_NOT_INITIALIZED;
            return false;
        }
        String vcard;
        try {
            // The finally moves the cursor even when building throws, so the next call goes on to
            // the next contact rather than retrying the same one.
            vcard = createOneEntryInternal(mCursor.getString(mIdColumn));
        } finally {
            mCursor.moveToNext();
        }
        // Every handler gets the same string; with careHandlerErrors the first failing handler
        // ends the loop.
        for (OneEntryHandler handler : mHandlerList) {
            if (!handler.onEntryCreated(vcard) && mCareHandlerErrors) {
                return false;
            }
        }
        return true;
    }

    public void terminate() {
        // Handlers are terminated before the cursor is closed; both happen whether or not init
        // succeeded.
        for (OneEntryHandler handler : mHandlerList) {
            handler.onTerminate();
        }
        if (mCursor != null) {
            mCursor.close();
            // Clearing the field makes getCount return 0 and isAfterLast return true afterwards.
            mCursor = null;
        }
    }

    public int getCount() {
        // The number of contacts matched by init, whatever the cursor position.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public boolean isAfterLast() {
        return mCursor == null || mCursor.isAfterLast();
    }

    public String getErrorReason() {
        return mErrorReason;
    }

    /**
     * Builds one card. Property order is fixed: name, nicknames, phones, emails, addresses,
     * organizations, IMs, URLs, birthday, notes, photos, categories, other events, then leftover
     * mimetypes. Properties of one kind keep the order in which their rows were read.
     */
    private String createOneEntryInternal(String contactId) {
        // Insertion order is kept, so leftover mimetypes come out in the order they were first
        // seen.
        Map<String, List<ContentValues>> rows = new LinkedHashMap<String, List<ContentValues>>();
        // Rows from every raw contact that is not deleted are merged into one map. Two raw
        // contacts that each hold a phone number therefore give two TEL lines in one card.
        Cursor raw = mContentResolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
                RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0", new String[] {contactId}, null);
        // With no raw-contact cursor the card holds only the empty N and FN lines.
        if (raw != null) {
            try {
                while (raw.moveToNext()) {
                    readDataRows(raw.getString(0), rows);
                }
            } finally {
                raw.close();
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD").append(CRLF).append("VERSION:2.1").append(CRLF);
        // Removing each handled mimetype leaves in rows only those that have no vCard property
        // here; they are written as X-ANDROID-CUSTOM at the end.
        appendName(sb, rows.remove(StructuredName.CONTENT_ITEM_TYPE));
        for (ContentValues cv : list(rows.remove(Nickname.CONTENT_ITEM_TYPE))) {
            if (!isEmpty(cv.getAsString(Nickname.NAME))) {
                appendProperty(sb, "NICKNAME", cv.getAsString(Nickname.NAME));
            }
        }
        for (ContentValues cv : list(rows.remove(Phone.CONTENT_ITEM_TYPE))) {
            // A missing type counts as TYPE_OTHER (7), whose entry is "VOICE". Type 2 gives
            // "CELL". Custom type 0 with label "Boat" gives "X-Boat". A label labelParam rejects,
            // or a type outside the table, gives null, and the line falls back to VOICE.
            int type = getInt(cv, Phone.TYPE, Phone.TYPE_OTHER);
            String param = type > 0 && type < VCardEntry.PHONE_TYPE_PARAMS.length ? VCardEntry.PHONE_TYPE_PARAMS[type]
                    : type == Phone.TYPE_CUSTOM ? labelParam(cv.getAsString(Phone.LABEL)) : null;
            if (!isEmpty(cv.getAsString(Phone.NUMBER))) {
                // Example: a primary mobile row gives "TEL;CELL;PREF:5550100".
                appendProperty(sb, header("TEL", param == null ? "VOICE" : param, cv), cv.getAsString(Phone.NUMBER));
            }
        }
        for (ContentValues cv : list(rows.remove(Email.CONTENT_ITEM_TYPE))) {
            int type = getInt(cv, Email.TYPE, Email.TYPE_OTHER);
            String param = type == Email.TYPE_HOME ? "HOME" : type == Email.TYPE_WORK ? "WORK"
                    : type == Email.TYPE_MOBILE ? "CELL" : type == Email.TYPE_CUSTOM ? labelParam(cv.getAsString(Email.LABEL)) : null;
            if (!isEmpty(cv.getAsString(Email.DATA))) {
                appendProperty(sb, header("EMAIL", param, cv), cv.getAsString(Email.DATA));
            }
        }
        for (ContentValues cv : list(rows.remove(StructuredPostal.CONTENT_ITEM_TYPE))) {
            appendPostal(sb, cv);
        }
        for (ContentValues cv : list(rows.remove(Organization.CONTENT_ITEM_TYPE))) {
            String company = cv.getAsString(Organization.COMPANY);
            String department = cv.getAsString(Organization.DEPARTMENT);
            // With a department, company and department become two fields, and a null company
            // becomes an empty field: "ORG:;Sales". A row with neither writes no ORG line but can
            // still write TITLE.
            if (!isEmpty(department)) {
                appendProperty(sb, header("ORG", null, cv), company, department);
            } else if (!isEmpty(company)) {
                appendProperty(sb, header("ORG", null, cv), company);
            }
            if (!isEmpty(cv.getAsString(Organization.TITLE))) {
                appendProperty(sb, "TITLE", cv.getAsString(Organization.TITLE));
            }
        }
        for (ContentValues cv : list(rows.remove(Im.CONTENT_ITEM_TYPE))) {
            // A missing protocol counts as Im.PROTOCOL_CUSTOM (-1), which lies outside the table.
            // A custom name has every character other than a letter, digit or hyphen replaced: "
            // My Chat " becomes "X-My-Chat".
            int protocol = getInt(cv, Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
            String name = protocol >= 0 && protocol < VCardEntry.IM_PROPERTIES.length ? VCardEntry.IM_PROPERTIES[protocol]
                    : isEmpty(cv.getAsString(Im.CUSTOM_PROTOCOL)) ? null
                    : "X-" + cv.getAsString(Im.CUSTOM_PROTOCOL).trim().replaceAll("[^A-Za-z0-9-]", "-");
            // The type parameter is always HOME, WORK or OTHER; VCardEntry needs one of these to
            // read a custom-protocol X- property back as an IM.
            int type = getInt(cv, Im.TYPE, Im.TYPE_OTHER);
            // A custom protocol with no name gives no property name, and the row is dropped.
            if (name != null && !isEmpty(cv.getAsString(Im.DATA))) {
                appendProperty(sb, header(name, type == Im.TYPE_HOME ? "HOME" : type == Im.TYPE_WORK ? "WORK" : "OTHER", cv),
                        cv.getAsString(Im.DATA));
            }
        }
        for (ContentValues cv : list(rows.remove(Website.CONTENT_ITEM_TYPE))) {
            if (!isEmpty(cv.getAsString(Website.URL))) {
                appendProperty(sb, "URL", cv.getAsString(Website.URL));
            }
        }
        // the first birthday becomes BDAY; any other event goes out as X-ANDROID-CUSTOM
        List<ContentValues> otherEvents = new ArrayList<ContentValues>();
        boolean hasBirthday = false;
        for (ContentValues cv : list(rows.remove(Event.CONTENT_ITEM_TYPE))) {
            // A birthday with an empty start date, and every birthday after the first, is kept for
            // X-ANDROID-CUSTOM output.
            if (!hasBirthday && getInt(cv, Event.TYPE, -1) == Event.TYPE_BIRTHDAY
                    && !isEmpty(cv.getAsString(Event.START_DATE))) {
                appendProperty(sb, "BDAY", cv.getAsString(Event.START_DATE));
                hasBirthday = true;
            } else {
                otherEvents.add(cv);
            }
        }
        for (ContentValues cv : list(rows.remove(Note.CONTENT_ITEM_TYPE))) {
            if (!isEmpty(cv.getAsString(Note.NOTE))) {
                appendProperty(sb, "NOTE", cv.getAsString(Note.NOTE));
            }
        }
        for (ContentValues cv : list(rows.remove(Photo.CONTENT_ITEM_TYPE))) {
            // One PHOTO property per photo row; appendPhoto skips rows without bytes.
            appendPhoto(sb, cv.getAsByteArray(Photo.PHOTO));
        }
        StringBuilder groups = new StringBuilder();
        for (ContentValues cv : list(rows.remove(GroupMembership.CONTENT_ITEM_TYPE))) {
            String title = getGroupTitle(cv.getAsString(GroupMembership.GROUP_ROW_ID));
            if (!isEmpty(title)) {
                // Commas are escaped too because they separate categories. Groups "Friends" and
                // "A,B" give "CATEGORIES:Friends,A\,B".
                groups.append(groups.length() > 0 ? "," : "").append(escape(title, true));
            }
        }
        if (groups.length() > 0) {
            // appendLine is used directly because appendProperty would escape the value again and
            // double the backslashes already added.
            appendLine(sb, "CATEGORIES", groups.toString());
        }
        for (ContentValues cv : otherEvents) {
            appendCustom(sb, cv);
        }
        // Holds every mimetype not removed above, such as custom app data, each row written as its
        // own line.
        for (List<ContentValues> others : rows.values()) {
            for (ContentValues cv : others) {
                appendCustom(sb, cv);
            }
        }
        sb.append("END:VCARD").append(CRLF);
        return sb.toString();
    }

    /**
     * A null projection reads every column. Blobs are kept as bytes and every other non-null value
     * as a string; getInt later parses the numbers back. Null columns are left out, so getAsString
     * returns null for them.
     */
    private void readDataRows(String rawContactId, Map<String, List<ContentValues>> rows) {
        Cursor c = mContentResolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                new String[] {rawContactId}, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                ContentValues cv = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    int type = c.getType(i);
                    if (type == Cursor.FIELD_TYPE_BLOB) {
                        cv.put(c.getColumnName(i), c.getBlob(i));
                    } else if (type != Cursor.FIELD_TYPE_NULL) {
                        cv.put(c.getColumnName(i), c.getString(i));
                    }
                }
                String mimetype = cv.getAsString(Data.MIMETYPE);
                // Rows without a mimetype cannot be placed and are dropped.
                if (mimetype != null) {
                    if (!rows.containsKey(mimetype)) {
                        rows.put(mimetype, new ArrayList<ContentValues>());
                    }
                    rows.get(mimetype).add(cv);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Only the first name row with any non-empty field is written, and the method returns after
     * it. If there is none, empty N and FN lines are written.
     */
    private void appendName(StringBuilder sb, List<ContentValues> names) {
        for (ContentValues cv : list(names)) {
            String family = cv.getAsString(StructuredName.FAMILY_NAME);
            String given = cv.getAsString(StructuredName.GIVEN_NAME);
            String middle = cv.getAsString(StructuredName.MIDDLE_NAME);
            String prefix = cv.getAsString(StructuredName.PREFIX);
            String suffix = cv.getAsString(StructuredName.SUFFIX);
            String display = cv.getAsString(StructuredName.DISPLAY_NAME);
            String[] phonetic = {cv.getAsString(StructuredName.PHONETIC_GIVEN_NAME),
                    cv.getAsString(StructuredName.PHONETIC_MIDDLE_NAME), cv.getAsString(StructuredName.PHONETIC_FAMILY_NAME)};
            if (isEmpty(family) && isEmpty(given) && isEmpty(middle) && isEmpty(prefix) && isEmpty(suffix)
                    && isEmpty(display) && isEmpty(phonetic[0]) && isEmpty(phonetic[1]) && isEmpty(phonetic[2])) {
                continue;
            }
            // Without a display name, FN is built from the parts in reading order: prefix "Dr",
            // given "Ann" and family "Lee" give "Dr Ann Lee".
            if (isEmpty(display)) {
                StringBuilder d = new StringBuilder();
                for (String s : new String[] {prefix, given, middle, family, suffix}) {
                    if (!isEmpty(s)) {
                        d.append(d.length() > 0 ? " " : "").append(s);
                    }
                }
                display = d.toString();
            }
            // Field order is family;given;middle;prefix;suffix, with nulls written as empty
            // fields: "N:Lee;Ann;;Dr;".
            appendProperty(sb, "N", family, given, middle, prefix, suffix);
            appendProperty(sb, "FN", display);
            String[] phoneticProperties = {"X-PHONETIC-FIRST-NAME", "X-PHONETIC-MIDDLE-NAME", "X-PHONETIC-LAST-NAME"};
            for (int i = 0; i < phoneticProperties.length; i++) {
                if (!isEmpty(phonetic[i])) {
                    appendProperty(sb, phoneticProperties[i], phonetic[i]);
                }
            }
            return;
        }
        // vCard 2.1 requires N
        sb.append("N:").append(CRLF).append("FN:").append(CRLF);
    }

    private void appendPostal(StringBuilder sb, ContentValues cv) {
        // The seven parts follow the vCard ADR field order, from P.O. box to country.
        String[] parts = {cv.getAsString(StructuredPostal.POBOX), cv.getAsString(StructuredPostal.NEIGHBORHOOD),
                cv.getAsString(StructuredPostal.STREET), cv.getAsString(StructuredPostal.CITY),
                cv.getAsString(StructuredPostal.REGION), cv.getAsString(StructuredPostal.POSTCODE),
                cv.getAsString(StructuredPostal.COUNTRY)};
        boolean empty = true;
        for (String s : parts) {
            empty &= isEmpty(s);
        }
        // When every part is empty, the formatted address goes into the street field: "ADR:;;12
        // Main St;;;;". With no formatted address either, no line is written.
        if (empty) {
            String formatted = cv.getAsString(StructuredPostal.FORMATTED_ADDRESS);
            if (isEmpty(formatted)) {
                return;
            }
            parts[2] = formatted;
        }
        int type = getInt(cv, StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER);
        // A custom type with a label labelParam rejects, and any other type, gives no parameter.
        String param = type == StructuredPostal.TYPE_HOME ? "HOME" : type == StructuredPostal.TYPE_WORK ? "WORK"
                : type == StructuredPostal.TYPE_CUSTOM ? labelParam(cv.getAsString(StructuredPostal.LABEL)) : null;
        appendProperty(sb, header("ADR", param, cv), parts);
    }

    private static void appendPhoto(StringBuilder sb, byte[] photo) {
        if (photo == null || photo.length == 0) {
            return;
        }
        // The format is picked from the first bytes: 0x89 'P' 'N' gives PNG, "GIF" gives GIF,
        // anything else JPEG. Only photos longer than 3 bytes are tested.
        String format = photo.length > 3 && photo[0] == (byte) 0x89 && photo[1] == 'P' && photo[2] == 'N' ? "PNG"
                : photo.length > 3 && photo[0] == 'G' && photo[1] == 'I' && photo[2] == 'F' ? "GIF" : "JPEG";
        sb.append("PHOTO;ENCODING=BASE64;").append(format).append(':').append(CRLF);
        String encoded = Base64.encodeToString(photo, Base64.NO_WRAP);
        // The unwrapped base64 is cut into 72-character lines, each started with a space as a
        // folded continuation. A 100-byte photo gives 136 characters, written as lines of 72 and
        // 64. The blank line after them ends the value.
        for (int i = 0; i < encoded.length(); i += 72) {
            sb.append(' ').append(encoded, i, Math.min(encoded.length(), i + 72)).append(CRLF);
        }
        sb.append(CRLF);
    }

    private static void appendCustom(StringBuilder sb, ContentValues cv) {
        // There are always 16 fields, the mimetype and then data1 to data15. Missing and blob
        // columns become empty, so field positions stay fixed:
        // "X-ANDROID-CUSTOM:mime;a;b;;;;;;;;;;;;;".
        String[] values = new String[16];
        values[0] = cv.getAsString(Data.MIMETYPE);
        for (int i = 1; i <= 15; i++) {
            Object v = cv.get("data" + i);
            values[i] = (v == null || v instanceof byte[]) ? "" : v.toString();
        }
        appendProperty(sb, "X-ANDROID-CUSTOM", values);
    }

    private String getGroupTitle(String groupId) {
        // A membership row without a group id gives no category.
        if (groupId == null) {
            return null;
        }
        if (!mGroupTitles.containsKey(groupId)) {
            String title = null;
            Cursor c = mContentResolver.query(Groups.CONTENT_URI, new String[] {Groups.TITLE}, Groups._ID + "=?",
                    new String[] {groupId}, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        title = c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
            // Null titles are cached too; containsKey, not a null check, decides whether to query,
            // so a missing group is not queried again.
            mGroupTitles.put(groupId, title);
        }
        return mGroupTitles.get(groupId);
    }

    /** name, then the type parameter(s) if any, then PREF for a primary row. */
    private static String header(String name, String typeParam, ContentValues cv) {
        // IS_PRIMARY is read back from its stored string. Example: a primary work email gives
        // "EMAIL;WORK;PREF".
        return name + (typeParam != null ? ";" + typeParam : "") + (getInt(cv, Data.IS_PRIMARY, 0) == 1 ? ";PREF" : "");
    }

    /** "X-" + label when the label can stand as a parameter, else null. */
    private static String labelParam(String label) {
        // Returns null for a blank label, and for one holding control characters or any of ; : , =
        // " \ since those would break the parameter syntax. The check runs on the untrimmed label;
        // "Boat " gives "X-Boat".
        if (label == null || label.trim().length() == 0) {
            return null;
        }
        for (char c : label.toCharArray()) {
            if (c < 0x20 || ";:,=\"\\".indexOf(c) >= 0) {
                return null;
            }
        }
        return "X-" + label.trim();
    }

    private static void appendProperty(StringBuilder sb, String header, String... values) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Each field is escaped before joining, so a ';' inside a field becomes "\;" and is
            // not read as a separator.
            value.append(i > 0 ? ";" : "").append(escape(values[i], false));
        }
        appendLine(sb, header, value.toString());
    }

    private static void appendLine(StringBuilder sb, String header, String value) {
        boolean plain = true;
        // Only printable ASCII (0x20 to 0x7E) stays plain. An empty value is plain, giving "FN:".
        for (int i = 0; i < value.length() && plain; i++) {
            plain = value.charAt(i) >= 0x20 && value.charAt(i) < 0x7F;
        }
        if (plain) {
            sb.append(header).append(':').append(value).append(CRLF);
            return;
        }
        header += ";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE";
        sb.append(header).append(':');
        byte[] bytes = value.getBytes(UTF_8);
        // Starts from the header and colon already on the line.
        int lineLength = header.length() + 1;
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Printable bytes other than '=' are copied. A space is copied unless it is the last
            // byte, since a trailing space at line end may be lost. All other bytes become =XX:
            // "é" (UTF-8 C3 A9) gives "=C3=A9" and a tab gives "=09".
            String encoded = (b > 0x20 && b < 0x7F && b != '=') || (b == ' ' && i < bytes.length - 1)
                    ? String.valueOf((char) b) : String.format("=%02X", b);
            // soft line break keeps lines at 76 characters at most
            if (lineLength + encoded.length() > 75) {
                sb.append('=').append(CRLF);
                // After a soft break the count starts again from zero, with no header on the new
                // line.
                lineLength = 0;
            }
            sb.append(encoded);
            lineLength += encoded.length();
        }
        sb.append(CRLF);
    }

    /**
     * A null becomes an empty string, so missing structured parts still hold their field position.
     * Backslash and ';' are always escaped, and commas only for CATEGORIES.
     */
    private static String escape(String s, boolean comma) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == ';' || (comma && c == ',')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static int getInt(ContentValues cv, String key, int defaultValue) {
        // Missing keys, and strings that do not parse as integers, give the default.
        Integer value = cv.getAsInteger(key);
        return value == null ? defaultValue : value;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static List<ContentValues> list(List<ContentValues> rows) {
        // Lets callers loop over a mimetype that had no rows.
        return rows == null ? Collections.<ContentValues>emptyList() : rows;
    }
}
