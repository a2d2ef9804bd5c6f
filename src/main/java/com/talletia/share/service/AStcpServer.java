/*
 * Runs a listening TCP server on its own thread. Each accepted connection goes to the subclass
 * through onNewSocket, and the subclass closes them all in closeSockets. The port must be set
 * before startServer, because run returns at once when it is still 0. abort sets stopped and
 * closes the listening socket, which makes a blocked accept throw and ends the loop.
 */
package com.talletia.share.service;

import com.talletia.share.log.ASlog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public abstract class AStcpServer extends Thread {
	private static final String TAG = "AStcpServer";
	/**
	 * Both fields are volatile because abort runs on a caller's thread while run reads them on the
	 * server thread.
	 */
	private volatile ServerSocket server_socket = null;
	private volatile boolean stopped = false;
	private int tcp_listen_port = 0;
	private int tcp_mode = 1;

	public AStcpServer() {
	}

	public void startServer() {
		start();
	}

	/**
	 * Stops the listener first, then lets the subclass close the connections it already accepted.
	 */
	public void stopServer() {
		abort();
		closeSockets();
	}

	public void abort() {
		stopped = true;
		closeSocket();
	}

	/**
	 * Called on the server thread, so any blocking here delays the next accept.
	 */
	public abstract void onNewSocket(Socket socket);

	public abstract void closeSockets();

	public void setTcpListenPort(int port) {
		tcp_listen_port = port;
	} // must set before start thread

	public void setTcpMode(int mode) {
		tcp_mode = mode;
	}

	public void run() {
		ASlog.i(TAG, "run tcp server ");
		if (0 == this.tcp_listen_port) {
			ASlog.e(TAG,
					"[run] tcp port is 0, must be set by setTcpListenPort before startServer!");
			return;
		}
		try {
			server_socket = new ServerSocket(tcp_listen_port);
			// If abort ran before the socket existed, closeSocket found null. This check catches
			// that case, and the finally block closes the new socket.
			if (stopped) {
				return;
			}
			if (0 == tcp_mode) {
				// mode 0 uses a very small receive buffer
				server_socket.setReceiveBufferSize(128);
			}
			// The loop has no normal exit; it ends only when accept or the callback throws.
			for (;;) {
				Socket sock = server_socket.accept();
				SocketAddress client_address = sock.getRemoteSocketAddress();
				ASlog.i(TAG, "[Thread run]: Handling client at "
						+ client_address);
				onNewSocket(sock);
			}
		} catch (IOException e) {
			ASlog.i(TAG, "[Thread run] exception: " + e.toString());
		} catch (IllegalThreadStateException e) {
			ASlog.i(TAG, "[Thread run] exception: " + e.toString());
		} finally {
			closeSocket();
		}
		closeSocket();
	}

	private void closeSocket() {
		try {
			if (server_socket != null)
				server_socket.close();
		} catch (IOException e) {
			ASlog.i(TAG, "[closeSocket] exception: " + e.toString());
		}
	}
}
