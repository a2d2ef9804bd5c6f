/*
 * Reads and writes contact groups through an Android ContentResolver on behalf of backup and
 * restore. An instance keeps a cached list of existing groups, filled by initAllContactsGroup and
 * extended by createGroup, plus a separate list of groups the caller marks for backup. The default
 * account used for new groups is found once per process by the constructor and shared by all
 * instances through static fields, which also shape the group filter used in queries. Name and id
 * lookups search the cache, so initAllContactsGroup must run before them; group membership queries
 * go straight to the provider and collect contacts with the names of their groups.
 */
package com.talletia.backup.format.vxx.vcard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.talletia.backup.common.Logging;
import com.talletia.backup.utils.VersionInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GroupsUtil
{
    /**
     * Cache of groups known to this instance; name and id lookups scan it in insertion order, so
     * with duplicate titles the first entry wins.
     */
    private List<GroupsData> allGroup = null;
    
    private List<GroupsData> backupGroup = null;
    
    /**
     * Shared by every instance and filled once by initAccount; both stay null when the probe finds
     * no row.
     */
    private static String DEFAULT_ACCOUNT_NAME = null;
    
    private static String DEFAULT_ACCOUNT_TYPE = null;
    
    /**
     * Set before the probe runs, so a later instance never repeats it, even when the first probe
     * read nothing.
     */
    private static boolean mAccountInited = false;
    
    private ContentResolver mContentResolver = null;
    
    /**
     * The resolver must be set before initAccount, which uses it to insert and query a raw
     * contact.
     */
    public GroupsUtil(ContentResolver cr)
    {
        mContentResolver = cr;
        
        allGroup = new LinkedList<GroupsData>();
        
        backupGroup = new LinkedList<GroupsData>();
        
        initAccount();
    }
    
    /**
     * Drops both lists and the resolver; afterwards initAllContactsGroup returns without work,
     * while the other list-based methods cannot be used.
     */
    public void clear()
    {
        allGroup = null;
        mContentResolver = null;
        backupGroup = null;
    }
    
    public List<GroupsData> getAllGroups()
    {
        return allGroup;
    }
    
    public List<GroupsData> getBackupGroups()
    {
        return backupGroup;
    }
    
    public void addBackupGroup(GroupsData group)
    {
        backupGroup.add(group);
    }
    
    /**
     * Inserts a group titled name under the default account and, on success, appends it to the
     * cache with the row id taken from the returned URI; returns false when the insert gives no
     * URI or throws.
     */
    public boolean createGroup(String name)
    {
        boolean isOk = false;
        try {
            ContentValues values = new ContentValues();
            values.put(RawContacts.ACCOUNT_NAME, DEFAULT_ACCOUNT_NAME);
            values.put(RawContacts.ACCOUNT_TYPE, DEFAULT_ACCOUNT_TYPE);
            values.put(Groups.TITLE, name);
            Uri uriGroup = mContentResolver.insert(Groups.CONTENT_URI, values);
            if (uriGroup == null) {
                Log.i("group", "error");
            } else {
                String id = ("" + ContentUris.parseId(uriGroup));
                allGroup.add(new GroupsData(name, id));
                isOk = true;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }
    
    // Inserts a temporary raw contact to learn the provider's default account, then deletes it.
    private void initAccount()
    {
        if (!mAccountInited) {
            mAccountInited = true;
            
            ContentValues values = new ContentValues();
            // Null account values let the provider place the row in its default account, which is
            // then read back below.
            values.put(RawContacts.ACCOUNT_NAME, (String)null);
            values.put(RawContacts.ACCOUNT_TYPE, (String)null);
            
            Uri rawContactUri = mContentResolver.insert(RawContacts.CONTENT_URI, values);
            long rawContactId = ContentUris.parseId(rawContactUri);
            
            String rawWhere = RawContacts._ID + "=" + rawContactId;
            
            String[] columns = new String[] {
                    RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE
            };
            Cursor closer = mContentResolver.query(RawContacts.CONTENT_URI, columns, rawWhere,
                    null, null);
            
            if (!closer.moveToFirst())
            {
                closer.close();
            }
            else
            {
            
                DEFAULT_ACCOUNT_NAME = closer.getString(closer
                        .getColumnIndex(RawContacts.ACCOUNT_NAME));
                DEFAULT_ACCOUNT_TYPE = closer.getString(closer
                        .getColumnIndex(RawContacts.ACCOUNT_TYPE));
                closer.close();
                
                Logging.i(DEFAULT_ACCOUNT_NAME + " " + DEFAULT_ACCOUNT_TYPE);
                
                // The temporary raw contact is deleted only after its account columns have been
                // read.
                mContentResolver.delete(RawContacts.CONTENT_URI, rawWhere, null);
                
                // When VersionInfo reports the MTK platform and no account name was read, fixed
                // local-account values are used instead.
                if (VersionInfo.getInstance().isMTKPlatform() && DEFAULT_ACCOUNT_NAME == null) {
                    DEFAULT_ACCOUNT_NAME = "Phone";
                    DEFAULT_ACCOUNT_TYPE = "Local Phone Account";
                }
            }
        }
    }
    
    public String getGroupNameByID(String groupID)
    {
        String groupName = null;
        
        for (GroupsData groupInfo : allGroup) {
            if (groupInfo.getID().equals(groupID)) {
                groupName = groupInfo.getTitle();
                break;
            }
        }
        
        return groupName;
    }
    
    /**
     * Searches only the cache, so it returns null for groups that exist in the provider but have
     * not been loaded by initAllContactsGroup.
     */
    public String getGroupIdByName(String name)
    {
        String id = null;
        
        for (GroupsData groupInfo : allGroup) {
            if (groupInfo.getTitle().equals(name)) {
                id = groupInfo.getID();
                break;
            }
        }
        return id;
    }
    
    /**
     * On a cache miss creates the group and searches again; createGroup has just appended it, so
     * the second lookup finds it unless creation failed, in which case null is returned.
     */
    public String autoCreateGroupAndReturnID(String name)
    {
        String id = getGroupIdByName(name);
        if (id == null) {
            
            if (createGroup(name)) {
                id = getGroupIdByName(name);
            }
        }
        return id;
    }
    
    /**
     * Asks the provider rather than the cache, matching the exact title passed as a selection
     * argument and applying the same filter as getGroupSQL; returns the first matching row's id,
     * or null when none matches or the query throws.
     */
    public String queryGroupIDByName(String groupName)
    {
        String groupId = null;
        
        String[] projection = new String[] {
                Groups.TITLE, Groups._ID
        };
        
        String selection = Groups.TITLE + "=? AND " + getGroupSQL();
        Cursor groupCur = null;
        try {
            groupCur = mContentResolver.query(Groups.CONTENT_URI, projection, selection,
                    new String[] { String.valueOf(groupName) }, null);
            
            if (groupCur == null || groupCur.getCount() < 1 || !groupCur.moveToFirst())
            {
                return groupId;
            }
            if (groupCur.isAfterLast()) {
                return groupId;
            }
            groupId = groupCur.getString(groupCur.getColumnIndex(Groups._ID));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(groupCur);
        }
        return groupId;
    }
    
    private void closeCursor(Cursor cursor)
    {
        if (null != cursor) {
            cursor.close();
        }
    }
    
    /**
     * Replaces the cache with every group that passes getGroupSQL; on an empty result or an
     * exception the cache is left empty.
     */
    public void initAllContactsGroup()
    {
        if (null == allGroup) {
            return;
        }
        
        allGroup.clear();
        
        String[] projection = new String[] {
                Groups.TITLE, Groups._ID
        };
        String selection = getGroupSQL();
        Cursor groupCur = null;
        try {
            groupCur = mContentResolver
                    .query(Groups.CONTENT_URI, projection, selection, null, null);
            
            if (groupCur == null || groupCur.getCount() < 1 || !groupCur.moveToFirst())
            {
                return;
            }
            while (!groupCur.isAfterLast()) {
                
                String title = groupCur.getString(groupCur.getColumnIndex(Groups.TITLE));
                String id = groupCur.getString(groupCur.getColumnIndex(Groups._ID));
                allGroup.add(new GroupsData(title, id));
                
                groupCur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(groupCur);
        }
        
    }
    
    /**
     * Counts the group-membership data rows pointing at groupID, which is placed straight into the
     * SQL text; returns 0 when the cursor is null or the query throws.
     */
    private int getGroupMemberCount(String groupID)
    {
        Cursor pCur = null;
        int count = 0;
        try {
            pCur = mContentResolver.query(
                    Data.CONTENT_URI,
                    new String[] {
                        Data.RAW_CONTACT_ID
                    },
                    Data.MIMETYPE + " = '"
                            + GroupMembership.CONTENT_ITEM_TYPE
                            + "' AND "
                            + GroupMembership.GROUP_ROW_ID
                            + "="
                            + groupID, null, null);
            
            if (pCur != null) {
                return pCur.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(pCur);
        }
        return count;
    }
    
    /**
     * Always excludes deleted groups and, for each default account value that is known, also
     * requires that column to be non-null; with both known the text is "deleted=0  AND
     * account_name NOT NULL  AND account_type NOT NULL ".
     */
    private String getGroupSQL()
    {
        String selection = Groups.DELETED + "=0 ";
        if (null != DEFAULT_ACCOUNT_NAME) {
            selection += " AND " + Groups.ACCOUNT_NAME + " NOT NULL ";
        }
        if (null != DEFAULT_ACCOUNT_TYPE) {
            selection += " AND " + Groups.ACCOUNT_TYPE + " NOT NULL ";
        }
        return selection;
    }
    
    /**
     * A contact id as returned by the raw contacts table, with the names of the groups it was
     * found in, kept in the order they were added.
     */
    public static class ContactData
    {
        String id;
        
        List<String> groupsName = new LinkedList<String>();
        
        public ContactData(String _id)
        {
            this.id = _id;
        }
        
        public List<String> getGroups()
        {
            return groupsName;
        }
        
        public void addGroup(String groupName)
        {
            groupsName.add(groupName);
        }
        
        public String getID()
        {
            return id;
        }
    }
    
    /**
     * Linear scan by id; returns null when contactsList has no entry with that id.
     */
    public ContactData getContactByID(List<ContactData> contactsList, String contactID)
    {
        ContactData _contact = null;
        for (ContactData contact : contactsList) {
            if (contact.getID().equals(contactID)) {
                _contact = contact;
                break;
            }
        }
        
        return _contact;
    }

    /**
     * Adds the contacts of the given group to contactsList, tagging each with the group name.
     * 
     */
    public void getContactsIDByGroupID(String groupID, String groupName,
            List<ContactData> contactsList)
    {
        List<String> groupRawIDs = getGroupContactsRawIDs(groupID);
        if (groupRawIDs.size() < 1) {
            return;
        }
        // Builds a selection such as "deleted=0 AND _id IN ( 0,12,15)" for raw ids 12 and 15; the
        // leading 0 lets every real id be written with a preceding comma.
        StringBuilder inSelectionBff = new StringBuilder(Groups.DELETED);
        inSelectionBff.append("=0 AND ");
        inSelectionBff.append(RawContacts._ID).append(" IN ( ").append('0');
        
        for (String id : groupRawIDs) {
            inSelectionBff.append(',').append(id);
        }
        
        inSelectionBff.append(')');
        
        Cursor contactIdCur = null;
        try {
            contactIdCur = mContentResolver.query(RawContacts.CONTENT_URI,
                    new String[] {
                        RawContacts.CONTACT_ID
                    }, inSelectionBff.toString(), null, null);
            
            if (contactIdCur != null && contactIdCur.moveToFirst()) {
                while (!contactIdCur.isAfterLast()) {
                    
                    String contactId = contactIdCur.getString(contactIdCur
                            .getColumnIndex(RawContacts.CONTACT_ID));
                    
                    // Contacts already in the list, from earlier groups, are reused so one entry
                    // gathers all its group names.
                    ContactData contact = getContactByID(contactsList, contactId);
                    if (contact == null) {
                        contact = new ContactData(contactId);
                        contactsList.add(contact);
                    }
                    // Each raw contact row adds the name once, so a contact with several raw
                    // contacts in the same group gets that name several times.
                    contact.addGroup(groupName);
                    contactIdCur.moveToNext();
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(contactIdCur);
        }
        
    }
    
    /**
     * Collects the raw contact ids that are members of groupID; returns an empty list when nothing
     * matches or the query throws.
     */
    private List<String> getGroupContactsRawIDs(String groupID)
    {
        Cursor pCur = null;
        List<String> rawContactIDs = new LinkedList<String>();
        try {
            pCur = mContentResolver.query(
                    Data.CONTENT_URI,
                    new String[] {
                        Data.RAW_CONTACT_ID
                    },
                    Data.MIMETYPE + " = '"
                            + GroupMembership.CONTENT_ITEM_TYPE
                            + "' AND "
                            + GroupMembership.GROUP_ROW_ID
                            + "="
                            + groupID, null, null);
            
            if (pCur != null && pCur.moveToFirst()) {
                while (!pCur.isAfterLast()) {
                    
                    String rawContactId = pCur.getString(pCur
                            .getColumnIndex(Data.RAW_CONTACT_ID));
                    
                    rawContactIDs.add(rawContactId);
                    pCur.moveToNext();
                }
                return rawContactIDs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(pCur);
        }
        return rawContactIDs;
    }
    
    /**
     * Pairs the two lists by index, so groupsNameList must be at least as long as groupsIDList;
     * all groups feed one shared result list.
     */
    public List<ContactData> getContactsIDByGroupsID(List<String> groupsIDList,
            List<String> groupsNameList)
    {
        List<ContactData> contactsList = new LinkedList<ContactData>();
        
        for (int i = 0; i < groupsIDList.size(); i++) {
            String groupID = groupsIDList.get(i);
            String groupName = groupsNameList.get(i);
            getContactsIDByGroupID(groupID, groupName, contactsList);
        }
        return contactsList;
    }
    
    /**
     * An inner class, so initGroupMemberCount can query through the enclosing instance's resolver;
     * fields live in a map, and getTitle or getID throw if the stored value is null.
     */
    public class GroupsData
    {
        Map<String, Object> data = new HashMap<String, Object>();
        
        private static final String GROUP_ID = "id";
        
        private static final String GROUP_TITLE = "name";
        
        private static final String GROUP_MEMBER_COUNT = "member_count";
        
        public GroupsData(String name, String id)
        {
            data.put(GROUP_TITLE, name);
            data.put(GROUP_ID, id);
        }
        
        public String getTitle()
        {
            return data.get(GROUP_TITLE).toString();
        }
        
        public String getID()
        {
            return data.get(GROUP_ID).toString();
        }
        
        /**
         * Queries the provider on each call, stores the count in the map and returns it.
         */
        public int initGroupMemberCount()
        {
            int count = getGroupMemberCount(data.get(GROUP_ID).toString());
            data.put(GROUP_MEMBER_COUNT, count);
            return count;
        }
    }
}
