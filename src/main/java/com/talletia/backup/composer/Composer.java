/*
 * Base class for one backup or restore item that handles a single data type. A subclass
 * constructor sets `path` through `setOutPath` or `setInPath`, then sets `type` and usually
 * `totalNum`; after that, `compose` does the work and returns a result code. Progress reaches the
 * optional `reporter` through `onStart`, then `increaseComposed` once per item, then `onEnd`. The
 * cancel flag is shared between threads through synchronized accessors, and `onEnd` reads it to
 * suppress the final report.
 */
package com.talletia.backup.composer;

import android.content.Context;

import com.talletia.backup.cloudbackup.utils.FileHelper;
import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.reporter.IProgressReporter;

import java.io.File;
import java.util.HashMap;

public abstract class Composer {
	//用于获取每个备份或恢复项目中具体的备份恢复内容
	protected Object attached;
	protected Context context;
	
	protected String name;//name of the item
	protected DataType type;//type of the item
	protected int curNum;//item count that has backed up or restored so far
	protected int totalNum;//how many items are in this type of data. E.g. there are 33 messages in current mmstable
	protected long size;
	/**
	 * May stay null; `onStart`, `increaseComposed` and `onEnd` each check for null, so an item
	 * without a reporter simply runs silently.
	 */
	protected IProgressReporter reporter;
	protected boolean isCancel = false;
	protected String path;//backup path or restore path
	
	public Composer(Context context){
		this.context = context;
	}
	
	public abstract boolean init();
	/**
	 * Returns an int result code; the alarm subclasses return `CommDefine` values such as
	 * `OKB_TASK_SUCCESS`, `OKB_TASK_NODATA` or `OKB_TASK_FAIL`.
	 */
	public abstract int compose();
	//默认的备份目录名
	public abstract String getFolderDir();
	/**
	 * Default has no map and returns null, so callers must null-check unless the subclass
	 * overrides it.
	 */
	public HashMap<String, Object> getBackupCountIDsMap(){
		return null;
	}
	
	public Object getAttached() {
		return attached;
	}
	public void setAttached(Object attached) {
		this.attached = attached;
	}
	public Context getContext() {
		return context;
	}
	
	public synchronized void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}
	public synchronized boolean isCancel() {
		return isCancel;
	}
	public String getName() {
		return name;
	}
	public DataType getType() {
		return type;
	}
	public int getCurNum() {
		return curNum;
	}	
	public int getTotalNum() {
		return totalNum;
	}
	public long getSize() {
		return size;
	}
	
	/*
	 * Register a reporter class to update the progress
	 */
	public void setReporter(IProgressReporter reporter){
		this.reporter = reporter;
	}
	
	/**
	 * Calls the subclass's `getFolderDir` while the subclass constructor is still running, so that
	 * method must not depend on subclass fields; "/sdcard/bk" and "/sdcard/bk/" with folder
	 * "Alarm" both give "/sdcard/bk/Alarm/".
	 */
	public void setOutPath(String path) {
		if(path.endsWith(File.separator)) {
			this.path = path + getFolderDir() + File.separator;
		} else {
			this.path = path + File.separator + getFolderDir() + File.separator;
		}
		
		//创建目录
		CommonFunctions.mkSdDir(this.path);
	}
	
	/**
	 * Same path rule as `setOutPath`, but no directory is created because a restore reads an
	 * existing folder.
	 */
	public void setInPath(String path) {		
		if(path.endsWith(File.separator)) {		
			this.path = path + getFolderDir() + File.separator;
		} else {
			this.path = path + File.separator + getFolderDir() + File.separator;
		}
	}
	
	public String getPath() {
		return path;
	}
	
	public void onStart(){
		if(reporter != null){
			reporter.updateStartStauts(this);
		}
	}
	
	public void increaseComposed(){
		// The count is raised before the reporter is called, so the reporter sees the item just
		// finished.
		++curNum;
		
		if(null != reporter) {
			reporter.updateProcessStatus(this);
		}
	}
	public void onEnd(int errorType){
		// Once cancelled, no end status is sent; the reporter gets the type's ordinal rather than
		// the composer itself.
		if(reporter != null && !isCancel){
			reporter.updateEndStatus(this.getType().ordinal(), errorType);
		}
		
	}
	
	/**
	 * Deletes the whole item folder, so `path` must already be set by one of the path setters.
	 */
	public void clearData(){
		FileHelper fh = new FileHelper();
		Logging.d("clearData delte dir:" + path);
		fh.delDir(path);
	}
	
}
