/*
 * Wraps one content provider URI for DBBackup: it runs queries and counts against that URI and
 * turns one cursor row into ContentValues. Row conversion skips _id, reads the four image columns
 * as blobs and reads the rest as strings. For URIs that contain the browser tag, bookmark parent
 * links are rewritten between a parent _id and the parent's title: backup stores the title and
 * restore maps it back to a local _id. On restore, a folder whose title already exists gives empty
 * values.
 */
package com.talletia.backup.format.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class DBProvider
{
    private static final String ZTE_BROWSER_BOOKMARK_TYPE = "1";
    private static final String ZTE_BROWSER_PARENT = "parent";
    private static final String ZTE_UME_BROWSER_TAG = "ume.browser";
    private Context context = null;
    
    /**
     * Both fields are set once in the constructor and used by every query.
     */
    private Uri uri = null;
    
    public DBProvider(Context con, Uri uriValue)
    {
        context = con;
        uri = uriValue;
    }
    
    public Cursor query(String sel, String[] projection) throws Exception
    {
        try
        {
        	// Exceptions are rethrown to the caller; processBackup catches them and fails the
        	// backup.
        	return context.getContentResolver().query(uri, projection,
                    sel, null, null);
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    public ContentValues getOneRowValue(Cursor cur, boolean isBackup)
    {
        // Reads the cursor's current row; isBackup chooses the direction of the parent-link
        // rewrite for browser URIs.
        ContentValues contentvalues = new ContentValues();
        int columnCount = cur.getColumnCount();
        String mColumnName = null;
        for (int Columnindex = 0; Columnindex < columnCount; Columnindex++)
        {
            mColumnName = cur.getColumnName(Columnindex);
            
            // _id is never copied, which matches the backup table, since that table has no _id
            // column.
            if (mColumnName.equals("_id"))
            {
                continue;
            }
            
            if (mColumnName.equals("icon")
                    || mColumnName.equals("favicon")
                    || mColumnName.equals("thumbnail")
                    || mColumnName.equals("touch_icon"))
            {
                byte[] myDevId = cur.getBlob(Columnindex);
                // A null blob is left out rather than stored as null, so the column is absent from
                // the values.
                if (null != myDevId)
                {
                    contentvalues.put(mColumnName, myDevId);
                }
            }
            else
            {
                if (uri.toString().contains(ZTE_UME_BROWSER_TAG))
                {
                    if (mColumnName.equals(ZTE_BROWSER_PARENT))
                    {
                        String parentId  = cur.getString(Columnindex);
                        // A parent that is empty or equals the bookmark-type constant is copied
                        // unchanged; any other value links to another row and is rewritten.
                        if (TextUtils.isEmpty(parentId) || parentId.equals(ZTE_BROWSER_BOOKMARK_TYPE)) 
                        {
                            String itemContent = cur.getString(Columnindex);
                            contentvalues.put(mColumnName, itemContent);
                        }
                        else if (isBackup)
                        {
                            // On backup, the parent id is replaced with that row's title; if no
                            // row has that _id, the parent key is left out.
                            specialBackupForZTEBrowserBookmark(parentId,contentvalues);
                        }
                        else 
                        {
                            // On restore, the stored title is looked up among non-deleted rows and
                            // the first match's _id becomes the parent; with no match, the parent
                            // key is left out.
                            specialRestoreForZTEBrowserBookmark(parentId,contentvalues);
                        }
                    }
                    else if (!isBackup && mColumnName.equals("folder"))
                    {
                        // On restore, a nonzero folder whose title already exists among
                        // non-deleted rows makes isRestore clear every value gathered so far, and
                        // the method returns those empty values at once. Otherwise folder is
                        // copied as an int.
                        int folder = cur.getInt(Columnindex);
                        if (folder != 0)
                        {
                            String title = cur.getString(cur.getColumnIndex("title"));
                            if (!isRestore(title, contentvalues)) {
                                return contentvalues;
                            }
                        }
                        contentvalues.put(mColumnName, folder);
                    }
                    else 
                    {
                        String itemContent = cur.getString(Columnindex);
                        contentvalues.put(mColumnName, itemContent);
                    }
                }
                else 
                {
                    String itemContent = cur.getString(Columnindex);
                    contentvalues.put(mColumnName, itemContent);
                }
            }
        }
        return contentvalues;
    }
    
    private boolean isRestore(String title, ContentValues contentvalues) {
        Cursor getIdCursor = null;
        try {
            String[] projection = new String[] {"_id"};
            String sel = " title = ?  and " + "deleted" + " = 0 ";
            getIdCursor = context.getContentResolver().query(uri, projection, sel,
                    new String[] {String.valueOf(title)}, null);
            if (getIdCursor != null && getIdCursor.getCount() > 0) {
                contentvalues.clear();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (getIdCursor != null) {
                getIdCursor.close();
            }
        }
        return true;
    }
    
    private void specialBackupForZTEBrowserBookmark(String parentId,ContentValues contentvalues) {
        Cursor getIdCursor = null;
        try {
            String[] projection = new String[] {"title"};
            String sel = " _id = ? ";
            getIdCursor = context.getContentResolver().query(uri, projection, sel,
                    new String[] {parentId}, null);
            if (getIdCursor != null && getIdCursor.getCount() > 0) {
                getIdCursor.moveToFirst();
                String parentTitle = getIdCursor.getString(0);
                contentvalues.put(ZTE_BROWSER_PARENT, parentTitle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (getIdCursor != null) {
                getIdCursor.close();
            }
        }
    }
    
    private void specialRestoreForZTEBrowserBookmark(String parentTitle,ContentValues contentvalues) {
        Cursor getIdCursor = null;
        try {
            String[] projection = new String[] {"_id"};
            String sel = " title= ? and deleted = 0 ";
            getIdCursor = context.getContentResolver().query(uri, projection, sel,
                    new String[] {parentTitle}, null);
            if (getIdCursor != null && getIdCursor.getCount() > 0) {
                getIdCursor.moveToFirst();
                contentvalues.put(ZTE_BROWSER_PARENT, getIdCursor.getLong(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (getIdCursor != null) {
                getIdCursor.close();
            }
        }
    }
    
    public ContentValues getOneRowValue(Cursor cur, String[] keys, boolean isBackup)
    {
        ContentValues contentvalues = null;
        // isBackup only matters when keys is null. Otherwise only columns named in keys are
        // copied, with no _id skip and no parent or folder rewrite. Example: keys title and url
        // over columns _id, title, url and date give title and url.
        if (null == keys){
            return getOneRowValue(cur,isBackup);
        }else{
            contentvalues = new ContentValues();
        }
        
        int columnCount = cur.getColumnCount();
        String mColumnName = null;
        for (int Columnindex = 0; Columnindex < columnCount; Columnindex++)
        {
            mColumnName = cur.getColumnName(Columnindex);
            for (String key : keys)
            {
                if (!mColumnName.equals(key))
                {
                    continue;
                }
                
                if (mColumnName.equals("icon")
                        || mColumnName.equals("favicon")
                        || mColumnName.equals("thumbnail")
                        || mColumnName.equals("touch_icon"))
                {
                    byte[] myDevId = cur.getBlob(Columnindex);
                    if (null != myDevId)
                    {
                        contentvalues.put(mColumnName, myDevId);
                    }
                }
                else
                {
                    String itemContent = cur.getString(Columnindex);
                    contentvalues.put(mColumnName, itemContent);
                }
                // Stops scanning keys once the column has matched, so a key listed twice has no
                // further effect.
                break;
            }
        }
        return contentvalues;
    }

    public long getCount(String sel)
    {
        int count;
        Cursor c = null;
        try
        {
            c = context.getContentResolver().query(uri, null, sel, null, null);
            // The count is the cursor's row count, widened to long on return. A failed moveToFirst
            // means no rows and gives 0, and any exception, including one from a null cursor,
            // gives -1.
            if (c.moveToFirst())
            {
                count = c.getCount();
            }
            else
            {
                return 0;
            }
        }
        catch (Exception e)
        {
            count = -1;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return count;
    }

}
