/*
 * Describes one node as a mutable set of nickname, icon index, model, IMEI, IP, heartbeat flag,
 * node type and app version fields, each with a getter and a setter. Fields start non-null (empty
 * strings, zeros, heartbeat true, node type "android"), but the setters accept null. The copy
 * constructor duplicates every field of another instance.
 */
package com.talletia.share.platform;

public class ASlinkNodeInfo {
	private String nickName = "";
	private int iconIndex = 0;
	private String model = "";
	private String imei = "";
	private String ip = "";
	/**
	 * Starts true, so a freshly built instance reports a heartbeat before any setter runs.
	 */
	private boolean heartbeat = true;
	private String nodeType = "android";

	private int appVersionCode = 0;
	private String appVersion = "";

	public ASlinkNodeInfo() {
	}

	/**
	 * Copies field by field. The strings are shared references, but String is immutable, so a
	 * later setter on either object leaves the other unchanged.
	 */
	public ASlinkNodeInfo(ASlinkNodeInfo src) {
		nickName = src.nickName;
		iconIndex = src.iconIndex;
		model = src.model;
		imei = src.imei;
		ip = src.ip;
		heartbeat = src.heartbeat;
		nodeType = src.nodeType;

		appVersionCode = src.appVersionCode;
		appVersion = src.appVersion;
	}

	public String getIP() {
		return ip;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public String getIMEI() {
		return imei;
	}

	public void setIMEI(String imei) {
		this.imei = imei;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public boolean getHeartbeat() {
		return heartbeat;
	}

	public void setHeartbeat(boolean heartbeat) {
		this.heartbeat = heartbeat;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public int getAppVersionCode() {
		return appVersionCode;
	}

	public void setAppVersionCode(int version) {
		appVersionCode = version;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String version) {
		appVersion = version;
	}

	public int getIconIndex() {
		return iconIndex;
	}

	public void setIconIndex(int iconIndex) {
		this.iconIndex = iconIndex;
	}
}
