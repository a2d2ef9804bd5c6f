/*
 * Exports calendar events into a single vCalendar 2.0 file named calendar.vcs in the output
 * folder. The constructor reads the event count and data size from CalendarInterface. compose gets
 * the event ID array, converts each event by index with VCalendar and collects everything in one
 * buffer. The file is written only if every event converted, and progress is reported before each
 * event and before the write.
 */
package com.talletia.backup.composer.calendar;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.os.Build;

import com.talletia.backup.cloudbackup.utils.FileHelper;
import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.vxx.vcs.CalendarInterface;
import com.talletia.backup.format.vxx.vcs.VCalendar;

import java.io.File;
import java.io.IOException;

public class CalendarBackupComposer extends Composer {

    CalendarInterface calender = null;
	public CalendarBackupComposer(Context context, String backupPath) {
		super(context);
		setOutPath(backupPath);
		type = DataType.CALENDAR;
		name = "Calendar";
		calender = new CalendarInterface(context);
		totalNum = calender.getBackupCount();
		size = calender.getBackupDataSize();		
	}

	@Override
	public boolean init() {
		return true;
	}

	@Override
	public int compose() {
		
		// A count below one ends the task as no data before any file is created.
		if(totalNum < 1 ){
			return CommDefine.OKB_TASK_NODATA;
		}
		
		int result = CommDefine.OKB_TASK_SUCCESS;
		StringBuffer calendarBuffer = new StringBuffer("");
		
		// get the count of calendar events
		int size = calender.GetEventsIDArray();
		
		// add calendar title
		calendarBuffer.append("BEGIN:VCALENDAR\r\n");
		// Header lines end in CRLF and carry the device model as the product id.
		calendarBuffer.append("PRODID:" + Build.MODEL + "\r\n");
		calendarBuffer.append("VERSION:2.0\r\n");
		
		// curNum is the shared progress counter, so the reporter sees the index of the event being
		// exported.
		for(curNum = 0; curNum < size; curNum ++) {
			reporter.updateProcessStatus(this);
			if(isCancel()){
				// On cancel the whole output folder is deleted.
				CommonFunctions.deleteDirRecursion(path);
				result = CommDefine.OKB_TASK_CANCEL;
				break;
			}

			String vcsStr = null;
			try {
				vcsStr = VCalendar.export1VcsStr2Dot0(calender, curNum);
			} catch (Exception e) {
				Logging.e(e.getMessage());
			}
			// An exception from the export is logged and treated like a null result: the loop
			// stops with fail, and nothing is written.
			if (vcsStr == null) {
				result = CommDefine.OKB_TASK_FAIL;
				break;
			}
			calendarBuffer.append(vcsStr);
		}
		
		// add the end of file flag
		calendarBuffer.append("END:VCALENDAR\r\n");
		if(result==CommDefine.OKB_TASK_SUCCESS) {
			reporter.updateProcessStatus(this);
			FileHelper fh = new FileHelper(context);
			try {
				File file = fh.creatFile(getPath()+"calendar.vcs");
				fh.writeStrToFile(file, calendarBuffer.toString()	, false);
			} catch (IOException e) {
				Logging.e(e.getMessage());
				result = CommDefine.OKB_TASK_FAIL;
			}
		}
		
		return result;
	}

	@Override
	public String getFolderDir() {		return "Calendar";
	}

}
