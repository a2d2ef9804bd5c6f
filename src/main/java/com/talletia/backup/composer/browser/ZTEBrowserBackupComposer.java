/*
 * Backs up bookmarks through a ZTEBrowserBookmarkDBBackup into the ZTEBrowser folder. The item
 * count and byte size come from that object in the constructor and do not change afterwards.
 * compose returns no data for a zero count. Otherwise it starts the backup and recursively deletes
 * the output folder when the result is anything but success.
 */
package com.talletia.backup.composer.browser;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.util.Log;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.DBBackup;
import com.talletia.backup.format.db.ZTEBrowserBookmarkDBBackup;

import java.io.File;

public class ZTEBrowserBackupComposer extends Composer{
	
	private static String LOG_TAG = "ZTEBrowserBackupComposer";
	private DBBackup db = null;

	public ZTEBrowserBackupComposer(Context context, String path) {
		super(context);
		setOutPath(path);
		type = DataType.ZTEBROWSER;
		db = new ZTEBrowserBookmarkDBBackup(this);
		totalNum = db.getItemCount();
		size = db.getBackupDataSize();
	}

	@Override
	public boolean init() {
		// Reports false and does nothing, because the count and size were already read in the
		// constructor.
		return false;
	}

	@Override
	public int compose() {
		Log.d(LOG_TAG, "backup zte browser compose begin");
		int iResult;
		if(totalNum == 0){
			iResult = CommDefine.OKB_TASK_NODATA;
		}
	    else
	    {
	    	iResult = db.startBackup();
			// Any non-success result removes whatever was written, so no partial backup remains.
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
		return "ZTEBrowser";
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
