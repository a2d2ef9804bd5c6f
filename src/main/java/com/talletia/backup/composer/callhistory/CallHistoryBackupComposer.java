/*
 * Backs up call history through a CalllogDataDBBackup built in the constructor, which also reads
 * the item count and data size once, so getTotalNum and getSize can report them before compose
 * runs. compose returns the no-data code when the count is zero; otherwise it runs the backup and
 * returns its result code.
 */
package com.talletia.backup.composer.callhistory;

import com.talletia.backup.common.CommDefine;
import android.content.Context;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.CalllogDataDBBackup;
import com.talletia.backup.format.db.DBBackup;

import java.io.File;
import java.util.HashMap;

public class CallHistoryBackupComposer extends Composer {
    private DBBackup db = null;

    public CallHistoryBackupComposer(Context c, String path) {
        super(c);
        setOutPath(path);
        type = DataType.CALLHISTORY;
        db = new CalllogDataDBBackup(this, null);
        totalNum = db.getItemCount();
        size = db.getBackupDataSize();
    }

    public boolean init() {
        return false;
    }

    public int compose() {
        if (totalNum == 0) {
            return CommDefine.OKB_TASK_NODATA;
        }

        int result = db.startBackup();

        // Any code other than success removes the whole output folder, so no partial backup is
        // left behind.
        if (result != CommDefine.OKB_TASK_SUCCESS) {
            File f = new File(path);
            if (f.exists()) {
                CommonFunctions.deleteDirRecursion(path);
            }
        }
        return result;
    }

    public String getFolderDir() {
        return "CallHistory";
    }

    @Override
    public int getTotalNum() {
        return totalNum;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public HashMap<String, Object> getBackupCountIDsMap() {
        return db.getBackupCountAndID();
    }
}
