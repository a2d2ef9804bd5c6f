/*
 * Wraps one outgoing TCP connection. connect opens the socket and a buffered output stream,
 * sendData and heartbeat write on it, and disConnect or abort close it. The send methods and
 * heartbeat first check that socket and os are non-null, so calls made before a successful connect
 * return false or do nothing. The high-priority flag is fixed in the constructor and only changes
 * the socket options that connect applies.
 */
package com.talletia.share.service;

import com.talletia.share.log.ASlog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class AStcpClient {
	public static final String TAG = "AStcpClient";
	/**
	 * Each connect call replaces these fields. disConnect leaves them set, so a later send passes
	 * the null check and fails with an IOException instead.
	 */
	private Socket socket = null;
	private SocketAddress remote_addr = null;
	private BufferedOutputStream os = null;
	private boolean high_priority = false;

	public AStcpClient(boolean is_high_priority) {
		high_priority = is_high_priority;
	}

	public AStcpClient() {
		high_priority = false;
	}

	public boolean connect(String ip, int port) {
		boolean connect_ret = true;
		ASlog.i(TAG, "connect called. remote ip=" + ip + " port=" + port);
		remote_addr = new InetSocketAddress(ip, port);
		socket = new Socket();
		try {
			// The 5000 ms timeout ends in a SocketTimeoutException, which is an IOException, so a
			// slow host makes connect return false.
			socket.connect(remote_addr, 5000);
			os = new BufferedOutputStream(socket.getOutputStream());
			// These options are applied after the connection exists. TCP_NODELAY turns off Nagle's
			// algorithm, so small writes go out without waiting to be merged.
			if (high_priority) {
				socket.setTrafficClass(20);
				if (!socket.getTcpNoDelay()) {
					socket.setTcpNoDelay(true);
				}
			}
		} catch (IllegalArgumentException e) {
			ASlog.e(TAG, "connect fail. " + e.toString());
			e.printStackTrace();
			connect_ret = false;
		} catch (IOException e) {
			ASlog.e(TAG, "connect fail. " + e.toString());
			e.printStackTrace();
			connect_ret = false;
		} catch (Exception e) {
			ASlog.e(TAG, "connect fail. " + e.toString());
			e.printStackTrace();
			connect_ret = false;
		}
		if (connect_ret) {
			ASlog.i(TAG, "connect succ");
		}
		return connect_ret;
	}

	public boolean heartbeat() {
		boolean heart_beat_ret = false;
		// A true result only means the urgent byte was handed to the stack without an exception;
		// the peer does not acknowledge it.
		if (socket == null || os == null) {
			heart_beat_ret = false;
		} else {
			try {
				// send one byte of data out of band
				socket.sendUrgentData(0xFF);
				heart_beat_ret = true;
			} catch (IOException e) {
				heart_beat_ret = false;
				ASlog.e(TAG, "heartbeat IOException: " + e.toString());
			}
		}
		return heart_beat_ret;
	}

	public void disConnect() {
		try {
			if (os != null) {
				// Closing a socket's output stream also closes the socket, so the second close
				// below is a no-op when this one succeeds.
				os.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			ASlog.e(TAG, "disConnect fail : " + e.toString());
		}
		ASlog.i(TAG, "disConnect success");
	}

	public void abort() {
		ASlog.i(TAG, "abort start and call disConnect");
		disConnect();
		ASlog.i(TAG, "abort success");
	}

	public boolean sendData(String message) {
		boolean send_data_ret = false;
		if (socket == null || os == null) {
			send_data_ret = false;
			ASlog.i(TAG, "sendData error, socket or os ==null. return");
		} else {
			try {
				// getBytes encodes with the platform default charset. Locking os keeps the bytes
				// of concurrent messages from interleaving inside one write.
				synchronized (os) {
					os.write(message.getBytes());
				}
			} catch (IOException e) {
				ASlog.e(TAG, "sendData error : " + e.toString());
				e.printStackTrace();
				// If the write fails, the method returns false at once and never tries to flush.
				return send_data_ret;
			}
			try {
				synchronized (os) {
					os.flush();
					send_data_ret = true;
				}
			} catch (IOException e) {
				ASlog.e(TAG, "sendData flush error : " + e.toString());
				e.printStackTrace();
			}
		}
		return send_data_ret;
	}

	/**
	 * Unlike the String variant, this holds the lock across both write and flush and rethrows
	 * failures. With no connection it only logs and returns without throwing.
	 */
	public void sendData(byte[] buffer, int offset, int length) throws IOException {
		if (socket == null || os == null) {
			ASlog.i(TAG, "sendData error, socket or os ==null. return");
		} else {
			try {
				synchronized (os) {
					os.write(buffer, offset, length);
					os.flush();
				}
			} catch (IOException e) {
				ASlog.e(TAG, "sendData fail : " + e.toString());
				e.printStackTrace();
				throw e;
			}
		}
	}
}
