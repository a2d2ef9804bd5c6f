/*
 * A serializable record of a head icon index, nick name, description, connect type and SSID, read
 * and written only through plain getters and setters.
 */
package com.talletia.share.platform;

import java.io.Serializable;

public class ASap implements Serializable {
	/**
	 * A fixed ID stops Java serialization from deriving one from the class shape.
	 */
	private static final long serialVersionUID = 1112233654L;

	/**
	 * Defaults to 0 until it is set, while the string fields start as null.
	 */
	private int head_icon_index;

	private String nick_name;
	private String description;
	private String connect_type;
	private String ssid;

	public int getHeadIconIndex() {
		return head_icon_index;
	}

	public void setHeadIconIndex(int headIconIndex) {
		head_icon_index = headIconIndex;
	}

	public String getNickName() {
		return nick_name;
	}

	public void setNickName(String nickName) {
		nick_name = nickName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getConnectType() {
		return connect_type;
	}

	public void setConnectType(String connectType) {
		connect_type = connectType;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
}
