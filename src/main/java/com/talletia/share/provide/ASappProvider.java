/*
 * Builds a cached, sorted list of launchable installed apps for display. getApplicationList
 * fetches installed applications through getInstalledApps and filters them in
 * getThirdPartApplicationList. It wraps each kept entry in an ASappInfo holding label, icon, APK
 * path, flags and file size, then sorts the result. The list is built on the first call and reused
 * after that, and getCount reads it through the same path.
 */
package com.talletia.share.provide;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.talletia.share.log.ASlog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ASappProvider {
	
	private static final String TAG = "ASappProvider";
	
	private Context mContext = null;
	
	/**
	 * Application info list
	 */
	private List<ASappInfo> mAppInfoList = null;
	
	private PackageManager mPackageManager = null;

	public ASappProvider(Context context){
		mContext = context;
		mPackageManager = mContext.getPackageManager();
	}
	
	/**
	 * Get Application list
	 */
	public List<ASappInfo> getApplicationList(){
		
		// The list is built only while the cache is null, and once built it is never refreshed, so
		// apps installed or removed later do not appear. When no app passes the filter the cache
		// stays null, so the method returns null and the next call scans again.
		if(mAppInfoList == null){	
			List<ApplicationInfo> appList = getThirdPartApplicationList();
			
			if(appList.size() > 0){
				mAppInfoList = new ArrayList<ASappInfo>();
				for(ApplicationInfo appInfo: appList){
					ASappInfo info = new ASappInfo();
					info.name = (String)appInfo.loadLabel(mPackageManager);
					info.path = appInfo.publicSourceDir;
					info.package_name = appInfo.packageName;
					info.icon = appInfo.loadIcon(mPackageManager);
					info.flags = appInfo.flags;
					// size is the length of the APK at publicSourceDir; File.length gives 0 when
					// that path does not exist.
					File file = new File(info.path);
					info.size = file.length();
					mAppInfoList.add(info);
				}
				
				ASappComparator comparator = new ASappComparator();
				Collections.sort(mAppInfoList, comparator);
			}
		}
		
		return mAppInfoList;
	}

	/**
	 * Orders by name in reverse: compare checks appInfo1 against appInfo0, so names sort
	 * descending, e.g. "Zoo" before "Abc".
	 */
	private class ASappComparator implements Comparator<Object> {
		@Override
		public int compare(Object arg0, Object arg1) {
			ASappInfo appInfo0 = (ASappInfo)arg0;
			ASappInfo appInfo1 = (ASappInfo)arg1;
			
			// A null name on either side counts as equal, so Collections.sort, being stable,
			// leaves that pair in its scan order.
			if(appInfo1.name == null || appInfo0.name == null){
				return 0;
			}
			else{
				return appInfo1.name.compareTo(appInfo0.name);
			}
		}		
	}
	
	/**
	 * Get count of Application list
	 * @return count
	 */
	public int getCount(){
		List<ASappInfo> list = getApplicationList();
		// A null cache means no app was found, and it is reported here as 0.
		return list == null ? 0 : list.size();
	}
	
	/**
	 * Get all installed application list
	 * @return List<ApplicationInfo>
	 */
	private List<ApplicationInfo> getInstalledApps() {
		// GET_UNINSTALLED_PACKAGES also returns packages that were removed but kept their data.
		List<ApplicationInfo> packages = mPackageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		
		// A null result is replaced by an empty list so the caller's for-each loop does not throw.
		if (packages == null) {
			packages = new ArrayList<ApplicationInfo>();
		}

		return packages;
	}
	
	/**
	 * Get third part application list
	 * @return List<ApplicationInfo>
	 */
	private List<ApplicationInfo> getThirdPartApplicationList() {
		ArrayList<ApplicationInfo> thirdPartApplications = new ArrayList<ApplicationInfo>();
		List<ApplicationInfo> installedAppList = getInstalledApps();
		for (ApplicationInfo applicationinfo : installedAppList) {
			// && binds tighter than ||, so an app is skipped when it is a system app that was
			// never updated, or when it has no code. Example: a preinstalled app that received an
			// update has both system flags set and goes on to the launcher check.
			if (((applicationinfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
					&& ((applicationinfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
					|| ((applicationinfo.flags & ApplicationInfo.FLAG_HAS_CODE) == 0)) {
				continue;
			} else {
				ASlog.i(TAG, "packageName = " + applicationinfo.packageName);
				
				// Only keep apps that have a launcher activity
				Intent killintent = new Intent("android.intent.action.MAIN", null);
				killintent.addCategory("android.intent.category.LAUNCHER");
		        killintent.setPackage(applicationinfo.packageName);
		        
		        List<ResolveInfo> apps = mPackageManager.queryIntentActivities(
		        		killintent, 0);
		        ASlog.i(TAG, "apps = " + apps);
		        // An app is kept only if at least one MAIN/LAUNCHER activity in its own package
		        // resolved.
		        if(apps.size() != 0){		        	
		        	thirdPartApplications.add(applicationinfo);
		        }
			}
		}
		return thirdPartApplications;
	}

	/**
	 * Plain holder for one app's display data; as a non-static inner class, each instance is tied
	 * to an ASappProvider.
	 */
	public class ASappInfo{
        public Drawable icon;
        public String name;
        public String path;
        public String package_name;
        public int flags;
        public long size;
	}
}
