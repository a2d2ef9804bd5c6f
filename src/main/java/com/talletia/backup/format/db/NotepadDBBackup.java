/*
 * Describes the notepad app's notes content provider to the shared DBBackup machinery: a fixed
 * provider URI, a backup table named notes stored in note.db, and title and note as the columns
 * returned by getCheckExistKeys. isSupport probes the provider by running a query against it.
 * getBackupDataSize reports the size of the notepad's own database file once getItemCount finds
 * any items. Most other overrides return null, zero or the input unchanged.
 */
package com.talletia.backup.format.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talletia.backup.composer.Composer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NotepadDBBackup extends DBBackup {
	private static final String NotesDB = "note.db";
	private static final String NotesTable = "notes";
	public static final String NotesDBPath = "/data/data/talletia.com.cn.notepad/databases/note_pad.db";
	private static final String NotesURI = "content://talletia.com.cn.provider.NotePad/notes";
	private String realNotesURI = null;
	
	public NotepadDBBackup(Composer composer ) {
		super(composer);
		LOG_TAG = "NotepadDBBackup";
	}

	public static boolean isSupport(Context cx) {
		// supported only when the notepad provider answers on the expected uri
		String notePadUri = checkNotePadApp(cx);
		if (notePadUri != null && notePadUri.equals(NotesURI)) {
			return true;
		} else
			return false;
	}

	private static String checkNotePadApp(Context cx) {
		String notePadUri = checkUri(NotesURI, cx);
		if (notePadUri != null) {
			return notePadUri;
		}
		return null;
	}

	/**
	 * Runs an unfiltered query on the URI and treats any non-null cursor as proof that the
	 * provider exists, closing it at once; a null cursor or any thrown exception yields null.
	 */
	private static String checkUri(String uri, Context cx) {
		Cursor checkCursor = null;
		try {
			checkCursor = cx.getContentResolver().query(Uri.parse(uri), null,
					null, null, null);
			if (checkCursor != null) {
				checkCursor.close();
				return uri;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Uri getURI() {
		return Uri.parse(NotesURI);
	}

	@Override
	public String getTableName() {
		return NotesTable;
	}

	@Override
	public String getDBName() {
		return NotesDB;
	}

	@Override
	public String getQueryDBSelwhenBackup() {
		return null;
	}

	@Override
	public void getConditionkeys(OkbDBInterface mOkbDBInterface) {
	
	}

	@Override
	public ContentValues changeContentValues(Context mcontext,
			ContentValues mContentValues) {
		return mContentValues;
	}

	@Override
	public List<String> getCheckExistKeys() {
		List<String> CheckExistKeys = new ArrayList<String>();

		String title = "title";
		String note = "note";
		CheckExistKeys.add(title);
		CheckExistKeys.add(note);

		return CheckExistKeys;
	}

	@Override
	public String[] getDiffDBVersionKeys() {
		return null;
	}

	@Override
	public String[] getProjection() {
		return null;
	}

	@Override
	public int getDBVersionBySDKVersion() {
		return 0;
	}
	
	/**
	 * Reads the file at NotesDBPath only when getItemCount reports at least one item, so an empty
	 * notepad reports 0; File.length also gives 0 when the file is missing.
	 */
	@Override
	public long getBackupDataSize(){
		long DataSize = 0;
		long uNumber = getItemCount();
		if (uNumber > 0 && NotesDBPath != null) {
			File NotesFile = new File(NotesDBPath);
			DataSize =  NotesFile.length();
		}
		return DataSize;
	}
}
