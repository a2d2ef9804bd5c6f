/*
 * Restores alarm data from one of two layouts: an "Alarm" folder under the given path, or a ".zip"
 * file given directly. For a zip, `compose` extracts the "alarms/alarm.db" entry next to the zip,
 * repoints `path` at that folder, restores, and deletes the extracted file. The expected item
 * count comes from the backup XML, not from the data itself.
 */
package com.talletia.backup.composer.alarm;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.util.Log;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.AlarmDBBackup;
import com.talletia.backup.format.db.DBBackup;

import java.io.File;

public class AlarmRestoreComposer extends Composer {
	private static String LOG_TAG = "AlarmRestoreComposer";
	private DBBackup db;
    /**
     * Set only by `setInPath`; the field initializer runs before the constructor body, so the
     * `true` set from the constructor's `setInPath` call is not reset.
     */
    boolean isU960S3 = false;
	
	/**
	 * Case-insensitive match against the same zip entry name that `compose` extracts.
	 */
	public static boolean isU960S3Alarm(String db_name){
		return db_name.equalsIgnoreCase("alarms/alarm.db");
	}
	public AlarmRestoreComposer(Context context, String path){
		super(context);
		setInPath(path);
		this.type = DataType.ALARM;
		db = new AlarmDBBackup(this);
		
		this.totalNum = CommonFunctions.getItemCountFromBackupXml(this.type);
	}
	@Override
	public boolean init() {
		
		return true;
	}

	@Override
	public int compose() {
		Log.d(LOG_TAG,"AlarmRestoreComposer begin");
		int iResult;
		if(this.isU960S3){
			//从zip包中解压出闹钟数据库后再恢复
			File f = new File(this.path);
			// For a path like "/sdcard/bk/a.zip", `parentDir` is "/sdcard/bk/" and the database is
			// extracted there under the name `getDBName` returns.
			String parentDir = f.getParent()+File.separator;
			String dbFile = parentDir + db.getDBName();
			if(CommonFunctions.unZipFile(this.path, "alarms/alarm.db", dbFile)){
				// `path` stops pointing at the zip and points at the folder holding the extracted
				// file, so calling `compose` a second time would take this branch again with a
				// folder path.
				this.path = parentDir;
			iResult = db.startRestore(false);
			File dbFileFile = new File(dbFile);
            // The extracted copy is deleted whatever `startRestore` returned; the result of the
            // deletion is only logged.
            boolean bDel = dbFileFile.delete();
            Logging.i("bDel:" + bDel);
			}else{
				// If extraction fails, no restore is attempted.
				iResult = CommDefine.OKB_TASK_FAIL;
			}
		}else{
			iResult = db.startRestore(false);
		}
		return iResult;
	}

	@Override
	public String getFolderDir() {
		return "Alarm";
	}
	@Override
	public void setInPath(String path) {
		File f = new File(path);
		if(f.exists() && f.isFile() && path.endsWith(".zip")){
			this.path = path;
			this.isU960S3 = true;
		}else{
			this.path = path + "/" + getFolderDir()+"/";
		}
	}

}
