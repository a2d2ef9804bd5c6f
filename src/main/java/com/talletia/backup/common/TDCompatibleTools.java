/*
 * Maps each data type to the folder name and XML or vCard file name used for that format. Reads a
 * content URI's column names and filters encoded ContentValues down to those columns, so only
 * known columns reach the database. The filter result lives in one shared static object.
 */
package com.talletia.backup.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talletia.backup.composer.DataType;

public class TDCompatibleTools {

	/**
	 * Shared result of getContentValuesForDB. Every call clears, refills and returns this one
	 * object, so a result held across a later call changes, and calls from several threads share
	 * it.
	 */
	private static ContentValues mValues = new ContentValues();
	
	private static class DIR {
		public static final String ALARMS_DIR_TD = "alarm";
		public static final String CALENDAR_DIR_TD = "calendar";
		public static final String CONTACT_DIR_TD = "contacts";
		public static final String NOTES_DIR_TD = "notepad";
		public static final String SMS_DIR_TD = "message";
		public static final String CALLHISTORY_DIR_TD = "calllog";
		public static final String MMS_DIR_TD = "mms";
	}
	
	private static class FILE {
		public static final String FILE_NAME_ALARMS_TD = "Alarm.xml";
		public static final String FILE_NAME_CALENDAR_TD = "Calendar.xml";
		public static final String FILE_NAME_CALLHISTORY_TD = "CallLog.xml";
		public static final String FILE_NAME_CONTACT_TD = "contact.vcf";
		public static final String FILE_NAME_NOTES_TD = "Notepad.xml";
		public static final String FILE_NAME_SMS_TD = "SMS.xml";
		public static final String FILE_NAME_MMS_TD = "MMS.xml";
	}
	
	/**
	 * Any DataType outside these seven cases gives "", and a null type throws NullPointerException
	 * at the switch. getFileNameByDataType follows the same rule; for example, SMS pairs folder
	 * "message" with file "SMS.xml".
	 */
	public static String getFolderFileByDataType(DataType type) {
		String result = "";
		
		switch (type) {
		case PHONEBOOK:
			result = DIR.CONTACT_DIR_TD;
			break;
		case SMS:
			result = DIR.SMS_DIR_TD;
			break;
		case MMS:
			result = DIR.MMS_DIR_TD;
			break;
		case CALENDAR:
			result = DIR.CALENDAR_DIR_TD;
			break;
		case CALLHISTORY:
			result = DIR.CALLHISTORY_DIR_TD;
			break;
		case ALARM:
			result = DIR.ALARMS_DIR_TD;
			break;
		case NOTES:
			result = DIR.NOTES_DIR_TD;
			break;
		}
		
		return result;
	}
	
	public static String getFileNameByDataType(DataType type) {
		String result = "";
		
		switch (type) {
		case PHONEBOOK:
			result = FILE.FILE_NAME_CONTACT_TD;
			break;
		case SMS:
			result = FILE.FILE_NAME_SMS_TD;
			break;
		case MMS:
			result = FILE.FILE_NAME_MMS_TD;
			break;
		case CALENDAR:
			result = FILE.FILE_NAME_CALENDAR_TD;
			break;
		case CALLHISTORY:
			result = FILE.FILE_NAME_CALLHISTORY_TD;
			break;
		case ALARM:
			result = FILE.FILE_NAME_ALARMS_TD;
			break;
		case NOTES:
			result = FILE.FILE_NAME_NOTES_TD;
			break;
		}
		
		return result;
	}
	
	public static String[] getUriColumnNames(Context context, String uriStr) {
		// A null projection asks for every column, and no row needs to exist for the names to be
		// read. An exception from query is not caught.
		Cursor cursor = context.getContentResolver().query(Uri.parse(uriStr), null, null, null, null);
		if (null == cursor) {
			// A null cursor gives an empty array, not null.
			return new String[0];
		}
		// Names are read before close so the cursor is released.
		String[] result = cursor.getColumnNames();
		cursor.close();
		
		return result;
	}
	
	/**
	 * 
	 * @param columnNames: Column name of uri specified
	 * @param contentValues: Content after encoding
	 * @return the non-null values of contentValues whose keys are in columnNames
	 */
	public static ContentValues getContentValuesForDB(String[] columnNames, ContentValues contentValues) {
		mValues.clear();
		// Keeps only keys listed in columnNames whose value is non-null. Each value is cast to
		// String, so a non-String value throws ClassCastException. For example, columns [a, b]
		// with values {a="1", c="2"} give {a="1"}.
		for (int index = 0; index < columnNames.length; index++) {
			String value = (String) contentValues.get(columnNames[index]);
			if (null != value) {
				mValues.put(columnNames[index], value);
			}
		}
		
		return mValues;
	}
	
}
