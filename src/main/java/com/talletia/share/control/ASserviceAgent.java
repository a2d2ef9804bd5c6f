/*
 * Runs one device's side of a peer-to-peer sharing session. It creates command and data clients
 * and servers plus a device monitor on first use, acts as the callback target for all of them, and
 * keeps a locked list of linked peer nodes. Discovery events send handshakes, and incoming
 * handshakes add nodes. Two timer tasks send heartbeats and drop silent nodes. A file is offered
 * by a request remembered in sentRequests, and an accepted reply hands that request to the data
 * client. Events reach the UI through registered Handlers, and only the newest handler of each
 * kind is told.
 */
package com.talletia.share.control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;

import com.talletia.share.cmd.AScmd;
import com.talletia.share.cmd.AScmdClient;
import com.talletia.share.cmd.AScmdClientObserver;
import com.talletia.share.cmd.AScmdConnectFail;
import com.talletia.share.cmd.AScmdHandshake;
import com.talletia.share.cmd.AScmdHeartbeat;
import com.talletia.share.cmd.AScmdKickPerson;
import com.talletia.share.cmd.AScmdLeave;
import com.talletia.share.cmd.AScmdServer;
import com.talletia.share.cmd.AScmdServerObserver;
import com.talletia.share.cmd.AScmdTSFileReq;
import com.talletia.share.cmd.AScmdTSFileResp;
import com.talletia.share.cmd.AScmdTalk;
import com.talletia.share.cmd.AScmdUpdateReq;
import com.talletia.share.cmd.AScmdUpdateUserInfo;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.data.ASdataClient;
import com.talletia.share.data.ASdataClientObserver;
import com.talletia.share.data.ASdataServer;
import com.talletia.share.data.ASdataServerObserver;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.provide.AShistoryRecordProvider;
import com.talletia.share.provide.ASpicProvider;
import com.talletia.share.provide.ASvideoProvider;
import com.talletia.share.service.ASdeviceMonitor;
import com.talletia.share.service.ASdeviceMonitorObserver;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASfileType;
import com.talletia.share.util.ASnetwork;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The getter for each collaborator registers this instance as its callback target, so each of the
 * five observer interfaces ends up calling back into this one object.
 */
public class ASserviceAgent extends Thread
    implements ASdataServerObserver, AScmdServerObserver, ASdeviceMonitorObserver
    , AScmdClientObserver, ASdataClientObserver
{
    private static final String TAG="ASserviceAgent";

    /**
     * These five collaborators are created lazily by their getters. Use the getters, not these
     * fields, because a field stays null until its getter has run once.
     */
    private AScmdClient cmdClient = null;
    private AScmdServer cmdServer = null;
    private ASdataClient dataClient = null;
    private ASdataServer dataServer = null;
    private ASdeviceMonitor deviceMon = null;
    /**
     * The constructor creates this list. Every read and write locks on the list itself, and
     * outside callers only ever get copies from getNodeList.
     */
    private ArrayList<ASlinkNodeInfo> nodeList = null;

    private Context mContext = null;

    /**
     * Each list holds the newest handler at index 0, because registration inserts at the front.
     * The matching send method delivers only to that first entry.
     */
    private ArrayList<Handler> user_connection_handler_array = new ArrayList<Handler>();
    private ArrayList<Handler> network_established_handler_array = new ArrayList<Handler>();
    private ArrayList<Handler> new_file_handler_array = new ArrayList<Handler>();
    private ArrayList<Handler> new_chat_handler_array = new ArrayList<Handler>();

    /**
     * Holds one handler at a time. Progress and completion messages go to it only for transfers
     * whose function is "changePhone".
     */
    private Handler tsProgressHandler = null;

    /**
     * Set by startHeartbeatTimer, and cancelled and nulled by unInitService.
     */
    private Timer sendHeartbeatTimer = null;

    // Requests sent and not yet answered, by file id.
    private Map<Long, ASTSFileInfo> sentRequests = new ConcurrentHashMap<Long, ASTSFileInfo>();

    /**
     * Limits the number of linked nodes. The checks use size >= maxShareMember, so with the value
     * 7 a handshake arriving while 6 nodes are linked is accepted (making 7), and the next one
     * gets ConnectFail.
     */
    private int maxShareMember = 7;
    /**
     * Only stored and returned by the mode accessors; nothing else in this class reads it.
     */
    private int member_mode = 22;

    private boolean wifi_network_established = false;
    
    /**
     * Both onHandshakeArrived and onMonitor check this gate. setWifiNetworkEstablished sets it
     * true when the network comes up and false when it goes down.
     */
    private boolean can_accept_network_request = false;
    
    
    ASlinkNodeInfo highVersionNode=null;
    
    /**
     * onHandshakeArrived clears this flag each time a new node joins, so the next
     * CheckHighVersionNode call scans again.
     */
    private boolean hadCheckHighVersionNode = false;//是否已经检测过高版本节点，如果检测过了，那么就直接返回null

    /**
     * True only while setMobileDataSwitch has turned mobile data off, so that
     * restoreMobileDataSwitch reopens it at most once and only if this agent closed it.
     */
    private boolean need_open_mobile_data = false;

    private static final int SDCARD_STORAGE = 0x0;
    private static final int PHONE_STORAGE = 0x1;

    /**
     * Shared accumulators for the recursive folder helpers. Each calcFolderSize* entry point
     * resets both to zero before it recurses.
     */
    long folderSize = 0; // 文件夹内文件的总大小
    long folderCount = 0; // 文件夹计数

    public ASserviceAgent( Context con ) {
        mContext = con;
        // Called here so that nodeList exists before any method locks on it.
        getNodeList();
    }

    /**
     * Returns the android node with the highest version code that is above the local version code,
     * considering only codes up to 999. It returns null if no node qualifies, or straight away if
     * the flag says a check was already done.
     */
    public ASlinkNodeInfo CheckHighVersionNode()
    {
    	
    	if(!hadCheckHighVersionNode)
    	{
    		ASlinkNodeInfo tmpHigh = null;
    		synchronized ( nodeList )
    		{
    			for (ASlinkNodeInfo node : nodeList )
    			{
    				// Nodes whose type is not "android", or whose version code is above 999, are
    				// never picked.
    				if( node.getNodeType().equals("android") && node.getAppVersionCode() <= 999 ) {
    					// Once a candidate exists, later nodes are compared only against it, and
    					// it is already above the local code. Example: local code 5 and nodes 7
    					// then 9 pick 7 first and then replace it with 9; nodes 9 then 7 keep 9.
    					if( tmpHigh != null && node.getAppVersionCode() > tmpHigh.getAppVersionCode() )
    					{
    						tmpHigh = node;
    					}else if( tmpHigh == null && node.getAppVersionCode() > ASlocalInfo.getAppVersionCode() )
    					{
    						tmpHigh = node;
    					}
    				}
    			}//end for
    			return tmpHigh;
    		}//end synchronized
    	}
    	else
    	{
    		return null;
    	}
    }

    /**
     * Passing true makes CheckHighVersionNode return null without scanning. onHandshakeArrived
     * passes false whenever a node is added.
     */
    public void setHadCheckHighVersionNode(boolean hadChecked)
    {
    	hadCheckHighVersionNode = hadChecked;
    }

    /**
     * Method to start the service.
     */
    public void initService()
    {
        // Starts the monitor, then the command server, then the data server, then the heartbeat
        // timer. Each getter creates its object on first use and registers this agent as the
        // observer.
        getDeviceMonitor().listenSpeaker();
        getCmdServer().startServer();
        getDataServer().startServer();
        startHeartbeatTimer();
    }

    /**
     * Method to stop the service.
     */
    public void unInitService()
    {
        // Stops the same parts and aborts the command client. The node list is left as it is;
        // clearNodeList empties it.
        getDeviceMonitor().stopListener();
        getCmdServer().stopServer();
        getDataServer().stopServer();
        getCmdClient().abort();
        if ( sendHeartbeatTimer != null )
        {
            sendHeartbeatTimer.cancel();
            sendHeartbeatTimer = null;
        }
    }
    
    /**
     * Method to register a handler 
     * which will know if user state is changed.
     * 
     * @param handler
     */
    public void registerUserStateChangeHandler( Handler handler )
    {
        ASlog.i( TAG, "registerUserStateChangeHandler enter" );
        // Re-attaches this agent to the monitor on every registration. This undoes the null that
        // unRegisterUserStateChangeHandler sets once the list becomes empty.
        getDeviceMonitor().setOnMonitor( this ); 
        
        Iterator<Handler> itr = user_connection_handler_array.iterator();
        while ( itr.hasNext() ) 
        {
            Handler connection_handler = itr.next();
            // Duplicates are found with equals. Registering the same handler twice does nothing,
            // and it keeps its old position.
            if ( connection_handler.equals( handler ) ) 
            {
                ASlog.i( TAG, "handler already registed!" );
                return;
            }
        }
        
        // Inserting at index 0 makes this handler the one sendConnectionMessage delivers to, until
        // another one is registered.
        user_connection_handler_array.add( 0, handler );
    }

    /**
     * Method to unregister the handler 
     * which will know if user state is changed.
     *  
     * @param handler
     */
    public void unRegisterUserStateChangeHandler( Handler handler )
    {
        ASlog.i( TAG, "unRegisterUserStateChangeHandler enter" );

        Iterator<Handler> itr = user_connection_handler_array.iterator();
        while ( itr.hasNext() ) 
        {
            Handler connection_handler = itr.next();
            if ( connection_handler.equals( handler ) ) 
            {
                // The loop breaks right after the list is modified, so the iterator is never
                // advanced again. Advancing it would throw ConcurrentModificationException.
                user_connection_handler_array.remove( handler );
                break;
            }
        }

        // When the last user-state handler is gone, null is passed to the monitor's observer
        // setter, which undoes the setOnMonitor(this) done at registration.
        if ( user_connection_handler_array.isEmpty() )
        {
            getDeviceMonitor().setOnMonitor( null );
        }
    }

    /**
     * Method to register a handler 
     * which will know if network established.
     * 
     * @param handler
     */
    public void registerNetworkEstablishedHandler( Handler handler )
    {
        ASlog.i( TAG, "[registerNetworkEstablishedHandler] enter" );
        Iterator<Handler> itr = network_established_handler_array.iterator();
        while ( itr.hasNext() ) 
        {
            Handler network_handler = itr.next();
            if ( network_handler.equals( handler ) ) 
            {
                ASlog.i( TAG, "handler already registed!" );
                return;
            }
        }

        // As with the other lists, the newest handler goes first and is the only one
        // sendNetworkEstablishedMessage will use.
        network_established_handler_array.add( 0, handler );
    }

    /**
     * Method to unregister the handler 
     * which will know if network established.
     * 
     * @param handler
     */
    public void unRegisterNetworkEstablishedHandler( Handler handler )
    {
        ASlog.i( TAG, "[unRegisterNetworkEstablishedHandler] enter" );

        Iterator<Handler> itr = network_established_handler_array.iterator();
        while ( itr.hasNext() ) 
        {
            Handler network_handler = itr.next();
            if ( network_handler.equals( handler ) ) 
            {
                network_established_handler_array.remove( handler );
                break;
            }
        }
    }

    /**
     * Method to register a handler 
     * which will know if new file recieved.
     * 
     * @param handler
     */
    public void registerNewFileHandler( Handler handler )
    {
        ASlog.i( TAG, "[registerNewFileHandler] enter" );
        Iterator<Handler> itr = new_file_handler_array.iterator();
        while ( itr.hasNext() ) 
        {
            Handler new_file_handler = itr.next();
            if ( new_file_handler.equals( handler ) ) 
            {
                ASlog.i( TAG, "handler already registed!" );
                return;
            }
        }

        // The newest new-file handler also receives the no-storage message, because
        // sendNoStorageMessage reads this same list.
        new_file_handler_array.add( 0, handler );
    }

    /**
     * Method to unregister the handler 
     * which will know if new file recieved.
     * 
     * @param handler
     */
    public void unRegisterNewFileHandler( Handler handler )
    {
        ASlog.i( TAG, "[unRegisterNewFileHandler] enter" );

        Iterator<Handler> itr = new_file_handler_array.iterator();
        while ( itr.hasNext() ) 
        {
            Handler new_file_handler = itr.next();
            if ( new_file_handler.equals( handler ) ) 
            {
                new_file_handler_array.remove( handler );
                break;
            }
        }
    }

    public void registerNewChatHandler( Handler handler )
    {
        ASlog.i( TAG, "[registerNewChatHandler] enter" );
        Iterator<Handler> itr = new_chat_handler_array.iterator();
        while ( itr.hasNext() ) 
        {
            Handler new_chat_handler = itr.next();
            if ( new_chat_handler.equals( handler ) ) 
            {
                ASlog.i( TAG, "handler already registed!" );
                return;
            }
        }

        // The newest chat handler is the only one setNewChat notifies.
        new_chat_handler_array.add( 0, handler );
    }

    public void unRegisterNewChatHandler( Handler handler )
    {
        ASlog.i( TAG, "[unRegisterNewChatHandler] enter" );

        Iterator<Handler> itr = new_chat_handler_array.iterator();
        while ( itr.hasNext() ) 
        {
            Handler new_chat_handler = itr.next();
            if ( new_chat_handler.equals( handler ) ) 
            {
                new_chat_handler_array.remove( handler );
                break;
            }
        }
    }

    // Only the most recently registered handler gets the message
    private void sendConnectionMessage( Message msg )
    {
        Iterator<Handler> itr = user_connection_handler_array.iterator();
        if ( itr.hasNext() ) 
        {
            Handler handler = itr.next();
            handler.sendMessage( msg );
        }
    }

    private void sendNetworkEstablishedMessage( Message msg )
    {
        // When no handler is registered the message is never sent.
        Iterator<Handler> itr = network_established_handler_array.iterator();
        if ( itr.hasNext() ) 
        {
            Handler handler = itr.next();
            handler.sendMessage( msg );
        }
    }

    private void sendNewFileMessage( Message msg )
    {
        Iterator<Handler> itr = new_file_handler_array.iterator();
        if ( itr.hasNext() ) 
        {
            Handler handler = itr.next();
            handler.sendMessage( msg );
        }
    }

    private void sendNewChatMessage( Message msg )
    {
        Iterator<Handler> itr = new_chat_handler_array.iterator();
        if ( itr.hasNext() ) 
        {
            Handler handler = itr.next();
            handler.sendMessage( msg );
        }
    }

    private void sendNoStorageMessage( Message msg )
    {
        // Uses the new-file handler list, so the no-storage alert goes to the same handler as
        // new-file notices.
        Iterator<Handler> itr = new_file_handler_array.iterator();
        if ( itr.hasNext() ) 
        {
            Handler handler = itr.next();
            ASlog.i( TAG, "sendNoStorageMessage" );
            handler.sendMessage( msg );
        }
    }

    /**
     * Method to register a handler 
     * which will know if the file server receive progress in sending time.
     * 
     * @param handler
     */
    public void registerTSProgressHandler( Handler handler )
    {
        // A new registration replaces the previous handler rather than adding to it.
        tsProgressHandler = handler;
    }

    /**
     * Method to unregister the handler 
     * which will know if the file server send or receive finished.
     * 
     */
    public void unRegisterTSProgressHandler( )
    {
        tsProgressHandler = null;
    }

    /* mobile adaptation begin */
    /**
     * Method to set the mobile data switch
     * 
     */
    public void setMobileDataSwitch()
    {
        // Acts only when the getFangChengWang preference is true and mobile data is currently on.
        // It turns mobile data off and records that it did so.
        if ( ASsharedPre.getFangChengWang() )
        {
            boolean is_data_open = ASnetwork.getMobileDataEnabled( mContext );
            if ( is_data_open )
            {
                ASnetwork.closeMobileData( mContext );
                need_open_mobile_data = true;
            }
        }
    }

    public void restoreMobileDataSwitch()
    {
        if ( need_open_mobile_data )
        {
            // Reopens mobile data only if it is still off. The flag is cleared either way, so a
            // second call does nothing.
            boolean is_data_open = ASnetwork.getMobileDataEnabled( mContext );
            if ( !is_data_open )
            {
                ASnetwork.openMobileData( mContext );
            }
            need_open_mobile_data = false;
        }
    }
    /* mobile adaptation end */

    
    public void canAcceptNetworkRequest(boolean can)
    {
    	can_accept_network_request = can;
    }
    
    
    public boolean isWifiNetworkEstablished()
    {
        return wifi_network_established;
    }

    
    public void clearProvidersCache()
    {
        ASpicProvider.clear();
        ASvideoProvider.clear();
    }
    
    
    public void setWifiNetworkEstablished(boolean isEstablished)
    {
        // Going down sends MSG_NETWORK_QUIT and resets the session state: requests are refused,
        // sent paths are cleared, the history DB is initialised again, provider caches are cleared
        // and mobile data is restored. Coming up sends MSG_NETWORK_ESTABLISHED and opens the gate.
        wifi_network_established = isEstablished;

        Message msg = Message.obtain();
        if (!isEstablished) 
        {
            msg.what = ASconstant.MSG_NETWORK_QUIT;
            // The gate is closed before the teardown steps run, so handshakes or monitor events
            // that arrive during teardown are refused.
            canAcceptNetworkRequest(false);
            //clear sended path
            ASapplication.sendedPath.clear();
            AShistoryRecordProvider.initHistoryDB(ASapplication.getAppContext());
            clearProvidersCache();
            /* mobile adaptation begin */
            restoreMobileDataSwitch();
            /* mobile adaptation end */
        } 
        else 
        {
            msg.what = ASconstant.MSG_NETWORK_ESTABLISHED;
       	    canAcceptNetworkRequest(true);
        }
        sendNetworkEstablishedMessage(msg);
        ASlog.i( TAG, "[setWifiNetworkEstablished] send network message" );
    }

    /**
     * Only an argument of 1 sets the message code. In this class the only caller,
     * onTSFileReqArrived, passes 1.
     */
    public void setNewFile(int newFileNum) 
    { 
        Message msg = Message.obtain();

        if (newFileNum == 1) {
            msg.what = ASconstant.MSG_NEW_FILE ;
        } 

        sendNewFileMessage( msg );
    }

    /**
     * Only an argument of 1 sets the chat message code. In this class the only caller,
     * onTalkArrived, passes 1.
     */
    public void setNewChat(int newChatNum) 
    { 
        Message msg = Message.obtain();

        if (newChatNum == 1) {
            msg.what = ASconstant.MSG_NEW_CHAT ;
        } 

        sendNewChatMessage( msg );
    }

    public void setNoStorage()
    {
        Message msg = Message.obtain();
        msg.what = ASconstant.MSG_NO_STORAGE;

        ASlog.i(TAG, "setNoStorage");

        sendNoStorageMessage( msg );
    }
    
    public void setMemberMode( int mode )
    {
        member_mode = mode;
    }
    
    public int getMemberMode()
    {
        return member_mode;
    }

    /**
     * Mode 1 limits the session to one peer; any other mode allows 7.
     */
    public void setShareMode( int mode )
    {
        if ( 1 == mode )
        {
            maxShareMember = 1;
        }
        else
        {
            maxShareMember = 7;
        }

        ASlog.i( TAG, "maxShareMember == " + maxShareMember );
    }

    /**
     * Sends any pending text to every linked node, then offers each pending Uri to every linked
     * node. The pending file list is cleared only when at least one node is linked, so the files
     * wait until someone joins; the pending text is not cleared here.
     */
    public void checkFileListToSend()
    {
        ASlog.i( TAG, "checkFileListToSend enter" );
        String textToSend = ASapplication.getTextToSend();
        if ( textToSend != null ) {
            ArrayList<ASlinkNodeInfo> node_array = getNodeList();
            for ( ASlinkNodeInfo node : node_array ) 
            {
                talk( textToSend, node );
            }
        }

        ArrayList<Uri> fileListToSend = ASapplication.getFileListToSend();
        for ( int i = 0; i < fileListToSend.size(); i++ ) 
        {
            // getFilePath returns "" for a Uri it cannot resolve. That empty path is still passed
            // to sendfile.
            sendfile( getFilePath(fileListToSend.get(i)), null );
        }

        if ( getNodeList().size() > 0 )
        {
            ASapplication.clearFileListToSend();
        }
    }

    private String getFilePath( Uri uri )        
    {
        String mFileUrl = null;
        if( uri != null ) {
            if ( uri.toString().contains("file://") ) {
                mFileUrl = uri.getPath();
            } else if ( uri.toString().contains("image") ) {
                mFileUrl = getAbsoluteImagePath(uri);
            } else if ( uri.toString().contains("video") ) {
                mFileUrl = getAbsoluteVideoPath(uri);
            } else if ( uri.toString().contains("audio") ) {
                mFileUrl = getAbsoluteAudioPath(uri);
            } else if ( uri.toString().contains("contacts")) {
                mFileUrl = getAbsoluteVcardPath(uri);
            } else {
                ASlog.i( TAG, "unvalid uri , can not send file!" );
            }

            if ( mFileUrl == null )
            {
                ASlog.i( TAG, "uri != null , but can not get file path, can not send file." );
                mFileUrl = "";
            }
        } else { 
            ASlog.i( TAG, "uri == null , can not send file!" );
            mFileUrl = "";
        }
        return mFileUrl;        
    }

    /**
     * Queries only the DATA column and reads it from the first row. The result is null when the
     * query gives no cursor or no rows. The video and audio versions below work the same way with
     * their own column constant.
     */
    protected String getAbsoluteImagePath( Uri uri ) 
    {
        String path = null;

        String [] proj={MediaStore.Images.Media.DATA};
        Cursor cursor = 
            mContext.getContentResolver().query(
                    uri, proj, null, null, null
                    );  

        if ( cursor!=null ) {
            if ( cursor.moveToFirst() ) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
                path = cursor.getString(column_index);  
            }  
            cursor.close();
        }

        return path;
    }

    protected String getAbsoluteVideoPath( Uri uri ) 
    {
        String path = null;

        String [] proj={MediaStore.Video.Media.DATA };
        Cursor cursor = 
            mContext.getContentResolver().query(
                    uri, proj, null, null, null
                    );  

        if ( cursor!=null ) {
            if ( cursor.moveToFirst() ) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);  
                path = cursor.getString(column_index);  
            }  
            cursor.close();
        }

        return path;
    }

    protected String getAbsoluteAudioPath( Uri uri ) 
    {
        String path = null;

        String [] proj={MediaStore.Audio.Media.DATA };
        Cursor cursor = 
            mContext.getContentResolver().query(
                    uri, proj, null, null, null
                    );  

        if ( cursor!=null ) {
            if ( cursor.moveToFirst() ) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);  
                path = cursor.getString(column_index);  
            }  
            cursor.close();
        }

        return path;
    }

    // Copies the contact's vCard into local storage and returns its path
    protected String getAbsoluteVcardPath( Uri uri )
    {
        Cursor cursor = 
            mContext.getContentResolver().query(
                    uri, null, null, null, null
                    );

        if ( cursor== null)
        {
            return null;
        }

        if ( !(cursor.moveToFirst()))
        {
            cursor.close();
            return null;
        }

        String filename = cursor.getString( cursor.getColumnIndex( "_display_name" ) );
        // The storage path and display name are joined directly, so the storage path must already
        // end with a separator for the copy to land inside that directory.
        String receivepath  = ASlocalInfo.getStoragePath()+filename;

        File f = new File( receivepath );
        // Removes any earlier copy with the same display name before the new copy is written.
        if ( f.exists() )
        {
            f.delete();
        }

        AssetFileDescriptor fd = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            // Reads the contact's content through the resolver in read-only mode.
            fd = mContext.getContentResolver().openAssetFileDescriptor( uri, "r" );
            fis = fd.createInputStream();
            fos = new FileOutputStream( f );
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns 0 or less. An exception ends the copy,
            // removes the partial file and returns null.
            while ( (count = fis.read(buffer)) > 0 )
            {
                fos.write(buffer, 0, count );
            }
            fos.close();
            fis.close();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            closeQuietly( fos );
            closeQuietly( fis );
            if ( fd != null )
            {
                try { fd.close(); } catch ( IOException ignored ) { }
            }
            // The partly written copy is deleted, so a failed export leaves no file behind.
            f.delete();
            cursor.close();
            return null;
        }

        cursor.close();
        return receivepath;
    }

    /**
     * Closes a stream if it is non-null and ignores an IOException, so cleanup of one stream
     * cannot stop the cleanup of the others.
     */
    private static void closeQuietly( Closeable c )
    {
        if ( c != null )
        {
            try { c.close(); } catch ( IOException ignored ) { }
        }
    }

    
    /**
     * With no target node given, the file is offered to every linked node.
     */
    public void sendfile( String path, String filename, String function)
    {
        sendfile( path, filename, function, null );
    }
    
    
    public void sendfile( String path, String filename)
    {
        // Uses an empty function string, so the transfer has no special handling on either side.
        sendfile( path, filename, "" );
    }

    /**
     * Targets the node with the given IP; the int argument only tells this overload apart. If the
     * IP is not linked, the lookup gives null and the file is offered to every node.
     */
    public void sendfile( String path, String filename, String ip, int nothing )
    {
        sendfile( path, filename, "", getNodeFromNodeList( ip ) );
     }

    /**
     * Fills one ASTSFileInfo with path, function and name: the given name, or the file's own name
     * when the given one is null or empty. A directory is typed "folder" and sized by
     * calcFolderSize; a plain file gets a MIME type and its byte length.
     */
    private void sendfile( String path, String filename, String function, ASlinkNodeInfo remoteNode )
    {
        ASTSFileInfo info = new ASTSFileInfo();
        info.setFilePath( path );
        info.setFunction( function );
        File file = new File( path );

        if ( filename != null && !filename.equals("") )
        {
            info.setFilename( filename );
        }
        else
        {
            info.setFilename( file.getName() );
        }

        if ( file.isDirectory() ) 
        {
            info.setFileType( "folder" );
            calcFolderSize( info );
        } else {
            info.setMimeType( ASfileType.getObjectTypeFromFilename( info.getFilePath() ) );
            info.setSize( file.length() );
        }
        
        // IDs come from the clock and count up per node. Example: three linked nodes at 1,000 ms
        // get ids 1000, 1001 and 1002.
        long file_id = System.currentTimeMillis();
        if ( remoteNode != null )
        {
            info.setId( file_id );
            sendFile( info, remoteNode );
        }
        else
        {
            ArrayList<ASlinkNodeInfo> node_array = getNodeList();
            for ( ASlinkNodeInfo node : node_array ) 
            {
                info.setId( file_id++ );
                sendFile( info, node );
            }
        }
    }


    private void sendFile( ASTSFileInfo info, ASlinkNodeInfo remoteNode )
    {
        ASlog.i( TAG, "[sendFile] insertOneNewRecord id = " + info.getId() + "  ip = " + remoteNode.getIP() );
        // The outgoing history record is written before the request leaves, so a later status
        // update finds a row with this id.
        AShistoryRecordProvider.insertOneNewRecord( info,
                remoteNode.getIP(),
                "out",
                remoteNode.getNickName(),
                ASsharedPre.getImageID() 
                );

        AScmdTSFileReq cmd = new AScmdTSFileReq();
        cmd.setFileInfo( info );
        cmd.setRemoteIP( remoteNode.getIP() );
        // Stored before sending, so a fast reply already finds the request when
        // onTSFileRespArrived removes it by id.
        sentRequests.put( info.getId(), cmd.getFileInfo() );
        getCmdClient().sendCMD( cmd );
    }

    /**
     * 计算文件夹大小
     * @param file_need_send
     */
    private void calcFolderSize( ASTSFileInfo file_need_send ) {
        // Groups whose function is "sendPictureGroup" are sized from the picture provider; every
        // other folder is sized by walking the file system.
        if ( !file_need_send.getFunction().equals( "sendPictureGroup" ) )
        {
            calcFolderSizeNormal(file_need_send);
        } else {
            calcFolderSizePictureGroup(file_need_send);
        }
    }

    /**
     * 计算图片组大小
     * @param file_need_send
     */
    private void calcFolderSizePictureGroup( ASTSFileInfo file_need_send ) {
        // Adds up the sizes of the pictures in the group whose path matches. A total of 0 (no
        // group, no list, or only empty pictures) turns the entry into "onlyFolder" with size 1.
        folderSize = 0;
        folderCount = 0;
        ASpicProvider.ASpicGroupInfo group_info = ASpicProvider.getSingletonInstance().
            getGroupInfo( file_need_send.getFilePath() );
        if ( group_info != null ) {
            List<ASpicProvider.ASpicInfo> pic_list = ASpicProvider.getSingletonInstance().getPictureList( group_info.id );
            if ( pic_list != null ) {
                for ( ASpicProvider.ASpicInfo info : pic_list ) {
                    folderSize += info.size;
                }
                file_need_send.setSize( folderSize );
            }
        }

        if(0 == folderSize){
        	
        	folderCount = 1;
        	file_need_send.setFileType("onlyFolder" );
	        file_need_send.setSize(folderCount );
        }
    }

    
    /**
     * 计算普通文件夹大小，无文件时按条目数计
     * @param file_need_send
     */
    private void calcFolderSizeNormal( ASTSFileInfo file_need_send ) {
        // Uses the total bytes. If that is 0, the entry becomes "onlyFolder" and its size is the
        // number of entries instead. Example: an empty folder holding two empty subfolders gives 0
        // bytes, then a count of 3 (the root plus the two subfolders).
        folderSize = 0;
        folderCount = 0;

        long size = calcFolderSize(file_need_send.getFilePath());
        
        if(size == 0)
        {
	        size = calcFolderCount(file_need_send.getFilePath());
	        file_need_send.setFileType("onlyFolder" );
        }
        
        file_need_send.setSize(size);
    }

    /**
     * 递归累计文件夹内文件大小
     * @param path
     * @return
     */
    private long calcFolderSize(String path)
    {
        // Recursive calls add to the folderSize field and their return values are ignored. Only
        // the outermost return, which reads the field, is the total. A path that cannot be listed
        // adds nothing.
        File file = new File(path);
        if (file.isFile()) 
        {
            folderSize += file.length();
        }
        else 
        {
            String[] paths = file.list();
            if (paths != null) 
            {
                for (int i = 0; i < paths.length; i++) 
                {
                    calcFolderSize(path + "/" + paths[i]);
                }
            }
        }
        
        ASlog.i("ASserviceAgent", " folderSize=" + folderSize);
        return folderSize;
    }

    /**
     * 递归累计文件夹内条目数
     * @param path
     * @return
     */
    private long calcFolderCount(String path)
    {
        // Counts every path it visits, the starting folder included, by adding 1 to the shared
        // field before it looks inside.
        folderCount++;
        File file = new File(path);
        if (file.isDirectory()) 
        {
            String[] paths = file.list();
            if (paths != null) 
            {
                for (int i = 0; i < paths.length; i++) 
                {
                    calcFolderCount(path + "/" + paths[i]);
                }
            }
        }
        
        ASlog.i("ASserviceAgent", " folderCount=" + folderCount);
        return folderCount;
    }

    public AScmdClient getCmdClient()
    {
        // Each getter builds its object once and registers this agent as the callback target at
        // that moment; later calls return the same instance.
        if( cmdClient == null )
        {
            cmdClient = new AScmdClient();
            cmdClient.setCMDErrorOb( this );
        } 

        return cmdClient;
    }

    public AScmdServer getCmdServer()
    {
        if( cmdServer == null )
        {
            cmdServer = new AScmdServer();
            cmdServer.setOnCMDparse( this );
        } 

        return cmdServer;
    }

    public ASdataClient getDataClient()
    {
        if( dataClient == null )
        {
            dataClient = new ASdataClient();
            dataClient.setOnDataObserver( this );
        } 

        return dataClient;
    }

    public ASdataServer getDataServer()
    {
        if ( dataServer == null )
        {
            dataServer = new ASdataServer();
            dataServer.setOnDataObserver( this );
        } 

        return dataServer;
    }

    public ASdeviceMonitor getDeviceMonitor()
    {
        if( deviceMon == null )
        {
            deviceMon = new ASdeviceMonitor();
            deviceMon.setOnMonitor( this );
        } 

        return deviceMon;
    }

    /**
     * Returns a new list filled under the lock, so callers can iterate while nodes join or leave.
     * The node objects are shared, though, so setters such as setHeartbeat act on the live
     * entries.
     */
    public ArrayList<ASlinkNodeInfo> getNodeList()
    {
        if ( nodeList == null )
        {
            nodeList = new ArrayList<ASlinkNodeInfo>();
        }

        ArrayList<ASlinkNodeInfo> tmp = new ArrayList<ASlinkNodeInfo>();

        synchronized ( nodeList )
        {
            for ( ASlinkNodeInfo node : nodeList )
            {
                tmp.add( node );
            }
        }

        return tmp;
    }

    /**
     * Refuses when the gate is closed. A full group gets ConnectFail. An IP that is already linked
     * gets no reply. A new node is added and the received handshake is sent back to it.
     */
    public void onHandshakeArrived(AScmd cmd)
    {
        if ( !can_accept_network_request )
        {
            ASlog.e(TAG, "[onHandshakeArrived] it is can not accept network request! return!");
        }
        else
        {
            // The group counts as full once it reaches the current member limit. A full group
            // gets ConnectFail reason 1 instead of a handshake.
            if ( getNodeList().size() >= maxShareMember )
            {
            	sendConnectionFullMessage( cmd.getRemoteIP() );
            }
            else if ( isNodeInNodeList( cmd.getRemoteIP() ) ) 
            {
                // A repeat handshake from a linked IP ends here with no reply. This is what stops
                // two sides from echoing handshakes back and forth.
                ASlog.i( TAG, "onHandshakeArrived hadRemoteNode true" );
                ASlog.i( TAG, "onHandshakeArrived hadRemoteNode curr count=" + getNodeList().size() );
            }
            else
            {
                addNodeToNodeList( ((AScmdHandshake)cmd).getRemoteNode() );
                ASlog.i( TAG, "onHandshakeArrived. response handshake" );
                // The received command already carries the sender's IP, so sending it unchanged
                // replies to the sender.
                getCmdClient().sendCMD( cmd );
                setHadCheckHighVersionNode(false);
            }
        }
    }

    /**
     * Sends a kick command only to the given IP; the local node list is not changed here.
     */
    public void sendKickPersonInfo( String remoteIP ){
        AScmdKickPerson cmd = new AScmdKickPerson();
        cmd.setRemoteIP(remoteIP);
        getCmdClient().sendCMD( cmd );
    }
    /*被踢出时，通知其他人离开*/
    public void onkickPersonArrived(AScmd cmd){
        // Sends a leave to every linked node first, then tells the newest user-state handler that
        // this device was kicked. The node list itself is not cleared here.
        ASlog.i(TAG, "onkickPersonArrived");
        sendLeaveMessage();
        kickNodeFromNodeList();
    }

    /**
     * Plays the receive sound, ignores requests with no file info or from unlinked IPs, and
     * records the incoming history entry. A "changePhone" transfer skips the new-file notice and
     * the auto-receive check and is always answered. Any other transfer is answered only in
     * auto-receive mode.
     */
    public void onTSFileReqArrived(AScmd cmd)
    {
        ASlog.i( TAG, "onTSFileReqArrived" );
        ASapplication.playReceiveFileAudio();
        ASTSFileInfo info = ( (AScmdTSFileReq)cmd ).getFileInfo();
        if ( info == null )
        {
            return;
        }

        ASlinkNodeInfo node = getNodeFromNodeList( cmd.getRemoteIP() );
        if ( node == null )
        {
            ASlog.e( TAG, "[onTSFileReqArrived] unknown node ip = " + cmd.getRemoteIP() );
            return;
        }
        AShistoryRecordProvider.insertOneNewRecord( info, cmd.getRemoteIP(), "in",
                node.getNickName(), node.getIconIndex() );

        if( info.getFunction().equals( "changePhone" ) == false )
        {

            setNewFile( 1 );

            boolean autoRecieve = ASsharedPre.getRecieveMode();
            if( autoRecieve == false ) {
                // In manual mode no response is sent from here.
                return;
            }
        }

        long fileSize = info.getSize();
        long freeSize = storageState();
        AScmdTSFileResp resp = new AScmdTSFileResp();
        resp.setFileInfo( info );
        // Example: a 5,000,000-byte file with 4,000,000 bytes free is refused, marked with status
        // 4, and a no-storage message is raised. When StatFs fails the free space reads as -1, so
        // every request is refused.
        if ( fileSize > freeSize ) {
            ASlog.i( TAG, "fileSize > freeSize-->" + fileSize + "--" + freeSize );
            AShistoryRecordProvider.updateOneRecordStatus( info.getId(), 4 );            
            resp.getFileInfo().setAccept( "no" );
            setNoStorage();
        } else {
            ASlog.i( TAG, "fileSize <= freeSize-->" + fileSize + "--" + freeSize );
            resp.getFileInfo().setAccept( "yes" );
        }
        resp.setRemoteIP( cmd.getRemoteIP() );
        getCmdClient().sendCMD( resp );
    }
    
    /**
     * Returns free bytes as block size times available blocks, both held as long so the product
     * does not overflow an int. Example: 4096 times 1000 gives 4,096,000. A null storage path
     * gives 0, and a StatFs IllegalArgumentException gives -1.
     */
    public long storageState()
    {
        String storage_root_path = ASlocalInfo.getStoragePath();

        long storageSize;

        if ( storage_root_path == null ) {
            storageSize = 0L;
        } else {
            storageSize = -1L;

            try {
                final StatFs fs_stat = new StatFs( storage_root_path );
                final long block_size = fs_stat.getBlockSize();
                final long avail_count = fs_stat.getAvailableBlocks();
                storageSize = block_size * avail_count;
            } catch (IllegalArgumentException e) { }
        }

        return storageSize;
    }

    public void onTSFileRespArrived(AScmd cmd) 
    {
        ASlog.i( TAG, "onTSFileRespArrived" );
        ASTSFileInfo file = ((AScmdTSFileResp)cmd).getFileInfo();
        // The reply only answers: what goes out is this side's own request with that id.
        ASTSFileInfo request = sentRequests.remove( file.getId() );

        if ( file.getAccept() != null && file.getAccept().equals("yes") )
        {
            ASlinkNodeInfo node = getNodeFromNodeList( cmd.getRemoteIP() );
            // An accepted reply sends nothing if the id is unknown or the replying IP is no longer
            // linked, and in that case the history is left as it is.
            if ( request != null && node != null )
            {
                getDataClient().sendFile( node, request );
            }
        }
        else 
        {
            // Any reply other than "yes", including a missing accept value, sets the record to
            // status 1.
            AShistoryRecordProvider.updateOneRecordStatus( file.getId(), 1 );
        }
    }

    /**
     * Marks a linked node as alive until the next check task clears the mark. Heartbeats from
     * unlinked IPs are ignored.
     */
    public void onHeartbeatArrived(AScmd cmd)
    {
        String remoteIP = cmd.getRemoteIP();
        ASlinkNodeInfo node = getNodeFromNodeList( remoteIP );
        if ( node != null )
        {
            node.setHeartbeat( true );
        }
    }

    public void onLeaveArrived(AScmd cmd)
    {
        ASlog.i( TAG, "onLeaveArrived" );
        // Removing the node also tells the UI the user went offline and drops the IP from all four
        // collaborators.
        removeNodeFromNodeList( cmd.getRemoteIP() );
    }
    
    /**
     * Plays the receive sound even when the sender turns out to be unlinked; text from an unlinked
     * IP is then dropped before it reaches history.
     */
    public void onTalkArrived(AScmd cmd)
    {
        ASlog.i( TAG, "onTalkArrived" );
        ASapplication.playReceiveFileAudio();
        ASlinkNodeInfo node = getNodeFromNodeList( cmd.getRemoteIP() );
        if ( node == null )
        {
            ASlog.e( TAG, "[onTalkArrived] unknown node ip = " + cmd.getRemoteIP() );
            return;
        }
        AShistoryRecordProvider.insertOneNewTalk( ((AScmdTalk)cmd).getText(),
                "in",
                node.getNickName(),
                node.getIconIndex() 
                );
        setNewChat( 1 );
    }

    /**
     * The node must be non-null; its IP is read directly.
     */
    public void talk( String text, ASlinkNodeInfo node )
    {
        ASlog.i( TAG, "talk" );        
        AScmdTalk talk = new AScmdTalk();
        talk.setRemoteIP( node.getIP() );
        talk.setText( text );
        getCmdClient().sendCMD( talk );
    }

    private void onConnectFailArrived(AScmd cmd)
    {

        AScmdConnectFail connect_fail_cmd = (AScmdConnectFail)cmd;
        Message msg = Message.obtain();
        // Sends the reason from the remote command as arg1 to the newest user-state handler.
        msg.what = 515;
        msg.arg1 = connect_fail_cmd.getConnectionFailReason();
        sendConnectionMessage( msg );
        ASlog.i( TAG, "[onConnectFailArrived] send connection fail message!" );
    }

    /**
     * Asks every linked node to refresh the local user's profile. This method sets only the target
     * IP on each command.
     */
    public void sendCmdUpdateUserInfo()
    {
        ASlog.i( TAG, "[sendCmdUpdateUserInfo] enter" );
        ArrayList<ASlinkNodeInfo> node_array = getNodeList();
        for ( ASlinkNodeInfo node : node_array ) 
        {
            // Sending only queues the command, so each peer gets its own command object.
            AScmdUpdateUserInfo update_cmd = new AScmdUpdateUserInfo();
            update_cmd.setRemoteIP( node.getIP() );
            getCmdClient().sendCMD( update_cmd );
        }
    }

    private void onUpdateUserInfoArrived( AScmd cmd )
    {
        // Every node with this IP is updated, not just the first, and each match posts its own
        // MSG_UPDATE_USER_INFO while the lock is held.
        AScmdUpdateUserInfo info = (AScmdUpdateUserInfo)cmd;
        String ip = info.getRemoteIP();

        // Have to hold nodeList mutex here
        synchronized ( nodeList )
        {
            for ( ASlinkNodeInfo node : nodeList )
            {
                if ( node.getIP().equals( ip ) )
                {
                    node.setNickName( info.getNickName() );
                    node.setIconIndex( info.getNickIconIndex() );

                    Message msg = Message.obtain();
                    msg.what = ASconstant.MSG_UPDATE_USER_INFO;
                    msg.obj = node;
                    sendConnectionMessage( msg );
                }
            }
        }
    }

    //向请求者发送安装包文件   
    private void onUpdateReqArrived( AScmd cmd )
    {
        // Looks up the public path of the installed package named here and offers it with the name
        // "aliveshare" and function "updateMyself". If the requesting IP is not linked, the null
        // node makes sendfile offer the package to every linked node.
        ASlog.i(TAG, "onUpdateReqArrived");
        Context ctx = ASapplication.getAppContext();

        PackageManager packageManager = ctx.getPackageManager();
        try {  
            ApplicationInfo appInfo =    packageManager.getApplicationInfo("com.talletia.share.overseas", 8192);  
            String path = appInfo.publicSourceDir;
            sendfile(path, "aliveshare", "updateMyself", getNodeFromNodeList( cmd.getRemoteIP() ));
        } catch (PackageManager.NameNotFoundException e) {
                    ASlog.i(TAG, "NameNotFoundException e=" + e.toString());
                  e.printStackTrace();  
        }
    }    
    
    //请求对方发送安装包
    public void sendUpdateReq(String ip)
    {
        // The peer answers with onUpdateReqArrived on its side.
        ASlog.i( TAG, "sendUpdateReq" );
        AScmdUpdateReq req = new AScmdUpdateReq();
        req.setRemoteIP(ip);        
        getCmdClient().sendCMD( req );
    }
    
    /********************** AScmdServerObserver ************************/
    public void onCMDparse(AScmd cmd)
    {
        // Dispatches on the command type; types not listed fall through to default and are
        // ignored.
        int type = cmd.getCmdType();
        switch( type ) {
            case AScmd.ASCMD_HANDSHAKE:
                onHandshakeArrived(cmd);
                break;
            case AScmd.ASCMD_HEARTBEAT:
                onHeartbeatArrived(cmd);
                break;
            case AScmd.ASCMD_LEAVE:
                onLeaveArrived(cmd);
                break;
            case AScmd.ASCMD_CONNECT_FAIL:
                onConnectFailArrived(cmd);
                break;
            case AScmd.ASCMD_UPDATE_USER_INFO:
                onUpdateUserInfoArrived(cmd);
                break;
            case AScmd.ASCMD_UPDATE_REQ:
                onUpdateReqArrived(cmd);
                break;
            case AScmd.ASCMD_TS_FILE_REQ:
                onTSFileReqArrived(cmd);
                break;
            case AScmd.ASCMD_TS_FILE_RESP:
                onTSFileRespArrived(cmd);
                break;
            case AScmd.ASCMD_TALK:
                onTalkArrived(cmd);
                break;
            case AScmd.ASCMD_KICK_PERSON:
                onkickPersonArrived(cmd);
                break;
            default:
                break;
        }
    }

    /********************** ASdataClientObserver ***********************/
    public void notifyDataClientProgress( ASTSFileInfo info, long currSize ) 
    {
        // The history row gets the total and current byte counts. The percent is computed in long
        // arithmetic before the int cast, for example 512 of 2048 bytes gives 25.
        AShistoryRecordProvider.updateOneRecordStatus(
                info.getId(), info.getSize(), currSize );
        if ( info.getFunction().equals( "changePhone" ) && tsProgressHandler != null ) {
            Message msg = Message.obtain();
            msg.what = ASconstant.MSG_TSPROGRESS_BASE_SEND_PROGRESS ;
            msg.arg1 = (int)( currSize * 100 / info.getSize() );
            tsProgressHandler.sendMessage( msg );
        }
    }

    public void onDataClientOver(ASTSFileInfo info, int result) 
    {
        // A result of 0 means success and only logs; any other result sets the record to status 4.
        if ( result == 0 )
        {
            ASlog.i(TAG, "onDataClientOver succ 100%" ); 
        }
        else
        {
            AShistoryRecordProvider.updateOneRecordStatus( info.getId(), 4 );
        }

        if ( info.getFunction().equals( "changePhone" ) ==true && tsProgressHandler != null ) {
            Message msg = Message.obtain();
            msg.what = ASconstant.MSG_TSPROGRESS_BASE_SEND_OVER ;
            msg.arg1 = result;
            tsProgressHandler.sendMessage( msg );
        }
    }

    /********************** ASdataServerObserver ***********************/
    public void notifyDataServerProgress(ASTSFileInfo info, long currSize) 
    {
        // Incoming progress follows the same rule as outgoing: the history row is always updated,
        // and a percent message goes out only for "changePhone" with a handler registered.
        AShistoryRecordProvider.updateOneRecordStatus( 
                info.getId(), info.getSize(), currSize );
        if ( info.getFunction().equals( "changePhone" ) ==true && tsProgressHandler != null ) {
            Message msg = Message.obtain();
            msg.what = ASconstant.MSG_TSPROGRESS_BASE_RECEIVE_PROGRESS ;
            msg.arg1 = (int)( currSize * 100 / info.getSize() );
            tsProgressHandler.sendMessage( msg );
        }
    }

    /**
     * On success it asks the media scanner to index a received single file, or each file of a
     * received picture group; other folders are not scanned. On failure the record is set to
     * status 4. An "updateMyself" package is broadcast for install only if it arrived intact and
     * its signatures match.
     */
    public void onDataServerOver(ASTSFileInfo info, int result) 
    {
        if ( info == null ) 
        {
            ASlog.e( TAG, "file info is null!" );
        }
        else
        {
            ASlog.i(TAG, "onDataServerOver result=" + result );
            
            if ( result == 0 )
            {
                ASlog.i(TAG, "onDataServerOver succ 100%" );

                File receive_file = new File( info.getFilePath() );
                if ( !receive_file.isDirectory() )
                {
                    String[] paths = { info.getFilePath() };
                    MediaScannerConnection.scanFile(mContext, paths, null, null);
                }
                else if( info.getFunction().equals( "sendPictureGroup" ) )
                {
                    String[] paths = receive_file.list();
                    if( paths != null )
                    {
                        for( int index = 0; index < paths.length; ++index )
                        {
                            // list() returns bare names, so each is prefixed with the folder path
                            // before scanning.
                            paths[index] = info.getFilePath() + File.separator + paths[index];
                        }
                        MediaScannerConnection.scanFile( mContext, paths, null, null );
                    }
                }
            }
            else
            {
                AShistoryRecordProvider.updateOneRecordStatus( info.getId(), 4 );
            }

            if ( info.getFunction().equals( "changePhone" ) ==true && tsProgressHandler != null ) 
            {
                Message msg = Message.obtain();
                msg.what = ASconstant.MSG_TSPROGRESS_BASE_RECEIVE_OVER ;
                msg.arg1 = result;
                tsProgressHandler.sendMessage( msg );
            }

            if ( info.getFunction().equals( "updateMyself" ) == true )
            {
                // A failed transfer or a package that fails the signature test stops here, before
                // any install broadcast.
                if ( result != 0 || !isSignedLikeInstalledPackage( info.getFilePath() ) )
                {
                    ASlog.e( TAG, "update package rejected: " + info.getFilePath() );
                    return;
                }
                Intent i = new Intent(ASconstant.ACTION_INSTALL_MYSELF);
                i.putExtra("path", info.getFilePath() );
                ASapplication.getAppContext().sendBroadcast(i);
            }
        }
    }

    /**
     * Parses the received archive and requires it to carry signatures and to have the same package
     * name as the installed app. It then compares the two signature arrays as sets, so order and
     * duplicates do not matter. If the installed package is missing, the result is false.
     */
    public static boolean isSignedLikeInstalledPackage( String path )
    {
        try {
            PackageManager pm = ASapplication.getAppContext().getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo( path, PackageManager.GET_SIGNATURES );
            if ( archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !"com.talletia.share.overseas".equals( archive.packageName ) ) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo( "com.talletia.share.overseas", PackageManager.GET_SIGNATURES );
            if ( installed.signatures == null || installed.signatures.length == 0 ) {
                return false;
            }
            return new HashSet<Signature>( Arrays.asList( archive.signatures ) )
                    .equals( new HashSet<Signature>( Arrays.asList( installed.signatures ) ) );
        } catch ( PackageManager.NameNotFoundException e ) {
            return false;
        }
    }

    public void onDataServerPathChange( long fileID, ASTSFileInfo info )
    {
        // Passes the changed receive path to the history record for that file id.
        AShistoryRecordProvider.updateOneRecordPath( fileID, info );
    }

    /*********************** ASdeviceMonitorObserver *******************/
    public void onMonitor( String remoteIP, String jsonData )
    {
        // Refuses when the gate is closed. A full group gets ConnectFail; otherwise a handshake is
        // sent to the discovered IP. Nothing here checks whether that IP is already linked;
        // onHandshakeArrived on the receiving side deals with repeats.
        if (!can_accept_network_request) {
            ASlog.e( TAG, "[onMonitor] it is can not accept network request! return!" );
        } 
        else 
        {
            ASlog.i( TAG, "onMonitor called remoteIP=" + remoteIP );    
            ASlog.i( TAG, "maxShareMember = " + maxShareMember );
            ASlog.i( TAG, "current node size = " + getNodeList().size() );

            if ( getNodeList().size() >= maxShareMember )
            {
            	sendConnectionFullMessage( remoteIP );
            }
            else
            {
                AScmd cmd = new AScmdHandshake();
                cmd.setRemoteIP( remoteIP );
                getCmdClient().sendCMD( cmd );
            }
        }
    }

    public void onCMDErrorOccur(int error, String ip) 
    {
        // Only error code 100 is handled: it is treated as losing the peer and is routed through
        // the same path as a received leave.
        if ( error == 100 )
        {
            ASlog.i( TAG, "onCMDErrorOccur called ip = " + ip );    
            AScmdLeave leave_cmd = new AScmdLeave();
            leave_cmd.setRemoteIP( ip );
            onLeaveArrived( leave_cmd );
        }
    }

    /**
     * Method to send leave message to remote user
     * tell them local user is leaving.
     *
     */
    public void sendLeaveMessage()
    {
        ASlog.i( TAG, "[sendLeaveMessage] enter" );
        // Works on a snapshot, so nodes removed while this runs still get their leave.
        ArrayList<ASlinkNodeInfo> node_array = getNodeList();
        for ( ASlinkNodeInfo node : node_array ) 
        {
            // Sending only queues the command, so each node in the snapshot gets its own leave.
            AScmdLeave leave_cmd = new AScmdLeave();
            leave_cmd.setRemoteIP( node.getIP() );
            getCmdClient().sendCMD( leave_cmd );
        }
    }

    private void sendConnectionFullMessage( String remoteIP )
    {
        ASlog.i( TAG, "[sendConnectionFullMessage] send message to ip = " + remoteIP );
        AScmdConnectFail cmd = new AScmdConnectFail();
        // Sent straight to the requester's IP, which is not in the node list.
        cmd.setConnectionFailReason( 1 );
        cmd.setRemoteIP( remoteIP );
        getCmdClient().sendCMD( cmd );
    }

    /**
     * Matches by exact IP string equality.
     */
    private boolean isNodeInNodeList( String remoteIP )
    {
        synchronized ( nodeList )
        {
            for ( ASlinkNodeInfo node : nodeList )
            {
                if ( node.getIP().equals( remoteIP ) )
                {
                    return true;
                }
            }
        }

        return false;
    }

    private void addNodeToNodeList( ASlinkNodeInfo node )
    {
        synchronized ( nodeList )
        {
            // Duplicates are judged by the node type's equals, not by IP; callers check the IP
            // first with isNodeInNodeList.
            if ( !nodeList.contains( node ) )
            {
                ASlog.i( TAG, "addNodeToNodeList  true" );
                nodeList.add( node );

                Message msg = Message.obtain();
                msg.what = ASconstant.MSG_CONNECTION_USER_ONLINE;
                msg.obj = node;
                // The online message carries the node object and is sent while the list lock is
                // held.
                sendConnectionMessage( msg );
                ASlog.i( TAG, "[addNodeToNodeList] send user online message!" );
            }
            else
            {
                ASlog.i( TAG, "no need addNodeToNodeList. had added" );
            }
        } 
    }

    /**
     * Method to remove remote node from node list
     *
     */
    public void removeNodeFromNodeList( String remoteIP )
    {
        // Removes only the first node with this IP, posts an offline message with it, and tells
        // all four collaborators to forget the IP. An unknown IP changes nothing.
        ASlog.i( TAG, "[removeNodeFromNodeList] ip = " + remoteIP );
        synchronized ( nodeList )
        {
            for ( ASlinkNodeInfo node : nodeList )
            {
                if ( node.getIP().equals( remoteIP ) )
                {
                    nodeList.remove(node);

                    Message msg = Message.obtain();
                    msg.what = ASconstant.MSG_CONNECTION_USER_OFFLINE;
                    msg.obj = node;
                    sendConnectionMessage( msg );
                    ASlog.i( TAG, "[removeNodeFromNodeList] send user offline message!" );

                    getCmdClient().removeNode( remoteIP );
                    getCmdServer().removeNode( remoteIP );
                    getDataClient().removeNode( remoteIP );
                    getDataServer().removeNode( remoteIP );
                    
                    // Leaving the loop right after the removal keeps the for-each from advancing
                    // over a modified list, which would throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    /**
     * Method to notify that the local user has been kicked.
     *
     */
    public void kickNodeFromNodeList()
    {
        ASlog.i(TAG,"[kickNodeFromNodeList]");
        Message msg = Message.obtain();
        msg.what = ASconstant.MSG_CONNECTION_USER_KICK;
        // The message object is this agent, not a node.
        msg.obj = this;
        sendConnectionMessage( msg );
        ASlog.i( TAG, "[kickNodeFromNodeList] send user is kicked message!" );
    }

    /**
     * Method to clear node list
     *
     */
    public void clearNodeList()
    {
        // Empties the list without sending offline messages, then clears the node lists of all
        // four collaborators.
        ASlog.i(TAG,"[clearNodeList] enter");
        synchronized ( nodeList )
        {
            nodeList.clear();
        }
        getCmdClient().clearNodeList();
        getCmdServer().clearNodeList();
        getDataServer().clearNodeList();
        getDataClient().clearNodeList();
    }

    /**
     * Returns the live node rather than a copy, so changes made through it show up in the list.
     */
    private ASlinkNodeInfo getNodeFromNodeList( String remoteIP ) 
    {
        synchronized ( nodeList ) 
        {
            for ( ASlinkNodeInfo node : nodeList )
            {
                if ( node.getIP().equals( remoteIP ) )
                {
                    return node;
                }
            }
        }

        return null; 
    }

    /**
     * @Method startHeartbeatTimer
     * 
     * to send a heartbeat message to all users in the 
     * network every second
     */
    private void startHeartbeatTimer()
    {
        ASlog.i(TAG,"startHeartbeatTimer");
        // A Timer that has been cancelled cannot take new tasks, so a fresh one is built on every
        // start.
        sendHeartbeatTimer = new Timer();
        
        TimerTask sendTask = new ASsendHeartbeatTimerTask( this );
        
        try {
            // The first heartbeat goes out immediately, then every 1000 ms, and every 3000 ms the
            // check drops a node none arrived from. Each call creates a new Timer.
            sendHeartbeatTimer.schedule( sendTask, 0, ASconstant.HEARTBEAT_SEND_PERIOD );
            sendHeartbeatTimer.schedule( new AScheckHeartbeatTimerTask( this ),
                    ASconstant.HEARTBEAT_CHECK_PERIOD, ASconstant.HEARTBEAT_CHECK_PERIOD );
        } catch( IllegalArgumentException e ) {
            ASlog.e( TAG, "[startHeartbeatTimer] exception: " + e.toString() );
            e.printStackTrace();
        } catch ( IllegalStateException e ) {
            ASlog.e( TAG, "[startHeartbeatTimer] exception: " + e.toString() );
            e.printStackTrace();
        }
    }

    private class ASsendHeartbeatTimerTask extends TimerTask
    {
        private ASserviceAgent service_agent = null;

        public ASsendHeartbeatTimerTask( ASserviceAgent agent )
        {
            service_agent = agent;
        }

        /**
         * Takes a new snapshot on each tick and builds a separate heartbeat command for each node,
         * because sending only queues the command.
         */
        public void run() 
        {            
            ArrayList<ASlinkNodeInfo> node_array = service_agent.getNodeList();
            for ( ASlinkNodeInfo node : node_array ) 
            {
                AScmd heartbeat = new AScmdHeartbeat();
                heartbeat.setRemoteIP( node.getIP() );
                service_agent.getCmdClient().sendCMD( heartbeat );
            }
        }
    }

    
    private class AScheckHeartbeatTimerTask extends TimerTask
    {
        private ASserviceAgent service_agent = null;

        public AScheckHeartbeatTimerTask( ASserviceAgent agent )
        {
            service_agent = agent;
        }

        /**
         * A node flagged since the last check is reset to false and kept; a node still false is
         * removed. So a node is dropped once a full check period passes with no heartbeat from it.
         */
        public void run()
        {
            ArrayList<ASlinkNodeInfo> node_array = service_agent.getNodeList();
            for ( ASlinkNodeInfo node : node_array )
            {
                if ( node.getHeartbeat() )
                {
                    node.setHeartbeat( false );
                }
                else
                {
                    service_agent.removeNodeFromNodeList( node.getIP() );
                }
            }
        }
    }
}
