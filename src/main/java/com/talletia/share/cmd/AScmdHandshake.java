/*
 * Handshake command that exchanges peer identity. The constructor reads the local device identity
 * and saved profile into localNode, and makeCmdData sends those fields under cmdData. On receipt,
 * parseCmdData fills remoteNode from the inner object, stamps it with the sender's IP, and records
 * in application-wide state whether the remote side supports app backup.
 */
package com.talletia.share.cmd;

import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASapplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AScmdHandshake extends AScmd{
	public static final String TAG = "AScmdHandshake";
	
	ASlinkNodeInfo localNode = null;
	ASlinkNodeInfo remoteNode = null;

	/**
	 * super() sets cmdType first; localNode is filled only after that, so it holds the values read
	 * when the command is constructed.
	 */
	public AScmdHandshake(){
		super();
		initLocalNode();
	}
	
	public ASlinkNodeInfo getLocalNode() {
		return localNode;
	}
	
	public ASlinkNodeInfo getRemoteNode() {
		return remoteNode;
	}
	
	public void setRemoteNode(ASlinkNodeInfo remoteNode) {
		this.remoteNode = remoteNode;
	}
	
	public void initCmdType() {
		cmdType = AScmd.ASCMD_HANDSHAKE;
	}

	public String makeCmdData() {
		JSONObject jsonData = new JSONObject();		
		try {
			jsonData.put("nickName", getLocalNode().getNickName());
			jsonData.put("iconIndex", getLocalNode().getIconIndex());
			jsonData.put("imei", getLocalNode().getIMEI());
			jsonData.put("model", getLocalNode().getModel());
			jsonData.put("nodeType", getLocalNode().getNodeType());
			jsonData.put("appVersionCode", getLocalNode().getAppVersionCode());
			jsonData.put("appVersion", getLocalNode().getAppVersion());
			jsonData.put("supportAppBackup", ASapplication.isSupportBackupApp());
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

	public void parseCmdData() {
		JSONObject json = null;

		// A remoteNode already set through setRemoteNode is updated in place instead of being
		// replaced.
		if (remoteNode == null) {
			remoteNode = new ASlinkNodeInfo();
		}
		remoteNode.setIP(getRemoteIP());
		
		// A missing required key makes its getter throw, so fields after it keep their old values
		// while the fields before it are already set.
		try {
			json = new JSONObject(jsonCmdData);

			remoteNode.setNickName(json.getString("nickName"));
			remoteNode.setIconIndex(json.getInt("iconIndex"));
			// imei and appVersion are left out when the sender has none, so they are optional.
			remoteNode.setIMEI(json.optString("imei"));
			remoteNode.setModel(json.getString("model"));
			remoteNode.setAppVersion(json.optString("appVersion"));
			remoteNode.setAppVersionCode(json.getInt("appVersionCode"));
			remoteNode.setNodeType(json.getString("nodeType"));
			// Resetting to false first means a missing or malformed supportAppBackup leaves the
			// remote marked as unsupported rather than keeping a value from an earlier peer.
			ASapplication.setRemoteIsSupportBackupApp(false);
			ASapplication.setRemoteIsSupportBackupApp(json.getBoolean("supportAppBackup"));
		} catch (JSONException e) {
			ASlog.e(TAG, "parseCmdData error. " + e.toString());
			e.printStackTrace();
		}

		ASlog.i(TAG, "parseCmdData success.");
	}
	
	private void initLocalNode() {
		
		if (localNode == null) {
			localNode = new ASlinkNodeInfo();
		}
		localNode.setIMEI(ASlocalInfo.getImei());
		localNode.setModel(ASlocalInfo.getModel());
		localNode.setNickName(ASsharedPre.getNickname());
		localNode.setIconIndex(ASsharedPre.getImageID());
		localNode.setAppVersion(ASlocalInfo.getAppVersion());
		localNode.setAppVersionCode(ASlocalInfo.getAppVersionCode());
		
		localNode.setNodeType("android");
	}
	
}
