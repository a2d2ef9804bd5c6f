/*
 * Restores SMS messages from VMsg text files in the Sms folder. compose prefers sms.vmsg; without
 * it, it reads smsinbox_bak.vmsg and then smssend_bak.vmsg, or smssend_bak.vmsg alone.
 * importSmsByVmsg parses each file, gathering the lines between BEGIN:VMSG and END:VMSG and
 * importing one message per block. Conversation threads are then updated through
 * MessageSmsInterface whatever the import result was.
 */
package com.talletia.backup.composer.sms;

import com.talletia.backup.common.CommDefine;
import android.content.Context;

import com.talletia.backup.cloudbackup.utils.FileHelper;
import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.vxx.vmsg.MessageSmsInterface;
import com.talletia.backup.format.vxx.vmsg.VMsg;
import com.talletia.backup.utils.ApplicationConfig;
import com.talletia.backup.utils.VersionInfo3G;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class SmsRestoreComposer extends Composer {

	public SmsRestoreComposer(Context context, String path) {
		super(context);
		this.setInPath(path);
		this.type = DataType.SMS;
		name = "Sms";
		// 估算恢复的短信个数
		totalNum = VersionInfo3G.getInstance3G().getSmsCount();
		curNum = 0;
		
	}

	@Override
	public boolean init() {
		CommonFunctions.setSmsIsHasSpecificColumn(context);

		ApplicationConfig.getInstance().setIsMsimMarvell();

		ApplicationConfig.getInstance().setIsMsimQualcomm();

		ApplicationConfig.getInstance().setIsMsimMTK();

		context.getPackageName();

		return true;

	}

	@Override
	public int compose() {
		BufferedReader readerInbox = FileHelper
				.getFileReader(getPath() + "sms.vmsg");
		BufferedReader readerSend = null;
		
		// For example, when only smssend_bak.vmsg exists, readerInbox falls through to it and
		// readerSend stays null, so that file is read only once.
		if (readerInbox == null) {
			readerInbox = FileHelper.getFileReader(getPath()
					+ "smsinbox_bak.vmsg");
			
			if (readerInbox == null) {

				readerInbox = FileHelper.getFileReader(getPath()
						+ "smssend_bak.vmsg");
			} else {
				readerSend = FileHelper.getFileReader(getPath()
						+ "smssend_bak.vmsg");
			}
		}

		if (readerInbox == null) {
			// 不存在短信备份文件
			return CommDefine.OKB_TASK_NODATA;
		}

		int result = CommDefine.OKB_TASK_FAIL;

		curNum = 0;
		
		if (readerInbox != null) {
			result = importSmsByVmsg(readerInbox);
			this.closeReader(readerInbox);
		}
		if (readerSend != null) {
			// The second file is imported only if the first one imported fully, but it is closed
			// in either case.
			if (result == CommDefine.OKB_TASK_SUCCESS)
				
				result = importSmsByVmsg(readerSend);
			
			this.closeReader(readerSend);
		}

		// The thread update runs even after a failure or cancel, so messages imported before the
		// stop are still covered.
		MessageSmsInterface sms = new MessageSmsInterface(this.context);
		sms.updateThreadsByList();

		if (result == CommDefine.OKB_TASK_SUCCESS) {
			reporter.updateProcessStatus(this);
			
		}

		return result;
	}

	private void closeReader(BufferedReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				Logging.e(e.getMessage());
			}
		}
	}

	/**
	 * 从备份文件中导入短信
	 * 
	 * @param readerVMsg
	 * @return 导入成功，返回8193；取消，返回8195；读取出错，返回8194；
	 *         否则返回VMsg.import1Sms的结果
	 */
	private int importSmsByVmsg(BufferedReader readerVMsg) {
		String line;
		int result = CommDefine.OKB_TASK_SUCCESS;

		try {
			line = readerVMsg.readLine();
			// Lines outside a BEGIN:VMSG block are skipped, and the loop ends at end of file or as
			// soon as an import returns anything other than success.
			while (line != null && result == CommDefine.OKB_TASK_SUCCESS) {
				if(isCancel()){
					return CommDefine.OKB_TASK_CANCEL ;
				}
				
				if ("BEGIN:VMSG".equals(line)) {
					
					reporter.updateProcessStatus(this);
					
					List<String> vmsgStrList = new LinkedList<String>();
					line = readerVMsg.readLine();
					// A block cut short by end of file is still imported with the lines read so
					// far, and the next read then ends the outer loop.
					while (line != null && !"END:VMSG".equals(line)) {
						if(isCancel()){
							return CommDefine.OKB_TASK_CANCEL ;
						}
						vmsgStrList.add(line);
						line = readerVMsg.readLine();
					}  

					if (result != CommDefine.OKB_TASK_SUCCESS) {
						return result;
					}

					result = VMsg.import1Sms(vmsgStrList, context);
					// curNum counts attempted blocks, so it rises even when import1Sms fails.
					curNum++;
				}
				line = readerVMsg.readLine();
			}
		} catch (Exception e) {
			Logging.e(e.getMessage());
			result = CommDefine.OKB_TASK_FAIL;
		}

		return result;
	}

	@Override
	public String getFolderDir() {
		return "Sms";
	}

	String defaultSmsApp = null;

}
