/*
 * Carries a file-transfer request as an ASTSFileInfo and converts it to and from the
 * cmdType/cmdData JSON envelope that the command server decodes by type.
 */
package com.talletia.share.cmd;

import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASTSFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AScmdTSFileReq extends AScmd
{
	private static final String TAG = "AScmdTSFileReq";
	
	/**
	 * makeCmdData reads this without a null check, so setFileInfo must be called before building a
	 * request; parseCmdData fills it on receipt.
	 */
	private ASTSFileInfo fileInfo = null;
		
	@Override
	public void initCmdType()
	{
		cmdType = AScmd.ASCMD_TS_FILE_REQ;		
	}
	
	// format the command content
	@Override
	public String makeCmdData()
	{
		// Key names must match those read in parseCmdData; unlike the response, no accept or
		// reason values are sent.
		JSONObject jsonData = new JSONObject();
		
		try
		{
			jsonData.put("id", fileInfo.getId());
			jsonData.put("filename", fileInfo.getFilename());
			jsonData.put("filePath", fileInfo.getFilePath());
			jsonData.put("fileType", fileInfo.getFileType());
			jsonData.put("mimeType", fileInfo.getMimeType());
			jsonData.put("size", fileInfo.getSize());
			jsonData.put("icon", fileInfo.getIcon());
			jsonData.put("md5", fileInfo.getMd5());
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

	// parse the command attach data	
	@Override
	public void parseCmdData()
	{
		try
		{
			JSONObject json = new JSONObject(jsonCmdData);
			
			// An existing object is reused, so a second parse overwrites its fields in place.
			if(null == fileInfo)
			{
				fileInfo = new ASTSFileInfo();
			}
			
			fileInfo.setId(json.getLong("id"));
			fileInfo.setFilename(json.getString("filename"));
			fileInfo.setFilePath(json.getString("filePath"));
			fileInfo.setFileType(json.getString("fileType"));
			fileInfo.setMimeType(json.getInt("mimeType"));
			fileInfo.setSize(json.getLong("size"));
			fileInfo.setMd5(json.getString("md5"));
			fileInfo.setIcon(json.getString("icon"));
			fileInfo.setFunction(json.getString("function"));
		}
		catch (JSONException e)
		{
			ASlog.e(TAG, "parseCmdData error. " + e.toString());
			e.printStackTrace();
			// A missing or mistyped key discards the fields already set, so getFileInfo returns
			// null after a failed parse.
			fileInfo = null;
			return;
		}
		
		ASlog.i(TAG, "parseCmdData success.");
	}

	public ASTSFileInfo getFileInfo()
	{
		return fileInfo;
	}

	public void setFileInfo(ASTSFileInfo fileInfo)
	{
		// Stores a new ASTSFileInfo built from the argument instead of keeping the caller's
		// object.
		this.fileInfo = new ASTSFileInfo(fileInfo);
	}
		
}
