/*
 * Restores browser bookmarks from either a backup folder or a .zip file given directly as the
 * input path. setInPath, called from the constructor, chooses between the two. For a zip, compose
 * extracts the bookmark database entry next to the archive, restores from that folder, then
 * deletes the extracted copy. totalNum comes from the backup XML item count for the browser type.
 */
package com.talletia.backup.composer.browser;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.util.Log;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.BrowserBookmarkDBBackup;
import com.talletia.backup.format.db.DBBackup;

import java.io.File;

public class BrowserRestoreComposer extends Composer {
	private static String LOG_TAG = "BrowserRestoreComposer";

	private DBBackup db;

	public BrowserRestoreComposer(Context context, String path) {
		super(context);
		setInPath(path);
		type = DataType.BROWSER;
		totalNum = CommonFunctions.getItemCountFromBackupXml(type);
		db = new BrowserBookmarkDBBackup(this);

	}

	/**
	 * Compares an entry name case-insensitively, so "Browser/Bookmark.db" also matches.
	 */
	public static boolean isU960S3Browser(String name)
	{
		return name.equalsIgnoreCase("browser/bookmark.db");
	}

	boolean isU960S3 = false;
	@Override
	public void setInPath(String backPath) {
		// a .zip backup file is used directly, otherwise the Browser folder below the backup path
		File file = new File(backPath);
		// Only an existing regular file ending in .zip selects archive mode. For example,
		// "/sdcard/backup" becomes "/sdcard/backup/Browser/".
		if (file.exists() && file.isFile() && backPath.endsWith(".zip")) {
			path = backPath;
			isU960S3 = true;
		} else {
			path = backPath + "/" + getFolderDir() + "/";
		}
	}

	@Override
	public boolean init() {
		return true;
	}

	@Override
	public int compose() {

		Log.d(LOG_TAG, "BrowserRestoreComposer begin");
		int iResult = 0;
		if (isU960S3) {
			File file = new File(path);
			// For "/sdcard/b.zip" the folder is "/sdcard/", and the database file is that folder
			// plus the name reported by db.
			String newpath = file.getParent() + File.separator;
			String dbFile = newpath + db.getDBName();
		
			if (CommonFunctions.unZipFile(path,
					"browser/bookmark.db", dbFile)) {
				// From here on, path names the extraction folder instead of the archive.
				path = newpath;
				iResult = db.startRestore(false);
				File dbF = new File(dbFile);
				// The extracted copy is deleted whatever the restore returned; the delete outcome
				// is only logged.
				boolean bDel =dbF.delete();
				Logging.i("bDel:" + bDel);
			}else {
				// A failed extraction skips the restore completely.
				iResult =CommDefine.OKB_TASK_FAIL;
			}
		}else {
			iResult = db.startRestore(false);
		}

		return iResult;
	}

	@Override
	public String getFolderDir() {
		return "Browser";
	}

}
