package com.talletia.backup.utils;

import android.content.Context;
import android.os.Build;

/**
 * Process-wide settings of the backup code: which card-id columns the SMS and MMS tables have, the
 * multi-SIM platform of the device, and the fixed options of this build.
 */
public class ApplicationConfig {

	private static ApplicationConfig instance = null;

	// card-id columns of content://sms/
	private boolean isSmsHasSubId = false;
	private boolean isSmsHasSimId = false;
	private boolean isSmsHasSimIndex = false;
	private boolean isSmsHasPhoneId = false;

	// card-id columns of content://mms/
	private boolean isMmsHasSubId = false;
	private boolean isMmsHasSimId = false;
	private boolean isMmsHasSimIndex = false;
	private boolean isMmsHasPhoneId = false;

	// chip platform of the device, read from Build.HARDWARE and Build.BOARD
	private boolean isMsimMarvell = false;
	private boolean isMsimQualcomm = false;
	private boolean isMsimMTK = false;

	private ApplicationConfig() {
	}

	public static synchronized ApplicationConfig getInstance() {
		if (instance == null) {
			instance = new ApplicationConfig();
		}
		return instance;
	}

	public void setIsSmsHasSubId(boolean value) {
		isSmsHasSubId = value;
	}

	public boolean getIsSmsHasSubId() {
		return isSmsHasSubId;
	}

	public void setIsSmsHasSimId(boolean value) {
		isSmsHasSimId = value;
	}

	public boolean getIsSmsHasSimId() {
		return isSmsHasSimId;
	}

	public void setIsSmsHasSimIndex(boolean value) {
		isSmsHasSimIndex = value;
	}

	public boolean getIsSmsHasSimIndex() {
		return isSmsHasSimIndex;
	}

	public void setIsSmsHasPhoneId(boolean value) {
		isSmsHasPhoneId = value;
	}

	public boolean isSmsHasPhoneId() {
		return isSmsHasPhoneId;
	}

	public void setIsMmsHasSubId(boolean value) {
		isMmsHasSubId = value;
	}

	public boolean getIsMmsHasSubId() {
		return isMmsHasSubId;
	}

	public void setIsMmsHasSimId(boolean value) {
		isMmsHasSimId = value;
	}

	public boolean getIsMmsHasSimId() {
		return isMmsHasSimId;
	}

	public void setIsMmsHasSimIndex(boolean value) {
		isMmsHasSimIndex = value;
	}

	public boolean getIsMmsHasSimIndex() {
		return isMmsHasSimIndex;
	}

	public void setIsMmsHasPhoneId(boolean value) {
		isMmsHasPhoneId = value;
	}

	public boolean isMmsHasPhoneId() {
		return isMmsHasPhoneId;
	}

	/**
	 * Marvell PXA boards report a hardware name starting with "pxa" or "mrvl".
	 */
	public void setIsMsimMarvell() {
		String hardware = Build.HARDWARE.toLowerCase();
		isMsimMarvell = hardware.startsWith("pxa") || hardware.startsWith("mrvl")
				|| hardware.contains("marvell");
	}

	public boolean getIsMsimMarvell() {
		return isMsimMarvell;
	}

	/**
	 * Qualcomm boards report hardware "qcom" or a board name starting with "msm" or "apq".
	 */
	public void setIsMsimQualcomm() {
		String hardware = Build.HARDWARE.toLowerCase();
		String board = Build.BOARD.toLowerCase();
		isMsimQualcomm = hardware.contains("qcom") || board.startsWith("msm")
				|| board.startsWith("apq");
	}

	public boolean getIsMsimQualcomm() {
		return isMsimQualcomm;
	}

	/**
	 * MediaTek boards report a hardware name such as "mt6735".
	 */
	public void setIsMsimMTK() {
		String hardware = Build.HARDWARE.toLowerCase();
		isMsimMTK = hardware.startsWith("mt");
	}

	public boolean getIsMsimMTK() {
		return isMsimMTK;
	}

	/**
	 * MMS are backed up as vmsg text, not as raw PDU.
	 */
	public String getMmsFormat() {
		return "VMSG";
	}

	/**
	 * The browser item is offered when the stock browser's bookmark provider exists.
	 */
	public boolean isEnableBrowserItem(Context ctx) {
		return ctx.getPackageManager().resolveContentProvider("browser", 0) != null;
	}

	/**
	 * The ZTE browser item is offered when that browser's bookmark provider exists.
	 */
	public boolean isEnableZTEBrowserItem(Context ctx) {
		return ctx.getPackageManager().resolveContentProvider("com.ume.browser.bookmark", 0) != null;
	}

	public boolean isGalleryBakEnabled() {
		return false;
	}

	/**
	 * Restore skips SMS and MMS already on the device.
	 */
	public boolean isIncremental() {
		return true;
	}

	public boolean isMobileStorageVersion() {
		return false;
	}
}
