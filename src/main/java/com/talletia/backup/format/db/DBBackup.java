/*
 * Copies rows between a content provider and a SQLite backup file kept under the composer's path,
 * with subclasses supplying the URI, table, file name, projection, selection, key lists and value
 * conversion. Backup counts the provider rows that match the subclass selection, opens the backup
 * DB and stamps it with the subclass DB version. It then builds a table from the cursor's columns
 * and inserts every row inside one transaction. Restore counts the rows in the backup table, can
 * delete the matching provider rows first, then turns each backup row into values through
 * DBProvider, skips rows the existence check matches and inserts the rest through the
 * ContentResolver. Both paths poll the composer for cancel and report each handled row to it.
 */
package com.talletia.backup.format.db;

import com.talletia.backup.common.CommDefine;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.talletia.backup.composer.Composer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * DBBackup.java: backs up records from a content provider into a backup DB
 * file and restores them from that file into the provider.
 */
public abstract class DBBackup
{
    /**
     * provides for the Subclass
     */
    public String           LOG_TAG    = "DBBackup";
    
    public static final int ITEM_SIZE = 2048;
    
    /**
     * total item size
     */
    int                      totalItem  = 0;
    
    /**
     * progress report
     */
    private Composer         composer   = null;
    /**
     * Taken from the composer in the constructor and used for every ContentResolver call and for
     * the restore broadcast.
     */
    private Context          context;
    
    /**
     * The composer must be non-null, because its context is read at once; it also supplies the
     * backup directory path, the progress callbacks and the cancel flag.
     */
    public DBBackup(Composer composer)
    {
        this.composer = composer;
        context = composer.getContext();
    }
    
    /**
     * for backup To backup items from the provider to the backup DB
     * 
     * @return result code
     */
    public int startBackup()
    {
        // Starts as failure, so a provider with no matching rows makes backup return OKB_TASK_FAIL
        // rather than a no-data code.
        int Result = CommDefine.OKB_TASK_FAIL;
        DBProvider dbProvider = new DBProvider(context, getURI());
        // nothing to back up when totalItem equal 0 or < 0
        totalItem = (int)dbProvider.getCount(getQueryDBSelwhenBackup());
        if ((totalItem < 0) || (totalItem == 0))
        {
            return Result;
        }
        // progress
        composer.onStart();
        // getPath() and getDBName() are joined with no separator, so the path string has to carry
        // its own trailing separator.
        String dbPath = composer.getPath() + getDBName();
        // create backup DB;
        OkbDBInterface db = null;
        try
        {
            // Opens or creates the backup file; the version written next is what hasSameDBVersion
            // later compares with the current getDBVersionBySDKVersion value.
            db = new OkbDBInterface(dbPath, null);
            // write sdk version to backup DB.
            db.getDB().setVersion(getDBVersionBySDKVersion());
            // backup contents
            Result = processBackup(db,dbProvider);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "startBackup:"+e.getMessage());
            Result = CommDefine.OKB_TASK_FAIL;
        }
        finally
        {
            // Closing in finally releases the file whether processBackup succeeded, failed, was
            // cancelled or threw.
            if (db != null && db.getDB() != null)
            {
                db.getDB().close();
            }
        }
        return Result;
    }
    
    /**
     * for start-end status detect
     * 
     * @return
     */
    private boolean hasCancel()
    {
        // Polled once per row during backup and restore, so a cancel takes effect between rows and
        // not in the middle of an insert.
        return composer.isCancel();
    }
    
    /**
     * backup data from the provider to the backup file.
     * 
     * @param db
     * @param dbProvider
     * @return result code
     */
    private int processBackup(OkbDBInterface db,DBProvider dbProvider)
    {
        int Result = CommDefine.OKB_TASK_FAIL;
        Cursor cur = null;
        try
        {
            // Uses the same selection that getCount used, limited to the getProjection() columns.
            cur = dbProvider.query(getQueryDBSelwhenBackup(), getProjection());
            if (cur == null)
            {
                return Result;
	                }
            
            // Positions the cursor on the first row; the do-while below handles that row before it
            // calls moveToNext.
            cur.moveToFirst();
            int columnCount = cur.getColumnCount();
            // The backup table's columns come from this cursor, so they follow the projection
            // minus _id.
            ArrayList<tb_item> mColumnList = buildTableTitle(cur, columnCount);
            db.onCreate(db.getDB(), getTableName(), mColumnList);
            // insert into table
            db.getDB().beginTransaction();
            // All inserts share one transaction. Any early return in this loop skips
            // setTransactionSuccessful, so endTransaction in finally rolls back every row written
            // so far, leaving the table empty after a cancel or an insert failure.
            do
            {
                if(hasCancel())
	        {
                    return CommDefine.OKB_TASK_CANCEL;
                }
                ContentValues contentvalues = dbProvider.getOneRowValue(cur, true);
                if(!validRowValues(contentvalues))
	        {
                    // A continue inside a do-while jumps to the moveToNext test, so a rejected row
                    // is skipped and is not counted in the composer.
                    continue;
                }
                long result = db.getDB().insert(getTableName(), null, contentvalues);
                // SQLiteDatabase.insert returns -1 when the row cannot be written; the whole
                // backup then fails and the transaction is rolled back.
                if (result == -1)
                {
                    Log.d(LOG_TAG, "insert error");
                    return CommDefine.OKB_TASK_FAIL;
                }
                
                composer.increaseComposed();
            }
            while (cur.moveToNext());
            // The transaction is marked for commit only after every row has been inserted.
            db.getDB().setTransactionSuccessful();
            Result = CommDefine.OKB_TASK_SUCCESS;
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.getMessage() + "");
            Result = CommDefine.OKB_TASK_FAIL;
        }
        finally
        {
            if (cur != null){
	            cur.close();
            }
            
            // Runs even after an exception; without the success mark set above, this discards the
            // inserts.
            db.getDB().endTransaction();
        }
        return Result;
    }
    /**
     * Hook for subclasses. The base accepts every row, and the hook is called for each row in both
     * backup and restore.
     */
    public boolean validRowValues(ContentValues values)
    {
    	return true;
    }
    /**
     * build the column definitions of the backup table.
     * 
     * @param cur
     * @param columnCount
     */
    private ArrayList<tb_item> buildTableTitle(Cursor cur, int columnCount)
    {
        tb_item item;
        String ColumnName;
        ArrayList<tb_item> mColumnList = new ArrayList<tb_item>();
        // Example: cursor columns _id, title and favicon give title TEXT and favicon BLOB. _id is
        // left out, so the backup table never holds provider ids. The four image column names
        // match the ones DBProvider reads as blobs.
        for (int Columnindex = 0; Columnindex < columnCount; Columnindex++)
        {
            ColumnName = cur.getColumnName(Columnindex);
            if (ColumnName.equals("_id"))
            {
                continue;
            }
            
            if (ColumnName.equals("icon") || ColumnName.equals("favicon")
                    || ColumnName.equals("thumbnail") || ColumnName.equals("touch_icon"))
            {
                item = new tb_item(ColumnName, "BLOB", 0);
            }
            else
            {
                item = new tb_item(ColumnName, "TEXT", 0);
            }
            
            mColumnList.add(item);
        }
        return mColumnList;
    }
    
    /**
     * for restore process
     */
    public int startRestore(boolean bCover)
    {
        int Result = CommDefine.OKB_TASK_FAIL;
        String dbPath = composer.getPath() + getDBName();
        int totalnum = getRestoreItemNum(dbPath);
        // This test equals totalnum > 0. A missing file (0), an empty table (0) and a read error
        // (-1) all end as OKB_TASK_NODATA.
        if (totalnum >= 0 && (totalnum != 0))
        {
            // With bCover true, provider rows that match the backup selection are deleted before
            // any backup row is read; a failed delete aborts the restore.
            if (CommDefine.OKB_TASK_SUCCESS != clearTablesRestore(bCover))
            {
                Log.d(LOG_TAG, "clear tables failed");
                Result = CommDefine.OKB_TASK_FAIL;
            }
            else
            {
                // totalItem now holds the backup table's row count rather than the provider count.
                totalItem = totalnum;
                composer.onStart();
                
                Result = ProcessDBRestore(dbPath);
                // The broadcast is sent after every restore that reached ProcessDBRestore,
                // whatever its result code.
                Intent mintent = new Intent("talletia.com.cn.alarmclock.BACKUP");
                context.sendBroadcast(mintent);
            }
        }
        else
        {
            Log.d(LOG_TAG, "get Restore num failed");
            Result = CommDefine.OKB_TASK_NODATA;
        }
        
        return Result;
    }
    
    /**
     * for restore process
     */
    private int ProcessDBRestore(String dbPath)
    {
        int iRet = CommDefine.OKB_TASK_FAIL;
        
        File mdircheck = new File((dbPath));
        // Returns OKB_TASK_FAIL when the backup file is absent.
        if (!mdircheck.exists())
        {
            return iRet;
        }
        // open backup DB
        OkbDBInterface db = null;
        try
        {
            // Any exception from opening the file or from processRestore leaves iRet at
            // OKB_TASK_FAIL, and finally still closes the file.
            db = new OkbDBInterface(dbPath, null);
            // qeury backupDB
            iRet = processRestore(db);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "ProcessDBRestore:"+e.getMessage());
        }
        finally
        {
            if (db != null && db.getDB() != null)
            {
                db.getDB().close();
            }
        }
        return iRet;
    }
    
    private int clearTablesRestore(boolean bCover)
    {
        
        // When bCover is false nothing is deleted, and restored rows are added beside the existing
        // ones; duplicates are filtered row by row in checkUserDataIsExist.
        if (bCover)
        {
            try
            {
                context.getContentResolver().delete(getURI(), getQueryDBSelwhenBackup(), null);
            }
            catch (Exception e)
            {
                Log.d(LOG_TAG, e.getMessage() + "");
                return CommDefine.OKB_TASK_FAIL;
            }
        }
        
        return CommDefine.OKB_TASK_SUCCESS;
    }
    
    /**
     * process restore
     * 
     * @param db
     * @return result code
     */
    private int processRestore(OkbDBInterface db)
    {
        
        Cursor cur = null;
        int iSate = CommDefine.OKB_TASK_SUCCESS;
        try
        {
            // Cancel is checked once before the table is read; later rows depend on the check in
            // insertOneValuesToDB.
            if (hasCancel())
            {
                iSate = CommDefine.OKB_TASK_CANCEL;
                return iSate;
            }
            cur = db.getDB().query(getTableName(), null, null, null, null, null, null);
            // A null cursor or an empty backup table returns OKB_TASK_FAIL.
            if (cur == null || cur.getCount() == 0)
            {
                return iSate = CommDefine.OKB_TASK_FAIL;
            }
            
            cur.moveToFirst();
            // The flag is true when the stored version equals the current one; insertValues uses
            // the key subset only when it is false.
            boolean hasDiffDBVersion = hasSameDBVersion(db.getDB());
            // some of the conditions come from the backup DB.
            getConditionkeys(db);
            // insert values to DB
            iSate = insertValues(cur, hasDiffDBVersion);
            
        }
        catch (Exception e)
        {
            Log.d(LOG_TAG, e.getMessage() + "");
            iSate = CommDefine.OKB_TASK_FAIL;
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }
        return iSate;
    }
    
    /**
     * get difference keys when different SDK version
     * 
     * @return
     */
    public abstract String[] getDiffDBVersionKeys();
    
    /**
     * check mapping DB version by SDKVersion
     * 
     * @return
     */
    public abstract int getDBVersionBySDKVersion();
    
    /**
     * get limit keys ,such as "_id" ,"rawid" and so on when exec DB query
     */
    public abstract void getConditionkeys(OkbDBInterface db);
    
    public abstract Uri getURI();
    
    public abstract String getTableName();
    
    public abstract String getDBName();
    
    public abstract String[] getProjection();
    
    public abstract List<String> getCheckExistKeys();
    
    public abstract String getQueryDBSelwhenBackup();
    
    public abstract ContentValues changeContentValues(Context context, ContentValues values);
    
    private int insertValues(Cursor cur, boolean hasDiffDBVersion) throws Exception
    {
        int iRet = CommDefine.OKB_TASK_SUCCESS;
        // attention to difference DBVersion when call getOneRowValue();
        String[] keys = null;
        // When the versions differ, only the columns named by getDiffDBVersionKeys are copied from
        // each backup row. When they match, keys stays null and every column except _id is copied.
        if (!hasDiffDBVersion)
        {
            keys = getDiffDBVersionKeys();
        }
        
        ContentValues contentvalues = new ContentValues();
        do
        {
            contentvalues.clear();
            // A new DBProvider is built for each row. Passing isBackup false selects the restore
            // branches, such as mapping a stored parent title back to a local _id.
            contentvalues = new DBProvider(context, getURI()).getOneRowValue(cur,
                    keys, false);
            if (!validRowValues(contentvalues))
            {
                // Rejected rows still advance the composer here, so restore progress can reach
                // totalItem, unlike backup, which does not count them.
                composer.increaseComposed();
                continue;
            }
            // The first result that is not success, whether failure or cancel, stops the loop and
            // is returned.
            iRet = insertOneValuesToDB(contentvalues);
            if (iRet != CommDefine.OKB_TASK_SUCCESS)
            {
                return iRet;
            }
        }
        while (cur.moveToNext());
        return iRet;
    }
    
    /**
     * insert one line values to DB when restore
     */
    public int insertOneValuesToDB(ContentValues contentvalues)
    {
        int iRet = CommDefine.OKB_TASK_SUCCESS;
        if (hasCancel())
        {
            iRet = CommDefine.OKB_TASK_CANCEL;
        }
        else
        {
            // A row that matches an existing provider row on the check keys counts as done:
            // progress advances and success is returned without an insert.
            if (checkUserDataIsExist(getURI(), contentvalues))
            {
                composer.increaseComposed();
                return iRet;
            }
            
            // changeContentValues lets the subclass adapt the backup values before the insert; a
            // null Uri from insert marks the row as rejected and fails the restore.
            Uri result = context.getContentResolver().insert(getURI(),
                    changeContentValues(context, contentvalues));

            if (result == null)
            {
                Log.d(LOG_TAG, "provider insert error");
				iRet = CommDefine.OKB_TASK_FAIL;
            }
            else {
                composer.increaseComposed();
            }
            
        }
        return iRet;
    }
    
    /**
     * get the total number from backup DB.
     * 
     * @param dbPath
     * @return record count, 0 if the file is missing, -1 on failure
     */
    private int getRestoreItemNum(String dbPath)
    {
        int count = -1;
        Cursor cur = null;
        OkbDBInterface db = null;
        try
        {
            File file = new File(dbPath);
            if (!file.exists())
            {
                return 0;
            }
            db = new OkbDBInterface(dbPath, null);
            // Queries the whole table and takes the cursor's row count. The DB is closed right
            // after counting or in the catch, and the cursor in finally.
            cur = db.getDB().query(getTableName(), null, null, null, null, null, null);
            if (cur != null)
            {
                count = cur.getCount();
                db.getDB().close();
            }
        }
        catch (Exception e)
        {
            if (db != null){
            db.getDB().close();
            }
            Log.d(LOG_TAG, e.getMessage() + "");
            return -1;
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }
        
        return count;
    }
    
    /**
     * for inset of the DB,chenck to be exist or not
     * 
     * @param uri
     * @param contentValue
     * @return
     */
    private boolean checkUserDataIsExist(Uri uri, ContentValues contentValue)
    {
        Cursor c = null;
        boolean bResult = false;
        try
        {
            List<String> keys = getCheckExistKeys();
            StringBuffer sb = new StringBuffer();
            List<String> args = new ArrayList<String>();
            String value = null;
            
            // Builds an AND of one term per check key. Example: keys title and url, with title "A"
            // and url empty, give title=? AND (url is null OR url="") with args ["A"], so null and
            // empty values match each other.
            for (int j = 0; j < keys.size(); j++)
            {
                if (j != 0)
                {
                    sb.append(" AND ");
                }
                
                // A value that is not a String makes this cast throw; the catch logs it and the
                // row is treated as not existing.
                value = (String) contentValue.get(keys.get(j));
                if ((null == value || 0 >= value.length()))
                {
                    sb.append("(");
                    sb.append(keys.get(j));
                    sb.append(" is null OR ");
                    sb.append(keys.get(j));
                    sb.append("=\"\")");
                }
                else
                {
                    sb.append(keys.get(j));
                    sb.append("=?");
                    args.add(value);
                }
            }
            String sel = sb.toString();
            c = context.getContentResolver().query(uri, null, sel,
                    args.toArray(new String[args.size()]), null);
            if (c != null)
            {
                if (c.getCount() > 0)
                {
                    // When matches exist, the result is whatever deleteRowsByID returns; the base
                    // returns true, so the backup row is skipped.
                    bResult = deleteRowsByID(c);
                }
                c.close();
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.getMessage() + "");
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return bResult;
    }
    
    /**
     * no need delete the exist row from local DB ,just return.
     * 
     * @param cu
     * @return
     */
    public boolean deleteRowsByID(Cursor cu)
    {
        // Base behaviour keeps the existing local rows and reports the backup row as already
        // present.
        return true;
    }
    
    /***
     * get the user data that will be backup.
     */
    public int getItemCount()
    {
        Cursor c = null;
        int count = 0;
        try
        {
            // Counts the same rows that startBackup would back up, but a null cursor or an
            // exception gives 0 here instead of -1.
            c = context.getContentResolver().query(getURI(), null,
                    getQueryDBSelwhenBackup(), null, null);
            if (c == null)
            {
                return count;
            }
            
            count = c.getCount();
            
        }
        catch (Exception e)
        {
            if (null != e)
            {
                Log.d(LOG_TAG, e.getMessage() + "--");
            }
            
            count = 0;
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

    
    public ContentValues getContentValuesForDB(String Uri, ContentValues contentValue)
    {
        ContentValues mContentValues = new ContentValues();
        // The unfiltered query is used only for the provider's column names. Backup keys the
        // provider lacks are dropped, and only non-null string values are copied.
        Cursor c = context.getContentResolver().query(android.net.Uri.parse(Uri), null, null,
                null, null);
        String[] columns = c.getColumnNames();
        for (int index = 0; index < (columns).length; index++)
        {
            String Intemcontent = (String) contentValue.get(columns[index]);
            if (Intemcontent != null)
            {
                mContentValues.put(columns[index], Intemcontent);
            }
        }
        c.close();
        return mContentValues;
    }
    
    /**
     * return mapping DB version same or not
     * 
     * @param mDB
     * @return
     */
    public boolean hasSameDBVersion(SQLiteDatabase mDB)
    {
        // Reads the version that startBackup stored with setVersion.
        int OldVersion = mDB.getVersion();
        int CurVersion = getDBVersionBySDKVersion();
        if (CurVersion == OldVersion)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public long getBackupDataSize()
    {
        // The base returns 0 and computes no size.
        return 0L;
    }
    
    /**
     * get database records
     * 
     * @return
     */
    public int getRestoreDBTotalNum()
    {
        int count = 0;
        String path = composer.getPath() + this.getDBName();
        // openOrCreateDatabase creates an empty file when none exists. The missing table then
        // makes query throw, which is caught and leaves count at 0.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        Cursor cur = null;
        try
        {
            cur = db.query(this.getTableName(), null, null, null, null, null, null);
            if (cur != null)
            {
                count = cur.getCount();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
            
            db.close();
        }
        return count;
    }
    
    public HashMap<String, Object> getBackupCountAndID(){
        HashMap<String, Object> Infomation = new HashMap<String, Object>();
        Cursor c = null;
        try
        {
            String[] projection = new String[]{"_id"};
            String order = "_id desc";
            // Sorting by _id in descending order puts the largest _id first, which is stored as
            // calllog_id, or "0" when the provider has no rows; a null cursor returns an empty
            // map.
            c = context.getContentResolver().query(getURI(), projection, null, null, order);
            if (c == null){
                return Infomation;
            }
            
            Infomation.put("calllog_count", c.getCount());

            if (c.moveToFirst())
            {
                Infomation.put("calllog_id", c.getString(0));
            }
            else
            {
                Infomation.put("calllog_id", String.valueOf(0));
            }
        }
        catch (Exception e)
        {
            if (null != e)
            {
                Log.d(LOG_TAG, e.getMessage() + "--");
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return Infomation;
    }
}
