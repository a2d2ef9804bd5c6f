/*
 * Queues files, folders and picture groups for each remote node and streams them over TCP to the
 * node's data port, reporting progress and one result code per item to an optional observer.
 * sendFile finds or creates a per-IP ASdataClientHelper thread and queues the item there. That
 * thread polls its queue and starts one ASsendDataHelper thread per item, then waits on their
 * shared lock until the sender notifies it, so a node's items go out one at a time. Each item is
 * framed as a two-character command, a twelve-digit zero-padded byte length and a JSON
 * description; file bytes follow under an "08" header carrying the byte count.
 */
package com.talletia.share.data;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.provide.ASpicProvider;
import com.talletia.share.service.AStcpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ASdataClient
{
	/************************************************************/
	// HELPER CLASS DEFINITION of ASdataClient
	
	public class ASdataClientHelper extends Thread
	{
		private ASlinkNodeInfo				link_node		= null;
		private List<ASTSFileInfo>			file_list		= null;
		/**
		 * Volatile so that abort from another thread is seen by the run loop; it is checked only
		 * between items, so an item already being sent runs to its end.
		 */
		private volatile boolean			is_canceled		= false;
		/**
		 * Handed to every sender of this node: the sender notifies on it when done and the loop
		 * waits on it.
		 */
		private Object                      sync_lock       = new Object();
		
		public ASdataClientHelper(ASlinkNodeInfo node)
		{
			link_node = new ASlinkNodeInfo(node);
			file_list = new ArrayList<ASTSFileInfo>();
		}
		
		public void abort()
		{
			cancel();
		}
		
		private void cancel()
		{
			is_canceled = true;
		}
		
		public void pushTsFileInfo(ASTSFileInfo file)
		{
			synchronized(file_list)
			{
				file_list.add(file);
			}
		}
		
		public ASTSFileInfo popTsFileInfo()
		{
			synchronized(file_list)
			{
				// Takes from the head, so items are sent in the order they were pushed; null means
				// the queue is empty.
				return (file_list.isEmpty() ? null : file_list.remove(0));
			}
		}
		
		@Override
		public void run() {
			while (false == is_canceled) {
				ASTSFileInfo file_need_send = popTsFileInfo();
				if (null == file_need_send) {
					// With nothing queued the loop spins, yielding each pass, until an item
					// arrives or the helper is cancelled.
					Thread.yield();
					continue;
				}
				synchronized (sync_lock) {
					ASsendDataHelper shelper = new ASsendDataHelper(link_node,
							file_need_send, sync_lock);
					// Any type other than "file" ("folder", "onlyFolder" and so on) goes down the
					// folder path.
					if(file_need_send.getFileType().equals("file")){
					  shelper.sendFile();
					}else{
					  shelper.sendFolder();
					}
					
					// wait until the sending thread has finished
					try {
						// The sender's notify needs this lock, which only wait releases, so the
						// notification cannot come before the wait; an interrupt is logged and the
						// loop goes on.
						sync_lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public class ASsendDataHelper extends Thread {
		private static final String  TAG ="ASsendDataHelper"; 
		private ASlinkNodeInfo remoteNode = null;
		private ASTSFileInfo   file_need_send = null;
		private boolean toSendIsFile=true;
		/**
		 * Running total of content bytes across every file of this item, so a folder's progress is
		 * bytes sent so far compared with the item's total size.
		 */
		private long                         socket_offset = 0;
		private boolean                          onlyFolder=false;
		/**
		 * Count of folder headers sent, used as the progress value only when the item's type is
		 * "onlyFolder".
		 */
		private long                            onlyFolderOffset=0;
		
		/**
		 * Offset at which the next progress report is due; it starts at 0 so the first chunk
		 * always reports.
		 */
		long step=0;
		private Object                      sync_lock       ;
		public ASsendDataHelper(ASlinkNodeInfo node,ASTSFileInfo file,Object sync_object){
			remoteNode = new ASlinkNodeInfo(node);
			file_need_send = file;
			sync_lock=sync_object;
		}
		/**
		 * A thread can be started only once, so each sender serves exactly one item.
		 */
		public void sendFile(){
			this.start();
		}
		public void sendFolder(){
			toSendIsFile=false;
			this.start();
		}
		public void run()
		{
			if(null == file_need_send) {
				ASlog.e(TAG,"[run] paramater of send file is null" );	
				synchronized (sync_lock) {
					// Still notifies, so the waiting queue thread is released even when there is
					// nothing to send.
					sync_lock.notify();
				}

			} else {
               if(toSendIsFile){
            	   ASlog.i(TAG,"[run] paramater toSendIsFile == true");
               	sendSingleFile(file_need_send.getFilePath());
               }else {
            	   ASlog.i(TAG,"[run] paramater toSendIsFile == false");
            	   // The item's function picks the source: "sendPictureGroup" reads the picture
            	   // group stored under the item's path, anything else walks the directory tree.
            	   if(!file_need_send.getFunction().equals("sendPictureGroup")){
            		   sendFolderByRecursive();
				} else {
					sendPictureGroup();
				}
				
			}
				
				
				// Reached after every outcome, since failures inside the send methods return here,
				// so the queue thread always resumes.
				synchronized (sync_lock) {
					sync_lock.notify();
				}

				
			}
		}
		private void updateProgress(long offset) {
			notifyObserverProgress(file_need_send, offset);
		}
		
		// Only the first outcome of an item is reported: a stream error is not followed by success.
		private boolean over = false;
		private void onSendOver(int result) {
			if (over) {
				return;
			}
			over = true;
			notifyObserverOver(file_need_send, result);
		}
		/**
		 * Uses one connection: a "00" header for the group, then for each picture a "02" header
		 * and its content frame. If no group matches the path, only the top header goes out and
		 * the item still reports success.
		 */
		private void sendPictureGroup() {
			/*
			 * send root folder
			 */
			int port=ASconstant.TCP_PORT_DATA;
			AStcpClient tcpClient=new AStcpClient();
			if(!tcpClient.connect(remoteNode.getIP(),port)){
				 ASlog.i(TAG, "[sendPictureGroup] connect to remote : "+remoteNode.getIP()+"fail");
                 onSendOver(RESULT_SOCKET);
                 return;
			}
			if(file_need_send.getFileType().equals("onlyFolder")){
	            onlyFolder=true;
            } 
			ASlog.i(TAG," root folder  name="+file_need_send.getFilename() );
			ASlog.i(TAG," root folder  path="+file_need_send.getFilePath() );
			String head=makeTopFolderInfoHead(file_need_send);
			tcpClient.sendData(head);
			
			/*
			 * send root folder is also send offset
			 */
			if(onlyFolder){
				onlyFolderOffset++;
				updateProgress(onlyFolderOffset);
			}
			ASpicProvider.ASpicGroupInfo group_info = ASpicProvider.getSingletonInstance().getGroupInfo(file_need_send.getFilePath());
			if (group_info != null) {
				List<ASpicProvider.ASpicInfo> pic_list = ASpicProvider.getSingletonInstance().getPictureList(group_info.id);
				if(pic_list != null) {
					for(ASpicProvider.ASpicInfo pic_info : pic_list) {
						ASTSFileInfo file_info = new ASTSFileInfo();
						file_info.setFilePath(pic_info.path);
						file_info.setFilename(pic_info.name);
						file_info.setSize(pic_info.size);
						String file_head = makeFileInfoHead(file_info);
						tcpClient.sendData(file_head);
						sendSingleFile(tcpClient,pic_info.path);
					}
				}
			}
			onSendOver(RESULT_SUCC);
			tcpClient.disConnect();
		}
		/**
		 * Sends a "00" header for the root, then each entry under it depth-first over the same
		 * connection; File.list gives null for a non-directory or on an I/O error, leaving just
		 * the root header.
		 */
		private void sendFolderByRecursive(){
			int port=ASconstant.TCP_PORT_DATA;
			AStcpClient tcpClient=new AStcpClient();
			if(!tcpClient.connect(remoteNode.getIP(),port)){
				 ASlog.i(TAG, "[sendSingleFile] connect to remote : "+remoteNode.getIP()+"fail");
                 onSendOver(RESULT_SOCKET);
                 return;
			}
			if(file_need_send.getFileType().equals("onlyFolder")){
	            onlyFolder=true;
            } 
			ASlog.i(TAG," root folder  name="+file_need_send.getFilename() );
			ASlog.i(TAG," root folder  path="+file_need_send.getFilePath() );
			String head=makeTopFolderInfoHead(file_need_send);
			tcpClient.sendData(head);
			
			/*
			 * send root folder is also send offset
			 */
			if(onlyFolder){
				onlyFolderOffset++;
				updateProgress(onlyFolderOffset);
			}
			File file=new File(file_need_send.getFilePath());
			String[] paths=file.list();
			if(paths!=null){
   			   for(int i=0;i<paths.length;i++){//recursive run
   				        ASlog.i(TAG," paths[i]="+ paths[i]);
   				      sendFolderByRecursive(tcpClient, file_need_send.getFilePath()+"/"+paths[i]);
   			    }
			}
			onSendOver(RESULT_SUCC);
			tcpClient.disConnect();
		}
		/**
		 * Files get a "02" header with their size, then content; anything else gets a "01" header
		 * with type "folder", then its children, joined with "/", in the order File.list returns
		 * them.
		 */
		private void sendFolderByRecursive(AStcpClient cli,String path){
			File file=new File(path);
			ASTSFileInfo info=new ASTSFileInfo();
			info.setFilePath(path);
			info.setFilename(file.getName());
			if(file.isFile()){
				info.setSize(file.length());
				
				String head=makeFileInfoHead(info);
				cli.sendData(head);
				
				sendSingleFile(cli,path);
			}else {
				
			    info.setFileType("folder");
			    String head=makeFolderInfoHead(info);
			    cli.sendData(head);
			    //onlyfolder progress 
			    if(onlyFolder){
					onlyFolderOffset++;
					updateProgress(onlyFolderOffset);
				 }
			    String[] paths=file.list();
			    if(paths!=null){
					for(int i=0;i<paths.length;i++){
						  sendFolderByRecursive(cli, path+"/"+paths[i]);
					}
			    }
				
			}
				 
		}
		
		private String makeTopFolderInfoHead(ASTSFileInfo info){
			  String cmd="00";//top level folder
			  String json=makeFileInfoJson(info);
			  // The length counts bytes from the platform default charset, not characters; a
			  // 57-byte JSON gives "00" + "000000000057" + JSON.
			  String jsonLen=String.valueOf(json.getBytes().length);
			  String jsonLenByFilledZero=fillZero(jsonLen);
	         return cmd+jsonLenByFilledZero+json;		
		}
		private String makeFolderInfoHead(ASTSFileInfo info){
			  String cmd="01";//common folder
			  String json=makeFileInfoJson(info);
			  String jsonLen=String.valueOf(json.getBytes().length);
			  String jsonLenByFilledZero=fillZero(jsonLen);
	         return cmd+jsonLenByFilledZero+json;		
		}
		private String makeFileInfoHead(ASTSFileInfo info){
			  String cmd="02";//common file
			  String json=makeFileInfoJson(info);
			  String jsonLen=String.valueOf(json.getBytes().length);
			  String jsonLenByFilledZero=fillZero(jsonLen);
	          return cmd+jsonLenByFilledZero+json;		  
		}
		// left-pads the length with zeros to 12 characters
		private  String fillZero( String len){
			  int tmpLen=len.length();
			  String tmp="";
			  for(int i=0;i<12-tmpLen;i++){
				  tmp+="0";
			  }
			  tmp+=len;
			  return tmp;
				
		}
		private String makeFileInfoJson(ASTSFileInfo info){
	    	JSONObject jsonData = new JSONObject();

			// On a JSONException the error is logged and whatever fields were already put are
			// still returned.
			try {
				jsonData.put("id", info.getId());
				
				jsonData.put("filename", info.getFilename());
				
				jsonData.put("filePath", info.getFilePath());
				
				jsonData.put("fileType", info.getFileType());
				
				jsonData.put("mimeType", info.getMimeType());
				
				jsonData.put("size", info.getSize());
				
				jsonData.put("icon", info.getIcon());
				jsonData.put("md5",info.getMd5());
				jsonData.put("function",info.getFunction());
				// Sender nickname and image come from shared preferences and go into every header.
				jsonData.put("nickName", ASsharedPre.getNickname());
				jsonData.put("nickImage", ASsharedPre.getImageID());
			} catch (JSONException e) {
				ASlog.e(TAG,"jsonData put error. " + e.toString());
				e.printStackTrace();
			}
	    	
	    	return jsonData.toString();
			}
		private void notifyProgress() {
			// Reports about every 1% of the item size: for 1,000,000 bytes stepSize is 10,000, and
			// a first 20,480-byte chunk passes step 0, reports and moves step to 10,000. Step
			// grows by one stepSize per report, so chunks bigger than stepSize report every time;
			// items under 100 bytes have stepSize 0 and report every chunk.
			long stepSize=file_need_send.getSize()/100;
			if (socket_offset >= step) {
				step += stepSize;
				ASlog.i(TAG,"notifyProgress total="+file_need_send.getSize()+"  offset= "+socket_offset);
				updateProgress(socket_offset);
			}
			// Reaching the exact total gives a final report, which can repeat the one just made.
			if (socket_offset == file_need_send.getSize()) {
				ASlog.i(TAG,"last notifyProgress total="+file_need_send.getSize()+"  offset= "+socket_offset);
				updateProgress(socket_offset);
			}
		}
		/**
		 * Rejects a missing or unreadable path with RESULT_FILE before connecting, then opens its
		 * own connection for the "02" header and content.
		 */
		private void sendSingleFile(String filePath) {
			 if(!canBeSend(filePath)){
				 onSendOver(RESULT_FILE);
				 return;
			 }
			int port=ASconstant.TCP_PORT_DATA;
			AStcpClient tcpClient=new AStcpClient();
			if(!tcpClient.connect(remoteNode.getIP(),port)){
				 ASlog.i(TAG, "[sendSingleFile] connect to remote : "+remoteNode.getIP()+"fail");
                 onSendOver(RESULT_SOCKET);
                 return;
			}
			 String tt = makeFileInfoHead(file_need_send);
        	 ASlog.i(TAG, "[sendSingleFile] makeFileInfoHead : " + tt);
             tcpClient.sendData(tt);
             
             sendSingleFile(tcpClient,file_need_send.getFilePath());
             onSendOver(RESULT_SUCC);
			  tcpClient.disConnect();
			 
			
		}
		private void sendSingleFile(AStcpClient cli,String path){
			FileInputStream is      = null;
			try {
				
				File file               = new File(path); 
				is                      = new FileInputStream(file);
				long   totalbytes       = file.length();
				int content_readed_bytes= 0;
				// Content is read and sent in 20 KiB chunks.
				byte[] b                = new byte[1024*20];
				
				String head="08"+fillZero(String.valueOf(totalbytes));
				 cli.sendData(head);
				 
				while(true){
					
					content_readed_bytes = is.read(b);
					if(-1 == content_readed_bytes){
						break;
					}
					
					cli.sendData(b, 0, content_readed_bytes);
			
					socket_offset  = socket_offset + content_readed_bytes;
					
					//update the progress of file sending
					
					notifyProgress();
				}
				is.close();
				
			} catch (IOException e) {
				 ASlog.e(TAG,"[sendFile] send IOException. " + e.toString());
				 e.printStackTrace();
				 // Reports RESULT_STREAM and returns normally, so a folder walk goes on with the
				 // next entries and the item's later success report is dropped.
				 onSendOver(RESULT_STREAM);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		private boolean canBeSend(String filePath){
			File file=new File(filePath);
			boolean result=false;
	        if(!file.exists()){
	        	ASlog.i(TAG,"[canBeSend] file is not exists: "+filePath);
	        }else if(!file.canRead()){
                ASlog.i(TAG,"[canBeSend] file can not be readed: "+filePath);				 
			}else{
				result=true;//can be send	
			}
	        return result;
		}
	}

	/**
	 * Result codes passed to onDataClientOver; each item reports at most one.
	 */
	public static final int RESULT_SUCC=0;
	
    public static final int RESULT_SOCKET=1;
	
	public static final int RESULT_FILE=2;
	
	public static final int RESULT_STREAM=3;
	
	public static final int RESULT_HEADINFO=4;
	

	/**
	 * Single observer; while null, progress and result events are dropped.
	 */
	private  ASdataClientObserver mob                = null;
	/**
	 * One helper per remote IP; every access synchronizes on the list itself.
	 */
	private List<ASdataClientHelper> clientNodeList=new ArrayList<ASdataClientHelper>();
	public void setOnDataObserver(ASdataClientObserver ob) {
		mob = ob;
	}
		
	/**
	 * Returns at once; the item is sent later on the node's helper thread, after those queued
	 * before it.
	 */
	public void sendFile(ASlinkNodeInfo node,ASTSFileInfo file){
		ASdataClientHelper nodeHelper = findDataClientHelper(node);
		//node helper push file
		nodeHelper.pushTsFileInfo(file);	
	}

	// returns the helper for the remote node's IP, creating and starting one if none exists
	private ASdataClientHelper findDataClientHelper(ASlinkNodeInfo remoteNode){
		ASdataClientHelper  hp = null;
		synchronized(clientNodeList){
			for(ASdataClientHelper n : clientNodeList){
				if(n.link_node.getIP().equals(remoteNode.getIP())){
					hp=n;
					return hp;
				}
			}
			
	          // Nodes match by IP string equality; a new helper is added and started while the
	          // list lock is held, so two callers cannot create two helpers for one IP.
	          hp = new ASdataClientHelper(remoteNode);
	          synchronized(clientNodeList){
	        	  clientNodeList.add(hp);
	        	  hp.start();
	          }
			 			
			return hp;
		}
	}

	public void removeNode(String remoteIP){
		synchronized(clientNodeList){
			for(ASdataClientHelper n : clientNodeList){
				if(n.link_node.getIP().equals(remoteIP)){
					// Aborting stops the helper after its current item, and items still queued are
					// never sent.
					n.abort();
					clientNodeList.remove(n);
					
					// Stops iterating right after removing, since carrying on over the changed
					// list would throw ConcurrentModificationException.
					break;
				}
			}
		}
	}
	
	public boolean hadRemoteNode(String remoteIP){
		 boolean  flag=false;
		 synchronized(clientNodeList){
				for(ASdataClientHelper n : clientNodeList){
					if(n.link_node.getIP().equals(remoteIP)){
						flag=true;
						break;
					}
				}
		 }
		return flag;
	}
	
	public void clearNodeList(){
		synchronized(clientNodeList){
			for(ASdataClientHelper n : clientNodeList){
				{
					// Each helper finishes only its current item before its thread ends.
					n.abort();					
				}
			}
			clientNodeList.clear();
		}
	}
	
	/**
	 * Called on the sender thread, so observers get events off the caller's thread.
	 */
	private void notifyObserverProgress(ASTSFileInfo info, long offset) {
		if(mob != null) {
			mob.notifyDataClientProgress(info, offset);
		}
	}
	
	private void notifyObserverOver(ASTSFileInfo info, int resultCode) {
		if(mob != null) {
			mob.onDataClientOver(info, resultCode);
		}
	}

}
