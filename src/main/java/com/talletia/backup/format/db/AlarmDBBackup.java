/*
 * Backs up and restores alarm rows through an alarm content provider. The constructor picks one of
 * two provider authorities and database files, depending on whether the desk-clock data directory
 * exists. getURI, getBackupDataSize, the backup selection and changeContentValues all follow that
 * one choice. On restore, changeContentValues reads the provider's column names once and copies
 * over only values for those columns.
 */
package com.talletia.backup.format.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talletia.backup.composer.Composer;
import com.talletia.backup.utils.VersionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * DB Backup
 * 
 * For now, only support: Alarm
 * 
 * 
 */

public class AlarmDBBackup extends DBBackup {

	private static final String AlarmsDBPath = "/data/data/talletia.com.cn.alarmclock/databases/alarms.db";
	private static final String AlarmsDBPath_T98 = "/data/data/com.android.deskclock/databases/alarms.db";
	private static final String DeskClockPath = "/data/data/com.android.deskclock";

	/**
	 * Fixed at construction, so a directory created or removed later is not noticed.
	 */
	private boolean isDeskclock = false;
	private String alarmDBLocation;

	private String[] columnNames = null;

	public AlarmDBBackup(Composer composer) {
		super(composer);

		isDeskclock = isDeskClockDB();
		if (isDeskclock) {
			alarmDBLocation = AlarmsDBPath_T98;
		} else {
			alarmDBLocation = AlarmsDBPath;
		}

		LOG_TAG = "AlarmBackup";
	}

	/**
	 * Runs an unfiltered query on getURI(). A non-null cursor means true; a null cursor or any
	 * thrown exception means false.
	 */
	public boolean isSouport(Context context) {
		boolean bFlag = false;
		try {
			Cursor mCursor = context.getContentResolver().query(getURI(),
					null, null, null, null);
			if (mCursor == null) {
				bFlag = false;
			} else {
				mCursor.close();

				bFlag = true;
			}
		} catch (Exception e) {

		}

		return bFlag;
	}

	@Override
	public String[] getProjection() {
		return null;
	}

	private Boolean isDeskClockDB() {
		File alarmFile = new File(DeskClockPath);
		if (alarmFile.exists()) {
			return Boolean.valueOf(true);
		} else {
			return Boolean.valueOf(false);
		}
	}

	@Override
	public Uri getURI() {
		Uri uri = null;
		if (isDeskclock) {
			uri = Uri.parse("content://com.android.deskclock/alarm");
		} else {
			uri = Uri.parse("content://talletia.com.cn.alarmclock/alarm");
		}
		return uri;
	}

	@Override
	public String getTableName() {
		return "alarms";
	}

	@Override
	public String getDBName() {
		return "alarm.db";
	}

	@Override
	public void getConditionkeys(OkbDBInterface db) {

	}

	@Override
	public String getQueryDBSelwhenBackup() {
		String query = null;
		// The alarmtype = '0' filter applies only on the desk-clock provider, and only when
		// VersionInfo reports false for both its platform check and its tablet check. Otherwise
		// null selects every row.
		if (isDeskclock && !VersionInfo.getInstance().isMTKPlatform()
				&& !VersionInfo.getInstance().isTabletP60()) {
			query = "alarmtype = '0'";
		}
		return query;
	}

	@Override
	public ContentValues changeContentValues(Context context,
			ContentValues values) {

		// Column names are fetched from the provider once and reused for every later row handled
		// by this instance.
		if (columnNames == null) {
			Cursor cursor = context.getContentResolver().query(getURI(), null,
					null, null, null);
			columnNames = cursor.getColumnNames();
			cursor.close();
		}

		String column_content;
		ContentValues mValues = new ContentValues();

		// alarmtype is forced into the incoming values before filtering, so it is kept only if the
		// provider has that column.
		if (isDeskclock && !VersionInfo.getInstance().isMTKPlatform()) {
			values.put("alarmtype", "0");
		}

		// keep only the columns the target provider knows
		for (int i = 0; i < columnNames.length; ++i) {
			// A provider column missing from the backed-up values yields null and is left out of
			// mValues.
			column_content = (String) values.get(columnNames[i]);

			if (column_content != null) {
				mValues.put(columnNames[i], column_content);
			}

		}
		return mValues;
	}

	@Override
	public List<String> getCheckExistKeys() {

		List<String> CheckExistKeys = new ArrayList<String>();
		CheckExistKeys.add("hour");
		CheckExistKeys.add("minutes");
		CheckExistKeys.add("daysofweek");
		CheckExistKeys.add("alarmtime");
		CheckExistKeys.add("enabled");
		return CheckExistKeys;
	}

	@Override
	public String[] getDiffDBVersionKeys() {
		String DiffVerionHasKey[] = { "hour",
				"minutes", "daysofweek",
				"alarmtime", "enabled",
				"vibrate", "message",
				"alert", "snooze",
				"duration", "crescendo" };
		return DiffVerionHasKey;
	}

	@Override
	public long getBackupDataSize() {

		long iDataSize = 0;
		long iCount = getItemCount();

		// Uses the whole database file's length rather than a per-row figure. The result is 0 when
		// getItemCount reports no rows; File.length() also gives 0 for a missing file.
		if (iCount > 0 && alarmDBLocation != null) {
			File mFile = new File(alarmDBLocation);
			iDataSize = mFile.length();
		}

		return iDataSize;

	}

	@Override
	public int getDBVersionBySDKVersion() {
		int nowVsersion = 0;

		// Returns 1 when the desk-clock directory exists and 0 otherwise, the same test
		// isDeskClockDB uses.
		File alarmFile = new File(DeskClockPath);
		if (alarmFile.exists()) {
			nowVsersion = 1;
		}
		return nowVsersion;
	}

}
