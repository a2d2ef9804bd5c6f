/*
 * Reads and writes SMS rows through the Android SMS content provider for backing up and restoring
 * messages. On the backup side, getMessageIDArray collects row ids, getMessageSmsIDArrayByIndex
 * walks them, and getSmsAndSendBack loads one row into the public message fields. On the restore
 * side, the caller fills those public fields and calls createSmsItem, which may skip a duplicate
 * found by smsIsExist and otherwise builds the row in the shared static mValues. After each
 * insert, the address is queued in a static list so the affected conversation threads can later be
 * refreshed by inserting and deleting a placeholder message. A one-time probe decides whether that
 * refresh is needed at all, and this static state is shared by every instance in the process.
 */
package com.talletia.backup.format.vxx.vmsg;

import com.talletia.backup.common.CommDefine;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.utils.ApplicationConfig;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

public class MessageSmsInterface {

	static final String LOG_TAG = "MessageSms";
	/**
	 * Filled by getIDArrayFromCursor; only the first iDArrayCounts entries are meaningful.
	 */
	private String messageIDArrays[];
	private Context context;
	/**
	 * Static and reused by every instance: createSmsValue clears and refills it, and insertSms
	 * passes it to insert immediately afterwards.
	 */
	private static ContentValues mValues = null;
	/**
	 * Addresses of restored messages whose threads still need refreshing. The list is
	 * de-duplicated in addAddress2List and emptied by updateThreadsByList.
	 */
	private static List<String> addressListForThreads = new LinkedList<String>();
	/**
	 * Starts true and is set false only by checkThreadsDate. bCheckedUpdateThread ensures that
	 * probe runs at most once per process.
	 */
	private static boolean bNeedUpdateThreadOurself = true;
	private static boolean bCheckedUpdateThread = false;
	
	private int iDArrayCounts;

	public String messageBody, messageDate;

	public int messageLock;

	public int messageType, messageRead;

	public String messagePhoneNumber, messageSubID;
	public boolean bDoubleCard = false;
	public boolean bHasSimId = false;
	public boolean bHasPhoneId = false;
	public boolean bHasSimIndex = false;
	public String messageSubject;
	private List<String> phoneList = null;

	/**
	 * Has second precision only, so a date read from the provider and parsed back loses its
	 * milliseconds; a stored value ending in 123 ms comes back ending in 000.
	 */
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	
	public void setContext(Context cx){
		context = cx;
	}
	
	/**
	 * The card-related flags are read once here and decide which card columns createSmsValue
	 * writes.
	 */
	public MessageSmsInterface(Context cx) {
		context = cx;
		bDoubleCard = ApplicationConfig.getInstance().getIsSmsHasSubId();
		bHasSimId = ApplicationConfig.getInstance().getIsSmsHasSimId();
		bHasSimIndex = ApplicationConfig.getInstance().getIsSmsHasSimIndex();
		bHasPhoneId = ApplicationConfig.getInstance().isSmsHasPhoneId();
	}

	// get the array element by the index,if it is out of the array's size,than
	// return null
	public String getMessageSmsIDArrayByIndex(int index) {
		String sRes;
		if (index < iDArrayCounts && index >= 0) {
			sRes = messageIDArrays[index];
		} else {
			Log.d(LOG_TAG, "index arrange error");
			sRes = null;
		}
		return sRes;
	}

	// get sms counts
	public int getMessageCount(String MessageType) {
		int result = 0;
		Cursor cursor = null;
		String select = "thread_id is not null";
		
		if(phoneList != null) {
			select = select + " AND address IN ( 0," + "'";
			for(int i = 0; i < phoneList.size(); i++) {
				select = select + 
						CommonFunctions.createQuerySelectionByNumString(phoneList.get(i));
				if(phoneList.size() > 1 && i != phoneList.size() -1) {
					select = select.replace(")", ",'");
				}
			}			
		}
		try {
			cursor = context.getContentResolver()
					.query(Uri.parse(MessageType), null,
							select, null, "date desc");

			if (cursor != null) {
				result = cursor.getCount();
			}
		} catch (Exception ex) {
			Log.d(LOG_TAG, "exception:" + ex.getMessage());
		} finally {
			closeCursor(cursor);
		}

		return result;
	}

	/**
	 * Loads the row with this _id into the public message fields. It returns false when there is
	 * no row or a column fails to parse. Fields assigned before the failing column keep their new
	 * values.
	 */
	public boolean getSmsAndSendBack(String MessageType, int id) {
		boolean ret = false;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Uri.parse(MessageType),
					null,
					"_id = " + id, null, "date desc");
			ret = getSmsContentFromCursor(cursor);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage() + "");
		} finally {
			closeCursor(cursor);
		}
		return ret;
	}
	
	/**
	 * Uses the same selection as getMessageCount and returns how many ids were stored. On a null
	 * or empty cursor it clears the array and returns 0.
	 */
	public int getMessageIDArray(String MessageType) {
		String[] projection = new String[] { "_id", "address", "person", "body" }; 
		Cursor cursor = null;
		String select = "thread_id is not null";
		if(phoneList != null) {
			select = select + " AND address IN ( 0," + "'";
			for(int i = 0; i < phoneList.size(); i++) {
				select = select + 
						CommonFunctions.createQuerySelectionByNumString(phoneList.get(i));
				if(phoneList.size() > 1 && i != phoneList.size() -1) {
					select = select.replace(")", ",'");
				}
			}			
		}
		try {
			cursor = context.getContentResolver().query(Uri.parse(MessageType),
					projection, select, null, "date desc");
			if((cursor != null) && (cursor.getCount() != 0)) {
				getIDArrayFromCursor(cursor);
			} else {
				iDArrayCounts = 0;
				messageIDArrays = null;
				return 0;
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage() + "");
		} finally {
			closeCursor(cursor);
		}

		return iDArrayCounts;
	}

	// create sms item in db
	public int createSmsItem() {
		int result;

		try {

			if (ApplicationConfig.getInstance().isIncremental() && 
			   !ApplicationConfig.getInstance().isMobileStorageVersion()
					&& smsIsExist()) {
				return CommDefine.OKB_TASK_SUCCESS;
			}

			result = insertSms();
		} catch (Exception e) {
			e.printStackTrace();
			result = CommDefine.OKB_TASK_FAIL;
		}
		return result;
	}

	// delete all sms conversations from db
	public boolean deleteAllSms(String MessageType) {
		Uri uriSms = Uri.parse(MessageType);
		return deleteAllSmsByUri(uriSms);
	}

	public boolean deleteAllSms() {
		Uri uriSms = Uri.parse("content://sms/");
		return deleteAllSmsByUri(uriSms);
	}

	/**
	 * The array is sized from getCount before iterating. iDArrayCounts is updated only when the
	 * cursor has a first row.
	 */
	private void getIDArrayFromCursor(Cursor cur) {

		int result = 0;
		int count = cur.getCount();
		if (cur.moveToFirst()) {
			messageIDArrays = new String[count];
			int idColumn = 0;
			do {
				idColumn = cur.getColumnIndex("_id");
				messageIDArrays[result] = cur.getString(idColumn);
				result++;
			} while (cur.moveToNext());
			iDArrayCounts = result;
		}
	}

	/**
	 * The public fields must be set first. A messageDate not in DATE_FORMAT throws ParseException.
	 * The converted messageSubID is written back to the field, and the same value goes into every
	 * card column that is enabled.
	 */
	private void createSmsValue() throws ParseException, NullPointerException {
		final SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);

		if (mValues == null) {
			mValues = new ContentValues();
		}
		
		mValues.clear();
		mValues.put("address", messagePhoneNumber);
		mValues.put("type", String.valueOf(messageType));
		mValues.put("read", String.valueOf(messageRead));
		
		messageSubID = CommonFunctions.getSimID(messageSubID,context);
		
		if (bDoubleCard) {
			mValues.put("sub_id", String.valueOf(messageSubID));
		}
		if (bHasSimId) {
			mValues.put("sim_id", String.valueOf(messageSubID));
		}
		if (bHasSimIndex) {
			mValues.put("sim_index", String.valueOf(messageSubID));
			// 设置存到数据库中的时间
			long smsdate = formatter.parse(messageDate).getTime();
			mValues.put("rev_date", String.valueOf(smsdate));
		}
		if (bHasPhoneId) {
			mValues.put("phone_id", String.valueOf(messageSubID));
		}
		mValues.put("body", messageBody);
		// date and service_date both get the parsed millisecond value.
		String dateStr = String.valueOf(formatter.parse(messageDate).getTime());
		mValues.put("date", dateStr);
		mValues.put("service_date", dateStr);
		mValues.put("subject", messageSubject);
		mValues.put("locked", String.valueOf(messageLock));
		mValues.put("seen", "1");
	}

	/**
	 * Maps SQLiteFullException to OKB_TASK_DBFULL. Any other exception, or a null URI from insert,
	 * gives OKB_TASK_FAIL. Only a successful insert queues the address for thread refresh.
	 */
	private int insertSms() {
		int result = CommDefine.OKB_TASK_FAIL;

		try {
			createSmsValue();
			Uri sri = Uri.parse("content://sms/");
			Uri uri = context.getContentResolver().insert(sri, mValues);
			if (uri != null) {
				addAddress2List(messagePhoneNumber);
				result = CommDefine.OKB_TASK_SUCCESS;
			}
		} catch (SQLiteFullException ex) {
			ex.printStackTrace();
			result = CommDefine.OKB_TASK_DBFULL;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Runs on the first successful insert in the process. It inserts a throwaway message with a
	 * known date, lets checkThreadsDate inspect its thread, and deletes the message in the finally
	 * block whether or not the check threw.
	 */
	private void checkNeedUpdateThreads() {
		if (!bCheckedUpdateThread) {
			bCheckedUpdateThread = true;
			
			ContentValues cv;
			cv = new ContentValues();
			cv.put("address", "20101110118764");
			cv.put("read", 1);
			cv.put("type", 1);
			cv.put("body", "b");
			// This exact value is compared against the thread's date in checkThreadsDate.
			Long time = Long.valueOf(System.currentTimeMillis() - 1000);
			cv.put("date", time);

			Uri uri = context.getContentResolver().insert(Uri.parse("content://sms/"), cv);
			if (uri != null) {
				try {
					checkThreadsDate(time, uri);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					System.out.println("SMS: bNeedUpdateThreadOurself: "
							+ bNeedUpdateThreadOurself);						
					context.getContentResolver().delete(uri, null, null);
				}
			} 
		}
	}
	
	/**
	 * Finds the probe row's thread_id, then reads that thread through the threads URI with
	 * simple=true. If the thread's date equals the probe date, the provider keeps thread dates
	 * itself and the manual refresh is switched off. A missing row or an exception leaves the flag
	 * unchanged.
	 */
	private boolean checkThreadsDate(long date, Uri uri){
		Cursor cursor = null;
		Cursor cursor2 = null;
		try {	
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst() || cursor.getCount() < 1) {
				return bNeedUpdateThreadOurself;
			}
			String threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
			Uri threadUri = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
			cursor2 = context.getContentResolver().query(threadUri, null, "_id=" + threadId, null, null);
			if (cursor2 == null || !cursor2.moveToFirst() || cursor2.getCount() < 1) {
				return bNeedUpdateThreadOurself;
			}
			long dateTemp = cursor2.getLong(cursor2
					.getColumnIndex("date"));
			if (dateTemp == date) { // the provider already keeps the thread date up to date
				bNeedUpdateThreadOurself = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeCursor(cursor);
			closeCursor(cursor2);
		}
		
		Logging.d("bNeedUpdateThreadOurself = " + bNeedUpdateThreadOurself);
		return bNeedUpdateThreadOurself;
	}

	/**
	 * Asks the combined mms-sms provider to recompute every thread. It returns true only when the
	 * provider reports a nonzero row count, and false on any exception.
	 */
	public boolean updateThreadBySmsUri() {
		boolean bUpdateSuccess = false;
		try {
			ContentValues values = new ContentValues();
			int resultCount = context.getContentResolver().update(
					Uri.parse("content://mms-sms/updateAllThreads"), values,
					null, null);
			if (resultCount != 0) {
				bUpdateSuccess = true;
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage() + "");
		}
		return bUpdateSuccess;
	}
	
	/**
	 * Inserts and immediately deletes a placeholder message for each queued address, which makes
	 * the provider recompute that address's thread. addAddress2List flushes only once five
	 * addresses are queued, so fewer than five stay pending until this is called directly at the
	 * end of a restore. The list is cleared even if an insert throws midway.
	 */
	public void updateThreadsByList() {
		if (!bNeedUpdateThreadOurself) {
			return;
		}
		if (addressListForThreads.size() < 1) {
			return;
		}
		System.out.println("SMS: updateThreadsByList size: " + addressListForThreads.size());
		try {
			ContentValues cv;
			cv = new ContentValues();
			cv.put("read", 1);
			cv.put("type", 1);
			cv.put("body", "b");
			Long time = Long.valueOf(System.currentTimeMillis());
			cv.put("date", time);
			// One ContentValues is reused for all placeholders, with only the address replaced on
			// each pass.
			for(String address : addressListForThreads) {		
				cv.put("address", address);
				Uri uri = context.getContentResolver().insert(Uri.parse("content://sms/"), cv);
				if (uri != null) {
					context.getContentResolver().delete(uri, null, null);
				} 
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage() + "");
		}
		
		addressListForThreads.clear();
	}
	
	/**
	 * Triggers the one-time probe before queuing. For example, the fifth distinct address makes
	 * the size 5, which is above 4, so the queue is flushed and cleared.
	 */
	private void addAddress2List(String str) {
		checkNeedUpdateThreads();
		
		if(!bNeedUpdateThreadOurself || str == null)
			return;
		
		for(String address : addressListForThreads) {		
			if(address.equals(str)) 
				return;
		}
		addressListForThreads.add(str);
		
		if(addressListForThreads.size() > 4) {
			updateThreadsByList();
		}
	}

	/**
	 * Deletes the whole conversation of each returned row, so a thread with several messages
	 * receives one delete per message. It returns true whenever the query yields a cursor, even an
	 * empty one, and false on a null cursor or an exception.
	 */
	private boolean deleteAllSmsByUri(Uri uriSms) {
		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(uriSms,
					new String[] { "_id", "thread_id" }, null, null, null);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					do {
						// Delete the whole conversation
						long threadId = cursor.getLong(cursor
								.getColumnIndex("thread_id"));

						context.getContentResolver().delete(
								Uri.parse("content://sms/conversations/"
										+ threadId), null, null);
					} while (cursor.moveToNext());
					return true;
				}
				return true;

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				closeCursor(cursor);
			}
		}

		return false;
	}

	public boolean smsIsExist() {
		boolean bResult = false;
		Cursor c = null;
		try {
			String selectStr = getSelectStr();
			final String SMS_URI = "content://sms/";
			c = context.getContentResolver().query(Uri.parse(SMS_URI), null,
					selectStr, null, null);

			if (c != null && c.getCount() > 0) {
				bResult = true;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage() + "");
		} finally {
			closeCursor(c);
		}

		return bResult;
	}

	/**
	 * Builds the duplicate-check selection, matching type, a one-second date window, body, subject
	 * and address. Single quotes are doubled for SQL. If messageDate parses to t, rows dated t
	 * through t+999 ms match, which covers the milliseconds lost by DATE_FORMAT. An empty or null
	 * body or subject matches either NULL or an empty string.
	 */
	private String getSelectStr() {
		final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		String selectStr = "";
		try {
			selectStr += "type ='" + String.valueOf(messageType) + "'";
			selectStr += " AND ";
			selectStr += "date >= "
					+ String.valueOf(format.parse(messageDate).getTime())
					+ " AND date < " + String.valueOf(format.parse(messageDate).getTime() + 1000);
			selectStr += " AND ";
			if (messageBody != null && messageBody.length() > 0) {
				String newStr = messageBody.replace("'", "''");
				selectStr += "body='" + newStr + "'";
			} else {
				selectStr += "(body is null OR body=\"\")";
			}
			selectStr += " AND ";
			if (messageSubject != null && messageSubject.length() > 0) {
				selectStr += "subject='" + messageSubject.replace("'", "''") + "'";
			} else {
				selectStr += "(subject is null OR subject=\"\")";
			}
			selectStr += " AND ";
			selectStr += "address = '"
					+ (messagePhoneNumber == null ? null : messagePhoneNumber.replace("'", "''")) + "'";
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage() + "");
		}

		return selectStr;
	}

	/**
	 * Inserts a minimal row always marked read, with no date, subject or card columns. It returns
	 * the new row id as a string, or null if the insert fails or throws.
	 */
	public String createSmsItemForMms() {
		String result = null;

		try {
			ContentValues values = new ContentValues();

			values.put("address", messagePhoneNumber);
			values.put("type", String.valueOf(messageType));
			values.put("body", messageBody);
			values.put("read", "1");

			Uri uri = context.getContentResolver().insert(
					Uri.parse("content://sms/"), values);
			if (uri != null) {
				result = String.valueOf(ContentUris.parseId(uri));
			}
		} catch (SQLiteFullException e) {
			Log.d(LOG_TAG, e.getMessage() + "");
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage() + "");
		}

		return result;
	}

	/**
	 * Returns the thread_id of the row with this id, or null when no row is found or the query
	 * throws.
	 */
	public String getSmsThreadID(String smsID) {
		Cursor cursor = null;
		try {
			String select = "_id = " + smsID;
			cursor = context.getContentResolver().query(
					Uri.parse("content://sms/"), new String[] { "thread_id" },
					select, null, null);
			return getThreadIdFromCursor(cursor);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage() + "");
		} finally {
			closeCursor(cursor);
		}

		return null;
	}

	private String getThreadIdFromCursor(Cursor cursor) {
		if ((cursor != null) && cursor.moveToFirst()) {
			return cursor.getString(cursor.getColumnIndex("thread_id"));
		}
		return null;
	}

	/**
	 * Returns false when no row has this id. Otherwise it deletes that single message by its row
	 * URI rather than its thread.
	 */
	public Boolean deleteSmsForMms(String id) {
		Cursor cur = null;

		try {
			Uri uriSms = Uri.parse("content://sms/");
			cur = context.getContentResolver().query(uriSms,
					new String[] { "thread_id" }, "_id = " + id, null,
					null);

			if ((cur == null) || !cur.moveToFirst()) {
				return false;
			}

			do {
				context.getContentResolver().delete(
						Uri.parse("content://sms/" + id), null, null);
			} while (cur.moveToNext());
			return true;
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage() + "");
		} finally {
			closeCursor(cur);
		}
		return false;
	}

	/**
	 * The date column's millisecond text is trimmed and reformatted to DATE_FORMAT. read and
	 * locked are parsed as integers, and messageType is not set here.
	 */
	private boolean getSmsContentFromCursor(Cursor cur) {
		boolean result = false;
		if (cur != null && cur.moveToFirst()) {
			try {
				messagePhoneNumber = cur.getString(cur.getColumnIndex("address"));
				messageBody = cur.getString(cur.getColumnIndex("body"));
				messageRead = Integer.parseInt(cur.getString(cur.getColumnIndex("read")));
				messageSubID = CommonFunctions.getCardID(cur, context);
				messageSubject = cur.getString(cur.getColumnIndex("subject"));
				messageLock = Integer.parseInt(cur.getString(cur.getColumnIndex("locked")));
								
				final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				messageDate = sdf.format(new Date(Long.parseLong(cur
						.getString(cur.getColumnIndex("date")).trim())));
				result = true;
			} catch (Exception e) {
				Log.d(LOG_TAG, e.getMessage() + "");
			}
		}
		return result;
	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Estimates 512 KiB of base size when any inbox or sent message exists, plus 2 KiB per
	 * message. For example, 10 messages give 524288 + 20480 = 544768.
	 */
	public long getBackupDataSize() {
		int item = 0 ;
		long size = 0;
		
		item += getMessageCount("content://sms/inbox");
		item += getMessageCount("content://sms/sent");
		Log.d("backup", "getSmsMessageCount " + item);
		if (item > 0) {
			size += 524288;
		}
		// The cast makes the multiplication happen in long arithmetic.
		size += (long) item * 2048;
		return  size;
	}
	
	
	/**
	 * Counts only inbox and sent messages, using the same filter as getBackupDataSize.
	 */
	public int getBackupCount() {
		int item = 0 ;
		
		item += getMessageCount("content://sms/inbox");
		item += getMessageCount("content://sms/sent");
		
		return item;
	}

}
