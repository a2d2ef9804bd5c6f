package com.talletia.share.util;

import com.talletia.share.log.ASlog;
import com.talletia.share.provide.ASfolderProvider.ASfolderInfo;

import java.io.File;
import java.util.Comparator;

/**
 * Accepts only ASfolderInfo, and a cast throws otherwise. Each comparison calls isDirectory on the
 * file system, so sorting large folders costs disk access.
 */
public class AScomparatorFile implements Comparator<Object>{
	private final static String TAG = "AScomparatorFile";
    private File mCurDir;
    public AScomparatorFile(File currentFile) {
    	ASlog.i(TAG, "AScomparatorFile");
    	this.mCurDir = currentFile;
	}
	@Override
	public int compare(Object obj1, Object obj2) {
		int name1Pos = 0;
		int res = 0;
		ASfolderInfo app0 = null;
		ASfolderInfo app1 = null;
		app0 = (ASfolderInfo)obj1;
		app1 = (ASfolderInfo)obj2;
	// A null name sorts first; two null names compare equal.
	if (app0.displayname == null) {
		name1Pos = (app1.displayname == null) ? 0 : -1;
	} else if (app1.displayname == null) {
		name1Pos = 1;
	} else {
		File f1 = new File(mCurDir,app0.displayname);
		File f2 = new File(mCurDir,app1.displayname);

		// Directories sort before files; names compare within each group
		if (f1.isDirectory() && f2.isDirectory()) {
			// String.compareTo is case-sensitive, so "Z" sorts before "a".
			name1Pos = app0.displayname.compareTo(app1.displayname);
		} else if (f1.isDirectory() && !f2.isDirectory()) {
			name1Pos = -1;
		} else if (!f1.isDirectory() && f2.isDirectory()) {
			name1Pos = 1;
		} else if (!f1.isDirectory() && !f2.isDirectory()) {
			name1Pos = app0.displayname.compareTo(app1.displayname);
		}
	}
		res = name1Pos;

		return res;
	}

}
