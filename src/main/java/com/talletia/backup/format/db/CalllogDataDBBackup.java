/*
 * Backs up and restores call-log rows through the call-log content provider, optionally limited to
 * a list of phone numbers. getQueryDBSelwhenBackup turns that list into an IN clause. On its first
 * use, changeContentValues caches the provider's column names and decides from the manufacturer,
 * the model and a recorded device type whether restored call types must be checked. Each restored
 * row is trimmed to the provider's columns, and when checking is on it is dropped (null is
 * returned) if its type is not accepted for the current model.
 */
package com.talletia.backup.format.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.utils.VersionInfo3G;

import java.util.ArrayList;
import java.util.List;

public class CalllogDataDBBackup extends DBBackup {
	private static final String CONTENT_CALL_LOG_CALLS = "content://call_log/calls";
	public static final int ADD_CALLLOG_SIZE = 5 * 1024;

	private List<String> phoneList = null;
	private String[] columnNames = null;

	// whether restored call types must be checked
	private boolean bNeedCheckCallType = false;

	// call types accepted on the special models
	private static final String ZTE_898S10_CALL_TYPE = "1,2,3,5,";

	// call types accepted on other models
	private static final String ZTE_CALL_TYPE = "1,2,3,4,";
	private static String[] Special_CallLog_Model = { "ZTE STAR", "ZTE S2002",
			"ZTE Q508U", "ZTE Q7", "ZTE G720T", "ZTE G720C" };

	public CalllogDataDBBackup(Composer composer, List<String> phoneList) {
		super(composer);
		LOG_TAG = "CalllogDataDBBackup";
		this.phoneList = phoneList;
	}

	@Override
	public String getQueryDBSelwhenBackup() {
		String selection = null;
		// A null phone list means no selection, so every call-log row is backed up.
		if (phoneList == null) {
			return null;
		} else {
			// The clause starts with a literal 0 entry, and each number's fragment from
			// CommonFunctions is appended. For every number but the last, each ')' in the string
			// so far is replaced with ",'" so the next fragment continues the same list.
			selection = "number IN ( 0 ,'";
			for (int i = 0; i < phoneList.size(); i++) {
				selection += CommonFunctions
						.createQuerySelectionByNumString(phoneList.get(i));
				if (phoneList.size() > 1) {
					if (i != phoneList.size() - 1) {
						selection = selection.replace(")", ",'");
					}
				}
			}
		}
		return selection;
	}

	@Override
	public String[] getDiffDBVersionKeys() {
		String DiffVerionHasKey[] = { "number",
				"date", "duration",
				"type", "numbertype" };
		return DiffVerionHasKey;
	}

	@Override
	public List<String> getCheckExistKeys() {

		List<String> CheckExistKeys = new ArrayList<String>();
		CheckExistKeys.add("number");
		CheckExistKeys.add("date");
		CheckExistKeys.add("duration");
		CheckExistKeys.add("type");
		return CheckExistKeys;
	}

	@Override
	public long getBackupDataSize() {

		long iDataSize = 0;
		long iCntNum = 0;

		iCntNum = this.getItemCount();
		if (iCntNum > 0) {
			// A fixed 5 KB plus 2 KB per row; for example, 10 rows give 5120 + 20480 = 25600
			// bytes.
			iDataSize = ADD_CALLLOG_SIZE + 2 * 1024 * iCntNum;
		}
		return iDataSize;
	}

	@Override
	public int getDBVersionBySDKVersion() {
		int nowVsersion = 0;

		if (Build.VERSION.SDK.equals("15") || Build.VERSION.SDK.equals("14")) {
			nowVsersion = 1;
		}
		return nowVsersion;
	}

	@Override
	public String[] getProjection() {
		return null;
	}

	@Override
	public Uri getURI() {
		return Uri.parse(CONTENT_CALL_LOG_CALLS);
	}

	@Override
	public String getTableName() {
		return "calls";
	}

	@Override
	public String getDBName() {
		return "CallHistory.db";
	}

	@Override
	public void getConditionkeys(OkbDBInterface db) {

	}

	@Override
	public ContentValues changeContentValues(Context context,
			ContentValues values) {
		ContentValues mValues = new ContentValues();
		ContentValues result = null;

		String column_content;

		if (columnNames == null) {
			Cursor cursor = context.getContentResolver().query(getURI(), null,
					null, null, null);
			columnNames = cursor.getColumnNames();
			cursor.close();

			if (Build.MANUFACTURER.contains("ZTE")
					|| Build.MODEL.contains("ZTE")) {
				String deviceType = VersionInfo3G.getInstance3G()
						.getDeviceType();
				// Decided only once, alongside the column cache. Checking stays off when the
				// device type is empty or equals the current model, and turns on only when the
				// device type lacks the same marker string tested on the manufacturer.
				if (deviceType != null && deviceType.length() > 0) {

					// compare the current model to decide whether the backup came from the same phone
					String model = Build.MODEL;
					if (model != null && deviceType.equals(model))
						bNeedCheckCallType = false;
					else if (!deviceType.contains("ZTE"))
						bNeedCheckCallType = true;
				}
			}
		}

		for (int i = 0; i < columnNames.length; ++i) {

			column_content = (String) values.get(columnNames[i]);

			if (column_content != null) {
				mValues.put(columnNames[i], column_content);
			}
		}

		if (bNeedCheckCallType) {
			String calltype = mValues.getAsString("type");

			if (Build.MODEL != null
					&& isSpecialDeskTop()) {
				// The test is a substring match on a comma-joined list: type "5" passes here but
				// not on other models, while "4" passes only the other list. A row with no type is
				// kept.
				if (calltype != null && !ZTE_898S10_CALL_TYPE.contains(calltype))
					result = null;
				else
					result = mValues;
			} else {
				if (calltype != null && !ZTE_CALL_TYPE.contains(calltype))
					result = null;
				else
					result = mValues;
			}
		} else
			result = mValues;

		return result;
	}

	/**
	 * True only when Build.MODEL exactly equals one entry of Special_CallLog_Model.
	 */
	private static boolean isSpecialDeskTop() {
		boolean result = false;
		for (String model : Special_CallLog_Model) {
			if (model.equals(Build.MODEL)) {
				result = true;
				break;
			}
		}

		return result;
	}
}
