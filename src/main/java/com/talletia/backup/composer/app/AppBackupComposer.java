/*
 * Backs up installed apps, either every app or only the packages named through
 * setBackupPakageNames. init must run before compose. init fills appList through loadAppsList,
 * which also sets totalNum, the name and the estimated byte size. compose then passes each listed
 * app to AppsAction for backup. A cancel or loss of mounted external storage ends compose with a
 * cancel result, and any exception ends it with a fail result.
 */
package com.talletia.backup.composer.app;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.os.Environment;

import com.talletia.backup.application.AppsAction;
import com.talletia.backup.application.AppsGetAppsInfo;
import com.talletia.backup.application.BackupAppInfo;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppBackupComposer extends Composer{
	
	private List<BackupAppInfo> appList = new ArrayList<BackupAppInfo>();
	/**
	 * Null means a complete backup of every package. Otherwise only apps whose package name is in
	 * this list are kept.
	 */
	private List<String> pagakesNames = null;
	
	public AppBackupComposer(Context context, String backupPath) {
		super(context);
		setOutPath(backupPath);
		type = DataType.APPS;
	}
	public void setBackupPakageNames(List<String> names){
		pagakesNames = names;
	}
	
	/**
	 * Rebuilds appList from the apps reported by AppsGetAppsInfo. It stops early when cancelled
	 * and sums the sizes of the kept apps only.
	 */
	public void loadAppsList(){
		    
		appList.clear();
		int num =0;
			
		AppsGetAppsInfo gai = new AppsGetAppsInfo(context,true);
		ArrayList<BackupAppInfo> apkInfoTemp = gai.getAppsDetailInfo();
		if(apkInfoTemp!=null) {
			num = apkInfoTemp.size();
		}
		float nBackappDesc = 0;
		for (int index = 0; index < num; index ++) {
			if(isCancel){
				// canceled by user, return
				break;
			}
			// check if the current package is necessary for this backup process
			if (pagakesNames == null) {
				// if 'pagkageNames' is null, means this backup is 'complete backup'
				// backup all available packages by duing NOTHING......
			} else {
				if (!pagakesNames.contains(apkInfoTemp.get(index).getPackageName())) {
					continue;
				}
			}

			Map<String, Object> map = new HashMap<String, Object>();

			map.put("icon", apkInfoTemp.get(index).getIcon());
			map.put("appName", apkInfoTemp.get(index).getAppname());
			float apkSize =apkInfoTemp.get(index).getAppSize();
			// Takes the second decimal digit of the size: 2.25 gives 225, and 225 % 10 = 5.
			int temp = (int) (apkSize * 100) % 10;

			nBackappDesc += apkSize;
			map.put("size", temp);
			map.put("itemCheck", true);
			
			appList.add(apkInfoTemp.get(index));
		}
		// The float sum is scaled by 1024 * 1024, so apps of 1.5 and 2.5 give 4.0 and a size of
		// 4194304.
		size = (long) (nBackappDesc * 1024 * 1024);
		
	}
	@Override
	public boolean init() {
		loadAppsList();
		totalNum = appList.size();
		name  = "App";
		return true;
	}
	@Override
	public int compose() {
		
		onStart();
		int nResult = CommDefine.OKB_TASK_SUCCESS;
		
		for(int index = 0; index < appList.size(); index ++) {
			// Checked before each app, so unmounting external storage mid-run also counts as a
			// cancel. isCancel is reset here, so a later run does not start already cancelled.
			if(isCancel||!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				//canceled by user, return
				isCancel = false;
				nResult = CommDefine.OKB_TASK_CANCEL;
				break;
			}
			try {
				BackupAppInfo appInfo = appList.get(index);
				AppsAction.getInstance().applicationsBackup(appInfo, this);
			} catch (Exception e) {
				Logging.e("backup pro exception");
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
