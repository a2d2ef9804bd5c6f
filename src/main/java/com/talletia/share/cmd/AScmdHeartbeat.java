/*
 * Payload-free command of type 2 (ASCMD_HEARTBEAT): makeCmdData sends an empty cmdData object, and
 * parsing has nothing to read.
 */
package com.talletia.share.cmd;

import com.talletia.share.log.ASlog;

import org.json.JSONException;
import org.json.JSONObject;

public class AScmdHeartbeat extends AScmd {
	private final static String TAG = "AScmdHeartbeat";

	@Override
	public void initCmdType() {
		cmdType = AScmd.ASCMD_HEARTBEAT;
	}

	@Override
	public String makeCmdData() {
		JSONObject jsonData = new JSONObject();		
		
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

	/**
	 * There are no fields to restore, so the type code alone carries the command.
	 */
	@Override
	public void parseCmdData() {
	}
}
