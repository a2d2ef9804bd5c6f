/*
 * Command carrying a single integer reason for a failed connection, sent as
 * {"cmdType":4,"cmdData":{"reason":n}} and read back from the inner object.
 */
package com.talletia.share.cmd;

import com.talletia.share.log.ASlog;

import org.json.JSONException;
import org.json.JSONObject;

public class AScmdConnectFail extends AScmd {
	private final static String TAG = "AScmdConnectFail";
	
	/**
	 * Defaults to 1 when no reason is set; if parsing fails, the previous value stays.
	 */
	private int fail_reason = 1;
	
	@Override
	public void initCmdType() {
		cmdType = AScmd.ASCMD_CONNECT_FAIL;
	}

	/**
	 * Builds the inner object first, then nests it under cmdData beside the type code; a failed
	 * put is logged and the partly built object is still returned.
	 */
	@Override
	public String makeCmdData() {
		JSONObject jsonData = new JSONObject();		
		try {
			jsonData.put("reason", fail_reason);		
		} catch (JSONException e) {
			ASlog.e(TAG, "jsonData put error. " + e.toString());
			e.printStackTrace();
		}
		
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("cmdType", getCmdType());
			jsonCmd.put("cmdData", jsonData);
		} catch (JSONException e) {
			ASlog.e(TAG, "jsonCmd put error. " + e.toString());
			e.printStackTrace();
		}

		return jsonCmd.toString();		
	}

	@Override
	public void parseCmdData() {
		JSONObject json = null;

		try {
			json = new JSONObject(jsonCmdData);
			
			fail_reason = json.getInt("reason");
		} catch (JSONException e) {
			ASlog.e(TAG, "parseCmdData error. " + e.toString());
			e.printStackTrace();
		}

		ASlog.i(TAG, "parseCmdData success.");
	}
	
	public void setConnectionFailReason(int reason) {
		fail_reason = reason;
	}
	
	public int getConnectionFailReason() {
		return fail_reason;
	}
}
