/*
 * Sends a chat text in the JSON envelope and reads it back from the text key of cmdData.
 */
package com.talletia.share.cmd;

import com.talletia.share.log.ASlog;

import org.json.JSONException;
import org.json.JSONObject;

public class AScmdTalk extends AScmd
{
	private static final String TAG = "AScmdTalk";
	
	/**
	 * Starts empty; a failed parse leaves the previous value in place.
	 */
	private String text = "";
	
	@Override
	public void initCmdType()
	{
		cmdType = AScmd.ASCMD_TALK;		
	}
	
	// format the command content
	@Override
	public String makeCmdData()
	{
		JSONObject jsonData = new JSONObject();
		
		try
		{
			// JSONObject.put with a null value removes the key, so a null text would make the
			// receiver's getString fail.
			jsonData.put("text", text);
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
			text = json.getString("text");
		}
		catch (JSONException e)
		{
			ASlog.e(TAG, "parseCmdData error. " + e.toString());
			e.printStackTrace();
		}
		
		ASlog.i(TAG, "parseCmdData success.");
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
