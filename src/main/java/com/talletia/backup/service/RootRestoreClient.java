/*
 * Sends one text command to a local helper service and keeps the integer reply. If
 * tryConnectBinder has succeeded earlier, the command goes through a binder client. Otherwise it
 * goes over a filesystem LocalSocket or, if that fails, a TCP socket to the local host, and the
 * reply is one line parsed as an integer. The chosen transport is held in a static field shared by
 * all instances, so the first successful connection decides the path that later instances use.
 * Each instance opens and closes its sockets within the call that uses them.
 */
package com.talletia.backup.service;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.StrictMode;

import com.talletia.backup.application.jni.AppsBinderClient;
import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class RootRestoreClient {

	public static final String SERVER_SOCKET = "/data/system/6939";

	private Socket ipSocket = null;
	private LocalSocket fileSocket = null;
	private BufferedReader in;
	private PrintWriter out;
	/**
	 * Stays -1 when the command is never sent, for example when the version check fails or no
	 * socket connects.
	 */
	private int iCopyResult = -1;
	private static final int SOCKET_TYPE_NOT_CONNECTED = 0;
	private static final int SOCKET_TYPE_FILE = 1;
	private static final int SOCKET_TYPE_IP = 2;
	private static final int BINDER_TYPE = 3;
	/**
	 * Static, so a transport found once persists across instances; only connectSocket and
	 * tryConnectBinder change it.
	 */
	private static int socketType = SOCKET_TYPE_NOT_CONNECTED;// 连接类型。

	public RootRestoreClient() {

	}

	/**
	 * The whole exchange runs inside the constructor, and getOperateResult reads the outcome
	 * afterwards. The command runs only when CommonFunctions.isAndroid14() returns true.
	 */
	public RootRestoreClient(Context c, String cmd) {
		try {
			/**增加版本判断是否继续进行的逻辑 */
			if(!CommonFunctions.isAndroid14()){
				return;
			}
			
			if(isConnectedBinder()){
				iCopyResult = exeCmd_Binder(cmd);
				return;
			}
			
			connectSocket();
			if (fileSocket != null) {
				out = new PrintWriter(fileSocket.getOutputStream(), true);
			} else if (ipSocket != null) {
				out = new PrintWriter(ipSocket.getOutputStream(), true);
			}
			// out stays null when neither socket connected, which leaves iCopyResult at -1.
			if (out != null) {
				out.println(cmd);
				iCopyResult = getRestoreResult();
				// The reply is read before the writer is closed, because closing the writer also
				// closes the underlying socket stream.
				out.close();
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeSocket();
		}
	}
	
	//连接socket的时候要注意不连接另一种类型的socket。
	//如果某种socket连不上，sleep 500ms后再重试一次。
	private void connectSocket() {
		// There is no retry in this branch: if both connections fail, socketType stays unconnected
		// and the next call probes again.
		if (socketType == SOCKET_TYPE_NOT_CONNECTED) {//如果还不确定是什么连接，进行判断
			if (connectFileSocket()) {
				socketType = SOCKET_TYPE_FILE;
			} else if (connectIPSocket()) {
				socketType = SOCKET_TYPE_IP;
			}
		} else if (socketType == SOCKET_TYPE_FILE) {// 如果确定是服务器端是filesocket，就进行连接
			if (!connectFileSocket()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				connectFileSocket();
			}
		} else if (socketType == SOCKET_TYPE_IP) { // 如果确定是服务器端是ip端口，就进行连接
			if (!connectIPSocket()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				connectIPSocket();
			}

		}
	}
	
	/**
	 * 连接ip type的服务器端
	 * @return
	 */
	private boolean connectIPSocket() {
		try {
			// Connects to port 6939 on the local host address; any failure, including the address
			// lookup, leaves ipSocket null.
			ipSocket = new Socket(InetAddress.getLocalHost().getHostAddress(),
					6939);
		} catch (Exception e) {
			e.printStackTrace();
			ipSocket = null;
		}
		return ipSocket != null;
	}

	/**
	 * 连接FILE type 的服务器端
	 * @return 
	 */
	private boolean connectFileSocket() {
		try {
			fileSocket = new LocalSocket();
			fileSocket.connect(new LocalSocketAddress(SERVER_SOCKET,
					LocalSocketAddress.Namespace.FILESYSTEM));
		} catch (Exception e) {
			e.printStackTrace();
			// The half-opened LocalSocket is closed before it is dropped, so its descriptor is not
			// left open.
			if (fileSocket != null) {
				try {
					fileSocket.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
			}
			fileSocket = null;
		}
		return fileSocket != null;
	}

	private void closeSocket() {
		if (fileSocket != null) {
			try {
				fileSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fileSocket = null;
		}
		if (ipSocket != null) {
			try {
				ipSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			ipSocket = null;
		}
	}

	public int getRestoreResult() throws IOException {
		int result = 0;
		if (fileSocket != null) {
			in = new BufferedReader(new InputStreamReader(
					fileSocket.getInputStream()));
		} else if (ipSocket != null) {
			in = new BufferedReader(new InputStreamReader(
					ipSocket.getInputStream()));
		}
		// Reads exactly one line: end of stream gives 0, and a non-numeric line throws
		// NumberFormatException.
		String string = in.readLine();
		if (string != null) {
			result = Integer.parseInt(string);
		}
		in.close();

		return result;
	}

	/**
	 * Description: 判断是否能连接到服务端socket <br>
	 * 
	 * 
	 * @return
	 */
	public boolean isSocketOpen() {
		// bRet is never set true; the method returns true only from inside the try when a socket
		// reports connected, and the finally block still closes that socket.
		boolean bRet = false;
		// This replaces the thread and VM StrictMode policies for the whole process. The VM policy
		// logs leaked closables and SQLite objects.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
				.penaltyLog().build());
		try {
			connectSocket();
			if (fileSocket != null && fileSocket.isConnected()) {
				return true;
			}

			if (ipSocket != null && ipSocket.isConnected()) {
				return true;
			}
		} catch (Exception e) {
			bRet = false;
			e.printStackTrace();
		} finally {
			closeSocket();
		}
		return bRet;
	}

	public int getOperateResult() {
		return iCopyResult;
	}

	
	/**
	 * 尝试获取binder连接，连接成功则设置标记
	*/
	public boolean tryConnectBinder(){
		boolean bRet = true;
			Logging.d("try Connect RootBinder!");
			AppsBinderClient appClient = new AppsBinderClient();
			// A negative value from connect() means failure and leaves socketType unchanged.
			// Otherwise, later constructors send commands through exeCmd_Binder.
			int ret = appClient.connect();
			if (ret < 0) {
				bRet =false;
			}else{
				Logging.d("Connected binderapp6939!");
				socketType = BINDER_TYPE;
				bRet = true; //连接成功
			}
		return bRet;
	}
	/**
	 * 判断是否已经连接上binder
	 * @return
	 */
	private boolean isConnectedBinder(){
		return (socketType == BINDER_TYPE);
	}
	
	/**
	 * 通过binder执行命令
	 * @param cmd
	 * @return
	 */
	private int exeCmd_Binder(String cmd){
		// A new client is created for each call, and the int returned by send() becomes the
		// constructor's iCopyResult unchanged.
		AppsBinderClient appClient = new AppsBinderClient();
		int ret = appClient.send(cmd);
		Logging.d("binderapp6939:" + cmd + "ret:" +ret);
		return ret;
	}
}
