/*
 * Backs up every SMS message into one UTF-8 sms.vmsg file in the output folder. The constructor
 * builds a MessageSmsInterface and takes its count and size, and init refreshes the column and
 * multi-SIM flags before compose runs. compose opens the file and, for each index from 0 to
 * totalNum-1, reports progress, checks for cancel, turns the message into a VMsg string and
 * appends it, stopping at the first failure. Once the writer is open it is closed on every path,
 * and a close failure turns the result into a fail.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class SmsBackupComposer extends Composer {

	
	public SmsBackupComposer(Context context, String path) {
		super(context);
		this.setOutPath(path);
		this.type = DataType.SMS;
		sms = new MessageSmsInterface(context);
		
		name = "Sms";
		totalNum = sms.getBackupCount();
		size = sms.getBackupDataSize();
		
	}
	

	@Override
	public boolean init() {
		
		CommonFunctions.setSmsIsHasSpecificColumn(context);

		ApplicationConfig.getInstance().setIsMsimMarvell();

		ApplicationConfig.getInstance().setIsMsimQualcomm();

		ApplicationConfig.getInstance().setIsMsimMTK();

		return false;
	}
	
	@Override
	public int compose() {

		int result;
		
		if( 0 == totalNum )
		{
            return CommDefine.OKB_TASK_NODATA;
		}

		result = CommDefine.OKB_TASK_SUCCESS;
		
		String smsVMSGPath = this.getPath() + "sms.vmsg";
		FileHelper fileHelper = new FileHelper(context);
		OutputStreamWriter vmsgStreamWriter = null;
		try {
			File vmsgFile = fileHelper.creatFile(smsVMSGPath); // 创建VMsg备份文件

			vmsgStreamWriter = new OutputStreamWriter(new FileOutputStream(vmsgFile), "utf-8");
			
		} catch (IOException e) {
			Logging.e(e.getMessage());
			result = CommDefine.OKB_TASK_FAIL;
			return result;
		}

		String vmsgStr = null;
		// curNum is the index handed to export1SmsVmsgStr and is reset here, so each compose
		// starts from the first message.
		curNum = 0;
		while (curNum < totalNum) // 循环备份sms条目
		{
			reporter.updateProcessStatus(this); 								
			if (isCancel())							// 备份中止，删除备份过程中建立的文件
			{
				// The output folder is removed while the writer is still open; the writer itself
				// is closed after the loop.
				CommonFunctions.deleteDirRecursion(path);
				
				result = CommDefine.OKB_TASK_CANCEL; 
				break;
			} 
			else 
			{
				vmsgStr = VMsg.export1SmsVmsgStr(this.sms, curNum); // 备份单条sms，并生成vmsg字符串

				if (vmsgStr != null) {
					try {
						vmsgStreamWriter.write(vmsgStr);// 把vmsg字符串写入到文件
					} catch (IOException e1) {
						Logging.e(e1.getMessage());
						result = CommDefine.OKB_TASK_FAIL; // 如果写文件出错，则不能继续备份
						break;
					}
				} else {
					result = CommDefine.OKB_TASK_FAIL; 				// 若备份sms条目出错，则不能继续备份
					break;
				}
				curNum++;
			}
		}

		// On success the loop has left curNum equal to totalNum, so this last report shows the
		// finished count.
		if (result == CommDefine.OKB_TASK_SUCCESS) {
			
			reporter.updateProcessStatus(this);
		}

        if( null != vmsgStreamWriter )
        {
            try
            {
                vmsgStreamWriter.close();
            }
            catch (IOException e)
            {
                // A close failure overrides even a success, because text still buffered in the
                // writer may never have reached the file.
                result = CommDefine.OKB_TASK_FAIL;
                Logging.e(e.getMessage());
            }
        }
		
		return result;
		
	}
	
	@Override
	public String getFolderDir() {
		return "Sms";
    }
	
	/**
	 * Created in the constructor and read by index during compose.
	 */
	MessageSmsInterface sms = null;
	
}
