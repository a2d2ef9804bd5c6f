package com.talletia.backup.format.db;

import com.talletia.backup.common.CommDefine;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;

import java.io.File;
import java.util.ArrayList;

public class SettingsBackup {
	private String settingsDirPath = null;
	private Composer composer = null;
	private Context context = null;
	
	private static final String settingTable = "system";
	private static final String settingsDB = "settings.db";
	public static final String SettingProviderPath = 
		"/data/data/com.android.providers.settings/databases/settings.db";	
	private static final String NameKey = "name";
	private static final String ValueKey = "value";
	
	private static final String SettingsSystemURI = "content://settings/system";		

	/**
	 * The nine speed-dial keys, each copied separately by exact name.
	 */
	private static ArrayList<String> speedNumber = new ArrayList<String>();
	private static String dialItemName = "dialSettings";
	static {
		speedNumber.add("speed_number1");
		speedNumber.add("speed_number2");			
		speedNumber.add("speed_number3");			
		speedNumber.add("speed_number4");
		speedNumber.add("speed_number5");			
		speedNumber.add("speed_number6");
		speedNumber.add("speed_number7");			
		speedNumber.add("speed_number8");
		speedNumber.add("speed_number9");				
	}
	
	private static String displayItemName = "Display";
	private static ArrayList<String> displaySettings = new ArrayList<String> ();
	static {
		displaySettings.add("screen_brightness");
		displaySettings.add("screen_brightness_mode");
		displaySettings.add("accelerometer_rotation");
		displaySettings.add("window_animation_scale");
		displaySettings.add("transition_animation_scale") ;
		displaySettings.add("screen_off_timeout");
	}
	
	/**
	 * Two groups, so getBackupOrRestoreCount returns 2, matching the two increaseComposed calls
	 * that a full run makes.
	 */
	private static ArrayList<SettingsItem> dataList = new ArrayList<SettingsItem> ();
	static {
		dataList.add(new SettingsItem(dialItemName, SettingsSystemURI, speedNumber));
		dataList.add(new SettingsItem(displayItemName, SettingsSystemURI, displaySettings));
	}

	public  SettingsBackup(Composer c) {
		composer = c;
		context = c.getContext();
	}
	
	public  int startSettingsBackup()  {
		// Stored first because deleteSettingsBackupFailed relies on it on every failure path
		// below.
		settingsDirPath = composer.getPath();
		int iRet = CommDefine.OKB_TASK_FAIL;

	    OkbDBInterface mOkbDBInterface = null;
		try {
			// The file name is appended directly to composer.getPath(), with no separator added
			// here.
			String dbPath = composer.getPath() + settingsDB;
			mOkbDBInterface = new OkbDBInterface(dbPath, null);
			mOkbDBInterface.getDB().setVersion(getDBVersionBySDKVersion());
			boolean bRet = createSettingTable(mOkbDBInterface);
			// createSettingTable only returns false if an exception escapes onCreate, which
			// catches and logs its own SQL errors.
			if (!bRet) {
				mOkbDBInterface.getDB().close();
				deleteSettingsBackupFailed();
				return CommDefine.OKB_TASK_FAIL;
			}

			iRet = processBackup(mOkbDBInterface);
			
		} catch (Exception e) {
			Logging.e("startSettingsBackup:" + e.getMessage());
		} finally {
			if (mOkbDBInterface != null && mOkbDBInterface.getDB() != null) {
				mOkbDBInterface.getDB().close();
			}			
		}			
		// Any result other than success, including OKB_TASK_CANCEL and an exception that left iRet
		// at OKB_TASK_FAIL, removes the partial backup.
		if (iRet != CommDefine.OKB_TASK_SUCCESS) {
			deleteSettingsBackupFailed();
		}
		return iRet;
	}
	
	/**
	 * Build.VERSION.SDK is compared as a string: "14" or "15" gives 1, and any other value such as
	 * "16" gives 0; the result is stored as the backup file's SQLite version.
	 */
	public int getDBVersionBySDKVersion() {
		int nowVersion = 0;
		if(Build.VERSION.SDK.equals("15") || Build.VERSION.SDK.equals("14"))//android4 sdk=14,15
		{
			nowVersion = 1;
		}
		return nowVersion;
	}
	
	public  int startSettingsRestore()
    {
        // Stays OKB_TASK_NODATA only if an exception is thrown before processRestore returns;
        // otherwise its result is returned. Unlike backup, nothing is deleted on failure.
        int iRet = CommDefine.OKB_TASK_NODATA;
        OkbDBInterface mOkbDBInterface = null;
        try
        {
            String dbPath = composer.getPath() + settingsDB;
            mOkbDBInterface = new OkbDBInterface(dbPath, null);
            iRet = processRestore(mOkbDBInterface);
        }
        catch (Exception e)
        {
            Logging.e("startSettingsRestore:" + e.getMessage());
        }
        finally
        {
            if (mOkbDBInterface != null && mOkbDBInterface.getDB() != null)
            {
                mOkbDBInterface.getDB().close();
            }
            
        }
        
        return iRet;
    }
	
	/**
	 * Removes the entire directory at settingsDirPath, not only settings.db; a missing directory
	 * is left alone.
	 */
	private  void deleteSettingsBackupFailed() {
		File files = new File(settingsDirPath);
		if (!files.exists()) {
			return;
		}
		CommonFunctions.deleteDirRecursion(settingsDirPath);
	}
		
	private  boolean createSettingTable(OkbDBInterface mOkbDBInterface)  {
		boolean bRet = false;

		try {
			tb_item item;
			ArrayList<tb_item> mColumnList = new ArrayList<tb_item>();
	
			item = new tb_item(NameKey, "TEXT", 0);
			mColumnList.add(item);
			item = new tb_item(ValueKey, "TEXT", 0);
			mColumnList.add(item);
			
			mOkbDBInterface.onCreate(mOkbDBInterface.getDB(), settingTable, mColumnList);	
			bRet = true;
		} catch (Exception ex) {
			Logging.e("CreateSettingTable failed " + ex.getMessage());
		}
		return bRet;
	}

	  /**
	   * iRet starts as failure but becomes success once every group is walked; the first key whose
	   * copy fails aborts the whole backup with OKB_TASK_FAIL, and an exception also maps to
	   * failure.
	   */
	  private  int processBackup(OkbDBInterface mOkbDBInterface) {
	    	int iRet = CommDefine.OKB_TASK_FAIL;
			try {
				int number = dataList.size();
				for (int i = 0; i < number; i++) {
					if(composer.isCancel()) {
						return CommDefine.OKB_TASK_CANCEL;
					}
					SettingsItem item = dataList.get(i);
					int iSize = item.m_itemKeys.size();
					for (int j = 0; j < iSize; j++) {
						if(composer.isCancel()) {
							return CommDefine.OKB_TASK_CANCEL;
						}
						iRet = queryKeyInsertDB(mOkbDBInterface, item.m_itemKeys.get(j), item.m_uri);
						if(iRet != CommDefine.OKB_TASK_SUCCESS) {
							return CommDefine.OKB_TASK_FAIL;
						}						
					}
					composer.increaseComposed();
				}
				iRet = CommDefine.OKB_TASK_SUCCESS;
			} catch (Exception e) {
				iRet = CommDefine.OKB_TASK_FAIL;
			}
		    return iRet;
	  }
	  
	  private  int queryKeyInsertDB(OkbDBInterface mOkbDBInterface, String key, String uri) {
	    	ContentValues values = new ContentValues();
	    	// The query sits outside the try, so an exception here propagates to processBackup,
	    	// which turns it into OKB_TASK_FAIL.
	    	Cursor c = context.getContentResolver().query(Uri.parse(uri), null, NameKey + " = " + "'" + key + "'", null, null);
			try {
			// A key the provider doesn't have inserts nothing and still counts as success; only
			// the first matching row is copied, and an insert returning -1 fails the key.
			if (null != c && c.getCount()>0) {
					c.moveToFirst();
					values.clear();
					values.put(NameKey, c.getString(c.getColumnIndex(NameKey)));
					values.put(ValueKey, c.getString(c.getColumnIndex(ValueKey)));
					if (mOkbDBInterface.getDB().insert(settingTable, null,values) ==  - 1) {
						return CommDefine.OKB_TASK_FAIL;
					}
	        }
			} finally {
			if (null != c) c.close();
			}

			return CommDefine.OKB_TASK_SUCCESS;
	    }

	  private  int processRestore(OkbDBInterface mOkbDBInterface)
      {
          // Starts as success so an empty dataList restores successfully; a non-success code from
          // a key is returned as is.
          int iRet = CommDefine.OKB_TASK_SUCCESS;
          try
          {
              int number = dataList.size();
              for (int i = 0; i < number; i++)
              {
                  if (composer.isCancel())
                  {
                      return CommDefine.OKB_TASK_CANCEL;
                  }
                  SettingsItem item = dataList.get(i);
                  int iSize = item.m_itemKeys.size();
                  
                  for (int j = 0; j < iSize; j++)
                  {
                      if (composer.isCancel())
                      {
                          return CommDefine.OKB_TASK_CANCEL;
                      }
                      
                      iRet = insertValueForRestore(mOkbDBInterface, item.m_itemKeys.get(j), item.m_uri);
                      if (iRet != CommDefine.OKB_TASK_SUCCESS)
                      {
                          return iRet;
                      }
                  }
                  composer.increaseComposed();
              }
              
          }
          catch (Exception e)
          {
              iRet = CommDefine.OKB_TASK_FAIL;
          }
          return iRet;
      }
      
      /**
       * Looks up the first backed-up row for the key and inserts its name and value into the
       * provider; the URI returned by the insert is not checked, and a key with no backed-up row
       * is skipped.
       */
      private  int insertValueForRestore(OkbDBInterface mOkbDBInterface, String itemKeys, String uri)
      {
          Cursor c = null;
          String key = null;
          String mValue = null;
          
          ContentValues values = new ContentValues();
          try
          {
              String selWhere = "name = '" + itemKeys +"'";
              c = mOkbDBInterface.getDB().query(settingTable, null, selWhere, null, null, null, null);
              if (c != null)
              {
                  if (c.getCount() > 0)
                  {
                      c.moveToFirst();
                      values.clear();
                      key = c.getString(c.getColumnIndex(NameKey));
                      mValue = c.getString(c.getColumnIndex(ValueKey));
                      
                      values.put(NameKey, key);
                      values.put(ValueKey, mValue);
                      
                          context.getContentResolver().insert(Uri.parse(uri), values);
                  }
                  c.close();
              }
              return CommDefine.OKB_TASK_SUCCESS;
          }
          catch (Exception e)
          {
        	  Logging.e("insertValueForRestore " + e.getMessage());
              // Exceptions are logged and reported as success, so processRestore moves on to the
              // next key instead of stopping.
              return CommDefine.OKB_TASK_SUCCESS;
          }
          finally
          {
              if (c != null)
              {
                  c.close();
              }
          }
      }

	public long getBackupDataSize() {
		// Measures the settings provider's own database file rather than the backup; File.length
		// gives 0 if it is missing or unreadable.
		File file = new File(SettingProviderPath);
		return file.length();
	}
	
	public int getBackupOrRestoreCount()
	{
		return dataList.size();
	}
}
