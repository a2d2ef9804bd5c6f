/*
 * Receives files and folder trees pushed over TCP to the data port, with one worker thread per
 * accepted connection. Each worker loops reading a 14-byte header, a 2-character command and a
 * 12-digit length, followed by either a JSON entry for a root folder, a subfolder or a file, or
 * the raw bytes of the file last described. JSON entries create directories or empty files under
 * the local storage path, and a following "08" stream fills the file that the preceding "02" entry
 * announced. Progress, path changes and one final result per connection go to the registered
 * observer. The outer server keeps a list of live workers so that they can be closed by address or
 * all at once.
 */
package com.talletia.share.data;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.service.AStcpServer;
import com.talletia.share.util.ASfileType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ASdataServer extends AStcpServer
{
	private final static String	TAG					= "ASdataServer";

	/**
	 * Result codes passed to onDataServerOver: RESULT_SOCKET for an IOException or
	 * OutOfMemoryError in run, RESULT_FILE when a folder or file cannot be created or a path falls
	 * outside the root, RESULT_STREAM when the stream ends inside a file's tail, and
	 * RESULT_HEADINFO for malformed JSON.
	 */
	public static final int		RESULT_SUCC			= 0;
	public static final int		RESULT_SOCKET		= 1;
	public static final int		RESULT_FILE			= 2;
	public static final int		RESULT_STREAM		= 3;
	public static final int		RESULT_HEADINFO		= 4;

	private ASdataServerObserver	mob					= null;
	/**
	 * Guarded by synchronizing on the list itself; entries leave it only through removeNode or
	 * clearNodeList.
	 */
	private ArrayList<ASdataTcpServerHelper> helperList = null;

	public ASdataServer()
	{
		setTcpListenPort(ASconstant.TCP_PORT_DATA);
		helperList = new ArrayList<ASdataTcpServerHelper>();
	}

	public void setOnDataObserver(ASdataServerObserver ob)
	{
		this.mob = ob;
	}

	private void notifyObserverProgress(ASTSFileInfo finfo, long currSize)
	{
		if (this.mob != null)
		{
			this.mob.notifyDataServerProgress(finfo, currSize);
		}
	}

	private void onReceiveOver(ASTSFileInfo finfo, int result)
	{
		if (this.mob != null)
		{
			this.mob.onDataServerOver(finfo, result);
		}
	}

	private void onDataServerPathChange(long id, ASTSFileInfo finfo)
	{
		if (this.mob != null)
		{
			this.mob.onDataServerPathChange(id,finfo);
		}
	}

	public void clearNodeList()
	{
		synchronized (helperList)
		{
			// Sockets are closed before the list is cleared so that workers blocked in a read fail
			// and finish; closeSockets re-takes the same lock reentrantly.
			closeSockets();
			helperList.clear();
		}
	}

	public void removeNode(String ip)
	{
		synchronized (helperList)
		{
			for (ASdataTcpServerHelper help : helperList)
			{
				String remoteIP = help.getIP();
				if (remoteIP != null && remoteIP.equals(ip))
				{
					help.closeSocket();
					// The break right after remove stops the for-each before its iterator advances
					// again, which would otherwise throw ConcurrentModificationException; only the
					// first worker with a matching address is removed.
					helperList.remove(help);
					break;
				}
			}
		}
	}

	@Override
	public void onNewSocket(Socket client_socket)
	{
		ASdataTcpServerHelper helper = new ASdataTcpServerHelper(client_socket);
		helper.start();
		synchronized (helperList)
		{
			helperList.add(helper);
		}
	}
	
	@Override
	public void closeSockets()
	{
		synchronized (helperList)
		{
			for (ASdataTcpServerHelper help : helperList)
			{
				help.closeSocket();
			}
		}
	}

	/**
	 * Per-connection state: fileMode stays true until a "00" root header switches to folder mode,
	 * after which progress and results refer to the fileInfoFolder snapshot rather than fileInfo,
	 * which each new entry overwrites.
	 */
	public class ASdataTcpServerHelper extends Thread
	{
		private final static String	TAG					= "ASdataTcpServerHelper";
		private Socket					clientSocket		= null;
		private String					nickName			= "";
		private int						nickImage			= 0;
		private String remoteIP = null;
		ASTSFileInfo						fileInfo			= null;
		boolean fileMode = true;
		ASTSFileInfo						fileInfoFolder	= null;
		private String oldRootPath = "";
		private String newRootPath = "";
		private long socket_total = 0;
		/**
		 * Running count of file bytes received on this connection, plus one for each JSON entry
		 * when the root type is "onlyFolder".
		 */
		private long socket_offset = 0;
		/**
		 * Set only by an "02" header; it fixes how many bytes the next "08" stream reads.
		 */
		private long currentFileSize = 0;
		private String headInfoCMD = "";
		private long headInfoLen = 0;


		public ASdataTcpServerHelper(Socket client_socket)
		{
			if (client_socket != null)
			{
				clientSocket = client_socket;
				ASlog.i(TAG, "constructor success!");
				InetAddress inet_address = clientSocket.getInetAddress();
				if (null != inet_address)
				{
					remoteIP = inet_address.getHostAddress();
				}
			}
		}

		/**
		 * Next offset at which a progress report is due, moved forward by one percent of the total
		 * for each report.
		 */
		long step = 0;
		
		long getSockettotal(){
			if (fileMode){
				return fileInfo.getSize();
			}else{
				return fileInfoFolder.getSize();
			}
		}
		
		public String getIP(){
			return remoteIP;
		}
		
		private ASTSFileInfo getFileInfo(){
			if (fileMode){
				return fileInfo;
			}else{
				return fileInfoFolder;
			}
		}
		
		private void updateProgress(long offset){
			ASTSFileInfo info = getFileInfo();
			notifyObserverProgress(info, offset);
		}
		
		// Only the first outcome of a connection is reported: a failure is not followed by success.
		private boolean over = false;
		private void updateProgressStatus(int status){
			if (over){
				return;
			}
			over = true;
			ASTSFileInfo info = getFileInfo();
			onReceiveOver(info,status);
		}
		
		/**
		 * Throttles reports to about one per percent. With a total of 1,000,000 the delta is
		 * 10,000: offset 20,480 is at least step 0, so it reports and step becomes 10,000. Step
		 * gains only one delta per report, so large chunks still report each time. A total under
		 * 100 gives delta 0, so every call reports, and reaching the total always reports again.
		 */
		private void notifyProgress(long offset){
			long delta = getSockettotal() / 100;
			if (offset >= step){
				step += delta;
				ASlog.i(TAG, "notifyProgress total="+getSockettotal()+"  offset= "+offset);
				updateProgress(offset);
			}
			
			if ( offset==getSockettotal() ){
				ASlog.i(TAG, "notifyProgress total="+getSockettotal()+"  offset= "+offset);
				updateProgress(offset);
			}
		}

		/**
		 * Loops until 14 bytes arrive or the stream ends; the -1 from a closed stream is added to
		 * readByte, so the count can no longer equal 14 and the method returns false.
		 */
		private boolean readHead(InputStream receiveStream) throws IOException
		{
			int maxByte = 2 + 12;
			int readByte = 0, readSize = 0;
			byte[] dataCache = new byte[maxByte];
			boolean result = false;
			
			// Read min length
			while (-1 != readSize && readByte != maxByte)
			{
				readSize = receiveStream.read(dataCache, readByte, maxByte
						- readByte); 
				ASlog.i(TAG, "readHead readSize = " +readSize);
				readByte += readSize;
			}
			if (maxByte == readByte)
			{
				// For example "02000000000512" gives command "02" and length 512; a signed or
				// space-padded length fails isNumeric.
				headInfoCMD = new String(dataCache, 0, 2);
				String cmdStr = new String(dataCache, 2, 12);
				ASlog.e(TAG, " readHead cmd=" + headInfoCMD);
				ASlog.e(TAG, " readHead dataLen=" + cmdStr);
				if( !isNumeric(cmdStr) )
				{
					ASlog.e(TAG, "isNumeric return false");
				}else{
					headInfoLen = Long.valueOf(cmdStr);
					result = true;
				}
			}
			return result;
		}
		
		/**
		 * Returns true for an empty string and false for null.
		 */
		public boolean isNumeric(String str)
		{
			boolean bret = false;
			if (str != null)
			{
				for (int i = 0; i < str.length(); i++)
				{
					if (!Character.isDigit(str.charAt(i)))
					{
						return bret;
					}
				}
				
				return true;
			}
			else
			{
				ASlog.e(TAG, "isNumeric str="+str);
			}
			return bret;
		}

		private boolean isRootFolderOfHeadInfo( )
		{
			return headInfoCMD.equals("00");
		}
		private boolean isFolderOfHeadInfo( )
		{
			return headInfoCMD.equals("01");
		}
		private boolean isFileOfHeadInfo( )
		{
			return headInfoCMD.equals("02");
		}
		private boolean isJsonOfHeadInfo( )
		{
			// Commands "00", "01" and "02" carry JSON and "08" carries raw file bytes; any other
			// command makes readStream return false, which ends the run loop.
			return headInfoCMD.equals("00") || headInfoCMD.equals("01")  || headInfoCMD.equals("02");
		}
		private boolean isFileStreamOfHeadInfo( )
		{
			return headInfoCMD.equals("08");
		}
		
		/**
		 * Reads exactly headInfoLen bytes through fresh per-read buffers; if the stream ends
		 * early, the unread tail stays zero bytes and the string is still built at full length.
		 */
		private String readStreamOfJson(InputStream input)throws IOException{
			byte[] buffer = new byte[(int)headInfoLen];
			int readSize = 0;
			int offset = 0;
			byte[] cache;
			while (-1 != readSize && offset != headInfoLen)
			{
				cache = new byte[(int)(headInfoLen - offset)];
				readSize = input.read(cache);
				if (-1 == readSize)
				{
					break;
				}
				System.arraycopy(cache, 0, buffer, offset, readSize); 
				offset += readSize;
			}
			String readString = new String(buffer, 0, (int)headInfoLen);
			return readString;
		}

		private boolean readStream(InputStream receiveStream) throws IOException
		{
			boolean result = false;
			if( isJsonOfHeadInfo( ) )
			{
				String  readString = readStreamOfJson( receiveStream );
				result = parseJson(readString);
				if (result)
				{
					result = createFolderOrFile();
				}
				
				// fileInfoFolder keeps the root entry's type, so for an "onlyFolder" transfer
				// every JSON header, even one that failed to parse, advances progress by one entry
				// instead of by bytes.
				if( fileInfoFolder !=null )
				{
					if(fileInfoFolder.getFileType().equals("onlyFolder") )
					{
						socket_offset ++;
						updateProgress(socket_offset);
					}
				}
			}else if( isFileStreamOfHeadInfo( ) ){
				// Writes to fileInfo's path, the local path chosen for the last file entry. Full
				// 20 KiB chunks are read while more than a chunk remains, then the tail is read to
				// its exact length so that the next header's bytes are not consumed. For 50,000
				// bytes with full reads, 20,480 and 40,960 are read, then a 9,040-byte tail.
				byte[] buffer = new byte[20 * 1024];
				FileOutputStream f = new FileOutputStream(fileInfo.getFilePath());
				try
				{
				
				long readSize = 0;
				while (readSize + (20 * 1024) < currentFileSize)
				{
					int read_number = receiveStream.read(buffer);
					if (-1 == read_number)
					{
						// Recv abnormal
						ASlog.i(TAG, " -1 first time");
						// An early end here only leaves the loop; the tail read then meets the
						// same end and reports RESULT_STREAM.
						break;
					}
					f.write(buffer, 0, read_number);
					f.flush();
					socket_offset += (long)read_number;
					readSize += (long)read_number;
					notifyProgress(socket_offset);
				}

				int remainLength = (int)(currentFileSize - readSize);
				ASlog.i(TAG, "remainLength = " + remainLength);
				if (remainLength > 0)
				{
					byte[] byteCache = new byte[remainLength];
					int readByte = 0;
					int readByteRaw = 0;
					byte[] recvBuffer;

					while (-1 != readByteRaw && readByte != remainLength)
					{
						recvBuffer = new byte[remainLength - readByte];
						readByteRaw = receiveStream.read(recvBuffer);
						if (-1 == readByteRaw)
						{
							// Recv abnormal
							ASlog.i(TAG, " -1 second time");
							updateProgressStatus(RESULT_STREAM);
							return false;
						}
						System.arraycopy(recvBuffer, 0, byteCache, readByte,
								readByteRaw);
						readByte += readByteRaw;
					}

					f.write(byteCache, 0, remainLength);
					f.flush();
				}
				// A zero-size file still reaches this point, so its offset is reported as well.
				socket_offset += (long)remainLength;
				notifyProgress(socket_offset);
				}
				finally
				{
					f.close();
				}
				ASlog.i(TAG, " receive one file finished, offset = "+socket_offset);
				return true;
			}
				

			return result;
		}

		/**
		 * Reuses one fileInfo for every entry. Each listed key is required, because org.json
		 * throws JSONException for a missing or mistyped key, and that is reported as
		 * RESULT_HEADINFO.
		 */
		private boolean parseJson(String jsonData)
		{
			if (fileInfo == null)
				fileInfo = new ASTSFileInfo();

			try
			{
				JSONObject mJSONObject = new JSONObject(jsonData);
				fileInfo.setId(mJSONObject.getLong("id"));
				fileInfo.setFilename(mJSONObject.getString("filename"));
				fileInfo.setFilePath(mJSONObject.getString("filePath"));
				fileInfo.setFileType(mJSONObject.getString("fileType"));
				fileInfo.setMimeType(mJSONObject.getInt("mimeType"));
				fileInfo.setSize(mJSONObject.getLong("size"));
				fileInfo.setMd5(mJSONObject.getString("md5"));
				fileInfo.setIcon(mJSONObject.getString("icon"));
				fileInfo.setFunction(mJSONObject.getString("function"));
				nickName = 	mJSONObject.getString("nickName");		
				nickImage =   mJSONObject.getInt("nickImage");
			}
			catch (JSONException e)
			{
				ASlog.e(TAG, "parseCmdData error. " + e.toString());
				e.printStackTrace();
				updateProgressStatus(RESULT_HEADINFO);
				return false;
			}
			ASlog.i(TAG, "parseCmdData success.");
			return true;
		}

		/**
		 * A root "00" entry or any entry in file mode gets a unique local name under storage.
		 * Inside a folder, the sender's path is rebased from oldRootPath to newRootPath: with old
		 * "/sdcard/Pics" and new root ".../folder/Pics_1", "/sdcard/Pics/a/b.jpg" becomes
		 * ".../folder/Pics_1/a/b.jpg". String.replace rewrites every occurrence of oldRootPath.
		 */
		private boolean createFolderOrFile()
		{
			boolean res = false;
			String filename = null;
			
			if (isRootFolderOfHeadInfo())
			{
				oldRootPath = fileInfo.getFilePath();
				fileMode = false;
				ASlog.i(TAG, "createFolderOrFile oldRootPath=" + oldRootPath);
				ASlog.i(TAG, "createFolderOrFile oldRootPath total=" + fileInfo.getSize());
			}else if ( isFileOfHeadInfo() ){
				currentFileSize = fileInfo.getSize();
			}
			if (fileMode || isRootFolderOfHeadInfo()){
				if ( !"".equals( fileInfo.getFilePath() ) ){
					int index = fileInfo.getFilePath().lastIndexOf("/");
					filename = getUniqueFilename( fileInfo.getFilePath().substring(index+1));
				}else
				{
					// With no sender path, the last segment of the filename is used instead.
					String name = fileInfo.getFilename();
					if (name != null)
						name = name.substring(name.lastIndexOf("/") + 1);
					filename = getUniqueFilename(name);
				}
			}else
			{
				filename = fileInfo.getFilePath().replace(oldRootPath, newRootPath);
				if (!isInsideFolder(filename, newRootPath))
				{
					ASlog.e(TAG, "createFolderOrFile path outside root folder: " + filename);
					updateProgressStatus(RESULT_FILE);
					return false;
				}
			}
			ASlog.i(TAG, "createFolderOrFile filename=" + filename);
			res = createFile(filename);
			// The path is stored even when createFile failed.
			fileInfo.setFilePath(filename);
			
			// newRootPath is the unique local folder. The snapshot keeps the root's id, size and
			// type for progress and results while later entries overwrite fileInfo.
			if (isRootFolderOfHeadInfo()){
				newRootPath = fileInfo.getFilePath();
				ASlog.i(TAG, "createFolderOrFile newRootPath=" + newRootPath);
				//copy info
				copyFileInfoFolder( );
			}
			
			// Only top-level items are announced; files inside a folder get no path-change call.
			if (fileMode || isRootFolderOfHeadInfo()){
				onDataServerPathChange(fileInfo.getId(),fileInfo);
			}
			return res;
		}
		
		/**
		 * Canonical paths resolve ".." and symbolic links. The target must lie strictly below the
		 * folder, so the folder itself fails, and an IOException counts as outside.
		 */
		private boolean isInsideFolder(String path, String folder)
		{
			try
			{
				String base = new File(folder).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				return target.startsWith(base + File.separator);
			}
			catch (IOException e)
			{
				return false;
			}
		}

		/**
		 * mimeType is not copied into the snapshot.
		 */
		private void copyFileInfoFolder( )
		{
			if (fileInfoFolder == null)
				fileInfoFolder = new ASTSFileInfo();
				
			fileInfoFolder.setId(fileInfo.getId());
			fileInfoFolder.setFilename(fileInfo.getFilename());
			fileInfoFolder.setFilePath(fileInfo.getFilePath());
			fileInfoFolder.setFileType(fileInfo.getFileType());
			fileInfoFolder.setSize(fileInfo.getSize());
			fileInfoFolder.setMd5(fileInfo.getMd5());
			fileInfoFolder.setIcon(fileInfo.getIcon());
			fileInfoFolder.setFunction(fileInfo.getFunction());
		}

		/**
		 * Appends _1, _2 and so on before the extension until no file exists, for example
		 * "song.mp3" to "song_1.mp3". A root folder goes under "folder/" and other items go to a
		 * directory chosen by their extension.
		 */
		private String getUniqueFilename(String fname)
		{
			String fnameWithoutExt = getFileNameWithoutExtension(fname);
			String ext = ASfileType.getFileExtension(fname);
			String fullFileNameNoPath = fname;
			int index = 1;
			String dirpath = null;
			if (isRootFolderOfHeadInfo())
			{
				String storagePath = ASlocalInfo.getStoragePath();
				dirpath = storagePath + "folder/";
			}else
				dirpath = getSavePathByFileExtension(ext);
			
			String fullFilePath = dirpath + fullFileNameNoPath;
			while (isFileExsits(fullFilePath))
			{
				String suffix = Integer.toString(index++);
				fullFileNameNoPath = fnameWithoutExt + "_" + suffix;
				if (null != ext)
					fullFileNameNoPath += "." + ext;

				fullFilePath = dirpath + fullFileNameNoPath;
			}
			return fullFilePath;
		}

		private boolean createFile(String filename)
		{
			boolean res = false;
			File f = new File(filename);

			try
			{
				if (isRootFolderOfHeadInfo() || isFolderOfHeadInfo()){
					// mkdir creates a single level, so a subfolder's parent entry must arrive
					// first; a directory that already exists is accepted.
					if (!f.mkdir() && !f.isDirectory()){
						updateProgressStatus(RESULT_FILE);
						return false;
					}
				}else if (isFileOfHeadInfo())
				{
					// The boolean result is ignored, so an existing file is kept and is later
					// overwritten by the "08" stream.
					f.createNewFile();
				}

				res = true;
			}
			catch (SecurityException se)
			{
				ASlog.e(TAG, "[createFile] exception: " + se.toString());
				se.printStackTrace();
				updateProgressStatus(RESULT_FILE);
			}
			catch (IOException ioe)
			{
				ASlog.e(TAG, "[createFile] exception: " + ioe.toString());
				ioe.printStackTrace();
				updateProgressStatus(RESULT_FILE);
			}

			return res;
		}

		public void run()
		{
			try
			{
				// A stalled sender raises SocketTimeoutException, an IOException, and is reported
				// as RESULT_SOCKET.
				clientSocket.setSoTimeout(ASconstant.SOCKET_TIMEOUT);
				InputStream inputStream = clientSocket.getInputStream();
				boolean cmdRet = true;
				while (cmdRet == true)
				{
					cmdRet = readHead( inputStream ) ;
					if( cmdRet )
					{cmdRet = readStream( inputStream ); }
				}

				// Reached when a header or stream step returns false. If a failure was already
				// reported, the over flag suppresses this success; a clean close between messages
				// or an unknown command counts as success.
				updateProgressStatus(RESULT_SUCC);

				inputStream.close();
			}
			catch (IOException ioe)
			{
				ASlog.e(TAG, "[Thread Run] exception: " + ioe.toString());
				ioe.printStackTrace();
				updateProgressStatus(RESULT_SOCKET);
			}catch (OutOfMemoryError ooe)
			{
				ASlog.e(TAG, "[Thread Run] OutOfMemoryError: " + ooe.toString());
				ooe.printStackTrace();
				updateProgressStatus(RESULT_SOCKET);
			}finally{
				closeSocket();
			}
			closeSocket();
		}

		/**
		 * Called from this worker and, through removeNode and closeSockets, from other threads.
		 */
		private void closeSocket()
		{
			try
			{
				if (clientSocket != null)
				{
					InputStream inputStream = clientSocket.getInputStream();
					if (inputStream != null)
					{
						inputStream.close();
					}
					clientSocket.close();
				}
			}
			catch (IOException ioe)
			{
				ASlog.e(TAG, "[closeSocket] exception: " + ioe.toString());
				ioe.printStackTrace();
			}
		}

		private boolean isFileExsits(String filename)
		{
			File f = new File(filename);
			return f.exists();
		}

		private String getFileNameWithoutExtension(String fname)
		{
			String nameWithoutExt = null;
			if (fname == null)
			{
				return nameWithoutExt;
			}

			int lastIndex = fname.lastIndexOf(".");
			if ((lastIndex > 0) && (lastIndex < fname.length() - 1))
			{
				nameWithoutExt = fname.substring(0, lastIndex);
			}
			else
			{
				nameWithoutExt = fname;
			}
			return nameWithoutExt;
		}

		/**
		 * Maps the category number from ASfileType to a storage subfolder; 1 and 5 share
		 * "backup/", and unlisted values fall back to "other/".
		 */
		private String getSavePathByFileExtension(String ext)
		{
			String savePath = "";
			String root_path = ASlocalInfo.getStoragePath();
			int object_type = ASfileType.getObjectTypeFromFileExt(ext);
			switch (object_type)
			{
				case 0:
					savePath = root_path + "other/";
					break;
				case 1:
					savePath = root_path + "backup/";
					break;
				case 2:
					savePath = root_path + "music/";
					break;
				case 3:
					savePath = root_path + "photo/";
					break;
				case 4:
					savePath = root_path + "video/";
					break;
				case 5:
					savePath = root_path + "backup/";
					break;
				case 6:
					savePath = root_path + "app/";
					break;
				default:
					savePath = root_path + "other/";
					break;
			}
			return savePath;
		}

	}
}
