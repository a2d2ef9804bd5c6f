/*
 * Carries the reply to a file-transfer request, the request's file fields plus accept and reason,
 * and converts it to and from the cmdType/cmdData JSON envelope.
 */
package com.talletia.share.cmd;

import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASTSFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AScmdTSFileResp extends AScmd
{
	private static final String TAG = "AScmdTSFileResp";
	
	/**
	 * makeCmdData reads this without a null check, so setFileInfo must be called before building a
	 * reply.
	 */
	private ASTSFileInfo fileInfo = null;
	
	@Override
	public void initCmdType()
	{
		cmdType = AScmd.ASCMD_TS_FILE_RESP;

	}
	
	// format the command content
	@Override
	public String makeCmdData()
	{
		JSONObject jsonData = new JSONObject();
		
		try
		{
			// Key names must match those read in parseCmdData, including accept and reason, which
			// the request does not carry.
			jsonData.put("accept", fileInfo.getAccept());
			jsonData.put("id", fileInfo.getId());
			jsonData.put("filename", fileInfo.getFilename());
			jsonData.put("filePath", fileInfo.getFilePath());
			jsonData.put("fileType", fileInfo.getFileType());
			jsonData.put("mimeType", fileInfo.getMimeType());
			jsonData.put("size", fileInfo.getSize());
			jsonData.put("icon", fileInfo.getIcon());
			jsonData.put("md5", fileInfo.getMd5());
			jsonData.put("reason", fileInfo.getReason());
			jsonData.put("function", fileInfo.getFunction());
		}
		catch (JSONException e)
		{
			ASlog.e(TAG, "jsonData put error. " + e.toString());
			e.printStackTrace();
		}
		
		JSONObject jsonCmd = new JSONObject();
		
		try
		{
			jsonCmd.put("cmdType", getCmdType());
			jsonCmd.put("cmdData", jsonData);
		}
		catch (JSONException e)
		{
			ASlog.e(TAG, "jsonCmd put error. " + e.toString());
			e.printStackTrace();
		}
		
		return jsonCmd.toString();
	}

	@Override
	public void parseCmdData()
	{
		try
		{
			JSONObject json = new JSONObject(jsonCmdData);
			if(null == fileInfo)
			{
				fileInfo = new ASTSFileInfo();
			}
			
			fileInfo.setAccept(json.getString("accept"));
			fileInfo.setId(json.getLong("id"));
			fileInfo.setFilename(json.getString("filename"));
			fileInfo.setFilePath(json.getString("filePath"));
			fileInfo.setFileType(json.getString("fileType"));
			fileInfo.setMimeType(json.getInt("mimeType"));
			fileInfo.setSize(json.getLong("size"));
			fileInfo.setMd5(json.getString("md5"));
			fileInfo.setIcon(json.getString("icon"));	
			fileInfo.setReason(json.getInt("reason"));
			fileInfo.setFunction(json.getString("function"));
			ASlog.i(TAG, "parseCmdData success.");
		}
		catch (JSONException e)
		{
			// Unlike the request, a failure leaves fileInfo holding whatever fields were set
			// before the bad key rather than resetting it to null.
			ASlog.e(TAG, "parseCmdData error. " + e.toString());
			e.printStackTrace();
		}
	}

	public ASTSFileInfo getFileInfo()
	{
		return fileInfo;
	}

	public void setFileInfo(ASTSFileInfo fileInfo)
	{
		// Keeps the caller's object itself, so later changes to it appear in the next makeCmdData.
		this.fileInfo = fileInfo;
	}
}
