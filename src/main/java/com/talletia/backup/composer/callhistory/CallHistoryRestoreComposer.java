/*
 * Restores call history from either a backup folder or a zip archive, and setInPath picks the
 * mode, setting isU960S3 for the zip case. In zip mode, compose extracts the call history database
 * entry beside the zip, points path at that directory, restores through CalllogDataDBBackup and
 * deletes the extracted copy. The expected item count comes from the backup XML.
 */
package com.talletia.backup.composer.callhistory;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.util.Log;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.CalllogDataDBBackup;
import com.talletia.backup.format.db.DBBackup;

import java.io.File;

public class CallHistoryRestoreComposer extends Composer {
	private static String LOG_TAG = "CallHistoryRestoreComposer";
	private DBBackup db;
	boolean isU960S3 = false;

	public CallHistoryRestoreComposer(Context c, String in_path) {
		super(c);
		setInPath(in_path);
		type = DataType.CALLHISTORY;
		totalNum = CommonFunctions.getItemCountFromBackupXml(type);
		db = new CalllogDataDBBackup(this, null);
	}

	/**
	 * Judge is u960s3 call history by zip entry name.
	 * @param dbEntryName
	 * @return
	 */
	public static boolean isU960S3CallHistory(String dbEntryName) {
		// Exact, case-insensitive match on the full entry name; a null name throws.
		if (dbEntryName.equalsIgnoreCase("callHistory/CallHistory.db")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean init() {
		return true;
	}

	public int compose() {
		Log.d(LOG_TAG, "CallHistoryRestoreComposer begin");
		int result;
		if (isU960S3 == true) {
			File temp = new File(path);
			// For /sdcard/b.zip the parent gives /sdcard/, and the extracted file becomes /sdcard/
			// plus db.getDBName().
			String externalStorage = temp.getParent() + File.separator;
			String tmpPath = externalStorage + db.getDBName();
			if (!CommonFunctions.unZipFile(path,
					"callHistory/CallHistory.db", tmpPath)) {
				result = CommDefine.OKB_TASK_FAIL;
			} else {
				// path is switched to the extraction directory before startRestore runs and is not
				// switched back afterwards.
				path = externalStorage;
				result = db.startRestore(false);
				File f = new File(tmpPath);
				boolean bDel = f.delete();
				Logging.i("bDel:" + bDel);
			}
		} else {
			result = db.startRestore(false);
		}
		return result;
	}

	public String getFolderDir() {
		return "CallHistory";
	}

	/**
	 * A zip file is treated as a U960S3 backup; otherwise the data folder is used.
	 * @param path
	 */
	public void setInPath(String path) {
		File temp = new File(path);
		if (temp.exists() && temp.isFile() && path.endsWith(".zip")) {
			this.path = path;
			isU960S3 = true;
		} else {
			this.path = path + "/" + getFolderDir() + "/";
		}
	}
}
