/*
 * Backs up the notes database through a NotepadDBBackup helper that is handed this composer after
 * the output path and type are set. The constructor records the item count and data size once.
 * compose skips all work when that count is zero; otherwise it runs the backup and recursively
 * deletes the output location on any status other than success.
 */
package com.talletia.backup.composer.notepad;

import com.talletia.backup.common.CommDefine;
import android.content.Context;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.DBBackup;
import com.talletia.backup.format.db.NotepadDBBackup;

import java.io.File;

public class NotepadBackupComposer extends Composer{
	
	private static String LOG_TAG = "NotepadBackupComposer";
	private DBBackup db = null;
	
	public NotepadBackupComposer(Context context, String path) {
		super(context);
		this.setOutPath(path);
		this.type = DataType.NOTES;
		db = new NotepadDBBackup(this); 
		totalNum = db.getItemCount();
		size = db.getBackupDataSize();
		
	}
	
	@Override
	public boolean init() {
		return false;
	}
	
	@Override
	public int compose() {
		// totalNum is fixed at construction, so notes added afterwards do not change this check.
		if(totalNum == 0){
			return CommDefine.OKB_TASK_NODATA;
		}
		
		int status = db.startBackup();
		
		// Any result other than success (cancel included) removes the partial backup
		if(status != CommDefine.OKB_TASK_SUCCESS){
			// path is the output location set through setOutPath, and it is removed only if it
			// exists on disk.
			File file = new File(path);
			if (file.exists()) {
				CommonFunctions.deleteDirRecursion(path);
			}
		}	
		
		return status;
		
	}
	
	@Override
	public String getFolderDir(){
		return "Note";
	}
	
	@Override
	public int getTotalNum(){
		return totalNum;
		
	}
	
	@Override
	public long getSize(){
		return size;
	}
	
}
