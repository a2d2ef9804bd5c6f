/*
 * Sends an update request whose cmdData is an empty object; nothing is read back on receipt.
 */
package com.talletia.share.cmd;

import com.talletia.share.log.ASlog;

import org.json.JSONException;
import org.json.JSONObject;

public class AScmdUpdateReq extends AScmd
{
	private static final String TAG = "AScmdUpdateReq";
	
	@Override
	public void initCmdType()
	{
		cmdType = AScmd.ASCMD_UPDATE_REQ;		
	}
	
	// format the command content
	@Override
	public String makeCmdData()
	{
		// The empty cmdData is still written because parseJsonCMD fetches cmdData for every
		// command type.
		JSONObject jsonData = new JSONObject();
		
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
	}
}
