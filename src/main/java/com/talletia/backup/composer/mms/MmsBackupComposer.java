/*
 * Exports every MMS into one UTF-8 file, mms.vmsg, under the output path. The constructor reads
 * the count and size from MessageMmsInterface, and init sets the column and multi-SIM flags.
 * compose then converts each index from 0 to totalNum-1 with VMsg.export1MmsVmsgStr and appends
 * the text. Progress is reported before each item and once more after a successful run, and a
 * cancel deletes the output folder.
 */
package com.talletia.backup.composer.mms;

import com.talletia.backup.common.CommDefine;
import android.content.Context;

import com.talletia.backup.cloudbackup.utils.FileHelper;
import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.vxx.vmsg.MessageMmsInterface;
import com.talletia.backup.format.vxx.vmsg.VMsg;
import com.talletia.backup.utils.ApplicationConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class MmsBackupComposer extends Composer {
	MessageMmsInterface mms = null;

	public MmsBackupComposer(Context c, String path) {
		super(c);
		setOutPath(path);
		type = DataType.MMS;
		mms = new MessageMmsInterface(c);
		name = "Mms";
		totalNum = mms.getBackupCount();
		size = mms.getBackupDataSize();
	}

	public boolean init() {
		CommonFunctions.setMmsIsHasSpecificColumn(context);
		ApplicationConfig.getInstance().setIsMsimMarvell();
		ApplicationConfig.getInstance().setIsMsimQualcomm();
		ApplicationConfig.getInstance().setIsMsimMTK();
		return true;
	}

	public int compose() {
		if (totalNum == 0) {
			return CommDefine.OKB_TASK_NODATA;
		}

		int error = CommDefine.OKB_TASK_SUCCESS;
		String file = getPath() + "mms.vmsg";
		File full = null;
		Writer w = null;
		try {
			full = new FileHelper(context).creatFile(file);
			w = new OutputStreamWriter(new FileOutputStream(full), "utf-8");
		} catch (IOException e) {
			Logging.e(e.getMessage());
			return CommDefine.OKB_TASK_FAIL;
		}

		// curNum also serves as the index passed to export1MmsVmsgStr.
		curNum = 0;
		while (curNum < totalNum) {
			reporter.updateProcessStatus(this);
			if (isCancel()) {
				CommonFunctions.deleteDirRecursion(path);
				error = CommDefine.OKB_TASK_CANCEL;
				break;
			}
            try {
                String Str = VMsg.export1MmsVmsgStr(mms, curNum);
                // A null string stops the loop with a failure, and the items already written stay
                // in the file.
                if (Str == null) {
                    error = CommDefine.OKB_TASK_FAIL;
                    break;
                }
                try {
                    w.write(Str);
                } catch (IOException e) {
                    Logging.e(e.getMessage());
                    error = CommDefine.OKB_TASK_FAIL;
                    break;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Throwable e) {
                try {
                    w.close();
                } catch (IOException ignored) {
                }
                throw e;
            }

            ++curNum;
        }
		// The final update runs with curNum equal to totalNum, for example 5 after items 0 to 4.
		if (error == CommDefine.OKB_TASK_SUCCESS) {
			reporter.updateProcessStatus(this);
		}
		try {
			if (w != null)
				w.close();
		} catch (IOException e) {
			// A close failure turns an otherwise successful run into a failure, since buffered
			// text may not have reached the file.
			error = CommDefine.OKB_TASK_FAIL;
			Logging.e(e.getMessage());
		}
		return error;
	}

	public String getFolderDir() {
		return "Mms";
	}
}
