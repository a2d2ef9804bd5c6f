/*
 * Restores notes either from a folder backup or from a single zip archive. setInPath picks the
 * mode: an existing file ending in .zip sets isU960S3 and keeps the path unchanged, and any other
 * path gets the Note subfolder appended. In zip mode compose extracts notes/note.db next to the
 * archive under the helper's database name, points path at that folder, restores, and then deletes
 * the extracted copy. Otherwise it restores straight from the folder.
 */
package com.talletia.backup.composer.notepad;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.util.Log;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.DBBackup;
import com.talletia.backup.format.db.NotepadDBBackup;

import java.io.File;

public class NotepadRestoreComposer extends Composer {

	private static String LOG_TAG = "NotepadRestoreComposer";
	private DBBackup db;
	boolean isU960S3 = false;
	
	public NotepadRestoreComposer(Context context, String path) {
		super(context);
		this.setInPath(path);
		
		this.type = DataType.NOTES;
		// The count is looked up in the backup's XML index by data type, so type must be assigned
		// on the line before.
		totalNum = CommonFunctions.getItemCountFromBackupXml(this.type);
		db = new NotepadDBBackup(this);

	}
	
	/**
	 * The comparison ignores case, so an entry named NOTES/Note.DB also matches.
	 */
	public static boolean isU960S3Note(String relativePath){
		return relativePath.equalsIgnoreCase("notes/note.db");
	}
	
	@Override
	public boolean init() {
		return true;
	}
	
	@Override
	public int compose() {
		Log.d(LOG_TAG, "NotepadRestoreComposer begin");
		
		int status = 0;
		if(isU960S3){
			// Extract the note database from the zip next to it, restore, then delete the extracted copy
			File file = new File(path);
	        String parentPath = file.getParent() + File.separator;
			String noteNewPath = parentPath + db.getDBName();
			
			if(!CommonFunctions.unZipFile(path, "notes/note.db", noteNewPath)){
				status = CommDefine.OKB_TASK_FAIL;
			}else{
				// path now names the archive's folder rather than the archive, so the helper reads
				// the extracted database from there.
				path = parentPath;
				status = db.startRestore(false);
				File deleteNote =new File( noteNewPath);
				// The delete result is only logged, and a failed delete leaves the restore status
				// as it is.
				boolean bDel = deleteNote.delete();
				Logging.i("bDel:" + bDel);
			}
		}else{
			status = db.startRestore(false);
		}

		return status ;

	}
	
	@Override
	public String getFolderDir() {
		return "Note";
	}
	
	@Override
	public void setInPath(String path) {
        File file = new File(path);
		if (file.exists()) {
			if (file.isFile() && path.endsWith(".zip")) {
				isU960S3 = true;
				super.path = path;
				return;
			}
		}
		// This branch handles a missing path, a directory, or a non-zip file; for example,
		// /sdcard/backup becomes /sdcard/backup/Note/.
		super.path = path + "/" + getFolderDir() + "/";
		
	}
	
}
