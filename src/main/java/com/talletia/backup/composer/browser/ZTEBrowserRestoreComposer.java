/*
 * Restores bookmarks through a ZTEBrowserBookmarkDBBackup from the ZTEBrowser folder under the
 * backup path. The expected count comes from the backup XML for this type.
 */
package com.talletia.backup.composer.browser;

import android.content.Context;
import android.util.Log;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.DBBackup;
import com.talletia.backup.format.db.ZTEBrowserBookmarkDBBackup;

public class ZTEBrowserRestoreComposer extends Composer{
	
	private static String LOG_TAG = "ZTEBrowserRestoreComposer";
	private DBBackup db;
	public ZTEBrowserRestoreComposer(Context context, String path) {
		super(context);
		setInPath(path);
		type = DataType.ZTEBROWSER;
		totalNum = CommonFunctions.getItemCountFromBackupXml(type);
		db = new ZTEBrowserBookmarkDBBackup(this);
	}

	@Override
	public boolean init() {
		return true;
	}

	@Override
	public int compose() {
		Log.d(LOG_TAG, "ZTEBrowserRestoreComposer begin");
		// Unlike the other browser restore, there is no archive case: the restore always reads
		// from the folder path.
		int iResult = db.startRestore(false);
		return iResult;
	}

	@Override
	public String getFolderDir() {
		return "ZTEBrowser";
	}
	
	@Override
	public void setInPath(String backPath){
		// Always appends the folder, e.g. "/sdcard/backup" becomes "/sdcard/backup/ZTEBrowser/".
		path = backPath + "/" + getFolderDir() + "/";
	}

}
