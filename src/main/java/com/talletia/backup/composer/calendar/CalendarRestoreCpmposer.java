/*
 * Imports calendar events from a vCalendar file in the input folder, trying calendar.vcs first and
 * then event_bak.vcal. compose opens the file with the charset found by CommonFunctions.getCharset
 * and passes the reader to importCalendarByVcs. That method scans line by line, remembers the last
 * VERSION line and collects each VEVENT block. It then imports the block with the 2.0 or the 1.0
 * importer. totalNum comes from the VersionInfo3G calendar count, and curNum counts the events
 * handled.
 */
package com.talletia.backup.composer.calendar;

import com.talletia.backup.common.CommDefine;
import android.content.Context;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.vxx.vcs.VCalendar;
import com.talletia.backup.utils.VersionInfo3G;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class CalendarRestoreCpmposer extends Composer{

	public CalendarRestoreCpmposer(Context context, String backupPath) {
		super(context);
		setInPath(backupPath);
		type = DataType.CALENDAR;
		name = "Calendar";
		totalNum = VersionInfo3G.getInstance3G().getCalendarNum();
		curNum =0;
	}

	@Override
	public boolean init() {
		return true;
	}

	@Override
	public int compose() {
		int result = CommDefine.OKB_TASK_FAIL;
		File file = new File(getPath()+"calendar.vcs");
		if(!file.exists()) {
			// fall back to the alternative file name
			file = new File(getPath()+"event_bak.vcal");
			if(!file.exists()) {
				// If neither file name exists, nothing is opened and the task reports no data.
				return CommDefine.OKB_TASK_NODATA;
			}			
		}
		BufferedReader reader = null;
		String enc;
		try {
			// If charset detection or opening fails, fail is returned before any import.
			enc = CommonFunctions.getCharset(file.getAbsolutePath());
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader is = new InputStreamReader(fis ,enc);
			reader = new BufferedReader(is);
		} catch (IOException e) {
			Logging.e(e.getMessage());
			return CommDefine.OKB_TASK_FAIL;
		}
		
		result = importCalendarByVcs(reader);
		try {
						
			// The reader is closed whatever the import returned; a close error is only printed.
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	private int importCalendarByVcs(BufferedReader reader) {
		
		int result = CommDefine.OKB_TASK_SUCCESS;
		// Stays -1 until a VERSION line is read, so an event block before any VERSION line is
		// skipped.
		int VCS_VERSION = -1;
		reporter.updateProcessStatus(this);	
		try{
			
			String line = "";
			line = reader.readLine();			
			
			// Ends on cancel, end of input, or the first event whose import is not a success, so
			// later events are never imported.
			while(!isCancel()&&result==CommDefine.OKB_TASK_SUCCESS&&line!=null) {
				if(line.equals("VERSION:2.0")) {
					VCS_VERSION = 2;
				}else if(line.equals("VERSION:1.0")) {
					VCS_VERSION = 1;
				}else if(VCS_VERSION>0&&line.equals("BEGIN:VEVENT")){
                    List<String> oneVcs = new LinkedList<String>();
                    line = reader.readLine();
					// Collects the lines between BEGIN:VEVENT and END:VEVENT, both excluded. For
					// example, an event with SUMMARY and DTSTART lines gives a two-item list. A
					// block cut off by the end of the file is still imported.
					while(!isCancel()&&line!=null&&!line.equals("END:VEVENT")) {
						oneVcs.add(line);
						line = reader.readLine();
					}
					// Any version other than 2, which here can only be 1, uses the 1.0 importer.
					if(VCS_VERSION ==2) {
						result = VCalendar.import1Calendar2Dot0(oneVcs, context);
					}else{
						result = VCalendar.import1Calendar(oneVcs, context);
					}
					// Counted even when the import failed, so curNum includes the failing event.
					curNum++;
                    reporter.updateProcessStatus(this);
				}
				// After an event this moves past the END:VEVENT line.
				line = reader.readLine();
			}
			
			
		}catch(Exception e){
			Logging.e(e.getMessage());
			result = CommDefine.OKB_TASK_FAIL;
		}
		
		if(isCancel()) {
			// A cancel replaces any other result, including fail from an exception.
			result = CommDefine.OKB_TASK_CANCEL;
		}
		
		
		
		return result;
	}

	@Override
	public String getFolderDir() {
		return "Calendar";
	}

}
