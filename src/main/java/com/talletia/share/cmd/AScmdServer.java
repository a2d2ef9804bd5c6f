/*
 * Accepts TCP connections on the command port, runs one reader thread per client, and turns each
 * byte stream into command objects for a single registered observer. onNewSocket closes any
 * earlier connection from the same IP, starts an AScmdTcpServerHelper and records it in
 * helperList, which removeNode, clearNodeList and closeSockets share under a lock on that list.
 * Each helper accumulates reads in its own buffer, cuts out text framed by the start and end
 * markers, decodes the JSON by cmdType in parseJsonCMD and hands the result to the observer. When
 * a connection ends, times out or fails without having been cancelled, the helper reports a
 * synthetic leave command instead.
 */
package com.talletia.share.cmd;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;
import com.talletia.share.service.AStcpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AScmdServer extends AStcpServer
{
	private static final String TAG = "AScmdServer";
	
	/**
	 * Called from the helper threads; while it is null, decoded commands are dropped, so register
	 * it before clients connect.
	 */
	private AScmdServerObserver mob = null;
	
	/**
	 * Every access here synchronizes on the list itself.
	 */
	private ArrayList<AScmdTcpServerHelper> helperList = null;
	
	public AScmdServer()
	{
		super();
		
		setTcpListenPort(ASconstant.TCP_PORT_COMMAND);
		setTcpMode(0);

		helperList = new ArrayList<AScmdTcpServerHelper>();
	}
	
	public void setOnCMDparse(AScmdServerObserver ob)
	{
		mob = ob;
	}
	
	public void parse(String remoteIP, byte[] buffer, int size)
	{
		return;
	}

	@Override
	public void onNewSocket(Socket clientSocket)
	{
		// remove old node(host ip is same)
		InetAddress inet_address = clientSocket.getInetAddress();
		// getInetAddress returns null for an unconnected socket, in which case no earlier helper
		// is removed; otherwise a reconnect from the same address replaces the older helper.
		if(null != inet_address)
		{
			String remoteIP = inet_address.getHostAddress();
			removeNode(remoteIP);
		}
		
		AScmdTcpServerHelper helper = new AScmdTcpServerHelper(clientSocket);
		ThreadGroup thread_group = helper.getThreadGroup();
		ASlog.i(TAG, "max priority of thread group = " + thread_group.getMaxPriority());
		ASlog.i(TAG, "priority of thread = " + helper.getPriority());
		// The request is capped at the thread group's maximum priority, which is why the value is
		// logged before and after.
		helper.setPriority(Thread.MAX_PRIORITY);
		ASlog.i(TAG, "priority of thread = " + helper.getPriority());
		helper.start();
		
		synchronized(helperList)
		{
			helperList.add(helper);
		}
	}
	
	// close the socket by remote ip, and remove the node from helper list
	public void removeNode(String remoteIP)
	{
		synchronized(helperList)
		{
			for(AScmdTcpServerHelper helper : helperList)
			{
				// Compares textual host addresses, and only the first matching helper is stopped.
				if(helper.getRemoteIP().equals(remoteIP))
				{								
					// cancel comes before closeSocket so that the reader thread, woken by the
					// closed socket, sees the flag and does not report a leave command.
					helper.cancel();		
					helper.closeSocket();
					// Removing inside the for-each works only because the loop breaks right after;
					// continuing would throw ConcurrentModificationException.
					helperList.remove(helper);
					break;
				}
			}
		}
	}
	
	/**
	 * Stops every helper the same way removeNode does, so no leave commands are reported, then
	 * empties the list.
	 */
	public void clearNodeList()
	{
		synchronized(helperList)
		{
			for(AScmdTcpServerHelper helper : helperList)
			{
				helper.cancel();
				helper.closeSocket();
			}
		
			helperList.clear();
		}
	}
	
	/**
	 * One reader thread per client socket; the reassembly buffer and its size are touched only by
	 * the parse methods that run calls.
	 */
	public class AScmdTcpServerHelper extends Thread	
	{
		private static final String TAG = "AScmdTcpServerHelper";
		
		private Socket clientSocket = null;
		
		private InetAddress clientAddress = null;
		
		private String cmdBuffer = "";
		
		/**
		 * Checked only between reads, so a read blocked on the socket ends only when the socket is
		 * closed or times out.
		 */
		private boolean is_cancle = false;
		
		/**
		 * Bytes received but not yet consumed as complete frames; cmdBufferSize counts the valid
		 * prefix.
		 */
		private byte[] cmdBufferBytes = new byte[2048];
		
		private int cmdBufferSize = 0;
		
		public AScmdTcpServerHelper(Socket client_socket)
		{
			if(null != client_socket)
			{
				clientSocket = client_socket;
				clientAddress = clientSocket.getInetAddress();
				ASlog.i(TAG, "[AScmdTcpServerHelper] constructor success!");
			}	
		}
		
		public String getRemoteIP()
		{
			// Null only when the helper was built with a null socket.
			return null == clientAddress ? null : clientAddress.getHostAddress();
		}
		
		public void cancel()
		{
			is_cancle = true;
		}
		
		@Override
		public void run()
		{
			byte[] buffer = new byte[128];
			
			ASlog.i(TAG, "[Thread Run]");
			// Every path through the body ends in break, so the body runs once; the finally block
			// and the call after the loop both close the socket.
			for(;;)
			{			
				try
				{
					// With a non-zero timeout, a silent client makes read throw
					// SocketTimeoutException, which the catch below treats like a dropped
					// connection.
					clientSocket.setSoTimeout(ASconstant.SOCKET_TIMEOUT);
					InputStream input_stream = clientSocket.getInputStream();
					//read
					for(;;)
					{
						if(is_cancle)
						{
							ASlog.i(TAG, "thread is canceled!");
							ASlog.e(TAG, "remote ip = " + clientAddress.getHostAddress() + " port = " + clientSocket.getPort());
							break;
						}
						
						// Reads at most 128 bytes, so a frame may be split across reads or several
						// frames may share one; the parse call below resolves to the helper's own
						// three-argument method.
						int read_number = input_stream.read(buffer);
						if(-1 != read_number)
						{
							//notify the buffer to the parse function
							parse(clientAddress.getHostAddress(), buffer, read_number);
						}
						else
						{			
							ASlog.i(TAG, "socket read -1! simulate an leave command");
							ASlog.e(TAG, "remote ip = " + clientAddress.getHostAddress() + " port = " + clientSocket.getPort());
							//simulate a leave command
							if(!is_cancle)
							{
								// Reached when the peer closes its side; the observer sees it as
								// if the client had sent a leave command.
								sendLeaveCommand();
							}

							break;
						}
					}
					
					input_stream.close();
					break;
				}
				catch(IOException e)
				{
					// socket exception, simulate a leave command
					ASlog.i(TAG, "[Thread Run] exception: " + e.toString());
					ASlog.e(TAG, "remote ip = " + clientAddress.getHostAddress() + " port = " + clientSocket.getPort());
					// A cancelled helper was closed on purpose by removeNode or clearNodeList, so
					// no leave is reported.
					if(!is_cancle)
					{
						sendLeaveCommand();
					}
					break;
				}
				finally
				{
					closeSocket();
				}
			}
			
			// Closing again is harmless: getInputStream throws on the already closed socket and
			// the exception is only logged.
			closeSocket();
		}
		
		/**
		 * Appends one read to cmdBufferBytes, then extracts and dispatches every complete frame it
		 * holds. Example: with 2000 bytes pending, a 128-byte read gives 2128 > 2048, so the 2000
		 * pending bytes are dropped and only the new 128 are framed.
		 */
		private void parse(String remoteIP, byte[] buffer, int size)
		{
			if(size < 0 || size > cmdBufferBytes.length)
			{
				ASlog.e(TAG, "invalid read size " + size + "  IP = " + remoteIP);
				return;
			}
			if(cmdBufferSize + size > cmdBufferBytes.length)
			{
				ASlog.e(TAG, "command buffer full, discard " + cmdBufferSize + " bytes. IP = " + remoteIP);
				cmdBufferSize = 0;
			}
			// 相当于在cmdBufferBytes的后面追加buffer
			System.arraycopy(buffer, 0, cmdBufferBytes, cmdBufferSize, size);
			cmdBufferSize += size;

		    AScmd cmd = null; 
			while(cmdBufferSize > 0)
			{
				// Decoded with the platform default charset; parse(String) re-encodes the same way
				// to know how many bytes to drop.
				String data = new String(cmdBufferBytes, 0, cmdBufferSize);
				ASlog.i(TAG, "parse content : " + data + "  IP = " + remoteIP);
				String jsonCMD = parse(data); // 解析完一条指令，同时还修改了cmdBufferBytes和cmdBufferSize的两个成员值！
				ASlog.i(TAG, "parse jsonCMD : " + jsonCMD);
				if(null == jsonCMD)
				{
					// No complete frame yet; the remaining bytes wait for the next read.
					break;
				}
				
				cmd = parseJsonCMD(jsonCMD, remoteIP); // 解析成JSON数据，调用函数里面会new一个对象
				if(null == cmd)
				{
					ASlog.i(TAG, "parseJsonCMD return null");
					// A frame that yields no command clears everything pending, including later
					// frames already buffered.
					cmdBufferSize = 0;
					break;
				}
				else
				{
					// commit the command object to the cmd process module
					if(null != mob)
					{
						mob.onCMDparse(cmd);
					}
				}
			}
		}
		
		/**
		 * Returns the payload of the first complete frame, or null, and on success removes all
		 * bytes up to and including the end marker, so bytes before the start marker go too.
		 * Example: start marker at 0 (14 chars), payload "{}", end marker at 16 (12 chars) returns
		 * "{}" and removes 28 bytes.
		 */
		private String parse(String data)
		{
			int start = data.indexOf("\r\nASCMDSTART\r\n");
			// Searching for the end only after the start marker keeps an earlier stray end marker
			// from being paired with it.
			int end = data.indexOf("\r\nASCMDEND\r\n",
					start + "\r\nASCMDSTART\r\n".length());
			String s = null;

			// 没找到
			if ((-1 == start) || (-1 == end)) {
			} else {
				s = data.substring(start + "\r\nASCMDSTART\r\n".length(), end);

				// 从新修正cmdBufferBytes，把已经被满足的“指令”都删掉
				// byte length of the consumed text, which differs from the char index for multi-byte text
				int pareLength = Math.min(cmdBufferSize,
						data.substring(0, end + "\r\nASCMDEND\r\n".length()).getBytes().length);
				cmdBufferSize = cmdBufferSize - pareLength;
				System.arraycopy(cmdBufferBytes,
						pareLength,
						cmdBufferBytes, 0, cmdBufferSize);
			}
			return s;
		}
		
		/**
		 * IOExceptions are logged and swallowed, so this can be called repeatedly and from other
		 * threads such as closeSockets.
		 */
		private void closeSocket()
		{
			try
			{
				if(null != clientSocket)
				{
					InputStream input_stream = clientSocket.getInputStream();
					if(null != input_stream)
					{
						input_stream.close();
					}
					clientSocket.close();
				}
			}
			catch(IOException e)
			{
				ASlog.i(TAG, "[closeSocket] exception: " + e.toString());
			}
		}
		
		/**
		 * Builds a leave command carrying only the peer's IP and delivers it through the same
		 * observer path as received commands.
		 */
		private void sendLeaveCommand()
		{
			ASlog.i(TAG, "[sendLeaveCommand] enter");
			
			AScmdLeave leave_command = new AScmdLeave();
			
			String ip = clientSocket.getInetAddress().getHostAddress();
			ASlog.i(TAG, "[sendLeaveCommand] remote ip = " + ip);
			
			leave_command.setRemoteIP(ip);
			
			if(null != mob)
			{
				mob.onCMDparse(leave_command);
			}
		}
	}
	
	/**
	 * Maps the envelope {"cmdType": n, "cmdData": {...}} to the matching AScmd subclass and passes
	 * it the sender's IP and the cmdData object as a string. An unknown cmdType, or JSON that
	 * cannot be parsed or lacks an integer cmdType, returns null, which makes the caller drop its
	 * buffer.
	 */
	private AScmd parseJsonCMD(String jsonCMD, String remoteIP)
	{
		AScmd cmd = null;
		
		try
		{
			JSONObject json = new JSONObject(jsonCMD);
			int cmdType = json.getInt("cmdType");
			switch(cmdType)
			{
			case AScmd.ASCMD_HANDSHAKE:
				cmd = new AScmdHandshake();
				cmd.parseCmdData(remoteIP, json.getJSONObject("cmdData").toString());
				break;

			case AScmd.ASCMD_HEARTBEAT:
				cmd = new AScmdHeartbeat();
				cmd.parseCmdData(remoteIP, json.getJSONObject("cmdData").toString());
				break;

			case AScmd.ASCMD_LEAVE:
				cmd = new AScmdLeave();
				cmd.parseCmdData(remoteIP, json.getJSONObject("cmdData").toString());
				break;
				
			case AScmd.ASCMD_CONNECT_FAIL:
				cmd = new AScmdConnectFail();
				cmd.parseCmdData(remoteIP, json.getJSONObject("cmdData").toString());
				break;
				
			case AScmd.ASCMD_TS_FILE_REQ:
				cmd = new AScmdTSFileReq();
				cmd.parseCmdData(remoteIP, json.getJSONObject("cmdData").toString());
				break;

			case AScmd.ASCMD_TS_FILE_RESP:
				cmd = new AScmdTSFileResp();
				cmd.parseCmdData(remoteIP, json.getJSONObject("cmdData").toString());
				break;

			case AScmd.ASCMD_TALK:
				cmd = new AScmdTalk();
				cmd.parseCmdData(remoteIP, json.getJSONObject("cmdData").toString());
				break;

			case AScmd.ASCMD_UPDATE_REQ:
				cmd = new AScmdUpdateReq();
				cmd.parseCmdData(remoteIP, json.getJSONObject("cmdData").toString());
				break;
				
			case AScmd.ASCMD_UPDATE_USER_INFO:
				cmd = new AScmdUpdateUserInfo();
				cmd.parseCmdData(remoteIP, json.getJSONObject("cmdData").toString());
				break;
				
			case AScmd.ASCMD_KICK_PERSON:
				cmd = new AScmdKickPerson();
				cmd.parseCmdData(remoteIP, json.getJSONObject("cmdData").toString());
				break;
			}
		}
		catch (JSONException e)
		{
			ASlog.e(TAG, "parseJsonData error. " + e.toString());
			e.printStackTrace();
		}
		
		return cmd;
	}
	
	// release all client sockets
	@Override
	public void closeSockets()
	{
		// Unlike clearNodeList, helpers are neither cancelled nor removed, so their threads may
		// report leave commands as their reads fail.
		synchronized(helperList)
		{
			for (AScmdTcpServerHelper help : helperList) {
				help.closeSocket();
			}
		}
		
	}
}
