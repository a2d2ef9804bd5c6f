/*
 * Imports MMS records from vmsg text files in the backup folder. compose picks the files and
 * passes each reader to importMmsByVmsg. That method collects the lines of each BEGIN:VMSG to
 * END:VMSG block and hands them to VMsg.import1Mms, and compose closes each reader afterwards.
 * curNum counts imported blocks across both files, against a total taken from VersionInfo3G.
 */
package com.talletia.backup.composer.mms;

import com.talletia.backup.common.CommDefine;
import android.content.Context;

import com.talletia.backup.cloudbackup.utils.FileHelper;
import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.vxx.vmsg.VMsg;
import com.talletia.backup.utils.ApplicationConfig;
import com.talletia.backup.utils.VersionInfo3G;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class MmsRestoreComposer extends Composer {
	public MmsRestoreComposer(Context c, String path) {
		super(c);
		setInPath(path);
		type = DataType.MMS;
		name = "Mms";
		totalNum = VersionInfo3G.getInstance3G().getMmsCount();

		curNum = 0;
	}

	public boolean init() {
		CommonFunctions.setMmsIsHasSpecificColumn(context);
		ApplicationConfig.getInstance().setIsMsimMarvell();
		ApplicationConfig.getInstance().setIsMsimQualcomm();
		ApplicationConfig.getInstance().setIsMsimMTK();
		return true;
	}

	public int compose() {
		int result = CommDefine.OKB_TASK_FAIL;
		String file = getPath() + "mms.vmsg";

		// mms.vmsg alone is preferred. Without it, mmsinbox_bak.vmsg is read first with
		// mmssend_bak.vmsg as a second file. If only mmssend_bak.vmsg exists, it is read in the
		// inbox slot.
		BufferedReader inbox = FileHelper.getFileReader(file);
		BufferedReader sendbox = null;
		if (inbox == null) {
			file = getPath() + "mmsinbox_bak.vmsg";
			inbox = FileHelper.getFileReader(file);
			if (inbox == null) {
				file = getPath() + "mmssend_bak.vmsg";
				inbox = FileHelper.getFileReader(file);
			} else {
				file = getPath() + "mmssend_bak.vmsg";
				sendbox = FileHelper.getFileReader(file);
			}
		}
		if (inbox == null) {
			return CommDefine.OKB_TASK_NODATA;
		}

		curNum = 0;
		if (inbox != null) {
			result = importMmsByVmsg(inbox);
			try {
				inbox.close();
			} catch (IOException e) {
				Logging.e(e.getMessage());
			}
		}

		if (sendbox != null) {
			// The second file is imported only when the first one succeeded, but it is closed
			// either way.
			if (result == CommDefine.OKB_TASK_SUCCESS) {
				result = importMmsByVmsg(sendbox);
			}
			try {
				sendbox.close();
			} catch (IOException e) {
				Logging.e(e.getMessage());
			}
		}

		return result;
	}

	private int importMmsByVmsg(BufferedReader breader) {
		try {
			String line = breader.readLine();
			int result = CommDefine.OKB_TASK_SUCCESS;
			while (line != null && result == CommDefine.OKB_TASK_SUCCESS) {
				if (isCancel()) {
					result = CommDefine.OKB_TASK_CANCEL;
					break;
				}
				// Lines outside a BEGIN/END block are skipped, and the marker lines themselves are
				// not passed on.
				if ("BEGIN:VMSG".equals(line)) {
					reporter.updateProcessStatus(this);
					List<String> v = new LinkedList<String>();
					line = breader.readLine();

					while (line != null && !"END:VMSG".equals(line)) {
						if (isCancel()) {
							result = CommDefine.OKB_TASK_CANCEL;
							break;
						}

						v.add(line);
						line = breader.readLine();
					}
					// A cancel inside a block stops the import before that partial block is used.
					if (result != CommDefine.OKB_TASK_SUCCESS) {
						break;
					}
					// A block cut off by the end of the file is still imported with the lines read
					// so far.
					result = VMsg.import1Mms(v, context);
					++curNum;
				}
				line = breader.readLine();
			}
			if (result == CommDefine.OKB_TASK_SUCCESS)
				reporter.updateProcessStatus(this);
			return result;
		} catch (Exception e) {
			Logging.e(e.getMessage());
		}
		return CommDefine.OKB_TASK_FAIL;
	}

	public String getFolderDir() {
		return "Mms";
	}
}
