/*
 * Lets the user choose whether files are saved under the external SD card or internal storage.
 * init binds two rows and fills each with its root path plus "/AliveShare/" and its free space. It
 * ticks the row matching the stored preference, and when only one row has a usable path, it hides
 * that row's check box. Tapping a row stores its code in ASsharedPre, calls
 * ASapplication.initStorageFolder and closes the screen; the check boxes themselves do not take
 * clicks.
 */
package com.talletia.share.activity;

import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.share.db.ASsharedPre;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.text.DecimalFormat;

public class SettingSavePathActivity extends BaseActivity {
	private static final String TAG = "SettingSavePathActivity";
	/**
	 * ASsharedPre.setSavePath stores these codes, and SettingActivity.showStoragePath compares the
	 * stored value against them.
	 */
	private static final int PHONE_STORAGE = 1;
	private static final int SDCARD_STORAGE = 0;
	/**
	 * Counts rows with a non-null root path; showStorageInformation increments it, and init reads
	 * it only after both rows are processed.
	 */
	private int storage_save_path_number = 0;

	private RelativeLayout zas_setting_save_path_sd_card;
	private TextView zas_setting_save_path_sd_save_path;
	private TextView zas_setting_save_path_sd_empty_size;
	private CheckBox zas_setting_save_path_sd_check_box;

	private RelativeLayout zas_setting_save_path_phone;
	private TextView zas_setting_save_path_phone_save_path;
	private TextView zas_setting_save_path_phone_empty_size;
	private CheckBox zas_setting_save_path_phone_check_box;

	@Override
	public void initClass() {
		setClass(SettingSavePathActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ASresourceUtil.getLayoutId(this,
				"zas_setting_save_path_activity"));
		init();
		setIndicatorColor(-9258172);
	}

	/**
	 * 初始化
	 */
	private void init() {
		zas_setting_save_path_sd_card = (RelativeLayout) findViewById(ASresourceUtil.getId(this,
				"zas_setting_save_path_sd_card"));
		zas_setting_save_path_sd_save_path = (TextView) findViewById(ASresourceUtil.getId(this,
				"zas_setting_save_path_sd_save_path"));
		zas_setting_save_path_sd_empty_size = (TextView) findViewById(ASresourceUtil.getId(this,
				"zas_setting_save_path_sd_empty_size"));
		zas_setting_save_path_sd_check_box = (CheckBox) findViewById(ASresourceUtil.getId(this,
				"zas_setting_save_path_sd_check_box"));
		zas_setting_save_path_phone = (RelativeLayout) findViewById(ASresourceUtil.getId(this,
				"zas_setting_save_path_phone"));
		zas_setting_save_path_phone_save_path = (TextView) findViewById(ASresourceUtil.getId(this,
				"zas_setting_save_path_phone_save_path"));
		zas_setting_save_path_phone_empty_size = (TextView) findViewById(ASresourceUtil.getId(this,
				"zas_setting_save_path_phone_empty_size"));
		zas_setting_save_path_phone_check_box = (CheckBox) findViewById(ASresourceUtil.getId(this,
				"zas_setting_save_path_phone_check_box"));

		// Both rows must be processed here, before the single-row check below reads
		// storage_save_path_number.
		showStorageInformation(SDCARD_STORAGE);
		showStorageInformation(PHONE_STORAGE);
		// Only a tap on the row changes the choice; each box just mirrors the stored preference.
		zas_setting_save_path_sd_check_box.setClickable(false);
		zas_setting_save_path_phone_check_box.setClickable(false);

		// Any stored value other than 0 ticks the phone row.
		if (ASsharedPre.getSavePath() == SDCARD_STORAGE) {
			zas_setting_save_path_sd_check_box.setChecked(true);
			zas_setting_save_path_phone_check_box.setChecked(false);
		} else {
			zas_setting_save_path_sd_check_box.setChecked(false);
			zas_setting_save_path_phone_check_box.setChecked(true);
		}
		// With one usable location there is nothing to choose, so its box is hidden: a visible
		// phone row means the phone is that location, otherwise the SD row is.
		if (1 == storage_save_path_number) {
			if (zas_setting_save_path_phone.getVisibility() == View.VISIBLE) {
				zas_setting_save_path_phone_check_box.setVisibility(View.GONE);
			} else {
				zas_setting_save_path_sd_check_box.setVisibility(View.GONE);
			}
		}

		zas_setting_save_path_sd_card
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ASsharedPre.setSavePath(SDCARD_STORAGE);
						// The new code is stored before initStorageFolder runs and the screen
						// closes; SettingActivity.onResume then shows the new path.
						ASapplication.initStorageFolder();
						finish();
					}
				});
		zas_setting_save_path_phone
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ASsharedPre.setSavePath(PHONE_STORAGE);
						ASapplication.initStorageFolder();
						finish();
					}
				});
	}

	/**
	 * 显示存储介质状态（内置sd卡或外置sd卡)
	 * 
	 * @param type
	 *            存储路径的类型
	 */
	private void showStorageInformation(int type) {
		// Any type other than the two codes leaves the views untouched.
		if (type == SDCARD_STORAGE || PHONE_STORAGE == type) {
			RelativeLayout layout;
			TextView path;
			TextView size;
			CheckBox box;
			String root_path;
			if (type == SDCARD_STORAGE) { // 外置sd卡
				layout =  zas_setting_save_path_sd_card;
				path = zas_setting_save_path_sd_save_path;
				size =  zas_setting_save_path_sd_empty_size;
				box =  zas_setting_save_path_sd_check_box;
				root_path = ASlocalInfo.getExternalSdcardPath();
				// On SDK 19 and above the SD row is hidden and the method returns before counting,
				// so only the phone row can add to storage_save_path_number.
				if (ASlocalInfo.getSdkVersion() >= 19) {
					layout.setVisibility(View.GONE);
					return;
				}
			} else { // 内置sd卡
				layout = zas_setting_save_path_phone;
				path = zas_setting_save_path_phone_save_path;
				size = zas_setting_save_path_phone_empty_size;
				box =  zas_setting_save_path_phone_check_box;
				root_path =  ASlocalInfo.getInternalSdcardPath();
			}
			// A null root hides the row and leaves the count unchanged.
			if (root_path == null) {
				layout.setVisibility(View.GONE);
			} else {
				storage_save_path_number++;
				StatFs fs_stat =  new StatFs(root_path);
				// Free bytes are block size times available blocks; for example, 4096-byte blocks
				// with 262144 available give 1073741824 bytes, which formatFileSize shows as
				// "1.00G".
				long block_size = fs_stat.getBlockSize();
				long avail_count = fs_stat.getAvailableBlocks();
				size.setText(String
						.format(getResources().getString(
								ASresourceUtil.getStringId(this, "zas_empty_size")),
								formatFileSize(block_size * avail_count)));
				// The shown path is the root with "/AliveShare/" appended, e.g. root "/mnt/sdcard"
				// gives "/mnt/sdcard/AliveShare/".
				path.setText("" + root_path + "/AliveShare" + "/");
				box.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 格式化文件大小
	 * 
	 * @param file_size
	 * @return
	 */
	private static String formatFileSize(long file_size) {
		// Thresholds are powers of 1024. Values under 1024 print as whole bytes, e.g. 512 gives
		// "512B". Larger values are divided down and printed with "#.00", which always keeps two
		// decimals, e.g. 1536 gives "1.50K".
		DecimalFormat df =  new DecimalFormat("#.00");
		String file_size_string =  null;
		if (file_size < 1024L) {
			file_size_string = file_size + "B";
		} else if (file_size < 1048576L) {
			file_size_string = df.format((double) file_size / 1024L) + "K";
		} else if (file_size < 1073741824L) {
			file_size_string = df.format((double) file_size / 1048576L)
					+ "M";
		} else {
			file_size_string = df.format((double) file_size / 1073741824L)
					+ "G";
		}
		return file_size_string;
	}
}
