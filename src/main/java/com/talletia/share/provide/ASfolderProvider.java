/*
 * Lists one directory for a file browser and records what it found in public flags. getFileList
 * refills mFolderInfoList for the given path and skips hidden entries and empty files via
 * isNot0KBf. It applies extra rules to entries whose parent folder is named mnt, then sorts the
 * list with an AScomparatorFile built from the current directory. Callers read the flags and list
 * after getFileList returns, since each call overwrites them.
 */
package com.talletia.share.provide;

import android.text.format.DateFormat;

import com.talletia.share.log.ASlog;
import com.talletia.share.util.AScomparatorFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ASfolderProvider {
	
	private static final String TAG = "ASfolderProvider";
	
	/**
	 * The same list object is cleared and refilled on each call, so a reference kept from an
	 * earlier call sees the new contents.
	 */
	public List<ASfolderInfo> mFolderInfoList = null;
	public String mCurrentPath;
	public File mCurDir;
	/**
	 * Set only on the non-root path: true when any entry outside the mnt rule is a directory.
	 */
	public boolean isFolder;
	/**
	 * True when listFiles returned null, as it does for a path that is not a readable directory.
	 */
	public boolean isNulfileList;
	/**
	 * True when a non-root directory listed zero entries; like isFolder, it keeps its previous
	 * value on the root and null-listing paths.
	 */
	public boolean isZerofileListlength;
	public boolean isRootDir;
	
	/**
	 * Get file list from directory
	 * @return file list
	 */
	public List<ASfolderInfo> getFileList(String dir){
		ASlog.i(TAG, "getFileList");
		if(mFolderInfoList == null){			
			mFolderInfoList = new ArrayList<ASfolderInfo>();
		}else{
			mFolderInfoList.clear();
		}
		
		mCurDir = new File(dir);
		// Root is detected only when the absolute path is exactly "/".
		if(mCurDir.getAbsolutePath().equals("/")){
			isRootDir = true;
		}else{
			isRootDir = false;
		}
		
		File[] fileList = mCurDir.listFiles();
		if(fileList != null){
			isNulfileList = false;
			// Root entries get a date and name but no displayname, which stays null.
			if(isRootDir){
				ASlog.i(TAG, "isRootDir:" + isRootDir);
				for(int i=0; i<fileList.length; i++){
					if(fileList[i].isHidden()) continue;
					if(!isNot0KBf(fileList[i])) continue;
					ASfolderInfo mASfolderInfo = new ASfolderInfo();
                    mASfolderInfo.date = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(fileList[i].lastModified())).toString();
                    mASfolderInfo.name = fileList[i].getName();
                    mFolderInfoList.add(mASfolderInfo);
				}
			}else{
				isZerofileListlength = false;
				if(fileList.length == 0){
					isZerofileListlength = true;
				}
				isFolder = false;
			    // i runs from 1 to length and every read uses index i - 1, so each entry is
			    // visited once.
			    for(int i=1; i < fileList.length + 1; i++){
			    	if(fileList[i - 1].isHidden()) continue;
                    if(!isNot0KBf(fileList[i - 1])) continue;
                    // The parent test matches any folder named mnt, and entries admitted here
                    // never set isFolder.
                    if (fileList[i - 1].getParentFile().getName().equals("mnt")) {
                        // Under /mnt only non-empty sdcard entries are listed
                        if (!fileList[i - 1].getName().contains("sdcard")) continue;

                        // A directory is dropped when its own listFiles is null or empty; a
                        // non-empty file passes without that check.
                        if(fileList[i - 1].isDirectory()) {
                            File[] currentFileList = fileList[i - 1].listFiles();
                            if (null == currentFileList || 0 == currentFileList.length) continue;
                        }
                        ASfolderInfo mASfolderInfo = new ASfolderInfo();
                        mASfolderInfo.date = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(fileList[i - 1].lastModified())).toString();
                        String name = fileList[i - 1].getName();
                        mASfolderInfo.name = name;
                        mASfolderInfo.displayname = name;
                        mFolderInfoList.add(mASfolderInfo);
                    } else {
                        ASfolderInfo mASfolderInfo = new ASfolderInfo();
                        mASfolderInfo.date = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(fileList[i - 1].lastModified())).toString();
                        mASfolderInfo.name = fileList[i - 1].getName();	
                        mASfolderInfo.displayname = fileList[i - 1].getName();		                    
                        mFolderInfoList.add(mASfolderInfo);
                        if(fileList[i - 1].isDirectory()){
                            isFolder = true;
                        }
                    }
			    }
			}
		}else{
			isNulfileList = true;
		}
		// Sorting runs on every path, including the empty list left by a null listing.
		AScomparatorFile comparator = new AScomparatorFile(mCurDir);
		Collections.sort(mFolderInfoList,comparator);
		return mFolderInfoList;
	}
	
	private boolean isNot0KBf(File file){
		// Directories always pass, and a regular file passes only if its length is nonzero.
		// Anything that is neither, such as a path that vanished, passes too.
		if(file.isDirectory())return true;
		else if(file.isFile() && file.length() == 0l)
		return false;
		else return true;
	}
	
	/**
	 * Holds one listed entry: its name, its last-modified time as yyyy-MM-dd kk:mm:ss text, and a
	 * displayname.
	 */
	public class ASfolderInfo{
		public String name;
		public String date;
		public String displayname;
	}
}
