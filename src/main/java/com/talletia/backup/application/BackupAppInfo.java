/*
 * Mutable holder of one app's package, apk location, data directory, uid, label, icon, sizes and
 * version, filled in through setters and read back through getters. Fields stay null or zero until
 * set. size, versionName and versionCode have setters only, so prettyPrint is the one place that
 * reads them back.
 */
package com.talletia.backup.application;

import android.graphics.drawable.Drawable;

import com.talletia.backup.common.Logging;

/**
 * Details of one installed application for app backup and restore. For a backup, apkName is the
 * file name only; for a restore, it is the absolute path of the apk.
 */
public class BackupAppInfo {

	private String packageName = null;
	private String apkResourceDir = null;
	private String apkName = null;
	private int uid = 0;
	private String dataDir = null;
	private String appname = null;
	// size in MB, two decimals
	private float appSize = 0;
	// size in bytes
	private float size = 0;
	/**
	 * Kept as a Drawable object, so prettyPrint leaves it out.
	 */
	private Drawable icon = null;
	private String versionName = null;
	private int versionCode = 0;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getApkResourceDir() {
		return apkResourceDir;
	}

	public void setApkResourceDir(String apkResourceDir) {
		this.apkResourceDir = apkResourceDir;
	}

	public String getApkName() {
		return apkName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getDataDir() {
		return dataDir;
	}

	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public float getAppSize() {
		return appSize;
	}

	public void setAppSize(float appSize) {
		this.appSize = appSize;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/**
	 * The only setter of versionCode; the value is read back only by prettyPrint.
	 */
	public void setVisionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * Logs ten of the eleven fields, all but icon, on one debug line through Logging.d. Null
	 * strings appear as the text "null" because of string concatenation. Both sizes are printed as
	 * floats, so an appSize of 12.5 shows as "appSize=12.5".
	 */
	public void prettyPrint() {
		Logging.d("BackupAppInfo: packageName=" + packageName + ", appname=" + appname
				+ ", apkName=" + apkName + ", apkResourceDir=" + apkResourceDir + ", dataDir="
				+ dataDir + ", uid=" + uid + ", versionName=" + versionName + ", versionCode="
				+ versionCode + ", size=" + size + ", appSize=" + appSize);
	}
}
