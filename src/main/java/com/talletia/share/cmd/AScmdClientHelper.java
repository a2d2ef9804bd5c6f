/*
 * Pairs a remote address with the TCP client that the command client caches for it.
 */
package com.talletia.share.cmd;

import com.talletia.share.service.AStcpClient;

class AScmdClientHelper {
	public String remoteIP = "";//远端IP
	public AStcpClient tcpClient = null;//TCP客户端

	public AScmdClientHelper(String remoteIP) {	
		this.remoteIP = remoteIP;
		tcpClient = new AStcpClient(true);
	}
}
