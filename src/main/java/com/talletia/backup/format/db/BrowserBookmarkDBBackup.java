/*
 * Backs up browser bookmarks through the browser bookmarks content provider, selecting only rows
 * flagged as bookmarks that have a URL. getConditionkeys checks whether both the backup database
 * table and the live provider expose an account_name column. Only then does getCheckExistKeys add
 * account_name as a match key, so getConditionkeys has to run first. Restore passes values through
 * unchanged and rejects rows without a URL. Size comes from the browser database file on disk.
 */
package com.talletia.backup.format.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.talletia.backup.common.CommDefine;
import com.talletia.backup.composer.Composer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BrowserBookmarkDBBackup extends DBBackup {

	public static final String BrowserBookmarkDBPath = "/data/data/com.android.browser/databases/browser.db";

	public static final String BrowserBookmarkDBPath2 = "/data/data/com.android.browser/databases/browser2.db";

	/**
	 * Set only by getConditionkeys and false until then, so account_name is not a check key until
	 * that method has seen the column on both sides.
	 */
	private boolean isHaveAccountName;
	private boolean isProviderHaveAccountName;
    private Context context;
	public BrowserBookmarkDBBackup(Composer composer) {
		super(composer);
	    this.context = composer.getContext();
		LOG_TAG = "BrowserBookmarkDBBackup";
	}

	@Override
	public Uri getURI() {
		return Uri.parse("content://browser/bookmarks");
	}

	@Override
	public String[] getProjection() {
		return null;
	}

	@Override
	public String getTableName() {
		return "bookmarks";
	}

	@Override
	public String getDBName() {
		return "bookmark.db";
	}

	@Override
	public String getQueryDBSelwhenBackup() {
		return "bookmark = 1" + " AND "
				+ "url" + " is NOT null";
	}

	@Override
	public ContentValues changeContentValues(Context context,
			ContentValues values) {

		return values;
	}

	@Override
	public void getConditionkeys(OkbDBInterface db) {
		Cursor cur = null;
		try {
			cur = db.getDB().query(getTableName(), null, null, null, null,
					null, null);
			if (cur == null) {
				return;
			}

			// isHaveAccountName closes the cursor it is given, which is why the same variable can
			// then be reused for the provider query.
			if (this.isHaveAccountName(cur))
				this.isHaveAccountName = true;

			// Queries the live provider with the backup selection and projection, only to inspect
			// its columns.
			DBProvider dbProviderImpl = new DBProvider(this.context,this.getURI());
			cur = dbProviderImpl.query(getQueryDBSelwhenBackup(), getProjection());
			if (this.isHaveAccountName(cur))
				this.isProviderHaveAccountName = true;
			if (cur == null) {
				return;
			}
			cur.close();
			cur = null;
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage() + "");
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	// checks for an account_name column; always closes the cursor
	private boolean isHaveAccountName(Cursor cur) {
		boolean bRet = false;

		try {
			int iCntColumns = cur.getColumnCount();

			for (int i = 0; i < iCntColumns; ++i) {
				String column_name = cur.getColumnName(i);

				if (column_name.equals("account_name")) {
					bRet = true;
				}
			}
		} catch (Exception ex) {

		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return bRet;
	}

	@Override
	public List<String> getCheckExistKeys() {

		List<String> CheckExistKeys = new ArrayList<String>();
		CheckExistKeys.add("title");
		CheckExistKeys.add("url");

		if (isHaveAccountName && isProviderHaveAccountName) {
			CheckExistKeys.add("account_name");
		}

		// bookmark is a check key unless the CommDefine T40 or T41 flag is set.
		if (!CommDefine.T40 && !CommDefine.T41) {
			CheckExistKeys.add("bookmark");
		}
		return CheckExistKeys;
	}

	@Override
	public String[] getDiffDBVersionKeys() {
		String DiffVerionHasKey[] = { "url",
				"visits",
				"date",
				"bookmark",
				"title",
				"favicon",
				"thumbnail",
				"touch_icon",
				"user_entered" };
		return DiffVerionHasKey;
	}
	
	@Override
	public long getBackupDataSize() {
		long iDataSize = 0;
		long iCount = getItemCount();

		if (iCount > 0) {
			iDataSize = getDataSizeByBookMarkDBPath(BrowserBookmarkDBPath,
					BrowserBookmarkDBPath2);
		}
		return iDataSize;
	}


	// size of the first database file, or of the second if the first is empty or missing
	private long getDataSizeByBookMarkDBPath(String path, String path2) {
		// Returns 0 if either path is null or if a File call throws.
		long iDataSize = 0;
		if (path != null && path2 != null) {
			try {
				File mFile = new File(path);
				iDataSize = mFile.length();
				if (iDataSize == 0) {
					mFile = new File(path2);
					iDataSize = mFile.length();
				}
			} catch (Exception e) {

			}
		}
		return iDataSize;
	}

	@Override
	public int getDBVersionBySDKVersion() {
		int nowVsersion = 0;

		// Returns 1 only for SDK strings "14" and "15"; every other level, older or newer, gives
		// 0.
		if (Build.VERSION.SDK.equals("15") || Build.VERSION.SDK.equals("14")) {
			nowVsersion = 1;
		}
		return nowVsersion;
	}

	@Override
	public boolean deleteRowsByID(Cursor c) {
		
		String ContentIDString;
		// Walks c from its first row and deletes each provider row with the matching _id. c must
		// have an _id column and at least one row, because the loop body runs before any move is
		// checked.
		c.moveToFirst();
		do {
			ContentIDString = c.getString(c
					.getColumnIndex("_id"));

			context.getContentResolver().delete(getURI(),
					"_id" + " = " + ContentIDString, null);

		} while (c.moveToNext());

		return false;
	}

	@Override
	public boolean validRowValues(ContentValues values) {

		// A row is valid only when url is present and is not the empty string.
		return values.get("url") != null
				&& !values.get("url").equals("");
	}

}
