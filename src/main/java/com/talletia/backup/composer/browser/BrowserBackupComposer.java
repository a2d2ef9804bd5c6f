/*
 * Backs up browser bookmarks through a BrowserBookmarkDBBackup created in the constructor. The
 * item count and byte size are read from it there, so they are fixed when the composer is built.
 * compose reports no data for a zero count. Otherwise it runs the backup and removes the output
 * folder recursively on any non-success result.
 */
package com.talletia.backup.composer.browser;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.util.Log;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.BrowserBookmarkDBBackup;
import com.talletia.backup.format.db.DBBackup;

import java.io.File;

public class BrowserBackupComposer extends Composer{
	
	private static String LOG_TAG = "BrowserBackupComposer";
	private DBBackup db = null;

	public BrowserBackupComposer(Context context, String path) {
		super(context);
		setOutPath(path);
		type = DataType.BROWSER;
		db = new BrowserBookmarkDBBackup(this);
		totalNum = db.getItemCount();
		size = db.getBackupDataSize();
	}

	@Override
	public boolean init() {
		// Does no work and reports false; all setup is done in the constructor.
		return false;
	}

	@Override
	public int compose() {
		Log.d(LOG_TAG, "backup call history compose begin");
		
		int iResult;
		if(totalNum == 0){
			iResult = CommDefine.OKB_TASK_NODATA;
		}
	    else
	    {
	    	iResult = db.startBackup();
			// Deleting the output folder on failure leaves no partial browser backup behind.
			if (iResult != CommDefine.OKB_TASK_SUCCESS) {
				File file = new File(path);
				if (file.exists()) {
					CommonFunctions.deleteDirRecursion(path);
				}
			}
	    }
		
		return iResult;
	}

	@Override
	public String getFolderDir() {
		return "Browser";
	}

	@Override
	public int getTotalNum() {
		return totalNum;
	}

    @Override
    public long getSize()
    {
        return size;
    }
}
