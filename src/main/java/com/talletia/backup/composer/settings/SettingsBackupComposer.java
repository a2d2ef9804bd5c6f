/*
 * Backs up system settings through a SettingsBackup helper created after the output path and type
 * are set. The constructor records the count and data size. compose returns the no-data code when
 * the count is zero, and otherwise returns whatever startSettingsBackup reports.
 */
package com.talletia.backup.composer.settings;

import com.talletia.backup.common.CommDefine;
import android.content.Context;

import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.SettingsBackup;

public class SettingsBackupComposer extends Composer{
	
	private SettingsBackup db = null;
	
	public SettingsBackupComposer(Context context, String path) {
		super(context);
		this.setOutPath(path);
		this.type = DataType.SETTINGS;
		db = new SettingsBackup(this);
		
		totalNum = db.getBackupOrRestoreCount();
		size =  db.getBackupDataSize();
		
		
	}
	
	@Override
	public boolean init() {
		return true;
	}

	@Override
	public int compose() {
		if(totalNum == 0){
			return CommDefine.OKB_TASK_NODATA;
		}
		
		return db.startSettingsBackup();
	}
	
	@Override
	public String getFolderDir(){
		return "Setting";
	}

	
}
