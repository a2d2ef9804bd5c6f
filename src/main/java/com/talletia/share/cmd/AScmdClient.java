/*
 * Sends commands to peers over TCP connections, one per remote address. Callers queue commands
 * with sendCMD, and one background thread started in the constructor takes them in FIFO order. For
 * each command it finds or opens a connection for the command's remote IP, frames the JSON, and
 * sends it, retrying once on a fresh connection. nodeList is shared by that thread, the heartbeat
 * threads and public callers, so every access locks it, and failures go to the observer set with
 * setCMDErrorOb.
 */
package com.talletia.share.cmd;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;
import com.talletia.share.service.AStcpClient;

import java.util.ArrayList;
import java.util.List;

public class AScmdClient {
	private ArrayList<AScmdClientHelper> nodeList = null;
	private ASsendCommandHelper sendCommandHelper = new ASsendCommandHelper();	
	private AScmdClientObserver mob = null;
	
	public void abort() { // stop the thread
		sendCommandHelper.cancel();
	}
	
	public AScmdClient() {
		final String TAG = "AScmdClient";
		
		nodeList = new ArrayList<AScmdClientHelper>();

		ThreadGroup thread_group = sendCommandHelper.getThreadGroup();
		ASlog.i(TAG, "max priority of thread group = " + thread_group.getMaxPriority());
		ASlog.i(TAG, "priority of thread = " + sendCommandHelper.getPriority());

		// 10 is Thread.MAX_PRIORITY, and Java caps it at the thread group's maximum, which is why
		// that maximum is logged above.
		sendCommandHelper.setPriority(10);
		ASlog.i(TAG, "priority of thread = " + sendCommandHelper.getPriority());
		
		sendCommandHelper.start();
	}
	
	public void setCMDErrorOb(AScmdClientObserver ob) {
		mob = ob;
	}
	
	public void onError(int err, String ip) { 
		if (mob != null) {
			mob.onCMDErrorOccur(err, ip);
		}
	}

	/**
	 * Reuses a cached connection for the address. Otherwise it connects outside the lock, so a
	 * slow connect does not block other list users, caches the helper only if the connect
	 * succeeds, and returns null on failure.
	 */
	private AStcpClient findTcpClient(String remoteIP) {
		synchronized (nodeList) {		
			for (AScmdClientHelper n : nodeList) {
				if (n.remoteIP.equals(remoteIP)) {
					return n.tcpClient;
				}
			}		
		}
	
		AScmdClientHelper h = new AScmdClientHelper(remoteIP);
		if(h.tcpClient.connect(remoteIP, ASconstant.TCP_PORT_COMMAND)){
			synchronized (nodeList) {
				nodeList.add(h);
			}		
			return h.tcpClient;
		}
		return null;
	}
	
	public void removeNode(String remoteIP) {
		synchronized (nodeList) {	
			ArrayList<AScmdClientHelper> n_list = nodeList;
		
			for (AScmdClientHelper n : n_list) {
				if (n.remoteIP.equals(remoteIP)) {
					n.tcpClient.disConnect();
					// Breaking right after the removal keeps the for-each loop from advancing over
					// a modified list, which would throw ConcurrentModificationException.
					nodeList.remove(n);
					break;
				}
			}
		}	
	}

	public boolean hadRemoteNode(String remoteIP) {
		synchronized (nodeList) {	
			for (AScmdClientHelper n : nodeList) {
				if (n.remoteIP.equals(remoteIP)) {
					return true;
				}
			}		
		}
		return false;
	}
	
	public void clearNodeList() {
		synchronized (nodeList) {	
			for (AScmdClientHelper n : nodeList) {
				n.tcpClient.disConnect();
			}		
			nodeList.clear();
		}
	}

	/**
	 * Checks the connections while holding the list lock and stops at the first failed heartbeat,
	 * reporting error 100 for that address; later nodes are not checked in that run.
	 */
	class ASHeartbeatHelper extends Thread{
		@Override
		public void run() {
			synchronized (nodeList) {
				for (AScmdClientHelper n : nodeList) {
					if ( !n.tcpClient.heartbeat()) {
						onError(100, n.remoteIP);
						break;
					}
				}
			}
		}
	}

	public void sendHeartbeat() {
		ASHeartbeatHelper sendHelper = new ASHeartbeatHelper();
		sendHelper.start();

	}	

	public void sendCMD(AScmd cmd){
		sendCommandHelper.pushCommand(cmd);
	}

	public class ASsendCommandHelper extends Thread {
		private final static String TAG = "ASsendCommandHelper";

		private List<AScmd> command_list = new ArrayList<AScmd>();
		private AScmd command = null;		
		private volatile boolean is_cancel = false;
		
		public void cancel() {
			is_cancel = true;
		}

		/**
		 * The interrupt wakes the sender thread from its idle one-second sleep, so the new command
		 * goes out without waiting.
		 */
		public void pushCommand(AScmd cmd) {
			synchronized (command_list) {
				command_list.add(cmd);
				interrupt();
			}
		}
	
		public AScmd popCommand() {
			synchronized (command_list) {
				return command_list.isEmpty() ? null : command_list.remove(0);
			}
		}
	
		@Override
		public void run() {
			String command_data = "";

			while (!is_cancel) {
				command = popCommand();	

				if (command == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {					
					String remote_ip = command.getRemoteIP();
					AStcpClient tcp = findTcpClient(remote_ip);


					if (tcp == null) {
						onError(0, remote_ip);
						continue;
					}

					command_data = getCmdData(command);
					// When a send fails, the stale connection is dropped and one reconnect and
					// resend is tried; error 0 is reported if that also fails.
					if (true != tcp.sendData(command_data)) {		
						removeNode(remote_ip);
	
						//try send again
						tcp = findTcpClient(remote_ip);
						if (tcp != null) {
							if (true != tcp.sendData(command_data)) {
								onError(0, remote_ip);
							}	
						} else {
							onError(0, remote_ip);
						}
					}
				}
			}	
		}
	}

	private String getCmdData(AScmd cmd) {
		return "\r\nASCMDSTART\r\n" + cmd.makeCmdData() + "\r\nASCMDEND\r\n";
	}
}
