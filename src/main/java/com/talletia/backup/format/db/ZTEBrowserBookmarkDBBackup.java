/*
 * Adapts the shared DBBackup machinery to a browser's bookmarks content provider: it names the
 * provider URI, the bookmarks table in bookmark.db, a selection that skips rows titled Bookmarks,
 * and a thirteen-column projection. getConditionkeys probes both the backup table and the provider
 * for an account_name column. getCheckExistKeys includes that column only when both probes found
 * it, so the probe must run first for it to count. deleteRowsByID deletes provider rows by _id,
 * validRowValues rejects empty value sets, and the data size comes from whichever of two browser
 * database files is non-empty.
 */
package com.talletia.backup.format.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.talletia.backup.common.CommDefine;
import com.talletia.backup.composer.Composer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ZTEBrowserBookmarkDBBackup extends DBBackup
{
    public static final String BrowserBookmarkDBPath = "/data/data/com.ume.browser/databases/browser.db";
    public static final String BrowserBookmarkDBPath2 = "/data/data/com.ume.browser/databases/browser2.db";
    private Context context;
    /**
     * Both flags start false and are only ever set to true by getConditionkeys, never reset.
     */
    private boolean isHaveAccountName;
    private boolean isProviderHaveAccountName;
    
    public ZTEBrowserBookmarkDBBackup(Composer composer)
    {
        super(composer);
        context = composer.getContext();
        LOG_TAG = "BrowserBookmarkDBBackup";
    }
    
    @Override
    public Uri getURI()
    {
        return Uri.parse("content://com.ume.browser.bookmark/bookmarks");
    }
    
    @Override
    public String getTableName()
    {
        return "bookmarks";
    }
    
    @Override
    public String getDBName()
    {
        
        return "bookmark.db";
    }
    
    @Override
    public String getQueryDBSelwhenBackup()
    {
        // Excludes every row whose title is exactly Bookmarks.
        String BrowserBookmarkNull = " title != 'Bookmarks' " ;
        return BrowserBookmarkNull;
    }
    
    @Override
    public String[] getProjection()
    {
        return new String[]{"_id", "title", "url", "url_hostname", "folder", "parent", "position", "deleted",
                "version", "created", "modified", "dirty", "sort"};
    }
    
    @Override
    public ContentValues changeContentValues(Context mcontext, ContentValues mContentValues)
    {
        
        return mContentValues;
    }
    
    @Override
    public List<String> getCheckExistKeys()
    {
        List<String> CheckExistKeys = new ArrayList<String>();
        
        String title = "title";
        String url = "url";
        String accountTye = "account_name";
        String deleteKey23 = "bookmark";
        
        CheckExistKeys.add(title);
        CheckExistKeys.add(url);
        // With title and url always present, the list has two to four entries: account_name when
        // both probes found it, and bookmark unless T40 or T41 is set.
        if (isHaveAccountName && isProviderHaveAccountName)
        {
            CheckExistKeys.add(accountTye);
        }
        
        if (!CommDefine.T40  && !CommDefine.T41) 
        {
            CheckExistKeys.add(deleteKey23);
        }
        
        return CheckExistKeys;
    }
    
    @Override
    public String[] getDiffDBVersionKeys()
    {
        // When restoring data from one version to anothor, we should take attention to the difference of hold key
        String[] diffVerionHasKey = {"url",
                "visits",
                "date",
                "bookmark",
                "title",
                "favicon",
                "thumbnail",
                "touch_icon",
                "user_entered"};
        
        return diffVerionHasKey;
    }
    
    @Override
    public void getConditionkeys(OkbDBInterface mOkbDBInterface)
    {
        // Probes the local backup table first; a null cursor there returns early with both flags
        // unchanged, so the provider is not probed either.
        Cursor cur = null;
        
        try
        {
            // query the backup database
            cur = mOkbDBInterface.getDB().query(getTableName(), null, null, null, null, null, null);
            
            if (cur == null)
            {
                return;
            }
            
            if (isHaveAccountName(cur))
            {
                isHaveAccountName = true;
            }
            
            // query the browser content provider
            DBProvider dbProviderImpl = new DBProvider(context, getURI());
            cur = dbProviderImpl.query(getQueryDBSelwhenBackup(), getProjection());
            
            if (isHaveAccountName(cur))
            {
                isProviderHaveAccountName = true;
            }
            
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, ex.getMessage() + "");
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }
        
    }
    
    /**
     * Matches the column name exactly, and closes the cursor it is given, so callers get back a
     * closed cursor.
     */
    private boolean isHaveAccountName(Cursor cur)
    {
        boolean bRet = false;
        
        try
        {
            int columnCount = cur.getColumnCount();
            for (int i = 0; i < columnCount; i++)
            {
                if (cur.getColumnName(i).equals("account_name"))
                {
                    bRet = true;
                }
            }
        }
        catch (Exception ex)
        {
            // a missing cursor counts as having no account column
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }
        return bRet;
    }
    
    /**
     * Example: if browser.db has length 0, including when it is absent, the length of browser2.db
     * is used; any non-zero first length wins and the second file is never read. A null path gives
     * 0.
     */
    private long getDataSizeByBookMarkDBPath(String FilePath1, String FilePath2)
    {
        long DataSize = 0;
        if (FilePath1 != null && FilePath2 != null )
        {
            try
            {
                File Browser1 = new File(FilePath1);
                long size1 = Browser1.length();
                if (size1 != 0)
                {
                    DataSize = size1;
                }
                else{
                    File Browser2 = new File(FilePath2);
                    long size2 = Browser2.length();
                    DataSize = size2;
                }
            }
            catch (Exception e)
            { }
            
        }
        
        return DataSize;
    }
    
    @Override
    public long getBackupDataSize()
    {
        long DataSize = 0;
        // Size is reported only when getItemCount finds at least one item, otherwise 0.
        long uNumber = getItemCount();
        if (uNumber > 0)
        {
            DataSize = getDataSizeByBookMarkDBPath(BrowserBookmarkDBPath, BrowserBookmarkDBPath2);
        }
        return DataSize;
    }
    
    @Override
    public int getDBVersionBySDKVersion()
    {
        int nowVersion = 0;
        if (Build.VERSION.SDK.equals("15") || Build.VERSION.SDK.equals("14"))//android4 sdk=14,15
        {
            nowVersion = 1;
        }
        return nowVersion;
    }
    
	/**
	 * Expects a cursor with an _id column and at least one row; each row triggers a separate
	 * provider delete by _id, and the method returns false whatever was deleted.
	 */
	@Override
	public boolean deleteRowsByID(Cursor RowsIDCursor)
	{
    	RowsIDCursor.moveToFirst();
    	String id;
    	
    	do{
    		id = RowsIDCursor.getString(RowsIDCursor.getColumnIndex("_id"));
    		context.getContentResolver().delete(getURI(), "_id = " + id, null);
    	}while(RowsIDCursor.moveToNext());

		return false;
	}
	
    /**
     * A null or empty set of values is invalid; any non-empty set passes, whatever its keys.
     */
    @Override
    public boolean validRowValues(ContentValues values){
    	if(values == null || values.size() == 0){
    		return false;
    	}
    	else
    	{
    		return true;
    	}
    }
}
