/*
 * Builds, in its constructor, a list of backup records for the installed applications that pass
 * canBeBackup, and returns it through getAppsDetailInfo. For each eligible package it fills a
 * BackupAppInfo with the APK path and file name, label, data directory, uid, version and icon. The
 * size is the APK length, plus a data size from RootRestoreClient when the caller asks for it and
 * CommonFunctions.isBSocket6939IsListen returns true. Records for two fixed package names are
 * built and then dropped. All work happens once, at construction, and nothing in the class adds to
 * the list afterwards.
 */
package com.talletia.backup.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.service.RootRestoreClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * get apps info from phone
 */
public class AppsGetAppsInfo {

	/**
	 * Only the constructor adds to this list, and the getter returns this same list instance
	 * rather than a copy.
	 */
	private ArrayList<BackupAppInfo> res = new ArrayList<BackupAppInfo>();

	public ArrayList<BackupAppInfo> getAppsDetailInfo() {
		return res;
	}

	/**
	 * File names of every eligible APK. Names are added before the fixed-name exclusions below, so
	 * this list can hold names whose records are never added to res.
	 */
	private List<String> name = new ArrayList<String>();

	/**
	 * get all apps' info.
	 */
	@SuppressWarnings("deprecation")
	public AppsGetAppsInfo(Context context, boolean bNeedDataSize) {
		/*
		 * get the apps info in phone
		 */

		int cnt = 0;

		PackageManager localPackageManager = context.getPackageManager();
		// Flag 0 asks for no extra PackageInfo fields. A null result leaves cnt at 0, so the loop
		// never runs.
		List<PackageInfo> localList = localPackageManager
				.getInstalledPackages(0);
		if (localList != null) {
			cnt = localList.size();
		}

		for (int i = 0; i < cnt; i++) {
			PackageInfo localPackageInfo = localList.get(i);
			if (canBeBackup(context, localPackageInfo)) {

				// 获取源程序地址,APK文件读取地址
				String publicSourceDir = localPackageInfo.applicationInfo.publicSourceDir;
				int apklen = publicSourceDir.length();
				// Keeps the text after the last slash, e.g. /data/app/x-1.apk gives x-1.apk. With
				// no slash, lastIndexOf returns -1 and the whole path is kept.
				int apkLocation = publicSourceDir.lastIndexOf("/");
				String apkString = publicSourceDir.substring(apkLocation + 1,
						apklen);

				// 这个保存所有可以备份的应用的apk名称,不包括包名
				name.add(apkString);

				BackupAppInfo node = new BackupAppInfo();

				node.setApkResourceDir(publicSourceDir);

				node.setAppname(localPackageInfo.applicationInfo.loadLabel(
						context.getPackageManager()).toString());

				// 获取data/data目录
				node.setDataDir(localPackageInfo.applicationInfo.dataDir);
				node.setPackageName(localPackageInfo.packageName);
				node.setApkName(apkString);
				node.setUid(localPackageInfo.applicationInfo.uid);
				node.setVersionName(localPackageInfo.versionName);
				node.setVisionCode(localPackageInfo.versionCode);
				node.setIcon(localPackageInfo.applicationInfo.loadIcon(context
						.getPackageManager()));
				File f = new File(publicSourceDir);
				Integer i1 = Integer.valueOf((int) f.length());
				float appSize = i1.intValue();
				float totalSize = 0;
				// totalSize stays 0 unless the data size was requested and the listen check
				// passes, so in every other case the size is the APK length alone.
				if (bNeedDataSize) {
					if (CommonFunctions.isBSocket6939IsListen(context)) {
						String strOperCmd = "";
						strOperCmd = CommonFunctions.socketCommand(node
								.getDataDir(), "ZTE",
								"GetSize", "3", context);
						RootRestoreClient client = new RootRestoreClient(
								context, strOperCmd);

						totalSize = client.getOperateResult();
					}
				}

				float AllSize = totalSize + appSize;
				node.setSize(AllSize);

				// 以M为单位
				float fileAllSize = AllSize / 1024 / 1024;
				int temp = (int) (fileAllSize * 100);
				node.setAppSize((float) (temp / 100.0));

				node.prettyPrint();
				/*
				 * 备份中不备份备份程序自身及 org.zx.AuthComp
				 */
				if (node.getPackageName().equals("com.talletia.backup.cdsj")) {
					continue;
				} else if (node.getPackageName().equals(
						"org.zx.AuthComp")) {
					continue;
				}
				res.add(node);
			}
		}
	}

	/**
	 * judge the apk can be backuped or not
	 * 
	 * @param context
	 * @param pki
	 * @return true if the package can be backed up
	 */
	public static boolean canBeBackup(Context context, PackageInfo pki) {
		// Returns false for a null package or a null application info, and for any package that
		// has one of the four excluded flags. Of the remaining packages, only the caller's own
		// package and one fixed name are refused, and a null package name counts as eligible.
		boolean bRet = false;

		if (pki == null) {
			bRet = false;
		} else {
			ApplicationInfo ai = pki.applicationInfo;

			if (ai == null) {
				bRet = false;
			} else {

				int nFlag = ai.flags;
				// skip system, persistent, factory-test and test-only apps
				if (((nFlag & ApplicationInfo.FLAG_SYSTEM) == 0)
						&& ((nFlag & ApplicationInfo.FLAG_PERSISTENT) == 0)
						&& ((nFlag & ApplicationInfo.FLAG_FACTORY_TEST) == 0)
						&& ((nFlag & ApplicationInfo.FLAG_TEST_ONLY) == 0)) {

					String strApkName = pki.packageName;

					if (strApkName == null) {
						bRet = true;
					} else {

						if (strApkName.equals(context.getPackageName())) {
							// the backup app itself is not backed up
							bRet = false;
						} else if (strApkName.equals("com.talletia.backup.mmi")) {
							// the old mode app is not backed up either
							bRet = false;
						} else {
							// other's apks
							bRet = true;
						}

					}

				} else {
					bRet = false;
				}

			}

		}

		return bRet;
	}

}
