/*
 * Restores settings from a Setting subfolder or from a single zip archive, chosen in setInPath the
 * same way as for notes. In zip mode compose extracts settings/settings.db next to the archive,
 * points path at that folder, restores, and deletes the extracted file. In folder mode it restores
 * only when the folder can be listed.
 */
package com.talletia.backup.composer.settings;

import com.talletia.backup.common.CommDefine;
import android.content.Context;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.SettingsBackup;

import java.io.File;

public class SettingsRestoreComposer extends Composer {

	private SettingsBackup db = null;
	boolean isU960S3 = false;

	public SettingsRestoreComposer(Context context, String path) {
		super(context);
		this.setInPath(path);
		db = new SettingsBackup(this);
		this.type = DataType.SETTINGS;
		
		// The helper is asked for a count only when the backup index lists settings; otherwise
		// totalNum keeps whatever value the superclass gave it.
		if(CommonFunctions.getItemCountFromBackupXml(type) != 0){ 
			totalNum = db.getBackupOrRestoreCount();
		}
		

	}
	
    public static boolean isU960S3Settings(String relativePath){
	    return relativePath.equalsIgnoreCase("settings/settings.db");
    }

	@Override
	public boolean init() {
		return true;
	}

	@Override
	public int compose() {
		int status = 0;
		
		if(isU960S3){
			// Extract the settings database from the zip next to it, restore, then delete the extracted copy
			File file = new File(path);
	        String parentPath = file.getParent() + File.separator;
			String settingsNewPath = parentPath + "settings.db";
			
			if(!(CommonFunctions.unZipFile(path, "settings/settings.db", settingsNewPath))){
				status = CommDefine.OKB_TASK_FAIL;
			}else{
				// The restore then reads settings.db from the archive's folder instead of from the
				// zip path.
				path = parentPath;
				status = db.startSettingsRestore();
				File deleteSettings =new File( settingsNewPath);
				boolean bDel = deleteSettings.delete();
				Logging.i("bDel:" + bDel);
			}
		}else{
			File filePath = new File(this.getPath());
			File[] filesInfo = filePath.listFiles();
			// listFiles returns null when the path is missing or is not a directory, while an
			// existing empty folder still goes on to the restore.
			if (filesInfo == null) {
				status = CommDefine.OKB_TASK_NODATA;
			} else {
				status = db.startSettingsRestore();
			}
		}

		
		return status;
	}

	@Override
	public String getFolderDir() {
		return "Setting";
	}
	
	@Override
	public void setInPath(String path) {
        File file = new File(path);
		if (file.exists()) {
			if (file.isFile() && path.endsWith(".zip")) {
				isU960S3 = true;
				super.path = path;
				return;
			}
		}
		// For example, /sdcard/backup becomes /sdcard/backup/Setting/, which compose later lists.
		super.path = path + "/" + getFolderDir() + "/";
	}

}
