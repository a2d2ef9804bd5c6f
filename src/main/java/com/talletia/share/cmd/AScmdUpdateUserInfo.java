/*
 * Announces the sender's nickname and icon index and, on receipt, exposes the peer's values
 * through the getters.
 */
package com.talletia.share.cmd;

import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;

import org.json.JSONException;
import org.json.JSONObject;

public class AScmdUpdateUserInfo extends AScmd
{
	public static final String TAG = "AScmdUpdateUserInfo";
	
	/**
	 * These hold received values only; makeCmdData does not read them.
	 */
	private String nickName = "";
	
	private int nickIconIndex = 0;

	public String getNickName()
	{
		return nickName;
	}

	public int getNickIconIndex()
	{
		return nickIconIndex;
	}

	@Override
	public void initCmdType()
	{
		cmdType = AScmd.ASCMD_UPDATE_USER_INFO;	
	}

	@Override
	public String makeCmdData()
	{
		JSONObject jsonData = new JSONObject();
		
		try
		{
			// Values come from ASsharedPre rather than from this object's fields, so setting
			// nothing here changes what is sent.
			jsonData.put("nickName", ASsharedPre.getNickname());
			jsonData.put("iconIndex", ASsharedPre.getImageID());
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
			// If iconIndex is missing, nickName is already updated while nickIconIndex keeps its
			// old value.
			nickName = json.getString("nickName");
			nickIconIndex = json.getInt("iconIndex");
		}
		catch (JSONException e)
		{
			ASlog.e(TAG, "parseCmdData error. " + e.toString());
			e.printStackTrace();
		}
		
		ASlog.i(TAG, "parseCmdData success.");	
	}
	
}
