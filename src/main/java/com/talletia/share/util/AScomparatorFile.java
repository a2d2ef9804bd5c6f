/*
 * Sorts ASfolderInfo entries for one directory: each display name is resolved against mCurDir to
 * test whether it is a directory on disk, directories go before files, and names within each group
 * use case-sensitive String.compareTo. Both arguments must be ASfolderInfo or the casts throw.
 */
package com.talletia.share.util;

import com.talletia.share.log.ASlog;
import com.talletia.share.provide.ASfolderProvider.ASfolderInfo;

import java.io.File;
import java.util.Comparator;

public class AScomparatorFile implements Comparator<Object>{
	private final static String TAG = "AScomparatorFile";
    /**
     * Base for resolving names; a name with no matching directory there counts as a file.
     */
    private File mCurDir;
    public AScomparatorFile(File currentFile) {
    	ASlog.i(TAG, "AScomparatorFile");
    	this.mCurDir = currentFile;
	}
	@Override
	public int compare(Object obj1, Object obj2) {
		int result = 0;
		ASfolderInfo info1 = (ASfolderInfo)obj1;
		ASfolderInfo info2 = (ASfolderInfo)obj2;
	// A null name sorts first; two null names compare equal.
	if (info1.displayname == null) {
		result = (info2.displayname == null) ? 0 : -1;
	} else if (info2.displayname == null) {
		result = 1;
	} else {
		File f1 = new File(mCurDir,info1.displayname);
		File f2 = new File(mCurDir,info2.displayname);

		// Directories sort before files; names compare within each group
		if (f1.isDirectory() && f2.isDirectory()) {
			result = info1.displayname.compareTo(info2.displayname);
		} else if (f1.isDirectory() && !f2.isDirectory()) {
			result = -1;
		} else if (!f1.isDirectory() && f2.isDirectory()) {
			result = 1;
		} else if (!f1.isDirectory() && !f2.isDirectory()) {
			result = info1.displayname.compareTo(info2.displayname);
		}
	}

		return result;
	}

}
