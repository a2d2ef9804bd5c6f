/*
 * Receives parsed vCard entries through the VCardEntryHandler callbacks and turns each one into
 * ContentProviderOperations for the contacts provider. The operations are queued in operationList
 * and applied by insertBath. For each entry, a structured-name selection decides the path. An
 * entry with none of the eight queried name parts always becomes a new raw contact. Otherwise the
 * matching name rows are read: the first one not owned by a SIM contact has missing list data
 * added and its photo, note, birthday and custom rows overwritten, and if every match is a SIM
 * contact a new raw contact is created. New contacts are applied at once, while update operations
 * wait until 470 are pending or onEnd runs.
 */
package com.talletia.backup.format.vxx.vcard;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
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
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.android.vcard.VCardConfig;
import com.android.vcard.VCardEntry;
import com.android.vcard.VCardEntry.EmailData;
import com.android.vcard.VCardEntry.ImData;
import com.android.vcard.VCardEntry.OrganizationData;
import com.android.vcard.VCardEntry.PhoneData;
import com.android.vcard.VCardEntry.PhotoData;
import com.android.vcard.VCardEntry.PostalData;
import com.android.vcard.VCardEntryHandler;
import com.talletia.backup.common.CommonFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Callers must go through onStart, then onEntryCreated for each entry, then onEnd, so that the
 * last queued update operations are applied and no stale operations leak in from an earlier run.
 */
public class VCardEntryCommitterZte implements VCardEntryHandler {
    public static final String LOG_TAG = "VCardEntryComitter";

    /**
     * Handler types for the add methods. CREATE_CONTACT rows point at the raw-contact insert
     * through a back reference. INSERT_FIELD rows carry the existing raw contact id. UPDATE_FIELD
     * rewrites existing rows chosen by raw contact id and mimetype. Several add methods handle
     * only the first two types.
     */
    private static final int INSERT_FIELD = 2;
    private static final int CREATE_CONTACT = 1;
    private static final int UPDATE_FIELD = 3;
    /**
     * Account types that isSimContact treats as SIM contacts when the name query result has no
     * mode_id column. Contacts judged SIM are never updated in place.
     */
    private static final HashSet<String> SIM_ACCOUNT_TYPE = new HashSet<String>();

    static {
        SIM_ACCOUNT_TYPE.add("ztespecial_sim.com");
        SIM_ACCOUNT_TYPE.add("ztespecial_usim.com");
        SIM_ACCOUNT_TYPE.add("SIM Account");
        SIM_ACCOUNT_TYPE.add("USIM Account");
        SIM_ACCOUNT_TYPE.add("UIM Account");
    }

    private Account mAccount;
    private ContentResolver mContentResolver;
    /**
     * Milliseconds spent inside onEntryCreated, summed over all entries and logged by onEnd when
     * performance logging is on.
     */
    private long mTimeToCommit;
    private ArrayList<Uri> mCreatedUris = new ArrayList<Uri>();
    /**
     * Pending operations shared by every add method. A back reference is a position in this list,
     * so nothing may be removed or reordered between a raw-contact insert and its data rows until
     * insertBath applies and clears the list.
     */
    ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
    /**
     * Only read when building postal rows, where it is passed to PostalData.getFormattedAddress.
     */
    private int mVCardType = 0;
    /**
     * Set once the current entry has queued its raw-contact update, so later data kinds of the
     * same entry do not queue another one. It is reset at the start of every entry.
     */
    boolean bHasHandlerPreForUpdateContact = false;
    /**
     * Resolves group names to ids and back, for both created and updated contacts.
     */
    private GroupsUtil mGroupUtil = null;

    /**
     * Group title that pushContactStructIntoPreHandler queries for when the account type is
     * ACCOUNT_TYPE_GOOGLE.
     */
    private static final String GOOGLE_MY_CONTACTS_GROUP = "System Group: My Contacts";
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    public VCardEntryCommitterZte(ContentResolver resolver, Account account, int iVcardType) {
        mContentResolver = resolver;
        mAccount = account;
        mVCardType = iVcardType;
        // The group helper is built and initialised here, before any entry arrives, so that group
        // lookups during commits can use it.
        mGroupUtil = new GroupsUtil(mContentResolver);
        mGroupUtil.initAllContactsGroup();
    }

    @Override
    public void onStart() {
        // Starts each parse with an empty list, so the first raw-contact insert gets
        // back-reference index 0.
        operationList.clear();
    }

    @Override
    public void onEnd() {
        // Applies whatever is still queued. This is mostly update-path operations, because created
        // contacts are applied as soon as they are built.
        insertBath();
        if (VCardConfig.showPerformanceLog()) {
            Log.d(LOG_TAG, String.format("time to commit entries: %d ms", mTimeToCommit));
        }
    }

    public ArrayList<Uri> getCreatedUris() {
        return mCreatedUris;
    }

    @Override
    public void onEntryCreated(final VCardEntry contactStruct) {
        long start = System.currentTimeMillis();
        // Cleared first so that the update path, if taken, queues at most one raw-contact update
        // for this entry, even when several data kinds need one.
        bHasHandlerPreForUpdateContact = false;
        pushContactStructIntoContentResolver(contactStruct);
        mTimeToCommit += System.currentTimeMillis() - start;
    }

    private void pushContactStructIntoContentResolver(VCardEntry contactStruct) {
        // The selection is null only when all eight queried name parts are empty, even if the
        // entry has a full name or a phonetic full name.
        String selection = constructNameFieldSelection(contactStruct);
        // If there is no name field ,we create a new empty contact to contain other elements.
        if (selection == null) {
            pushHasNameContactStructIntoContentResolver(contactStruct);
        } else {
            pushHasNameContactStructIntoContentResolverIncreace(contactStruct, selection);
        }
    }

    /**
     * Reached when the entry has no queryable name. It always creates a new raw contact with id 0,
     * and addContact applies the batch right away.
     */
    private void pushHasNameContactStructIntoContentResolver(VCardEntry contactStruct) {
        addContact(contactStruct, 0);
        if (operationList.size() >= 470) {
            insertBath();
        }
    }

    private void pushHasNameContactStructIntoContentResolverIncreace(VCardEntry contactStruct, String selection) {
        // The returned cursor is closed below, after both branches have finished with it.
        Cursor cursor = checkNameIsExistContact(contactStruct, selection);
        int nSameNameContactCount = cursor.getCount();
        int contactId = 0;
        // moveToNext puts the cursor on its first row. handleContactWhenSameName relies on this as
        // its starting position. When there are no rows, contactId stays 0, and that is the value
        // passed to addContact.
        if (cursor.moveToNext()) {
            contactId = cursor.getInt(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
        }
        if (nSameNameContactCount == 0) {
            addContact(contactStruct, contactId);
        } else {
            handleContactWhenSameName(contactStruct, cursor);
        }
        cursor.close();
        // Update operations are not applied per entry. The batch is flushed once 470 or more are
        // pending; otherwise they wait for a later entry or for onEnd.
        if (operationList.size() >= 470) {
            insertBath();
        }

    }

    /**
     * Walks the same-name rows from the current one. The first row whose raw contact is not a SIM
     * contact is updated, and the walk stops. If every row is a SIM contact, a new contact is
     * created on the last row. Example: rows SIM, phone, phone update the second row's raw
     * contact; rows SIM, SIM create a new contact.
     */
    private void handleContactWhenSameName(VCardEntry contactStruct, Cursor cursor) {
        int contactId;
        boolean isSameContact;
        int nSameNameContactCount = cursor.getCount();
        for (int i = 0; i < nSameNameContactCount; i++) {
            contactId = cursor.getInt(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
            isSameContact = isSimContact(cursor);
            // If the sim contact has the same name with the input contact ,we
            // can't update the sim contact.Only add new field for phone contact
            if (!isSameContact) {
                UpdateContact(contactStruct, contactId, cursor);
                break;
            } else {
                if (i == (nSameNameContactCount - 1)) {
                    addContact(contactStruct, contactId);
                    break;
                } else {
                    cursor.moveToNext();
                }
            }
        }
    }

    /**
     * When the provider returns a mode_id column, it alone decides: a value of 1 means SIM.
     * Otherwise the raw contact's account type is looked up in SIM_ACCOUNT_TYPE, and a null type
     * counts as not SIM.
     */
    private boolean isSimContact(Cursor cursor) {
        boolean isSameContact;
        boolean hasModeIdColum = (cursor.getColumnIndex("mode_id")) != -1;
        if (hasModeIdColum) {
            isSameContact = (cursor.getInt(cursor.getColumnIndex("mode_id")) == 1);
        } else {
            String account_type = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
            isSameContact = ((account_type != null) && SIM_ACCOUNT_TYPE.contains(account_type));
        }
        return isSameContact;
    }

    private void addContact(VCardEntry contactStruct, int contactId) {
        // Applies the batch straight after queuing. The raw-contact insert and its data rows
        // therefore go through in one applyBatch, together with any update operations still
        // pending from earlier entries.
        createNewContact(contactStruct, contactId);
        insertBath();
    }

    /**
     * Queues one raw-contact insert, then every data kind of the entry with CREATE_CONTACT, all
     * pointing back at olinedex. contactId is passed along, but the CREATE_CONTACT branches never
     * write it, so the new rows belong only to the new raw contact.
     */
    private void createNewContact(VCardEntry contactStruct, int contactId) {
        Log.e("CreateNewContact date begin", System.currentTimeMillis() + "");
        // olinedex is the batch index of the raw-contact insert. For example, with three update
        // operations already pending it is 3, and every data row below refers back to position 3.
        int olinedex = pushContactStructIntoPreHandler(contactId, false);
        addNameFieldsToOperationList(contactStruct, olinedex);
        List<String> mNickNameList = contactStruct.getNickNameList();
        addNickNameToOperationList(olinedex, mNickNameList);
        List<PhoneData> mPhoneList = contactStruct.getPhoneList();
        addPhoneListToOperationList(contactId, mPhoneList, CREATE_CONTACT, olinedex);
        List<OrganizationData> mOrganizationList = contactStruct.getOrganizationList();
        addOrganizationListToOperationList(contactId, mOrganizationList, CREATE_CONTACT, olinedex);
        List<EmailData> mEmailList = contactStruct.getEmailList();
        addEmailListToOperationList(contactId, mEmailList, CREATE_CONTACT, olinedex);
        List<PostalData> mPostalList = contactStruct.getPostalList();
        addPostalListToOperationList(contactId, mPostalList, CREATE_CONTACT, olinedex);
        List<ImData> mImList = contactStruct.getImList();
        addImListToOperationList(contactId, mImList, CREATE_CONTACT, olinedex);
        List<String> mNoteList = contactStruct.getNotes();
        addNotesToOperationList(contactId, mNoteList, CREATE_CONTACT, olinedex);
        List<PhotoData> mPhotoList = contactStruct.getPhotoList();
        addPhotoListToOperationList(contactId, mPhotoList, CREATE_CONTACT, olinedex);
        List<String> mContactGroupsList = contactStruct.getContactGroupsList();
        addGroupListToOperationList(contactId, mContactGroupsList, CREATE_CONTACT, olinedex, null);
        List<String> mWebsiteList = contactStruct.getWebsiteList();
        addWebsiteListToOperationList(contactId, mWebsiteList, CREATE_CONTACT, olinedex);
        String mBirthday = contactStruct.getBirthday();
        addBirthdayToOperationList(contactId, mBirthday, CREATE_CONTACT, olinedex);
        List<List<String>> mAndroidCustomPropertyList = contactStruct.getmAndroidCustomPropertyList();
        addAndroidCustomPropertyListToOperationList(contactId, mAndroidCustomPropertyList, CREATE_CONTACT,
                olinedex);
        Log.e("CreateNewContact date end", System.currentTimeMillis() + "");
    }

    /**
     * Always uses a back reference, so it only fits the create path. Each nickname becomes its own
     * row with the default type.
     */
    private void addNickNameToOperationList(int olinedex, List<String> mNickNameList) {
        if (mNickNameList != null && mNickNameList.size() > 0) {
            for (String nickName : mNickNameList) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(Phone.RAW_CONTACT_ID, olinedex);
                builder.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
                builder.withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT);
                builder.withValue(Nickname.NAME, nickName);
                operationList.add(builder.build());
            }
        }
    }

    private void addNameFieldsToOperationList(VCardEntry contactStruct, int olinedex) {
        // Nothing is queued when all ten name parts, full names included, are empty. The new raw
        // contact then has no name row.
        if (nameFieldsAreEmpty(contactStruct)) {
            // If there is no name field,we will not insert this in to phone book
        } else {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(Phone.RAW_CONTACT_ID, olinedex);
            builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            builder.withValue(StructuredName.GIVEN_NAME, contactStruct.getGivenName());
            builder.withValue(StructuredName.FAMILY_NAME, contactStruct.getFamilyName());
            builder.withValue(StructuredName.MIDDLE_NAME, contactStruct.getMiddleName());
            builder.withValue(StructuredName.PREFIX, contactStruct.getPrefix());
            builder.withValue(StructuredName.SUFFIX, contactStruct.getSuffix());
            // phonetic name
            String phoneticGivenName = contactStruct.getPhoneticGivenName();
            String phoneticFamilyName = contactStruct.getPhoneticFamilyName();
            String phoneticMiddleName = contactStruct.getPhoneticMiddleName();
            String phoneticFullName = contactStruct.getPhoneticFullName();
            // When all three phonetic parts are empty, the phonetic full name is stored as the
            // phonetic given name. Example: an entry with only a phonetic full name gets a row
            // with just PHONETIC_GIVEN_NAME set.
            if (TextUtils.isEmpty(phoneticGivenName) && TextUtils.isEmpty(phoneticFamilyName)
                    && TextUtils.isEmpty(phoneticMiddleName)) {
                if (!TextUtils.isEmpty(phoneticFullName)) {
                    builder.withValue(StructuredName.PHONETIC_GIVEN_NAME, phoneticFullName);
                }
            } else {
                builder.withValue(StructuredName.PHONETIC_GIVEN_NAME, phoneticGivenName);
                builder.withValue(StructuredName.PHONETIC_FAMILY_NAME, phoneticFamilyName);
                builder.withValue(StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName);
            }
            builder.withValue(StructuredName.DISPLAY_NAME, contactStruct.getDisplayName());
            operationList.add(builder.build());
        }
    }

    /**
     * Searches data rows with the selection from constructNameFieldSelection. The caller owns the
     * returned cursor and must close it.
     */
    private Cursor checkNameIsExistContact(VCardEntry contactStruct, String selection) {
        Cursor cursor = mContentResolver.query(Data.CONTENT_URI, null, selection,
                getNameFieldSelectionArgs(contactStruct), null);
        return cursor;
    }

    /**
     * Builds the arguments in the same order as the placeholders in constructNameFieldSelection.
     * Only non-empty names are kept, which is the same test that decided between a placeholder and
     * a null-or-empty check there. Example: family Lee and given Ann give {Lee, Ann}.
     */
    private String[] getNameFieldSelectionArgs(VCardEntry contactStruct) {
        String[] names = new String[] {contactStruct.getFamilyName(), contactStruct.getMiddleName(),
                contactStruct.getGivenName(), contactStruct.getPrefix(), contactStruct.getSuffix(),
                contactStruct.getPhoneticFamilyName(), contactStruct.getPhoneticMiddleName(),
                contactStruct.getPhoneticGivenName() };
        List<String> args = new ArrayList<String>();
        for (String name : names) {
            if (name != null && name.length() > 0) {
                args.add(name);
            }
        }
        return args.toArray(new String[args.size()]);
    }

    /**
     * Applies every data kind to the chosen raw contact. List kinds drop values already stored and
     * insert the rest. Photo, note, birthday and custom kinds overwrite existing rows of their
     * mimetype, or insert when none exist.
     */
    private void UpdateContact(VCardEntry contactStruct, int contactId, Cursor cursor) {
        updatePhoneToContact(contactStruct, contactId);
        updateOrganizationToContact(contactStruct, contactId);
        updateEmailToContact(contactStruct, contactId);
        updatePostalToContact(contactStruct, contactId);
        updateImToContact(contactStruct, contactId);
        updateNoteToContact(contactStruct, contactId);
        updatePhotoToContact(contactStruct, contactId);
        updateGroupToContact(contactStruct, contactId);
        updateWebsiteToContact(contactStruct, contactId);
        updateBirthdayToContact(contactStruct, contactId);
        updateAndroidCustomPropertyToContact(contactStruct, contactId);
    }

    private void updateAndroidCustomPropertyToContact(VCardEntry contactStruct, int contactId) {
        ContentResolver resolver = mContentResolver;
        List<List<String>> mAndroidCustomPropertyList = contactStruct.getmAndroidCustomPropertyList();
        if (mAndroidCustomPropertyList != null) {
            // The mimetype of the first custom property decides between update and insert for
            // every property in the list. Each update then selects rows by its own property's
            // mimetype.
            String mimeType = mAndroidCustomPropertyList.get(0).get(0);
            String birthdayFilter = Data.RAW_CONTACT_ID + " ='" + contactId + "'";
            birthdayFilter += " AND " + Data.MIMETYPE + " =?";
            Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null, birthdayFilter,
                    new String[] {String.valueOf(mimeType) }, null);
            if (c.getCount() > 0) {
                // Queues the raw-contact update for this entry before the field updates. It is
                // skipped if an earlier data kind of the same entry already queued one.
                pushContactStructIntoPreHandler(contactId, true);
                addAndroidCustomPropertyListToOperationList(contactId, mAndroidCustomPropertyList, UPDATE_FIELD, 0);
            } else {
                addAndroidCustomPropertyListToOperationList(contactId, mAndroidCustomPropertyList, INSERT_FIELD, 0);
            }
            c.close();
        }
    }

    private void updateBirthdayToContact(VCardEntry contactStruct, int contactId) {
        ContentResolver resolver = mContentResolver;
        String mBirthday = contactStruct.getBirthday();
        // Only the existence of a birthday Event row is checked. When one exists, the update path
        // is taken; otherwise the birthday is inserted as a new row.
        if (mBirthday != null) {
            String birthdayFilter = Data.RAW_CONTACT_ID + " ='" + contactId + "'";
            birthdayFilter += " AND " + Data.MIMETYPE + " ='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
                    + "'";
            birthdayFilter += " AND " + ContactsContract.CommonDataKinds.Event.TYPE + " ='"
                    + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + "'";
            Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null, birthdayFilter, null, null);
            if (c.getCount() > 0) {
                pushContactStructIntoPreHandler(contactId, true);
                addBirthdayToOperationList(contactId, mBirthday, UPDATE_FIELD, 0);
            } else {
                addBirthdayToOperationList(contactId, mBirthday, INSERT_FIELD, 0);
            }
            c.close();
        }

    }

    private void updateWebsiteToContact(VCardEntry contactStruct, int contactId) {
        ContentResolver resolver = mContentResolver;
        List<String> mWebsiteList = contactStruct.getWebsiteList();
        if (mWebsiteList != null) {
            int postalNum = mWebsiteList.size();
            // Walks backwards so that remove(i) never shifts an index still to be visited.
            // Example: in [a, b, c] with b stored, c is checked, then b is removed, then a is
            // checked, leaving [a, c] to insert.
            for (int i = postalNum - 1; i >= 0; i--) {
                String webSite = mWebsiteList.get(i);
                String webSiteFilter = Data.RAW_CONTACT_ID + " ='" + contactId + "'";
                webSiteFilter += " AND " + Data.MIMETYPE + " ='" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                        + "'";
                // A website counts as stored when a Website row of this raw contact has the same
                // URL exactly.
                webSiteFilter += " AND " + Website.URL + " =?";
                Cursor cWebSite = resolver.query(ContactsContract.Data.CONTENT_URI, null, webSiteFilter,
                        new String[] {String.valueOf(webSite) }, null);
                if (cWebSite.getCount() > 0) {
                    mWebsiteList.remove(i);
                }
                cWebSite.close();
            }
            addWebsiteListToOperationList(contactId, mWebsiteList, INSERT_FIELD, 0);
        }
    }

    /**
     * Any existing photo row turns every photo in the list into an update of all Photo rows of the
     * raw contact. Those updates run in list order, so the last photo's bytes remain. With no
     * photo row, each photo is inserted.
     */
    private void updatePhotoToContact(VCardEntry contactStruct, int contactId) {
        ContentResolver resolver = mContentResolver;
        List<PhotoData> mPhotoList = contactStruct.getPhotoList();
        if (mPhotoList != null) {
            String imFilter = Data.RAW_CONTACT_ID + " ='" + contactId + "'";
            imFilter += " AND " + Data.MIMETYPE + " ='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                    + "'";
            Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null, imFilter, null, null);
            if (c.getCount() > 0) {
                pushContactStructIntoPreHandler(contactId, true);
                addPhotoListToOperationList(contactId, mPhotoList, UPDATE_FIELD, 0);
            } else {
                addPhotoListToOperationList(contactId, mPhotoList, INSERT_FIELD, 0);
            }
            c.close();
        }

    }

    /**
     * Collects the names of groups the raw contact already belongs to, then inserts memberships
     * only for vCard groups not among them. With no membership rows, every named group is
     * inserted. Any exception ends group handling for this entry, and the cursor is closed in
     * every case.
     */
    private void updateGroupToContact(VCardEntry contactStruct, int contactId) {
        List<String> mContactGroupsList = contactStruct.getContactGroupsList();
        if (mContactGroupsList != null) {
            ContentResolver resolver = mContentResolver;
            Cursor cGroupFilter = null;
            String groupFilter = Data.RAW_CONTACT_ID + " ='" + contactId + "'";
            groupFilter += " AND " + Data.MIMETYPE + " ='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                    + "'";
            try {
                cGroupFilter = resolver.query(ContactsContract.Data.CONTENT_URI, null, groupFilter, null, null);
                if (cGroupFilter.getCount() > 0) {
                    List<String> tempGroupList = new LinkedList<String>();
                    for (cGroupFilter.moveToFirst(); !cGroupFilter.isAfterLast(); cGroupFilter.moveToNext()) {
                        // Names come from mGroupUtil by group row id. Ids it cannot resolve give
                        // null and are left out, so those groups count as not yet joined.
                        String gid = cGroupFilter.getString(cGroupFilter.getColumnIndex(GroupMembership.GROUP_ROW_ID));
                        String tempGroup = mGroupUtil.getGroupNameByID(gid);
                        if (tempGroup != null) {
                            tempGroupList.add(tempGroup);
                        }
                    }
                    addGroupListToOperationList(contactId, mContactGroupsList, UPDATE_FIELD, 0, tempGroupList);
                } else {
                    addGroupListToOperationList(contactId, mContactGroupsList, INSERT_FIELD, 0, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                if (cGroupFilter != null) {
                    cGroupFilter.close();
                    cGroupFilter = null;
                }
            }

        }
    }

    /**
     * Same pattern as photos. If any Note row exists, each note becomes an update of all Note rows
     * of the raw contact, so the last note wins. Otherwise each note is inserted.
     */
    private void updateNoteToContact(VCardEntry contactStruct, int contactId) {
        ContentResolver resolver = mContentResolver;
        List<String> mNoteList = contactStruct.getNotes();
        if (mNoteList != null) {
            String noteFilter = Data.RAW_CONTACT_ID + " ='" + contactId + "'";
            noteFilter += " AND " + Data.MIMETYPE + " ='" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
                    + "'";
            Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null, noteFilter, null, null);
            if (c.getCount() > 0) {
                pushContactStructIntoPreHandler(contactId, true);
                addNotesToOperationList(contactId, mNoteList, UPDATE_FIELD, 0);
            } else {
                addNotesToOperationList(contactId, mNoteList, INSERT_FIELD, 0);
            }
            c.close();
        }
    }

    private void updateImToContact(VCardEntry contactStruct, int contactId) {
        ContentResolver resolver = mContentResolver;
        List<ImData> mImList = contactStruct.getImList();
        if (mImList != null) {
            int postalNum = mImList.size();
            // Matches existing rows by raw contact, protocol and data value, with no mimetype
            // condition. Only the IM entries left unmatched are inserted. The list is walked
            // backwards for safe removal.
            for (int i = postalNum - 1; i >= 0; i--) {
                String data = mImList.get(i).data;
                int protocol = mImList.get(i).protocol;
                String imFilter = Data.RAW_CONTACT_ID + " ='" + contactId + "'";
                imFilter += " AND " + ContactsContract.CommonDataKinds.Im.PROTOCOL + " ='" + protocol + "'";
                imFilter += " AND " + ContactsContract.CommonDataKinds.Im.DATA + " =?";
                Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null, imFilter,
                        new String[] {String.valueOf(data) }, null);
                if (c.getCount() > 0) {
                    mImList.remove(i);
                }
                c.close();
            }
            addImListToOperationList(contactId, mImList, INSERT_FIELD, 0);
        }
    }

    private void updatePostalToContact(VCardEntry contactStruct, int contactId) {
        ContentResolver resolver = mContentResolver;
        List<PostalData> mPostalList = contactStruct.getPostalList();
        if (mPostalList != null) {
            int postalNum = mPostalList.size();
            // For each address, the filter gets one equality condition per address part that is
            // set. The address is removed when any postal row of the raw contact matches all of
            // them. Example: city Springfield and country US give CITY=? AND COUNTRY=? with args
            // {Springfield, US}. With no part set, args is null and any postal row of the contact
            // matches, so the address is dropped.
            for (int i = postalNum - 1; i >= 0; i--) {
                String pobox = mPostalList.get(i).pobox;
                // The street is compared in the combined form that
                // insertStructuredPostalDataUsingContactsStruct stores, so a stored street plus
                // extended address can still match.
                String streetString = getStreetString(mPostalList.get(i));
                String street = streetString;
                String city = mPostalList.get(i).localty;
                String region = mPostalList.get(i).region;
                String postcode = mPostalList.get(i).postalCode;
                String country = mPostalList.get(i).country;
                String postFilter = Data.RAW_CONTACT_ID + " ='" + contactId + "'";
                List<String> postArgList = new ArrayList<String>();
                if ((pobox != null) && (pobox != "")) {
                    postFilter += " AND " + StructuredPostal.POBOX + " =?";
                    postArgList.add(pobox);
                }
                if (street != null && street != "") {
                    postFilter += " AND " + StructuredPostal.STREET + " =?";
                    postArgList.add(street);
                }
                if (city != null && city != "") {
                    postFilter += " AND " + StructuredPostal.CITY + " =?";
                    postArgList.add(city);
                }
                if (region != null && region != "") {
                    postFilter += " AND " + StructuredPostal.REGION + " =?";
                    postArgList.add(region);
                }
                if (postcode != null && postcode != "") {
                    postFilter += " AND " + StructuredPostal.POSTCODE + " =?";
                    postArgList.add(postcode);
                }
                if (country != null && country != "") {
                    postFilter += " AND " + StructuredPostal.COUNTRY + " =?";
                    postArgList.add(country);
                }
                String[] postArgs = postArgList.isEmpty() ? null
                        : postArgList.toArray(new String[postArgList.size()]);
                Cursor c = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                        postFilter, postArgs, null);
                if (c.getCount() > 0) {
                    mPostalList.remove(i);
                }
                c.close();
            }
            addPostalListToOperationList(contactId, mPostalList, INSERT_FIELD, 0);
        }

    }

    private void updateEmailToContact(VCardEntry contactStruct, int contactId) {
        ContentResolver resolver = mContentResolver;
        List<EmailData> mEmailList = contactStruct.getEmailList();
        if (mEmailList != null) {
            int emailNum = mEmailList.size();
            // Removes addresses already stored on the raw contact, compared by exact data value,
            // then inserts the rest. The list is walked backwards so removals do not skip items.
            for (int i = emailNum - 1; i >= 0; i--) {
                String emailData = mEmailList.get(i).data;
                String emailFilter = Data.RAW_CONTACT_ID + " ='" + contactId + "'";
                emailFilter += " AND " + Email.DATA + " =?";
                Cursor c = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, emailFilter,
                        new String[] {String.valueOf(emailData) }, null);
                if (c.getCount() > 0) {
                    mEmailList.remove(i);
                }
                c.close();
            }
            addEmailListToOperationList(contactId, mEmailList, INSERT_FIELD, 0);
        }

    }

    private void updateOrganizationToContact(VCardEntry contactStruct, int contactId) {
        ContentResolver resolver = mContentResolver;
        List<OrganizationData> mOrganizationList = contactStruct.getOrganizationList();
        if (mOrganizationList != null) {
            int organizationNum = mOrganizationList.size();
            // Only organizations with a company name are checked against stored rows. One without
            // a company is always inserted.
            for (int i = organizationNum - 1; i >= 0; i--) {
                String companyName = mOrganizationList.get(i).companyName;
                String organizationFlter = Data.RAW_CONTACT_ID + " ='" + contactId + "'";
                organizationFlter += " AND "
                        + Data.MIMETYPE
                        + " ='"
                        + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                        + "'";
                if (companyName != null) {
                    organizationFlter += " AND " + Organization.COMPANY + " =?";
                    Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null, organizationFlter,
                            new String[] {companyName }, null);
                    if (c.getCount() > 0) {
                        mOrganizationList.remove(i);
                    }
                    c.close();
                }
            }
            addOrganizationListToOperationList(contactId, mOrganizationList, INSERT_FIELD, 0);
        }

    }

    private void updatePhoneToContact(VCardEntry contactStruct, int contactId) {
        ContentResolver resolver = mContentResolver;
        List<PhoneData> phoneList = contactStruct.getPhoneList();
        if (phoneList != null) {
            int phoneNum = phoneList.size();
            // Each number is looked up through the phone_lookup path, with the raw contact filter
            // passed as the selection. Any hit removes the number from the list, and the rest are
            // inserted.
            for (int i = phoneNum - 1; i >= 0; i--) {
                String numData = phoneList.get(i).data;
                String phoneFilter = Data.RAW_CONTACT_ID + " ='" + contactId + "'";
                Uri uri = Uri.parse("content://com.android.contacts/phone_lookup");
                // Uri.encode escapes characters such as # and + so they are not read as URI syntax
                // in the appended path segment.
                String number = Uri.encode(numData);
                uri = Uri.withAppendedPath(uri, number);
                Cursor phones = resolver.query(uri, null, phoneFilter, null, null);
                if (phones.getCount() > 0) {
                    phoneList.remove(i);
                }
                phones.close();
            }
            addPhoneListToOperationList(contactId, phoneList, INSERT_FIELD, 0);
        }
    }

    /**
     * Builds a selection over structured-name rows. Each of the eight name columns is either bound
     * to a ? or required to be null or empty, so a match needs the same set of filled parts, not
     * just the same values. Example: family Lee and given Ann give data3=? and data2=?, plus
     * null-or-empty checks on the other six columns. Returns null when no part is filled.
     */
    private String constructNameFieldSelection(VCardEntry contactStruct) {
        boolean bExist = false;
        String selection = "mimetype='vnd.android.cursor.item/name'";
        selection += " AND ";

        String familyName = contactStruct.getFamilyName();
        if (familyName != null && familyName.length() > 0) {
            selection += "data3=?";
            bExist = true;
        } else {
            selection += "(data3 is null OR data3=\"\")";
        }
        selection += " AND ";
        String middleName = contactStruct.getMiddleName();
        if (middleName != null && middleName.length() > 0) {
            selection += "data5=?";
            bExist = true;
        } else {
            selection += "(data5 is null OR data5=\"\")";
        }
        selection += " AND ";
        String givenName = contactStruct.getGivenName();
        if (givenName != null && givenName.length() > 0) {
            selection += "data2=?";
            bExist = true;
        } else {
            selection += "(data2 is null OR data2=\"\")";
        }
        selection += " AND ";
        String prefix = contactStruct.getPrefix();
        if (prefix != null && prefix.length() > 0) {
            selection += "data4=?";
            bExist = true;
        } else {
            selection += "(data4 is null OR data4=\"\")";
        }
        selection += " AND ";
        String suffix = contactStruct.getSuffix();
        if (suffix != null && suffix.length() > 0) {
            selection += "data6=?";
            bExist = true;
        } else {
            selection += "(data6 is null OR data6=\"\")";
        }
        selection += " AND ";
        String phoneticFName = contactStruct.getPhoneticFamilyName();
        if (phoneticFName != null && phoneticFName.length() > 0) {
            selection += "data9=?";
            bExist = true;
        } else {
            selection += "(data9 is null OR data9=\"\")";
        }
        selection += " AND ";
        String phoneticMName = contactStruct.getPhoneticMiddleName();
        if (phoneticMName != null && phoneticMName.length() > 0) {
            selection += "data8=?";
            bExist = true;
        } else {
            selection += "(data8 is null OR data8=\"\")";
        }
        selection += " AND ";
        String phoneticGName = contactStruct.getPhoneticGivenName();
        if (phoneticGName != null && phoneticGName.length() > 0) {
            selection += "data7=?";
            bExist = true;
        } else {
            selection += "(data7 is null OR data7=\"\")";
        }

        // bExist is set by any filled part. Without one, the selection would only match nameless
        // rows, so null is returned and the caller creates a new contact instead.
        if (bExist != true) {
            selection = null;
        }
        return selection;
    }

    /**
     * Fills one postal builder. Only CREATE_CONTACT sets the raw contact here, as a back reference
     * to id; for INSERT_FIELD the caller has already written the raw id. LABEL is written only for
     * TYPE_CUSTOM, and IS_PRIMARY only for primary addresses.
     */
    public void insertStructuredPostalDataUsingContactsStruct(int vcardType, ContentProviderOperation.Builder builder,
            PostalData postalData, int handlerType, int id) {
        if (handlerType == CREATE_CONTACT) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, id);
        }
        builder.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        builder.withValue(StructuredPostal.TYPE, postalData.type);

        if (postalData.type == StructuredPostal.TYPE_CUSTOM) {
            builder.withValue(StructuredPostal.LABEL, postalData.label);
        }

        final String streetString = getStreetString(postalData);
        builder.withValue(StructuredPostal.POBOX, postalData.pobox);
        builder.withValue(StructuredPostal.STREET, streetString);
        builder.withValue(StructuredPostal.CITY, postalData.localty);
        builder.withValue(StructuredPostal.REGION, postalData.region);
        builder.withValue(StructuredPostal.POSTCODE, postalData.postalCode);
        builder.withValue(StructuredPostal.COUNTRY, postalData.country);

        builder.withValue(StructuredPostal.FORMATTED_ADDRESS, postalData.getFormattedAddress(vcardType));
        if (postalData.isPrimary) {
            builder.withValue(StructuredPostal.IS_PRIMARY, 1);
        }
    }

    /**
     * Joins street and extended address with one space, or uses whichever is non-empty. Example:
     * "Main St 1" and "Apt 2" give "Main St 1 Apt 2". Only "Apt 2" gives "Apt 2". Both empty give
     * null.
     */
    private String getStreetString(PostalData postalData) {
        final String streetString;
        if (TextUtils.isEmpty(postalData.street)) {
            if (TextUtils.isEmpty(postalData.extendedAddress)) {
                streetString = null;
            } else {
                streetString = postalData.extendedAddress;
            }
        } else if (TextUtils.isEmpty(postalData.extendedAddress)) {
            streetString = postalData.street;
        } else {
            streetString = postalData.street + " " + postalData.extendedAddress;
        }
        return streetString;
    }

    /**
     * True only when all ten parts are empty. Unlike the query selection, this also counts full
     * name and phonetic full name.
     */
    private boolean nameFieldsAreEmpty(VCardEntry contactStruct) {
        return (TextUtils.isEmpty(contactStruct.getFamilyName())
                && TextUtils.isEmpty(contactStruct.getMiddleName())
                && TextUtils.isEmpty(contactStruct.getGivenName())
                && TextUtils.isEmpty(contactStruct.getPrefix())
                && TextUtils.isEmpty(contactStruct.getSuffix())
                && TextUtils.isEmpty(contactStruct.getFullName())
                && TextUtils.isEmpty(contactStruct.getPhoneticFamilyName())
                && TextUtils.isEmpty(contactStruct.getPhoneticMiddleName())
                && TextUtils.isEmpty(contactStruct.getPhoneticGivenName())
                && TextUtils.isEmpty(contactStruct.getPhoneticFullName()))
                ? true
                : false;
    }

    private void addAndroidCustomPropertyListToOperationList(int rawId,
            List<List<String>> mAndroidCustomPropertyList, int handlerType, int olinedex) {
        ContentProviderOperation.Builder builder = null;
        if (mAndroidCustomPropertyList != null) {
            for (List<String> customPropertyList : mAndroidCustomPropertyList) {
                int size = customPropertyList.size();
                // First entry is the mime type, the rest are data values.
                if (size < 2 || TextUtils.isEmpty(customPropertyList.get(0))) {
                    continue;
                }
                // Keeps at most 17 items, the mimetype plus 16 values. Example: a list of 20 items
                // is cut to its first 17.
                if (size > 16) {
                    customPropertyList = customPropertyList.subList(0, 17);
                }
                int i = 0;
                // Item k is written to column "data" + k. Empty values are skipped but still
                // advance k, so positions keep their columns. Example: [mime, "a", "", "c"] writes
                // data1=a and data3=c.
                for (String customPropertyValue : customPropertyList) {
                    if (0 == i) {
                        String mimeType = customPropertyValue;
                        if (handlerType == INSERT_FIELD) {
                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                            builder.withValue(Event.RAW_CONTACT_ID, rawId);
                        } else if (handlerType == UPDATE_FIELD) {
                            builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                            builder.withSelection("raw_contact_id=? AND mimetype = ?",
                                    new String[] {String.valueOf(rawId), mimeType });
                        } else {
                            // Any handler type other than insert or update, in practice
                            // CREATE_CONTACT, ties the row to the raw-contact insert through the
                            // back reference.
                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                            builder.withValueBackReference(Event.RAW_CONTACT_ID, olinedex);
                        }
                        builder.withValue(Data.MIMETYPE, mimeType);
                    } else {
                        if (!TextUtils.isEmpty(customPropertyValue)) {
                            builder.withValue("data" + i, customPropertyValue);
                        }
                    }
                    i++;
                }
                // Each property gets its own operation, so one entry can add several custom rows
                // of different mimetypes.
                operationList.add(builder.build());
            }
        }

    }

    private void addBirthdayToOperationList(int rawId, String mBirthday, int handlerType, int olinedex) {
        // A null or empty birthday queues nothing. The vCard value goes into START_DATE exactly as
        // given, in an Event row of TYPE_BIRTHDAY.
        if (!TextUtils.isEmpty(mBirthday)) {
            ContentProviderOperation.Builder builder = null;
            if (handlerType == INSERT_FIELD) {
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValue(Event.RAW_CONTACT_ID, rawId);
            } else if (handlerType == UPDATE_FIELD) {
                builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                // The update selects by raw contact id and Event mimetype only, so it covers every
                // Event row of that contact.
                builder.withSelection("raw_contact_id=? AND mimetype = ?", new String[] {String.valueOf(rawId),
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE});

            } else {
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(Event.RAW_CONTACT_ID, olinedex);
            }
            builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, mBirthday);
            builder.withValue(Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
            operationList.add(builder.build());
        }

    }

    private void addWebsiteListToOperationList(int rawId, List<String> mWebsiteList, int handlerType, int olinedex) {
        // Handles only INSERT_FIELD and CREATE_CONTACT. Every site is stored with TYPE_HOMEPAGE,
        // whatever type the vCard gave.
        if (mWebsiteList != null) {
            for (String website : mWebsiteList) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                if (handlerType == INSERT_FIELD) {
                    builder.withValue(Data.RAW_CONTACT_ID, rawId);
                } else if (handlerType == CREATE_CONTACT) {
                    builder.withValueBackReference(Data.RAW_CONTACT_ID, olinedex);
                }
                builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                builder.withValue(Website.DATA, website);
                builder.withValue(Website.TYPE, Website.TYPE_HOMEPAGE);
                operationList.add(builder.build());
            }
        }
    }

    /**
     * INSERT_FIELD inserts with an explicit raw id, UPDATE_FIELD rewrites every Photo row of the
     * raw contact, and any other type inserts with the back reference. The image bytes are stored
     * as given.
     */
    private void addPhotoListToOperationList(int rawId, List<PhotoData> mPhotoList, int handlerType, int olinedex) {
        if (mPhotoList != null) {
            for (PhotoData photoData : mPhotoList) {
                ContentProviderOperation.Builder builder = null;
                if (handlerType == INSERT_FIELD) {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValue(Photo.RAW_CONTACT_ID, rawId);
                } else if (handlerType == UPDATE_FIELD) {
                    builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                    builder.withSelection("raw_contact_id=? AND mimetype = ?", new String[] {String.valueOf(rawId),
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE});

                } else {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(Photo.RAW_CONTACT_ID, olinedex);
                }

                builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                byte[] byteValue = photoData.photoBytes;
                builder.withValue(Photo.PHOTO, byteValue);
                if (photoData.isPrimary) {
                    builder.withValue(Data.IS_PRIMARY, 1);
                }
                operationList.add(builder.build());
            }
        }
    }

    /**
     * Exact, case-sensitive match. Null elements are skipped. A null string, or a null or empty
     * list, gives false.
     */
    private boolean isStrInList(String string, List<String> listStr) {
        boolean isFoundMatch = false;
        if (string == null || listStr == null || listStr.size() < 1) {
            return false;
        }
        for (String elem : listStr) {
            if (elem != null) {
                if (string.equals(elem)) {
                    isFoundMatch = true;
                    break;
                }
            }
        }
        return isFoundMatch;
    }

    /**
     * UPDATE_FIELD skips names already in inGroupList; every queued row is an insert. Null or
     * empty names are skipped. A row is queued only when mGroupUtil returns a group id for the
     * name.
     */
    private void addGroupListToOperationList(int rawId, List<String> mGroupList, int handlerType, int olinedex,
            List<String> inGroupList) {
        if (mGroupList != null) {
            for (String groupName : mGroupList) {
                if (groupName == null || groupName.length() < 1) {
                    continue;
                }
                ContentProviderOperation.Builder builder = null;
                if (handlerType == INSERT_FIELD) {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValue(Data.RAW_CONTACT_ID, rawId);
                } else if (handlerType == UPDATE_FIELD) {
                    if (isStrInList(groupName, inGroupList)) {
                        continue;
                    }
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValue(Data.RAW_CONTACT_ID, rawId);
                } else {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(Photo.RAW_CONTACT_ID, olinedex);
                }
                String groupId = mGroupUtil.autoCreateGroupAndReturnID(groupName);
                if (groupId != null) {
                    builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                    builder.withValue(GroupMembership.GROUP_ROW_ID, groupId);
                    operationList.add(builder.build());
                }
            }
        }
    }

    /**
     * With UPDATE_FIELD, each note becomes an update with the same selection, so all Note rows of
     * the raw contact end up holding the last note in the list.
     */
    private void addNotesToOperationList(int rawId, List<String> mNoteList, int handlerType, int olinedex) {
        if (mNoteList != null) {
            for (String note : mNoteList) {
                ContentProviderOperation.Builder builder = null;
                if (handlerType == INSERT_FIELD) {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValue(Data.RAW_CONTACT_ID, rawId);
                } else if (handlerType == UPDATE_FIELD) {
                    builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                    builder.withSelection("raw_contact_id=? AND mimetype = ?", new String[] {String.valueOf(rawId),
                            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE});

                } else {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(Photo.RAW_CONTACT_ID, olinedex);
                }
                builder.withValue(Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                builder.withValue(Note.NOTE, note);
                operationList.add(builder.build());
            }
        }
    }

    /**
     * Handles only INSERT_FIELD and CREATE_CONTACT. CUSTOM_PROTOCOL is written only when the
     * protocol is PROTOCOL_CUSTOM.
     */
    private void addImListToOperationList(int rawId, List<ImData> mImList, int handlerType, int olinedex) {
        if (mImList != null) {
            for (ImData imData : mImList) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                if (handlerType == INSERT_FIELD) {
                    builder.withValue(Data.RAW_CONTACT_ID, rawId);
                } else if (handlerType == CREATE_CONTACT) {
                    builder.withValueBackReference(Data.RAW_CONTACT_ID, olinedex);
                }
                builder.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                builder.withValue(Im.TYPE, imData.type);
                builder.withValue(Im.DATA, imData.data);
                builder.withValue(Im.PROTOCOL, imData.protocol);
                if (imData.protocol == Im.PROTOCOL_CUSTOM) {
                    builder.withValue(Im.CUSTOM_PROTOCOL, imData.customProtocol);
                }
                if (imData.isPrimary) {
                    builder.withValue(Data.IS_PRIMARY, 1);
                }
                operationList.add(builder.build());
            }
        }
    }

    /**
     * For INSERT_FIELD the raw id is set here. For CREATE_CONTACT the shared helper adds the back
     * reference and fills all the address columns.
     */
    private void addPostalListToOperationList(int rawId, List<PostalData> mPostalList, int handlerType, int olinedex) {
        if (mPostalList != null) {
            for (PostalData postalData : mPostalList) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                if (handlerType == INSERT_FIELD) {
                    builder.withValue(Data.RAW_CONTACT_ID, rawId);
                }
                insertStructuredPostalDataUsingContactsStruct(mVCardType, builder, postalData, handlerType, olinedex);
                operationList.add(builder.build());
            }
        }
    }

    /**
     * Handles only INSERT_FIELD and CREATE_CONTACT. LABEL is written only for TYPE_CUSTOM, and
     * IS_PRIMARY only for primary addresses.
     */
    private void addEmailListToOperationList(int rawId, List<EmailData> mEmailList, int handlerType, int olinedex) {
        if (mEmailList != null) {
            for (EmailData emailData : mEmailList) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                if (handlerType == INSERT_FIELD) {
                    builder.withValue(Data.RAW_CONTACT_ID, rawId);
                } else if (handlerType == CREATE_CONTACT) {
                    builder.withValueBackReference(Data.RAW_CONTACT_ID, olinedex);
                }
                builder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                builder.withValue(Email.TYPE, emailData.type);
                if (emailData.type == Email.TYPE_CUSTOM) {
                    builder.withValue(Email.LABEL, emailData.label);
                }
                builder.withValue(Email.DATA, emailData.data);
                if (emailData.isPrimary) {
                    builder.withValue(Data.IS_PRIMARY, 1);
                }
                operationList.add(builder.build());
            }
        }
    }

    /**
     * Handles only INSERT_FIELD and CREATE_CONTACT. A null company, department or title is left
     * out of the row rather than written as null.
     */
    private void addOrganizationListToOperationList(int rawID, List<OrganizationData> mOrganizationList,
            int handlerType, int olinedex) {
        if (mOrganizationList != null) {
            for (OrganizationData organizationData : mOrganizationList) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                if (handlerType == INSERT_FIELD) {
                    builder.withValue(Data.RAW_CONTACT_ID, rawID);
                } else if (handlerType == CREATE_CONTACT) {
                    builder.withValueBackReference(Data.RAW_CONTACT_ID, olinedex);
                }
                builder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
                builder.withValue(Organization.TYPE, organizationData.type);
                if (organizationData.companyName != null) {
                    builder.withValue(Organization.COMPANY, organizationData.companyName);
                }
                if (organizationData.departmentName != null) {
                    builder.withValue(Organization.DEPARTMENT, organizationData.departmentName);
                }
                if (organizationData.titleName != null) {
                    builder.withValue(Organization.TITLE, organizationData.titleName);
                }
                if (organizationData.isPrimary) {
                    builder.withValue(Data.IS_PRIMARY, 1);
                }
                operationList.add(builder.build());
            }
        }
    }

    /**
     * Handles only INSERT_FIELD and CREATE_CONTACT. LABEL is written only for TYPE_CUSTOM, and the
     * number is stored as it appears in the entry.
     */
    private void addPhoneListToOperationList(int rawID, List<PhoneData> mPhoneList, int handlerType, int olinedex) {
        if (mPhoneList != null) {
            for (PhoneData phoneData : mPhoneList) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                if (handlerType == INSERT_FIELD) {
                    builder.withValue(Data.RAW_CONTACT_ID, rawID);
                } else if (handlerType == CREATE_CONTACT) {
                    builder.withValueBackReference(Data.RAW_CONTACT_ID, olinedex);
                }
                builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                builder.withValue(Phone.TYPE, phoneData.type);
                if (phoneData.type == Phone.TYPE_CUSTOM) {
                    builder.withValue(Phone.LABEL, phoneData.label);
                }
                builder.withValue(Phone.NUMBER, phoneData.data);
                if (phoneData.isPrimary) {
                    builder.withValue(Data.IS_PRIMARY, 1);
                }
                operationList.add(builder.build());
            }
        }
    }

    /**
     * For a new contact, queues a raw-contact insert and returns its index in operationList as the
     * back-reference target. For an update, queues one raw-contact update per entry and returns 0,
     * which the update callers ignore. Both write the committer's account name and type, so an
     * updated raw contact gets mAccount too, or no account and aggregation mode 3 when mAccount is
     * null.
     */
    private int pushContactStructIntoPreHandler(int contactId, boolean bUpdateContact) {
        ContentProviderOperation.Builder builder = null;
        int olinedex = 0;
        if (bUpdateContact) {
            if (bHasHandlerPreForUpdateContact) {
                // A second call within the same entry queues nothing.
                return olinedex;
            }
            Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, contactId);
            builder = ContentProviderOperation.newUpdate(rawContactUri);
        } else {
            builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
            // index of this insert, used as back reference by the data rows
            olinedex = operationList.size();
        }

        if (mAccount != null) {
            builder.withValue(RawContacts.ACCOUNT_NAME, mAccount.name);
            builder.withValue(RawContacts.ACCOUNT_TYPE, mAccount.type);

            if (ACCOUNT_TYPE_GOOGLE.equals(mAccount.type)) {
                Cursor cursor = mContentResolver.query(ContactsContract.Groups.CONTENT_URI,
                        new String[] {Groups.SOURCE_ID }, Groups.TITLE + "=?",
                        new String[] {GOOGLE_MY_CONTACTS_GROUP }, null);
                try {
                    if (null != cursor) {
                        cursor.moveToFirst();
                    }
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            }
        } else {
            builder.withValue(RawContacts.ACCOUNT_NAME, null);
            builder.withValue(RawContacts.ACCOUNT_TYPE, null);
            // No account: aggregation is disabled for this raw contact.
            builder.withValue(RawContacts.AGGREGATION_MODE, 3);
        }
        operationList.add(builder.build());

        if (bUpdateContact) {
            bHasHandlerPreForUpdateContact = true;
        }
        return olinedex;
    }

    /**
     * Returns the _ID of the first non-deleted group with this title that has both account type
     * and name set. Returns null when none matches or the query throws.
     */
    String getGroupID(String groupName) {
        Cursor cursor = null;
        String ID = null;
        String[] projection = new String[] { Groups.TITLE, Groups._ID };
        String section = Groups.TITLE + "=?" + " AND " + Groups.ACCOUNT_TYPE
                + " NOT NULL" + " AND " + Groups.ACCOUNT_NAME + " NOT NULL " + " AND " + "deleted" + "=0 ";
        try {
            cursor = mContentResolver.query(Groups.CONTENT_URI, projection, section,
                    new String[] {String.valueOf(groupName) }, null);
            if (cursor != null && cursor.getCount() >= 1 && cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    ID = cursor.getString(cursor.getColumnIndex(Groups._ID));
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return ID;
    }

    /**
     * Applies all pending operations in one batch, so back references resolve within it. The list
     * is cleared after a RemoteException or OperationApplicationException as well, so a failed
     * batch is dropped, not retried. An empty list makes no provider call.
     */
    public void insertBath() {
        if (operationList.size() > 0) {
            try {
                ContentProviderResult[] results = mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
                if (results == null) {
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            operationList.clear();
        }
    }
}
