/*
 * Base type for commands exchanged between peers: each subclass sets its type code in initCmdType,
 * serializes itself to a JSON envelope in makeCmdData, and reads its fields back in parseCmdData.
 * The two-argument parseCmdData checks the sender address and payload, stores them, and then calls
 * the subclass parser.
 */
package com.talletia.share.cmd;

import com.talletia.share.log.ASlog;

abstract public class AScmd {
	private static final String TAG = "AScmd";

	protected int cmdType = 0;	

	public static final int ASCMD_NULL 	= 0;
	public static final int ASCMD_HANDSHAKE = 1;
	public static final int ASCMD_HEARTBEAT = 2;
	public static final int ASCMD_LEAVE 	= 3;

	public static final int ASCMD_CONNECT_FAIL = 4;
	
	/**
	 * initCmdType runs here, before any subclass field initializers, so overrides must only assign
	 * cmdType and not read subclass fields.
	 */
	public AScmd() { 
		initCmdType();
	}

	public int getCmdType() {
		return cmdType;
	}
	
	abstract public void initCmdType();
	abstract public String makeCmdData();	
	abstract public void parseCmdData();

	public static final int ASCMD_TALK 		= 1000;

	public static final int ASCMD_KICK_PERSON 	= 2000;

	public static final int ASCMD_TS_FILE_REQ  = 100;
	public static final int ASCMD_TS_FILE_RESP = 101; // 100: request, 101, response

	public static final int ASCMD_UPDATE_REQ = 99;
	public static final int ASCMD_UPDATE_USER_INFO = 98;

	String remoteIP = "";
	protected String jsonCmd = "";
	protected String jsonCmdData = ""; 
	
	/**
	 * Subclass parsers read their keys at the top level of jsonCmdData, so callers pass the inner
	 * cmdData object's text, not the whole envelope; an empty address or payload returns without
	 * parsing.
	 */
	public void parseCmdData(String remoteIP, String jsonCmdData) {
		if (jsonCmdData == null || jsonCmdData.equals("")) {
			ASlog.i(TAG, "parseCmdData jsonCmdData==null ");
			return;
		}
		
		if (remoteIP == null || remoteIP.equals("")) {
			ASlog.i(TAG, "parseCmdData remoteIP==null ");
			return;
		}

		this.setRemoteIP(remoteIP);
		this.jsonCmdData = jsonCmdData;
		parseCmdData();
	}
	
	public String getRemoteIP() {
		return remoteIP;
	}

	public void setRemoteIP(String ip) {
		this.remoteIP = ip;
	}
}
