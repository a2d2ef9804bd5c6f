/*
 * Restores apps from the files in the input folder whose names end in "apk". init builds appList
 * with one BackupAppInfo per file, holding only its absolute path. compose hands each entry to
 * AppsAction for restore and reads that app's outcome back through getAttached. A non-success
 * outcome is kept and the loop goes on. A cancel, unmounted storage or an exception ends the loop.
 */
package com.talletia.backup.composer.app;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.os.Environment;

import com.talletia.backup.application.AppsAction;
import com.talletia.backup.application.BackupAppInfo;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppRestoreComposer extends Composer{
	
	private List<BackupAppInfo> appList = new ArrayList<BackupAppInfo>();
	public AppRestoreComposer(Context context, String backupPath) {
		super(context);
		setInPath(backupPath);
		type = DataType.APPS;
	}
	@Override
	public int getTotalNum() {
		// Follows the current list, so it is zero until init has loaded the files.
		return appList.size() ;
	}

	@Override
	public boolean init() {
		loadAppList();
		totalNum = appList.size();
		return true;
	}
	
	private void loadAppList() {
		appList.clear();
		File dir = new File(path);
		if(dir.exists()&&dir.isDirectory()) {
			File[] apks = dir.listFiles();
			// listFiles returns null on an I/O error; an empty array is used then.
			for (File apk : apks != null ? apks : new File[0]) {
				// The name only has to end in "apk", so "x.apk" matches and so does a name with no
				// dot before "apk".
				if(apk.getName().endsWith("apk")) {
					BackupAppInfo info = new BackupAppInfo();
					info.setApkName(apk.getAbsolutePath());
					appList.add(info);
				}
			}
		}
		
	}
	@Override
	public int compose() {
		int nResult = CommDefine.OKB_TASK_SUCCESS;
		onStart();
		for(int index = 0; index <appList.size(); index ++){
			if(isCancel||!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				//canceled by user, return
				isCancel = false;
				nResult = CommDefine.OKB_TASK_CANCEL;
				break;
			}
			try {
				AppsAction.getInstance().applicationsRestore(appList.get(index), this);
				//restore exception check
				int restorResult = (Integer)getAttached();
				if(restorResult!=CommDefine.OKB_TASK_SUCCESS){
					nResult = restorResult;
				}
			} catch (Exception e) {
				Logging.e("restore pro exception");
				nResult = CommDefine.OKB_TASK_FAIL;
				break;
			}
		}
		return nResult;
		
	}
	@Override
	public String getFolderDir() {
		return "App";
	}

}
