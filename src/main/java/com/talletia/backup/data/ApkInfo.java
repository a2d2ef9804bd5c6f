/*
 * Mutable holder for one APK: its directory, file name, size, icon, version code, package name, an
 * installed flag and a generationOne flag. Every field starts at null, zero or false and changes
 * only through its setter. Callers must fill in what they need before reading it, because nothing
 * here validates or derives values.
 */
package com.talletia.backup.data;

import android.graphics.drawable.Drawable;

public class ApkInfo {

	private boolean generationOne = false;
	private String apkDir = null;
	private String apkName = null;
	/**
	 * Stored as a float, so fractional sizes survive. The unit is whatever the caller of
	 * setApkSize uses.
	 */
	private float apkSize = 0;
	private Drawable apkIcon = null;
	private int versionCode = 0;
	private String packageName = null;
	private boolean isInstalled = false;

	/**
	 * @return the isInstalled
	 */
	public boolean isInstalled() {
		return isInstalled;
	}

	/**
	 * @param isInstalled
	 *            the isInstalled to set
	 */
	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getApkDir() {
		return apkDir;
	}

	public void setApkDir(String apkDir) {
		this.apkDir = apkDir;
	}

	public String getApkName() {
		return apkName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public float getApkSize() {
		return apkSize;
	}

	public void setApkSize(float apkSize) {
		this.apkSize = apkSize;
	}

	public Drawable getApkIcon() {
		return apkIcon;
	}

	public void setApkIcon(Drawable apkIcon) {
		this.apkIcon = apkIcon;
	}

	public boolean isGenerationOne() {
		return generationOne;
	}

	public void setGenerationOne(boolean generationOne) {
		this.generationOne = generationOne;
	}
}
