/*
 * Reads and writes events of the device's local calendars through the Android calendar content
 * provider, passing one event at a time through the public fields. For backup, GetEventsIDArray
 * collects event ids, GetEventsIDArrayByIndex hands them out, getEventDataByID loads one event and
 * its reminder minutes into the fields, and GetRepeatRuleStr turns its rrule into a short form.
 * For restore, the caller fills the fields, calls SetEventsAlarmCount and then
 * SetEventsAlarmByIndex, and calls addNewEventItem, which inserts the event and then its reminders
 * unless a matching event already exists. ParseRepeatRuleStr turns the short form back into a rule
 * string. The target calendar id is cached in a static field, so every instance shares it.
 */
package com.talletia.backup.format.vxx.vcs;

import com.talletia.backup.common.CommDefine;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;

public class CalendarInterface {

	private static final String LOG_TAG = "Calendar";
	/**
	 * Fallback account_type values, used only when the provider throws on the _sync_account_type
	 * selection built from the two constants below.
	 */
	private static final String calendarAccountType = "My calendar";
	private static final String calendarAccountTypeExt = "Local Calendar";
	private static final String calendarSyncAccountType = "_local_account";
	private static final String calendarSyncAccountTypeExt = "offline";

	private Context context;
	private Cursor myCursor = null;
	public String eventContent;
	public String eventLocation;
	public String eventDescription;
	public String eventStart;
	public String eventEnd;
	/**
	 * Default zone, restored by getEventDataByID before each read so a row without a zone does not
	 * keep the previous event's value.
	 */
	public String eventTimeZone = "Asia/Shanghai";
	public String eventLastDate;
	public String eventDuration;
	public String eventRepeat;
	/**
	 * Reminder minutes as strings; the index accessors are bounded by eventAlarmCounts, not by
	 * this array's length.
	 */
	public String[] eventAlarm;
	public int eventAlarmCounts;
	public String sync_id;
	public int eventIsAllDay;

	private int IDArrayCounts; // the number of the events
	private String[] EventsIDArrays; // the id array of all events
	/**
	 * Chosen once per class load by the static block below, and shared by every instance.
	 */
	private static String calanderURL = ""; // calendar provider path
	private static String calanderEventURL = "";
	private static String calanderRemiderURL = "";
	private static final String[] WEEK_STRING_ARRAY = { "MO", "TU", "WE", "TH",
			"FR", "SA", "SU" };
	/**
	 * Id of the first local calendar; once set it is never queried again, even when the cached
	 * value is "-1" because no calendar was found.
	 */
	private static String calendarAccountID = null;

	// the calendar provider authority changed with API level 8
	static {
		if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
			calanderURL = "content://com.android.calendar/calendars";
			calanderEventURL = "content://com.android.calendar/events";
			calanderRemiderURL = "content://com.android.calendar/reminders";
		} else {
			calanderURL = "content://calendar/calendars";
			calanderEventURL = "content://calendar/events";
			calanderRemiderURL = "content://calendar/reminders";
		}
	}

	/**
	 * Only stores the context; no provider access happens until a method is called.
	 */
	public CalendarInterface(Context cx) {
		this.context = cx;

	}

	public void setContext(Context cx) {
		this.context = cx;
	}

	/**
	 * get the path
	 * 
	 * @return the path
	 */
	public String getCalanderURL() {
		return calanderURL;
	}

	/**
	 * Returns the event id at the given index. GetEventsIDArray() has to be
	 * executed before, it fills the array "EventsIDArrays".
	 * 
	 * @param index
	 *            the valid index of the EventsIDArrays
	 * @return the event id, or null if the index is out of range
	 */
	public String GetEventsIDArrayByIndex(int index) {
		String sEventID;
		// With IDArrayCounts = 3, indexes 0 to 2 return ids, while 3 or -1 log and return null.
		if (index < this.IDArrayCounts && index >= 0) {
			sEventID = this.EventsIDArrays[index];
		} else {
			Log.d(LOG_TAG, "index arrange error");
			return null;
		}
		// return the event id
		return sEventID;
	}

	/**
	 * Bounded by eventAlarmCounts, which GetReminderByEvent or SetEventsAlarmCount sets.
	 */
	public String GetEventsAlarmByIndex(int index) {
		String sEventAlarm;
		if (index < this.eventAlarmCounts && index >= 0) {
			sEventAlarm = this.eventAlarm[index];
		} else {
			Log.d(LOG_TAG, "index arrange error");
			return null;
		}
		// return the event alarm minute
		return sEventAlarm;
	}

	/**
	 * Allocates a fresh array and drops any earlier entries; it must run before
	 * SetEventsAlarmByIndex, whose bounds check reads the count set here.
	 */
	public void SetEventsAlarmCount(int count) {
		eventAlarmCounts = count;
		eventAlarm = new String[count];
	}

	public void SetEventsAlarmByIndex(int index, String strAlarmTime) {

		// Out-of-range writes are dropped silently, so before SetEventsAlarmCount every write is
		// ignored.
		if (index >= 0 && index < eventAlarmCounts) {
			eventAlarm[index] = strAlarmTime;

		}
	}

	/**
	 * The first selection filters on _sync_account_type; if the provider throws on it, a second
	 * selection on account_type is tried. A null cursor is not an exception and gets no retry.
	 */
	public Cursor queryCalendarByLocalType(Uri uri, String[] projection)
			throws Exception {
		String queryCritClauseNew = "";
		queryCritClauseNew += "_sync_account_type = '" + calendarSyncAccountType
				+ "' OR ";
		queryCritClauseNew += "_sync_account_type = '" + calendarSyncAccountTypeExt
				+ "'";
		try {
			return context.getContentResolver().query(uri, projection,
					queryCritClauseNew, null, null);

		} catch (Exception e) {
			queryCritClauseNew = "";

			queryCritClauseNew += "account_type = '" + calendarAccountType
					+ "' OR ";
			queryCritClauseNew += "account_type = 'LOCAL' OR ";
			queryCritClauseNew += "account_type = 'com.android.exchange' OR ";
			queryCritClauseNew += "account_type = '" + calendarAccountTypeExt
					+ "'";
			try {
				return context.getContentResolver().query(uri, projection,
						queryCritClauseNew, null, null);
			} catch (Exception e1) {
				// If the retry also throws, the first failure is rethrown, not e1.
				throw e;
			}
		}
	}

	/**
	 * The parentheses make the id test apply to every account alternative, since AND binds tighter
	 * than OR.
	 */
	private Cursor queryCalendarByLocalTypeAndID(String[] projection, int id)
			throws Exception {
		String queryCritClauseNew = "";

		queryCritClauseNew += "(_sync_account_type = '" + calendarSyncAccountType
				+ "' OR ";
		queryCritClauseNew += "_sync_account_type = '" + calendarSyncAccountTypeExt
				+ "') AND ";

		queryCritClauseNew += "_id = '" + String.valueOf(id) + "'";
		try {
			return context.getContentResolver().query(
					Uri.parse(calanderEventURL), projection,
					queryCritClauseNew, null, null);
		} catch (Exception e) {
			queryCritClauseNew = "";

			queryCritClauseNew += "(account_type = '" + calendarAccountTypeExt
					+ "' OR ";
			queryCritClauseNew += "account_type = 'LOCAL' OR ";
			queryCritClauseNew += "account_type = 'com.android.exchange' OR ";
			queryCritClauseNew += "account_type = '" + calendarAccountType
					+ "') AND ";

			queryCritClauseNew += "_id = '" + String.valueOf(id) + "'";
			try {
				return context.getContentResolver().query(
						Uri.parse(calanderEventURL), projection,
						queryCritClauseNew, null, null);
			} catch (Exception e1) {
				throw e;
			}
		}
	}

	/**
	 * get the count of the events
	 * 
	 * @return the count of the local events, 0 on error
	 */

	public int getEventsCount() {
		// The cursor is closed and nulled on success so the finally block does not close it twice;
		// any failure, including a null cursor, leaves the count at 0.
		int iCalendarCount = 0;
		try {
			myCursor = queryCalendarByLocalType(Uri.parse(calanderEventURL),
					null);
			iCalendarCount = myCursor.getCount();
			myCursor.close();
			myCursor = null;
		} catch (Exception ex) {
			Log.d(LOG_TAG, ex.getMessage() + "--");
		} finally {
			closeCursor(myCursor);
		}
		return iCalendarCount;
	}

	/**
	 * Returns the number of ids stored; on failure IDArrayCounts is not reset, so the value from
	 * the previous call is returned.
	 */
	public int GetEventsIDArray() {

		Cursor cur = null;

		String[] projection = new String[] { "_id" };
		try {
			cur = queryCalendarByLocalType(Uri.parse(calanderEventURL),
					projection);

			int IDCounts = cur.getCount();
			// No events: the array is cleared so GetEventsIDArrayByIndex returns null for every
			// index.
			if (IDCounts == 0) {
				IDArrayCounts = 0;
				EventsIDArrays = null;
				return IDArrayCounts;
			}

			if (cur.moveToFirst()) {
				EventsIDArrays = new String[IDCounts];
				String IDString;

				int numIndex = 0;
				do {
					int id = cur.getColumnIndex("_id");

					IDString = cur.getString(id);
					EventsIDArrays[numIndex] = IDString;
					numIndex++;
				} while (cur.moveToNext());
				// numIndex counts the rows visited, so it matches the filled part of
				// EventsIDArrays.
				IDArrayCounts = numIndex;
				cur.close();
				cur = null;
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage() + "");
		} finally {
			closeCursor(cur);
		}
		return IDArrayCounts;
	}

	public boolean getEventDataByID(int id) { // the event
													// id
		boolean retValue = false;

		// Every field is cleared first so a missing row or a failed read leaves no values from the
		// previous event.
		sync_id = null;
		eventContent = null;
		eventLocation = null;
		eventDescription = null;
		eventStart = null;
		eventEnd = null;
		eventTimeZone = "Asia/Shanghai";
		eventLastDate = null;
		eventDuration = null;
		eventIsAllDay = 0;
		eventRepeat = null;
		eventAlarm = null;
		eventAlarmCounts = 0;

		// processResults reads each of these names through getColumnIndex, so a column removed
		// here breaks that read.
		String[] projection = new String[] { "_id", "title", "eventLocation",
				"description", "dtstart", "dtend", "duration", "eventTimezone",
				"lastDate", "allDay", "rrule", "hasAlarm", "_sync_id" };
		try {
			myCursor = queryCalendarByLocalTypeAndID(projection, id);

			if (myCursor != null) {
				retValue = processResults(myCursor);
			}
		} catch (Exception ex) {
			Log.d(LOG_TAG, ex.getMessage() + "");
			// The finally block still closes myCursor after this return.
			return retValue;
		} finally {
			closeCursor(myCursor);
		}
		return retValue;
	}

	/**
	 * Returns true when any event matches all non-null values below, so null fields widen the
	 * match; a failed query returns false, and the caller then inserts.
	 */
	private boolean checkCalendarIsExist(String calId, String rrule) {
		Cursor c = null;
		boolean bFind = false;
		try {
			String[] ColumnNames = { "calendar_id", // 1
					"allDay", // 2
					"title", // 3
					"eventLocation", // 4
					"dtend", // 5
					"duration", // 6
					"dtstart", // 7
					"rrule", // 8
					"_sync_id"// 9

			};

			String[] ColumnValues = { calId, // 1
					String.valueOf(eventIsAllDay), // 2
					eventContent, // 3
					eventLocation, // 4
					eventEnd, // 5
					eventDuration, // 6
					eventStart, // 7
					rrule, // 8
					sync_id // 9

			};

			StringBuffer buf = new StringBuffer();
			ArrayList<String> args = new ArrayList<String>();
			int addCount = 0;
			// Example: with eventLocation, eventDuration and sync_id null, the selection is
			// "calendar_id=? AND allDay=? AND title=? AND dtend=? AND dtstart=? AND rrule=?" with
			// six arguments; allDay is never null, so the selection is never empty.
			for (int i = 0; i < ColumnNames.length; i++) {
				if (null != ColumnValues[i]) {
					if (addCount != 0) {
						buf.append(" AND ");
					}
					addCount++;

					buf.append(ColumnNames[i] + "=?");
					args.add(ColumnValues[i]);
				}
			}

			c = context.getContentResolver().query(
					Uri.parse(calanderEventURL), null, buf.toString(),
					args.toArray(new String[args.size()]), null);

			if (null != c && c.getCount() > 0) {
				bFind = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(c);
		}
		return bFind;
	}

	public int addNewEventItem() {

		// 8193: success, 8194: failure, 8196: storage full
		int result = CommDefine.OKB_TASK_SUCCESS;

		try {
			String id = getCalendarAccountID();
			String rulerRepeate = eventRepeat;
			// With no local calendar ("-1") the duplicate check is skipped and the insert is still
			// tried; when a duplicate exists nothing is inserted and the result stays success.
			if(id.equals("-1")||(!checkCalendarIsExist(id, rulerRepeate))){
				ContentValues values = addCalendarEvent(id, rulerRepeate);
				Uri uri = context.getContentResolver().insert(
						Uri.parse(calanderEventURL), values);
				// Reminders are added only after the event insert, because they need the new event
				// id from the returned uri.
				result = checkUrl(uri);
			}

		} catch (SQLiteFullException ex) {
			// This catch must come before the generic one, since SQLiteFullException is itself an
			// Exception.
			Log.d(LOG_TAG, ex.getMessage() + "");
			result = CommDefine.OKB_TASK_DBFULL;
		} catch (Exception ex) {
			Log.d(LOG_TAG, ex.getMessage() + "");
			result = CommDefine.OKB_TASK_FAIL;
		}
		return result;
	}
	private String getCalendarAccountID() {

		if (calendarAccountID == null) {
			Cursor cur = null;
			try {
				// If this query throws, cur stays null and getCalendarId yields "-1", which is
				// then cached.
				cur = queryCalendarByLocalType(Uri.parse(calanderURL), null);

			} catch (Exception e) {
				e.printStackTrace();
			}
			calendarAccountID = getCalendarId(cur);
			closeCursor(cur);
		}
		return calendarAccountID;
	}

	/**
	 * A null uri means the event insert failed, so reminders are skipped and failure is reported;
	 * a failed reminder insert also reports failure.
	 */
	private int checkUrl(Uri uri) throws Exception {
		boolean bRet = true;

		if (null != uri) {
			bRet = AddReminderByEvent(uri);
		}

		return ((null != uri) && bRet) ? CommDefine.OKB_TASK_SUCCESS : CommDefine.OKB_TASK_FAIL;
	}

	/**
	 * Maps the public fields onto event columns; null fields go in as null values, hasAlarm
	 * follows eventAlarmCounts, and the two attendee columns are always "1".
	 */
	private ContentValues addCalendarEvent(String calId, String rulerRepeate) {
		ContentValues values = new ContentValues();
		values.put("calendar_id", calId);
		values.put("title", this.eventContent);

		values.put("eventLocation", this.eventLocation);
		values.put("description", this.eventDescription);
		values.put("dtstart", this.eventStart);
		values.put("dtend", this.eventEnd);
		values.put("duration", this.eventDuration);
		values.put("lastDate", this.eventLastDate);
		values.put("eventTimezone", this.eventTimeZone);
		values.put("allDay", String.valueOf(this.eventIsAllDay));
		values.put("selfAttendeeStatus", "1");
		values.put("hasAttendeeData", "1");

		if (this.eventAlarmCounts > 0) {
			values.put("hasAlarm", String.valueOf("1"));
		} else {
			values.put("hasAlarm", String.valueOf("0"));
		}
		values.put("rrule", rulerRepeate);
		return values;

	}

	/**
	 * get the calendar id from the calendar list
	 * 
	 * @param calCursor
	 *            the calendar list
	 * @return the calendar id, or "-1" if there is none
	 */

	public String getCalendarId(Cursor calCursor) {
		// Uses only the first row and leaves the cursor open; the caller closes it.
		String strId = "-1";
		if (calCursor != null && calCursor.getCount() != 0) {
			calCursor.moveToFirst();
			strId = calCursor.getString(calCursor.getColumnIndex("_id"));
		}
		return strId;
	}

	/**
	 * Delete all events in the calendar
	 * 
	 * @return true on success
	 */
	public boolean DeleteAllCalendar() {
		// Unlike the other queries, no account filter is applied, so every event row the provider
		// returns is deleted, one _id at a time; an exception partway leaves earlier deletions in
		// place and returns false.
		boolean status = false;
		Cursor c = null;
		String Id;

		try {
			Uri uriCal = Uri.parse(calanderEventURL);

			String[] ColumnNames = new String[] { "_id" };
			c = context.getContentResolver().query(uriCal, ColumnNames, null,
					null, null);
			if (c != null && c.moveToFirst()) {
				do {
					Id = c.getString(c.getColumnIndex("_id"));
					context.getContentResolver().delete(
							Uri.parse(calanderEventURL), "_id = " + Id, null);
				} while (c.moveToNext());
				c.close();
				c = null;
			}
			// Also reached when the query finds no rows, so an empty calendar counts as success.
			status = true;
		} catch (Exception ex) {
			Log.d(LOG_TAG, ex.getMessage() + "");

		} finally {
			closeCursor(c);
		}
		return status;
	}

	private boolean processResults(Cursor cur) {
		boolean result = false;
		if (cur == null) {
			return result;
		}
		try {
			// Only the first row is read; an empty cursor leaves the result false.
			if (cur.moveToFirst()) {

				String id;

				String start, end;
				String lastDate, timeZone, during, allDay, hasAlarm, repeat;

				id = cur.getString(cur.getColumnIndex("_id"));

				eventContent = cur.getString(cur.getColumnIndex("title"));
				eventLocation = cur.getString(cur
						.getColumnIndex("eventLocation"));
				eventDescription = cur.getString(cur
						.getColumnIndex("description"));
				start = cur.getString(cur.getColumnIndex("dtstart"));
				end = cur.getString(cur.getColumnIndex("dtend"));
				lastDate = cur.getString(cur.getColumnIndex("lastDate"));
				timeZone = cur.getString(cur.getColumnIndex("eventTimezone"));
				during = cur.getString(cur.getColumnIndex("duration"));
				allDay = cur.getString(cur.getColumnIndex("allDay"));
				hasAlarm = cur.getString(cur.getColumnIndex("hasAlarm"));

				repeat = cur.getString(cur.getColumnIndex("rrule"));
				sync_id = cur.getString(cur.getColumnIndex("_sync_id"));

				this.eventTimeZone = timeZone;
				this.eventStart = start;

				// end comes back trimmed, or null when the column is null; duration is stored
				// separately, so the caller still has it.
				this.eventEnd = GetCalendarEndTime(eventStart, end, during);

				this.eventDuration = during;

				this.eventLastDate = lastDate;
				if (allDay != null) {
					// Parsed as a long and narrowed, e.g. " 1" gives 1; a null column keeps the 0
					// set by getEventDataByID.
					this.eventIsAllDay = (int) Long.parseLong(allDay.trim());
				}

				this.eventRepeat = repeat;

				// Only the exact string "1" loads reminders; any other value counts as no alarms
				// and succeeds.
				if (hasAlarm.matches("1")) {
					result = GetReminderByEvent(eventStart, id);
				} else {
					result = true;
				}

			}
		} catch (Exception ex) {
			Log.d(LOG_TAG, ex.getMessage() + "");
		}
		return result;
	}

	private String GetCalendarEndTime(String start, String end, String during) {
		if (end != null) {
			return end.trim();
		}
		return null;
	}

	/**
	 * Two reminder rows with minutes 10 and 30 give eventAlarmCounts 2 and eventAlarm {"10",
	 * "30"}; with no rows the count is 0 and the array stays null. Returns true whenever the query
	 * does not throw, even for a null cursor.
	 */
	private boolean GetReminderByEvent(String start, String id) {
		boolean bRet = false;
		Cursor curs = null;
		try {
			curs = context.getContentResolver().query(
					Uri.parse(calanderRemiderURL), null, "event_id = " + id,
					null, null);
			if (null != curs) {
				this.eventAlarmCounts = curs.getCount();

				if (curs.moveToFirst()) {
					this.eventAlarm = new String[this.eventAlarmCounts];
					String strMinute;
					int numIndex = 0;
					do {
						strMinute = curs.getString(curs
								.getColumnIndex("minutes"));

						this.eventAlarm[numIndex] = strMinute;

						numIndex++;
					} while (curs.moveToNext());
				}
				curs.close();
				curs = null;
			}
			bRet = true;
		} catch (Exception ex) {
			Log.d(LOG_TAG, ex.getMessage() + "");
		} finally {
			closeCursor(curs);
		}
		return bRet;
	}

	// 关闭
	private void closeCursor(Cursor curs) {
		// Null-tolerant, so finally blocks can call it after a cursor was already closed and set
		// to null.
		if (curs != null) {
			curs.close();
		}

	}

	private boolean AddReminderByEvent(Uri uri) throws Exception {
		boolean bRet = true;
		// The new event id is the trailing number of the inserted uri; a uri ending in /42 gives
		// 42.
		long eventId = ContentUris.parseId(uri);

		if (this.eventAlarmCounts > 0) {
			// 增加所有闹铃的信息
			for (int i = 0; i < this.eventAlarmCounts; i++) {
				ContentValues values = new ContentValues();
				values.put("event_id", String.valueOf(eventId));
				values.put("minutes", this.eventAlarm[i]);
				values.put("method", "1");
				Uri uriReminder = context.getContentResolver().insert(
						Uri.parse(calanderRemiderURL), values); // 增加闹铃数据

				// A failed insert marks the result but the loop goes on, so the remaining
				// reminders are still tried.
				if (null == uriReminder) {
					bRet = false;
				}

			}
			return bRet;
		}

		return true;
	}

	private String GetRuleDay(String strRule) {
		// D1 #0
		String strReturn;
		// The daily form is fixed; no part of the rule is read.
		strReturn = "D1 #0";
		return strReturn;
	}

	private String GetRuleWeek(String strRule, String strRecSplit[]) {
		// W1 SU #0
		String strReturn;
		int nBydayLen = "BYDAY".length();
		int i;
		for (i = 0; i < strRecSplit.length; i++) {
			// The prefix test ignores case, and the first part starting with BYDAY wins.
			if (strRecSplit[i].regionMatches(true, 0, "BYDAY", 0,
					"BYDAY".length())) {
				break;
			}
		}
		if (i < strRecSplit.length) {
			String strByDayString = new String();
			strByDayString = strRecSplit[i];
			// nBydayLen + 1 skips "BYDAY=", so "BYDAY=MO,WE,FR" yields "MO,WE,FR".
			String strWeekDay = strByDayString.substring(nBydayLen + 1);
			if (strWeekDay == null || strWeekDay.length() == 0) {

				Log.e(LOG_TAG,
						"not support the week rule string.the strWeekDay is empty");
			}
			// Any value not two characters long, the length of one day code, is split on commas:
			// "MO,WE,FR" gives "W1 MO WE FR #0", while "TU" gives "W1 TU #0"; an empty value is
			// only logged and falls into the split branch.
			if (WEEK_STRING_ARRAY[0].length() != strWeekDay.length()) {

				String[] arrWeekDay = strWeekDay.split(",");
				StringBuffer buf = new StringBuffer();
				buf.append("W1");
				for (String strWDay : arrWeekDay) {
					buf.append(" " + strWDay);
				}
				buf.append(" #0");
				return buf.toString();

			} else {
				strReturn = "W1 " + strWeekDay + " #0";
			}
		} else {
			// No BYDAY part gives the bare "W1".
			strReturn = "W1";
		}
		return strReturn;
	}

	private String GetRuleMonth(String strRule, String strRecSplit[],
			String str) {
		String strReturn = "";
		int i;
		for (i = 0; i < strRecSplit.length; i++) {
			// BYMONTHDAY does not start with BYDAY, so the two prefixes select different parts.
			if (strRecSplit[i]
					.regionMatches(true, 0, "BYDAY", 0, "BYDAY".length())
					|| strRecSplit[i].regionMatches(true, 0, "BYMONTHDAY", 0,
							"BYMONTHDAY".length())) {
				break;
			}
		}
		if (i < strRecSplit.length) {
			String strMonthString = new String();
			strMonthString = strRecSplit[i];

			String[] arrMonthday = strMonthString.split("=");
			String strMonthDay;
			String strWeekDay;
			String strWDay;
			String strIdx;

			// split never returns null; the length test rejects a part without "=" or with more
			// than one.
			if (null == arrMonthday || 2 != arrMonthday.length) {
				Log.e(LOG_TAG,
						"not support the month rule,arrMonthday is empty. string.string is "
								+ str);
				strReturn = "";
			} else if (arrMonthday[0].equals("BYMONTHDAY")) {
				strMonthDay = arrMonthday[1];
				// "BYMONTHDAY=15" gives "MD1 15 #0".
				strReturn = "MD1 " + strMonthDay + " #0";
			} else {
				strWeekDay = arrMonthday[1];
				// Only a one-character ordinal plus a day code is handled: "2TU" gives "MP1 2+ TU
				// #0", while a value of another length gives "".
				if (3 != strWeekDay.length()) {
					Log.e(LOG_TAG,
							"not support the month rule,strWeekDay length is not 3. string.string is "
									+ str);
					strReturn = "";
				} else {
					strIdx = strWeekDay.substring(0, 1);
					strWDay = strWeekDay.substring(1);
					strReturn = "MP1 " + strIdx + "+ " + strWDay + " #0";
				}
			}

		} else {
			// Neither BYDAY nor BYMONTHDAY gives the bare "MP1".
			strReturn = "MP1";
		}
		return strReturn;
	}

	private String GetRuleYear(String strRule) {

		// YM1 #0
		String strReturn;
		// The yearly form is fixed; no part of the rule is read.
		strReturn = "YM1 #0";
		return strReturn;
	}

	public String GetRepeatRuleStr(String str) {
		String strReturn = "";
		String str2 = "";

		// A missing rule maps to "NR", which ParseRepeatRuleStr turns back into null.
		if (null == str || 0 == str.length()) {
			Log.e(LOG_TAG, "in GetRepeatRuleStr repeat is null");
			return "NR";
		}
		String strRecSplit[] = str.split(";");
		// "FREQ=" has five characters, so index 5 is the first letter of the frequency:
		// "FREQ=WEEKLY;BYDAY=MO" gives 'W'. Letters other than D, W, M and Y return "".
		char cIndicator = strRecSplit[0].charAt(5);

		switch (cIndicator) {
		case 'D':
			strReturn = GetRuleDay(str2);
			break;
		case 'W':
			strReturn = GetRuleWeek(str2, strRecSplit);
			break;
		case 'M':
			strReturn = GetRuleMonth(str2, strRecSplit, str);
			break;
		case 'Y':
			strReturn = GetRuleYear(str2);
			break;
		default:
			break;
		}

		return strReturn;
	}

	// 返回日历备份数据的大致大小
	public long getBackupDataSize() {
		// Int arithmetic: 10 events give 524288 + 10 * 2048 = 544768, and 0 events give 0.
		int iBackupSpace = 0;

		// 获取日历数
		int iCalNum = getEventsCount();

		// 基本文件头为512K
		if (iCalNum > 0)
			iBackupSpace += 524288;

		// 每条日历记录大致占用2K
		iBackupSpace += iCalNum * 2048;

		return iBackupSpace;

	}

	// 返回日历记录数
	public int getBackupCount() {
		// Same query as getEventsCount, so a failed query reports 0.
		return getEventsCount();
	}

	/**
	 * Only freq is set; intervals and end dates are not carried.
	 */
	private void ParseRuleDaily(OkbEventRecurrence recur) {
		// daily
		recur.freq = OkbEventRecurrence.DAILY;
	}

	/**
	 * Counts tokens equal to one of the seven day codes. Exactly five always means Monday to
	 * Friday, whichever five were listed; exactly one uses the start time's weekday, not the
	 * token; any other count fails, so "W1 TU TH #0" makes ParseRepeatRuleStr return null.
	 */
	private boolean ParseRuleWeek(OkbEventRecurrence recur, String[] arrRecSplit,
			Time tmStartTime, String str) {
		ArrayList<String> arrStrWeek = new ArrayList<String>();
		for (String strWeekString : WEEK_STRING_ARRAY) {
			arrStrWeek.add(strWeekString);
		}
		int nCount = 0;
		for (String strWeek : arrRecSplit) {
			if (arrStrWeek.contains(strWeek)) {
				nCount += 1;
			}
		}
		if (nCount != 0) {
			int[] byDay = new int[nCount];
			int[] byDayNum = new int[nCount];
			// ruler repeate has no ordinal, so set all items of byDayNum to 0
			if (5 == nCount) {
				// the five working days
				byDay[0] = OkbEventRecurrence.MO;
				byDay[1] = OkbEventRecurrence.TU;
				byDay[2] = OkbEventRecurrence.WE;
				byDay[3] = OkbEventRecurrence.TH;
				byDay[4] = OkbEventRecurrence.FR;

			} else if (1 == nCount) {
				// timeDay2Day converts Time.weekDay into the recurrence's day value.
				byDay[0] = OkbEventRecurrence.timeDay2Day(tmStartTime.weekDay);
			} else {
				Log.e(LOG_TAG, "in ParseRepeatRuleStr week count is " + nCount
						+ " not support");
				return false;
			}
			for (int nDay = 0; nDay < nCount; nDay++) {
				byDayNum[nDay] = 0;
			}
			// weekly
			recur.freq = OkbEventRecurrence.WEEKLY;
			recur.byday = byDay;
			recur.bydayNum = byDayNum;
			recur.bydayCount = nCount;
		} else {
			Log.e(LOG_TAG, "in ParseRepeatRuleStr week count is " + nCount
					+ " error");
			return false;
		}
		return true;
	}

	/**
	 * The first two characters choose the form. "MD" uses the start time's day of month, not the
	 * number in the string, and a day token ending in "-" is rejected; "MP" derives the ordinal
	 * weekday from the start time.
	 */
	private boolean ParseRuleMonth(OkbEventRecurrence recur,
			String[] arrRecSplit, Time tmStartTime, String str, String rrule) {
		String strMIndicator = rrule.substring(0, 2);
		String strDate = arrRecSplit.length > 1 ? arrRecSplit[1] : "";
		if (strMIndicator.equals("MD") && strDate.endsWith("-")) {
			Log.e(LOG_TAG, "in ParseRepeatRuleStr monthly is " + rrule
					+ " not support last day");
			return false;
		}
		if (strMIndicator.equals("MD")) {
			recur.bydayCount = 0;
			recur.bymonthdayCount = 1;
			int[] byMonthDay = new int[1];
			byMonthDay[0] = tmStartTime.monthDay;
			recur.bymonthday = byMonthDay;
		} else if (strMIndicator.equals("MP")) {
			int[] ByDay = new int[1];
			int[] ByDayNum = new int[1];
			// Days 1 to 7 give 1 and days 8 to 14 give 2; day 23 gives 22 / 7 + 1 = 4, and days 29
			// to 31 give 5, which becomes -1 for the last such weekday.
			int nWeekNum = ((tmStartTime.monthDay - 1) / 7 + 1);
			if (5 == nWeekNum) {
				nWeekNum = -1;
			}
			ByDayNum[0] = nWeekNum;
			ByDay[0] = OkbEventRecurrence.timeDay2Day(tmStartTime.weekDay);
			recur.bydayCount = 1;
			recur.bymonthdayCount = 0;
			recur.byday = ByDay;
			recur.bydayNum = ByDayNum;
		} else {
			Log.e(LOG_TAG, "in ParseRepeatRuleStr monthly is " + rrule
					+ " String error");
			return false;
		}
		// monthly
		recur.freq = OkbEventRecurrence.MONTHLY;
		return true;
	}

	/**
	 * Only freq is set, as in the daily case.
	 */
	private void ParseRuleYear(OkbEventRecurrence recur) {
		// yearly
		recur.freq = OkbEventRecurrence.YEARLY;
	}

	/**
	 * convert a short rule string back into a recurrence rule string
	 * 
	 * @param str
	 *            e.g "W1 TU TH #0"
	 * @param tmStartTime
	 *            start time of the event
	 * @param nWeekStart
	 *            the first day of the week
	 * @return the recurrence rule string or null
	 */
	public String ParseRepeatRuleStr(String str, Time tmStartTime,
			int nWeekStart) {
		// matches needs the whole string to be "NR", so only that exact value means no repeat.
		if (null == str || 0 == str.length() || str.matches("NR")) {
			return null;
		}
		// normalize fills weekDay and monthDay, which the week and month parsers read, and it
		// changes the caller's Time object.
		tmStartTime.normalize(true);
		String strReturn = null;

		OkbEventRecurrence recur = new OkbEventRecurrence();
		// An unknown first character leaves recur with only wkst set, and it is still converted to
		// a string.
		char cIndicator = str.charAt(0);
		String[] arrRecSplit = str.split(" ");
		switch (cIndicator) {
		case 'D':
			ParseRuleDaily(recur);
			break;
		case 'W':
			// strReturn is still null here, so a rejected rule returns null.
			if (!ParseRuleWeek(recur, arrRecSplit, tmStartTime, strReturn))
				return strReturn;
			break;
		case 'M':
			if (!ParseRuleMonth(recur, arrRecSplit, tmStartTime, strReturn, str))
				return strReturn;
			break;
		case 'Y':
			ParseRuleYear(recur);
			break;
		default:
			break;
		}
		// The week start is set after the frequency parsing, and recur.toString() builds the
		// returned rule string.
		recur.wkst = nWeekStart;
		strReturn = recur.toString();
		return strReturn;

	}

}
