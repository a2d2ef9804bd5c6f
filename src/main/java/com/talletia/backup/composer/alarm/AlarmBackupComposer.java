/*
 * Backs up alarm data into an "Alarm" folder under the given path, using `AlarmDBBackup` for the
 * item count, size and backup itself. The constructor creates the folder and computes the count
 * and size up front, so `getTotalNum` and `getSize` are valid right after construction. `compose`
 * skips the backup when there are no items and removes the folder after a failed backup.
 */
package com.talletia.backup.composer.alarm;

import com.talletia.backup.common.CommDefine;
import android.content.Context;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.AlarmDBBackup;
import com.talletia.backup.format.db.DBBackup;

import java.io.File;

public class AlarmBackupComposer extends Composer {
	private static String LOG_TAG = "AlarmBackupComposer";
	private DBBackup db = null;
	
	public AlarmBackupComposer(Context context, String path){
		super(context);
		setOutPath(path);
		this.type = DataType.ALARM;
		// The `DBBackup` gets this composer, so it is created after `setOutPath` and `type` are
		// set.
		db = new AlarmDBBackup(this);
		this.totalNum = db.getItemCount();
		this.size = db.getBackupDataSize();
	}
	
	@Override
	public boolean init() {
		
		return false;
	}

	@Override
	public int compose() {
		int iResult;
		
		//内容为空时直接返回
		if(this.totalNum == 0) {
			iResult = CommDefine.OKB_TASK_NODATA;
		} else {			
			iResult = db.startBackup();
			// Any code other than success, including a failure partway through, removes the whole
			// folder, so no partial backup remains.
			if(iResult != CommDefine.OKB_TASK_SUCCESS) {//失败时删除已经备份的目录
				File file = new File(this.path);
				if(file.exists()) {
					CommonFunctions.deleteDirRecursion(path);
				}
			}
		}
		return iResult;
	}

	@Override
	public String getFolderDir() {
		return "Alarm";
	}
	
	@Override
	public int getTotalNum() {
		return this.totalNum;
	}
	
	@Override
	public long getSize() {
		return this.size;
	}

}
