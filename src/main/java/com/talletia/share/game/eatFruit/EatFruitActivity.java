/*
 * Runs a two-device fruit-matching game over a local network. The server side answers UDP "08"
 * probes on port 6666 with "80" plus its nickname and icon digit, and accepts one TCP client on
 * the same port after a "09" handshake. The other side broadcasts "08", then connects to the first
 * device that answers and expects "90". After that, WifiCommunicateThread splits incoming bytes
 * into two-character commands, DealCommunicaton posts each one to MyHandler, and the handler
 * updates scores and the shared static FruitAdapter.FruitItem list on the main thread, replying
 * through SendPack. The flags noExit and thread_on end every background loop once onDestroy clears
 * them and closes the sockets.
 */
package com.talletia.share.game.eatFruit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.share.activity.BaseActivity;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EatFruitActivity extends BaseActivity{
	private static final String TAG = "EatFruitActivity";
	private TextView name1 = null;
	private TextView name2 = null;
	private TextView num1 = null;
	private TextView num2 = null;
	private ImageView avatar1 = null;
	private ImageView avatar2 = null;
	private TextView guide = null;
	private GridView fruits = null;
	private Button start = null;
	private Button exit = null;
    private CheckBox sound = null;
    private Context mContext;
    private Random random = new Random();
    private FruitAdapter.FruitEntity fruit = null;
	/**
	 * Points for the side shown in slot 1 (name1/num1) and slot 2 (name2/num2); the first side to
	 * reach 13 ends the game.
	 */
	private int apSuccess = 0;
	private int wifiSuccess = 0;
	/**
	 * fruit_name of the fruit to find this round; 0 means no round is running. It is set from an
	 * incoming "04" packet or by randomItem.
	 */
	private int curFurit = 0;
	private FruitAdapter adapter;
	/**
	 * True once the local player has tapped the matching fruit this round; MyHandler reads it when
	 * the peer's "05" arrives to decide who scored.
	 */
	private boolean isSelect = false;
	private String apName = "";
	private String wifiName = "";
	private int apIconId = 0;
	private int wifiIconId = 0;

	private WifiManager wifiMgr = null;    
    private Socket WifiSock = null;
    private DatagramSocket dsock = null;  
	private ServerSocket svrSock = null;
	private Socket sock = null;
	private int MyIconId = 0;
	private String strModle = null;
	/**
	 * Chosen in onResume from the GameMembership extra: true runs WifiServerThread, false runs
	 * FindWifiServerThread.
	 */
	private boolean isServer = true;
	/**
	 * Set by the listener when it accepts a client and by the finder from ConnectToDev; while
	 * true, further "09" requests are refused with "99".
	 */
	private boolean isConnected = false;
	private boolean meFirst = true;
    /**
     * Makes onResume start networking only once, although it runs again when FruitExit or
     * FruitResult returns.
     */
    private boolean isTry = false;
	/**
	 * Cleared once a valid "80" reply has been handled, which ends the broadcast loop in
	 * FindWifiServerThread.
	 */
	private boolean noFind = true;
	/**
	 * Loop condition of every network thread; onDestroy clears it before closing the sockets.
	 */
	private boolean noExit = true;
	private MyHandler myHandler = null;
	private Thread CommThread = null;
	private boolean thread_on = true;
	/**
	 * Heartbeat is enabled once a connection message (cmd 9 or 90) reaches MyHandler.
	 */
	private boolean isheat = false;  
	/**
	 * Cleared before each "06" probe and set when the "60" reply is handled.
	 */
	private boolean isArc = false; 
    private MediaPlayer mediaPlayer = null;
	// Socket writes leave here, off the main thread, one at a time in the order SendPack was called
	private ExecutorService sendThread = Executors.newSingleThreadExecutor();
	@Override
	public void initClass() {
		setClass(EatFruitActivity.class);
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ASresourceUtil.getLayoutId(this, "zas_game_fruit_activity"));
        mContext = this;
		// The loop flags are reset here because the heartbeat thread started below reads them
		// right away.
		noExit = true;
		thread_on = true;
		isheat=false;
		isArc=false;
		this.name1 = (TextView) this.findViewById(ASresourceUtil.getId(this, "zas_game_fruit_name1"));
		this.name2 = (TextView) this.findViewById(ASresourceUtil.getId(this, "zas_game_fruit_name2"));
		this.num1 = (TextView) this.findViewById(ASresourceUtil.getId(this, "zas_game_fruit_num1"));
		this.num2 = (TextView) this.findViewById(ASresourceUtil.getId(this, "zas_game_fruit_num2"));
		num1.setText(apSuccess + "");
		num2.setText(wifiSuccess + "");
		this.avatar1 = (ImageView) this.findViewById(ASresourceUtil.getId(this, "zas_game_fruit_avatar1"));
		this.avatar2 = (ImageView) this.findViewById(ASresourceUtil.getId(this, "zas_game_fruit_avatar2"));
		this.start = (Button) this.findViewById(ASresourceUtil.getId(this, "zas_game_fruit_start"));
		this.exit = (Button) this.findViewById(ASresourceUtil.getId(this, "zas_game_fruit_exit"));
		this.exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
    			// Request code 7 brings the FruitExit result back to onActivityResult, where
    			// result 10 closes this screen.
    			Intent intent = new Intent(mContext, FruitExit.class);
    			startActivityForResult(intent, 7);
			}
		});
		this.sound = (CheckBox) this.findViewById(ASresourceUtil.getId(this, "zas_game_fruit_sound"));
        // Background music starts looping at once; the sound checkbox only pauses and resumes this
        // player.
        mediaPlayer = MediaPlayer.create(mContext, ASresourceUtil.getRawId(EatFruitActivity.this, "zas_gobang_music"));
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
		this.sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (arg1) {
					mediaPlayer.start();
				}
				else {
					mediaPlayer.pause();
				}
			}
		});
		// The start button stays hidden until MyHandler handles a connection, and is then shown
		// only on the side whose Wi-Fi hotspot is enabled.
		start.setVisibility(View.INVISIBLE);		
		avatar1.setVisibility(View.INVISIBLE);
		avatar2.setVisibility(View.INVISIBLE);
		MyIconId = ASsharedPre.getImageID();
        strModle = ASsharedPre.getNickname();	
        // With the hotspot enabled, the local player's nickname and icon fill slot 1, so apName
        // and apIconId name this device.
        if (ASapplication.getASWifiDevClient().mWifiAPAdmin.isWifiAPEnabled()) {
        	ASlog.i(TAG,"if isWifiAPEnabled is true--->get local Nickname and ImageID to set  name1 and avatar1");
        	name1.setText(strModle);	
            avatar1.setVisibility(View.VISIBLE);	
            avatar1.setImageResource(ASconstant.mUserIcon[MyIconId]);
            apName = strModle;
            apIconId = MyIconId;
        }
		guide = (TextView) this.findViewById(ASresourceUtil.getId(this, "zas_game_fruit_guide"));
		fruits = (GridView) this.findViewById(ASresourceUtil.getId(this, "zas_game_fruit_fruits"));
        // A missing extra defaults to 21, so this device takes the server role and slot 1 unless
        // the caller passes another value besides 11.
        int member_ship = getIntent().getIntExtra("GameMembership", 21);
    	if (21 == member_ship || 11 == member_ship) {
    		isServer = true;
        	name1.setText(strModle);
    		avatar1.setVisibility(View.VISIBLE);
    		avatar1.setImageResource(ASconstant.mUserIcon[MyIconId]);
            apName = strModle;
            apIconId = MyIconId;
    	}
    	else {
    		isServer = false;
        	name2.setText(strModle);
    		avatar2.setVisibility(View.VISIBLE);
        	avatar2.setImageResource(ASconstant.mUserIcon[MyIconId]);
            wifiName = strModle;
            wifiIconId = MyIconId;
    	}
    	adapter = new FruitAdapter(mContext, ASapplication.getASWifiDevClient().mWifiAPAdmin.isWifiAPEnabled());
        fruits.setAdapter(adapter);
        fruits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Finds the image of the current target by matching fruit_name against curFurit,
				// then compares it with the tapped cell's image; a wrong tap does nothing.
				int fruitImg = 0;
				for (int i = 0; i < FruitAdapter.FruitItem.size(); i++) {
					if (FruitAdapter.FruitItem.get(i).fruit_name == curFurit) {
						fruitImg = FruitAdapter.FruitItem.get(i).fruit_img;
						break;
					}
				}
				if (fruitImg == FruitAdapter.FruitItem.get(arg2).fruit_img) {
					isSelect = true;
					SendPack("05");
				}
			}
        });
        start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    start.setVisibility(View.INVISIBLE);
			    SendPack("03");
			}
        });
        wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
        myHandler = new MyHandler();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Heartbeat: send "06" and exit if no "60" reply arrives in time
        new Thread() {
        	@Override
        	public void run() {
        		// Checks every 2 seconds; when the heartbeat is on, the peer has about 2 seconds
        		// to answer "06" with "60" before cmd 7 closes the game.
        		while (thread_on) {
        			if (isheat) {
        				isArc=false;
           				SendPack("06");
                		try {
    						sleep(2000);
    					} catch (InterruptedException e1) {					
    						e1.printStackTrace();
    					}        			
                		if (!isArc) {	
                			// Posted through myHandler because cmd 7 calls finish(), which must
                			// run on the main thread.
                			Message msg = myHandler.obtainMessage(); 
                			Bundle b = new Bundle();  
                			b.putInt("cmd", 7);  
                			msg.setData(b);  
                			msg.sendToTarget();                 			
                		}
        			}        			
        			try {
    					sleep(2000);
    				} catch (InterruptedException e) {			
    					e.printStackTrace();
    				}
        		}
        		
        	}
        }.start();
	}
	
	@Override
	protected void onResume()
	{   
		super.onResume();

		if (!isTry)
		{
	    	int member_ship = getIntent().getIntExtra("GameMembership", 21);
	    	if (21 == member_ship || 11 == member_ship) 
	    		isServer = true;
	    	else 
	    		isServer = false;
			// Closes any UDP socket left open before the role's thread binds port 6666 again.
			StopComm();
			if (isServer)
			{
				CommThread = new WifiServerThread();
				CommThread.start();	
				ASlog.d(TAG, "new WifiServerThread()");
			}
			else 
			{
				ASlog.d(TAG, "启动查找sever线程");
				new FindWifiServerThread().start();
			}
			isTry = true;
		}
	}
	
	@Override
	public void finish()
	{
		super.finish();
	}
	
	@Override
	protected void onDestroy()  
	{ 
		// Clearing thread_on ends the heartbeat loop after its current sleep.
		thread_on = false;
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (CommThread != null) 
		{
			ASlog.d(TAG, "杀之前线程");
			CommThread.interrupt();
			CommThread = null;
		}
		// noExit is cleared before the sockets are closed, so threads woken by the close (a
		// blocked accept, receive or read throws) leave their loops instead of waiting again.
		noExit = false;
		if (dsock != null) 
		{
			dsock.close();
			dsock = null;
		}
		if (svrSock != null) 
		{
			try { 
				svrSock.close(); 
			}  
			catch (IOException e) {  
				e.printStackTrace();  
			}
			svrSock = null;
		}
		if (sock != null) 
		{
			try { 
				if (!sock.isInputShutdown()) {
					sock.shutdownInput();
				}
				if (!sock.isOutputShutdown()) {
					sock.shutdownOutput();
				}
				sock.close(); 
			}  
			catch (IOException e) {  
				e.printStackTrace();  
			}
			sock = null;
		}
		if (WifiSock != null) 
		{
			try { 
				if (!WifiSock.isInputShutdown()) {
					WifiSock.shutdownInput();
				}
				if (WifiSock != null) {
					if (!WifiSock.isOutputShutdown()) {
						WifiSock.shutdownOutput();
					}
				}
				if (WifiSock != null)
					WifiSock.close(); 
			}  
			catch (IOException e) {  
				e.printStackTrace();  
			}
			WifiSock = null;
		}
		// Writes already queued still run after shutdown; the executor accepts no new tasks.
		sendThread.shutdown();
		super.onDestroy();
		
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) { 	
    	// Back opens the same FruitExit confirmation as the exit button, so this activity is not
    	// closed directly by the key.
    	boolean bReturn = false;  	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {  
            Intent intent = new Intent(mContext, FruitExit.class);
    		startActivityForResult(intent, 7);
    		bReturn = true;  
        }  
        else  {  
            bReturn = super.onKeyDown(keyCode, event);  
        }  
        return bReturn;  
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){		
	    // Request 3 is the FruitResult screen from startResult: result 10 asks the peer for a
	    // rematch with "03", result 11 tells the peer "07" and leaves.
	    if (requestCode == 1) {
	        if (resultCode == RESULT_OK) {
	        	return;
	        }
	    }
	    else if (requestCode == 3) {
	        if (resultCode == 10) {
	        	SendPack("03");
	        }
	        else if (resultCode == 11) {
	        	SendPack("07");
	        	finish();
	        }
	    }
	    else if (requestCode == 7) {
	        if (resultCode == 10) {
	        	finish();
	        }
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void StopComm()
	{
		// Closing the datagram socket makes a thread blocked in receive throw and leave its loop;
		// isConnected is reset so a later "09" request can be accepted.
		ASlog.d(TAG, "停止之前的连接，关socket");
		if (dsock != null) 
		{
			dsock.close();
			dsock = null;
		}
		isConnected = false;
		ASlog.d(TAG, "结束联机");
	}
	
	public boolean SendPack(final String strContent)  
	{ 
		// Takes a snapshot of WifiSock so the queued task writes to the socket present at call
		// time, even if the reader thread later sets the field to null.
		final Socket wifiSock = WifiSock;
		if (wifiSock == null)
		{
			// false only means there is no connection; true means the write was queued, and a
			// failed write is just printed.
			return false;
		}
		else
		{
			sendThread.execute(new Runnable() {
				@Override
				public void run() {
					try 
					{
						OutputStream oStream = wifiSock.getOutputStream(); 
						oStream.write(strContent.getBytes());
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			});
			return true;
		}
	}  
	
	private void DealCommunicaton(byte[] buf)
	{
		// Only the first two bytes choose the command; an unknown one posts nothing.
		String cmd = new String(buf, 0, 2);
		if (cmd.equals("03")) {//重新开始
			Message msg = myHandler.obtainMessage(); 
			Bundle b = new Bundle();  
			b.putInt("cmd", 3);  
			msg.setData(b);  
			msg.sendToTarget();
		}
		else if (cmd.equals("30")) {//对方同意重新开始 
			Message msg = myHandler.obtainMessage(); 
			Bundle b = new Bundle();  
			b.putInt("cmd", 30);  
			msg.setData(b);  
			msg.sendToTarget();
		}
		else if (cmd.equals("04")) {//对方发送题目
			// The ten characters after "04" are parsed as the fruit id, matching the 12 bytes
			// CommandLength gives this command. curFurit is set here, on the reader thread, before
			// the handler runs.
			int x = Integer.parseInt(new String(buf, 2, 10));			
			Message msg = myHandler.obtainMessage(); 
			Bundle b = new Bundle();  
			b.putInt("cmd", 4);  
			curFurit = x;
			msg.setData(b);  
			msg.sendToTarget();
		}
		else if (cmd.equals("40")) {//对方收到题目
			Message msg = myHandler.obtainMessage(); 
			Bundle b = new Bundle();  
			b.putInt("cmd", 40);  
			msg.setData(b);  
			msg.sendToTarget();
		}
		else if (cmd.equals("05")) {//答案
			Message msg = myHandler.obtainMessage(); 
			Bundle b = new Bundle();  
			b.putInt("cmd", 5);
			msg.setData(b);  
			msg.sendToTarget();
		}
		else if (cmd.equals("50")) {//对方做出回答
			// One digit follows "50": 1 credits slot 1 (apSuccess), 0 credits slot 2
			// (wifiSuccess).
			int x = Integer.parseInt(new String(buf, 2, 1));			
			Message msg = myHandler.obtainMessage(); 
			Bundle b = new Bundle();  
			b.putInt("cmd", 50);  
			b.putInt("param", x);  
			msg.setData(b);  
			msg.sendToTarget();
		}
		else if (cmd.equals("06")) {//收到连接断开检测信号
			Message msg = myHandler.obtainMessage(); 
			Bundle b = new Bundle();  
			b.putInt("cmd", 6);  
			msg.setData(b);  
			msg.sendToTarget();	
		}
		else if (cmd.equals("60")) {//收到连接断开检测信号的回复
			Message msg = myHandler.obtainMessage(); 
			Bundle b = new Bundle();  
			b.putInt("cmd", 60);  
			msg.setData(b);  
			msg.sendToTarget();	
		}
		else if (cmd.equals("07")) {//退出游戏
			Message msg = myHandler.obtainMessage(); 
			Bundle b = new Bundle();  
			b.putInt("cmd", 7);  
			msg.setData(b);  
			msg.sendToTarget();
		}
	}
	
	// Bytes taken by the command at the start of buf ("04" carries a 10-digit fruit id, "50" one digit);
	// an unknown command takes the rest of the read
	private static int CommandLength(byte[] buf)
	{
		String cmd = new String(buf, 0, 2);
		if (cmd.equals("04")) {
			return 12;
		}
		else if (cmd.equals("50")) {
			return 3;
		}
		else if (cmd.equals("03") || cmd.equals("30") || cmd.equals("40") || cmd.equals("05")
				|| cmd.equals("06") || cmd.equals("60") || cmd.equals("07")) {
			return 2;
		}
		return buf.length;
	}
	
	/**
	 * Describes a device that answered the UDP probe: its address from the packet, plus the
	 * nickname and single-digit icon id parsed from the reply.
	 */
	class RemoteDevice 
	{  
	    RemoteDevice(InetAddress netAddr, String sName, int imageID)
	    {
	    	m_netAddr = netAddr;
	    	m_sName = sName;
	    	m_imageID = imageID;
	    }
	    InetAddress m_netAddr;//目标IP地址 
	    String m_sName;//目标设备的昵称
	    int m_imageID;
	}
	
	/**
	 * The reader thread is started only after the TCP handshake succeeds; FindWifiServerThread
	 * stores the returned value in isConnected.
	 */
	public boolean ConnectToDev(RemoteDevice dev)
	{
		boolean bResult = true;
		if (ConnectToWifiDev(dev))
		{			
			//在此启动通信线程，用于接收游戏数据信息，并发送于对方
			new WifiCommunicateThread().start();
		}
		else
		{
			bResult = false;	
		}
		return bResult;
	}
	
	class WifiCommunicateThread extends Thread  
	{
		public void run()  
		{	
			ASlog.d(TAG, "Wifi通信线程启动 ");
			try 
			{
				// Uses the accepted or connected socket stored in WifiSock; one instance runs per
				// connection, started by the listener or by ConnectToDev.
				InputStream iStream = WifiSock.getInputStream();  
				OutputStream oStream = WifiSock.getOutputStream(); 
				byte[] buf = new byte[100];
		    	int nLen = 0;
		    	while (noExit)
		    	{
			    	// read returns -1 when the peer closes the stream, which ends the loop.
			    	// Closing the socket locally makes read throw, and that goes straight to the
			    	// catch block.
			    	nLen = iStream.read(buf);	
			    	if (nLen <= 0) 
			    		break;
			    	// One read may hold several commands: hand on each one, from the start of its own buffer
			    	for (int off = 0; off < nLen; )
			    	{
			    		// Each copy is 100 bytes padded with zeros past the end of buf, so the
			    		// two-byte header read in DealCommunicaton never runs out of range. For
			    		// example, a read of "0306" (nLen 4) handles "03" at offset 0 and "06" at
			    		// offset 2, then stops at 4.
			    		byte[] cmd = Arrays.copyOfRange(buf, off, off + buf.length);
			    		DealCommunicaton(cmd);
			    		off += CommandLength(cmd);
			    	}
		    	}
		    	
		    	// Runs after a normal end of stream: both directions are shut down and the socket
		    	// is closed, and WifiSock is cleared so SendPack starts returning false.
		    	if (WifiSock != null)
		    	{
					try { 
						if (!WifiSock.isInputShutdown()) {
							WifiSock.shutdownInput();
						}
						if (!WifiSock.isOutputShutdown()) {
							WifiSock.shutdownOutput();
						}
						iStream.close();
						oStream.close();
						if (WifiSock != null)
							WifiSock.close(); 
					}  
					catch (IOException e) {  
						e.printStackTrace();  
					}
					WifiSock = null;		    		
		    	}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}		
		}
	}
	
	public boolean ConnectToWifiDev(RemoteDevice dev)
	{
		try 
		{ 
			// The Socket constructor connects to the server's TCP listener on port 6666 or throws,
			// which is caught below.
			WifiSock = new Socket(dev.m_netAddr, 6666);
			if (WifiSock != null && WifiSock.isConnected())
			{
				InputStream iStream = WifiSock.getInputStream();  
				OutputStream oStream = WifiSock.getOutputStream();

				int iconId = ASsharedPre.getImageID();
				String name = ASsharedPre.getNickname();
				String
				str = "09" + name + iconId;
				oStream.write(str.getBytes());		
				ASlog.d(TAG, "Wifi客户端发送连接请求");
				
				byte[] buf = new byte[100];
		    	int nLen = 0;
		    	String header;
		    	// Only one read is made. The reply must start with "90" and carry a digit, so a
		    	// "99" refusal or a short reply falls through to closing the socket.
		    	nLen = iStream.read(buf);
		    	if (nLen > 0)
		    	{
		    		header = new String(buf, 0, 2);
		    		if (header.equals("90") && nLen >= 3 && isAsciiDigit(buf[2])) 
		    		{
		    			// The digit after "90" is the server's meFirst flag (0 when true). The
		    			// peer's name and icon come from the UDP reply in dev, not from this
		    			// reply.
		    			int re =  Integer.parseInt(new String(buf, 2, 1));
						Message msg = myHandler.obtainMessage(); 
						Bundle b = new Bundle();  
						b.putInt("cmd", 90);
						b.putInt("wParam", re);
						b.putInt("lParam", 0);
						b.putString("name",dev.m_sName);
						b.putInt("id", dev.m_imageID);				
						msg.setData(b);  
						msg.sendToTarget();
			    		// The socket stays open in WifiSock for the reader thread that
			    		// ConnectToDev starts next.
			    		return true;
		    		}
		    	}
				WifiSock.shutdownInput();
				WifiSock.shutdownOutput();
				iStream.close();
				oStream.close();
				WifiSock.close();
				return false;//与对象建立连接失败处理
			}	
			ASlog.d(TAG, "Wifi客户端连接失败");
			return false;
		} 
		catch (SocketException e) 
		{ 
			e.printStackTrace(); 
			ASlog.d(TAG, e.getMessage());
		} 
		catch (IOException e) 
		{ 
			e.printStackTrace();
			ASlog.d(TAG, e.getMessage());
		} 
		
		return false;
	}
	
	class WifiServerThread extends Thread  
	{
		public void run()  
		{	
			ASlog.d(TAG, "准备建立wifi服务器线程");
	    	//开启WiFi连接
	    	int wifiState = wifiMgr.getWifiState();
	    	ASlog.d(TAG, "目前wifi状态为：" + wifiState);
	    	if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING)
	    	{
	    		wifiMgr.setWifiEnabled(true);
	    	}
	    	ASlog.d(TAG, "Wifi启动完成,开始等待客户端连接");
				
			try 
			{ 
				new WifiListenThread().start();
				dsock = new DatagramSocket(null);
				// Address reuse must be set before bind, which is why the socket is created
				// unbound; the finder role binds the same port the same way.
				dsock.setReuseAddress(true);
		    	dsock.bind(new InetSocketAddress(6666));
				
				ASlog.d(TAG, "监听启动完成,开始等待客户端连接");
				byte[] buf = new byte[100];
				while (noExit)
				{
					if(dsock.isClosed())
					{
						ASlog.d(TAG, "Socket 关闭，服务端接收线程退出");
						 return;
					}
					DatagramPacket dpack = new DatagramPacket(buf, buf.length);
					// Blocks until a probe arrives; closing dsock from onDestroy or StopComm makes
					// this throw, ending the thread in the catch blocks.
					dsock.receive(dpack);
					
					String header = new String(buf, 0, 2);
					if (header.equals("08"))
					{
			            ASlog.d(TAG, "对方查询");
						//收到08后回复
						String str = "80" + strModle + MyIconId;
						DatagramPacket dspack = new DatagramPacket(str.getBytes(), str.getBytes().length,
								dpack.getAddress(), 6666);  
					    dsock.send(dspack);	
					}
				}
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    	}
	    }
	}

	class WifiListenThread extends Thread  
	{
		public void run()  
		{	
			try 
			{ 
				// Accepts connections one after another on the TCP side of port 6666 until noExit
				// is cleared or svrSock is closed.
				svrSock = new ServerSocket(6666);
				if (svrSock != null) 
				{
					while(noExit)
					{
						sock = svrSock.accept();
						if(sock == null)
						{
							 return;
						}
						InputStream iStream = sock.getInputStream();
						OutputStream oStream = sock.getOutputStream();
						byte[] buf = new byte[100];
						String str;
						int nLen = iStream.read(buf);
						if (nLen > 0)
						{
							String header = new String(buf, 0, 2);
							// Requires "09" and a final digit; the name is everything between
							// them. For example, "09Ann4" with nLen 6 gives sName "Ann" and image
							// id 4.
							if (header.equals("09") && nLen >= 3 && isAsciiDigit(buf[nLen - 1]))
							{
								String sName = new String(buf, 2, nLen - 2 - 1);
								int imageid = Integer.valueOf(new String(buf, nLen - 1, 1));
								//先回复，OP代表是否接受，联机
								//isConnected:是否已处于通信状态
								//meFirst，代表我是第一个
								str = (isConnected ? "99" : "90") + (meFirst? "0":"1");
								oStream.write(str.getBytes());		
								
								ASlog.d(TAG, "收到 ‘ " + sName + " ’ 的开局请求，" + (isConnected? "拒绝开局" : "同意开局"));
									
								// Only the first accepted client becomes WifiSock and gets a
								// reader thread; each later client receives "99" and its socket is
								// closed.
								if (!isConnected)
								{
									isConnected = true;
									Message msg = myHandler.obtainMessage(); 
									Bundle b = new Bundle();  
									b.putInt("cmd", 9);
									b.putInt("wParam", meFirst ? 1 : 0); 
									b.putInt("lParam", 0); 
									b.putString("Extend", sName); 
									b.putString("name",sName);
									b.putInt("id", imageid);
									msg.setData(b);  
									msg.sendToTarget();
									
									WifiSock = sock;							

									//在此启动通信线程，用于接收游戏数据信息，并发送于对方
									new WifiCommunicateThread().start();	
								}
								else
								{
									sock.shutdownInput();
									sock.shutdownOutput();
									iStream.close();
									oStream.close();
									sock.close();
								}
							} 
						}
						else
						{
							sock.shutdownInput();
							sock.shutdownOutput();
							iStream.close();
							oStream.close();
							sock.close();
						}
					}
				}
			}
			catch (IOException e) 
			{ 
				e.printStackTrace(); 
			} 
		}
			
	}

	class FindWifiServerThread extends Thread  
	{
		public void run()  
		{	
			ASlog.d(TAG, "进入查找wifi设备线程");
	    	ASlog.d(TAG, "Wifi启动完成");
				
			try 
			{ 
				// Binds port 6666 only if no datagram socket is open yet, so server replies sent
				// to port 6666 arrive here.
				if (dsock == null)
				{			
					dsock = new DatagramSocket(null);
				    //防止socket被重置
				    dsock.setReuseAddress(true);
					dsock.bind(new InetSocketAddress(6666));
					if (dsock == null)
					{
						ASlog.d(TAG, "dsock 套接字打开失败");
						return;
					}
				}
			    ASlog.d(TAG, "Wifi客户端：开始查找Wifi设备");
				byte[] buf = new byte[100];				
				//对广播地址进行定位
				InetAddress bradcastAddr = InetAddress.getByName(ASconstant.getBroadcastAddress());
			    while (noExit && noFind)
			    {					
					if(dsock == null)
					{
						ASlog.d(TAG, "dsock 套接字被关闭");
						return;
					}					
				    //发送08标识到网段上所有的主机
					String str = "08";
					DatagramPacket dspack = new DatagramPacket(str.getBytes(), str.getBytes().length,
							bradcastAddr, 6666);
				    ASlog.d(TAG, "Wifi客户端：准备发送组播数据包");
				    dsock.send(dspack);
				    ASlog.d(TAG, "Wifi客户端：发送01广播包查找Wifi设备");

				    //等待连接确认
				    dsock.setSoTimeout(3000); 
				    for (int i = 0; i < 2 && noExit && noFind ; i++)
				    {
						DatagramPacket dpack = new DatagramPacket(buf, buf.length);
						try 
						{
						    dsock.receive(dpack);				
						}
						catch (IOException e) 
						{
							ASlog.d(TAG, "接收应答失败:" + e.toString());
							continue;
						}
						
						// Only a reply starting with "80" and ending in a digit counts; any other
						// packet, such as another "08" probe, is skipped.
						if (dpack.getLength() >= 3 && new String(buf, 0, 2).equals("80")
								&& isAsciiDigit(buf[dpack.getLength() - 1]))
						{
							String whole = new String(buf, 0, dpack.getLength());
							ASlog.d(TAG, "查找到Wifi设备:" + whole);
							String sName = new String(buf, 2, dpack.getLength() - 2 - 1);
							ASlog.d(TAG, "查找到Wifi设备:" + sName);
							int imageId = Integer.valueOf(new String(buf, dpack.getLength() - 1, 1));	
							RemoteDevice dev = new RemoteDevice(dpack.getAddress(), sName, imageId);   						
							// noFind is cleared even when the TCP connect fails, so the search
							// stops after the first valid reply.
							isConnected = ConnectToDev(dev);	
							noFind = false;
						}
					}
			    }					    
			} 
	    	catch (SocketException e)
	    	{
	    		e.printStackTrace();
	    		ASlog.d(TAG, "发送广播数据包失败:" + e.toString());
	    	}
			catch (IOException e) 
			{ 
				e.printStackTrace();
				ASlog.d(TAG, "发送广播数据包失败:" + e.toString());
			} 

			// The UDP socket is closed once the search ends, whether it found a device or failed,
			// which frees port 6666.
			if (dsock  != null)
			{
				dsock.close();
				dsock = null;
			}
			ASlog.d(TAG, "Wifi设备搜索结束");
		}
	}
	
	/**
	 * Checks the raw byte against ASCII '0' to '9' before any single-character Integer parse, so a
	 * bad icon byte is rejected rather than throwing.
	 */
	private static boolean isAsciiDigit(byte c)
	{
		return c >= '0' && c <= '9';
	}

	/**
	 * Draws indices 0 to 24 until it finds an entry whose check is false, so FruitItem must hold
	 * at least 25 entries. Each scored round checks one fruit, and this is called only while both
	 * scores are below 13, so at most 12 + 12 = 24 entries are checked.
	 */
	public int randomItem()
	{
		fruit = FruitAdapter.FruitItem.get(random.nextInt(25));
		while (fruit.check) {
			fruit = FruitAdapter.FruitItem.get(random.nextInt(25));
		}
		return fruit.fruit_name;
	}

	/**
	 * Request code 3 sends the FruitResult choice to onActivityResult, where it becomes a rematch
	 * ("03") or a quit ("07").
	 */
	public void startResult(String name, int iconId)
	{
    	Intent intent = new Intent(mContext, FruitResult.class);
    	intent.putExtra("name", name);
    	intent.putExtra("iconId", iconId);
    	startActivityForResult(intent, 3);

	}
	
	class MyHandler extends Handler {  
		public MyHandler() {  
		}  

		@Override  
		public void handleMessage(Message msg) {  
			Bundle b = msg.getData();  
			// Runs on the main thread, since it is created in onCreate. param is read for every
			// message but is used only by cmd 50.
			int cmd = b.getInt("cmd"); 
			int param = b.getInt("param"); 
			switch (cmd) {  
				case 9:
				case 90:
					isheat = true;
					int id = b.getInt("id");
					// An icon id outside ASconstant.mUserIcon falls back to 0, so a peer cannot
					// make the array lookup throw.
					if (id < 0 || id >= ASconstant.mUserIcon.length) {
						id = 0;
					}
					String name = b.getString("name");
					// The peer goes in the slot this device does not hold: slot 1 when the hotspot
					// is off, slot 2 when it is on.
					if (!ASapplication.getASWifiDevClient().mWifiAPAdmin.isWifiAPEnabled()) { //如果自己是Client端
						name1.setText(name);	
						avatar1.setVisibility(View.VISIBLE);	
						avatar1.setImageResource(ASconstant.mUserIcon[id]);	
			            apName = name;
			            apIconId = id;
					}
					else {
						name2.setText(name);	
						avatar2.setVisibility(View.VISIBLE);	
						avatar2.setImageResource(ASconstant.mUserIcon[id]);	
			            wifiName = name;
			            wifiIconId = id;
					}				
					guide.setText(ASresourceUtil.getStringId(mContext, "zas_guide_wait_game_start"));
					if (ASapplication.getASWifiDevClient().mWifiAPAdmin.isWifiAPEnabled()) {
						start.setVisibility(View.VISIBLE);	
					}
					Toast toast = Toast.makeText(mContext, ASresourceUtil.getStringId(mContext, "zas_toast_game_connected_common"), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);	
					toast.show();	
					break;
				case 5:
					// A "05" from the peer is judged here: if the local player already tapped
					// correctly (isSelect), the local side scores, otherwise the peer does. The
					// result goes back as "50" plus 1 (slot 1) or 0 (slot 2).
					if (ASapplication.getASWifiDevClient().mWifiAPAdmin.isWifiAPEnabled()) { //如果自己是Server端
						if (isSelect) {
							apSuccess++;
							num1.setText(apSuccess + "");
							String str = "501";
							SendPack(str);
							for (int i = 0; i < FruitAdapter.FruitItem.size(); i++) {
								if (FruitAdapter.FruitItem.get(i).fruit_name == curFurit) {
									FruitAdapter.FruitItem.get(i).check = true;
									FruitAdapter.FruitItem.get(i).win = true;
									break;
								}
							}
						}
						else {
							wifiSuccess++;
							num2.setText(wifiSuccess + "");
							String str = "500";
							SendPack(str);
							for (int i = 0; i < FruitAdapter.FruitItem.size(); i++) {
								if (FruitAdapter.FruitItem.get(i).fruit_name == curFurit) {
									FruitAdapter.FruitItem.get(i).check = true;	
									FruitAdapter.FruitItem.get(i).win = false;
									break;
								}
							}
						}
					}
					else {//如果自己是Client端
						if (isSelect) {
							wifiSuccess++;
							num2.setText(wifiSuccess + "");
							String str = "500";
							SendPack(str);
							for (int i = 0; i < FruitAdapter.FruitItem.size(); i++) {
								if (FruitAdapter.FruitItem.get(i).fruit_name == curFurit) {
									FruitAdapter.FruitItem.get(i).check = true;
									FruitAdapter.FruitItem.get(i).win = true;
									break;
								}
							}
						}
						else {
							apSuccess++;
							num1.setText(apSuccess + "");
							String str = "501";
							SendPack(str);
							for (int i = 0; i < FruitAdapter.FruitItem.size(); i++) {
								if (FruitAdapter.FruitItem.get(i).fruit_name == curFurit) {
									FruitAdapter.FruitItem.get(i).check = true;	
									FruitAdapter.FruitItem.get(i).win = false;
									break;
								}
							}
						}
				    }
					isSelect = false;
					// The first side to 13 wins. curFurit is reset to 0 and the result screen
					// shows that side's name and icon; otherwise only the grid is reshuffled,
					// because the side receiving "50" picks the next fruit.
					if (wifiSuccess >= 13 || apSuccess >= 13) {			
						curFurit = 0;
		    			if (wifiSuccess >= 13) {
		    				startResult(wifiName, wifiIconId);
		    			}
		    			else {
		    				startResult(apName, apIconId);
		    			}
					}
					else {
						Collections.shuffle(FruitAdapter.FruitItem);
					}
					adapter.notifyDataSetChanged();
					break;
				case 50:
					// Applies the judged result from the peer to the same counters and marks the
					// fruit as won or lost from this device's point of view.
					if (param == 0) {
						wifiSuccess++;
						num2.setText(wifiSuccess + "");
						for (int i = 0; i < FruitAdapter.FruitItem.size(); i++) {
							if (FruitAdapter.FruitItem.get(i).fruit_name == curFurit) {
								FruitAdapter.FruitItem.get(i).check = true;	
								if (ASapplication.getASWifiDevClient().mWifiAPAdmin.isWifiAPEnabled()) //如果自己是Server端
									FruitAdapter.FruitItem.get(i).win = false;
								else
									FruitAdapter.FruitItem.get(i).win = true;
								break;
							}
						}
					}
					else if (param == 1) {
						apSuccess++;
						num1.setText(apSuccess + "");
						for (int i = 0; i < FruitAdapter.FruitItem.size(); i++) {
							if (FruitAdapter.FruitItem.get(i).fruit_name == curFurit) {
								FruitAdapter.FruitItem.get(i).check = true;
								if (ASapplication.getASWifiDevClient().mWifiAPAdmin.isWifiAPEnabled()) //如果自己是Server端
									FruitAdapter.FruitItem.get(i).win = true;
								else
									FruitAdapter.FruitItem.get(i).win = false;
								break;
							}
						}
					}
					isSelect = false;
					if (wifiSuccess >= 13 || apSuccess >= 13) {			
						curFurit = 0;
		    			if (wifiSuccess >= 13) {
		    				startResult(wifiName, wifiIconId);
		    			}
		    			else {
		    				startResult(apName, apIconId);
		    			}
					}
					else {
						// Not finished yet, so this side shuffles, picks an unchecked fruit and
						// sends "04" plus its id to start the next round.
						Collections.shuffle(FruitAdapter.FruitItem);
						curFurit = randomItem();
						String str = "04" + curFurit;				
						SendPack(str);
					}
					adapter.notifyDataSetChanged();
					break;					
				case 3:
					// The peer asked for a rematch: any open result screen is closed, "30" is
					// sent, and the scores reset after the 7-second countdown.
					if (FruitResult.fruitResult != null) {
						FruitResult.fruitResult.finish();
					}
					SendPack("30");
		        	new CountDownTimer(7000, 1000) {				
						@Override
						public void onTick(long millisUntilFinished) {
							// The number shown is (100 + ms left - 2000) / 1000 in integer
							// division. For example, 7000 ms left shows 5 and 3000 ms left shows
							// 1.
							guide.setText(String.format(getString(ASresourceUtil.getStringId(mContext, "zas_game_waiting")), (100+millisUntilFinished-2000)/1000));
						}
					    
						@Override
						public void onFinish() {
							isSelect = false;
							apSuccess = 0;
							wifiSuccess = 0;
							num1.setText(apSuccess + "");
							num2.setText(wifiSuccess + "");
							curFurit = 0;
							for (int i = 0; i < FruitAdapter.FruitItem.size(); i++) {
								FruitAdapter.FruitItem.get(i).check = false;
							}
							adapter.notifyDataSetInvalidated();
						}
					}.start();
					break;	
				case 30:	
			    	// The peer agreed to the rematch; after the same countdown and reset, this
			    	// side picks the first fruit and sends it with "04".
			    	new CountDownTimer(7000, 1000) {				
						@Override
						public void onTick(long millisUntilFinished) {
							guide.setText(String.format(getString(ASresourceUtil.getStringId(mContext, "zas_game_waiting")), (100+millisUntilFinished-2000)/1000));
						}
					    
						@Override
						public void onFinish() {
							apSuccess = 0;
							wifiSuccess = 0;
							num1.setText(apSuccess + "");
							num2.setText(wifiSuccess + "");
							curFurit = 0;
							for (int i = 0; i < FruitAdapter.FruitItem.size(); i++) {
								FruitAdapter.FruitItem.get(i).check = false;
							}
							adapter.notifyDataSetInvalidated();
							isSelect = false;
							curFurit = randomItem();
							String str = "04" + curFurit;				
							SendPack(str);
						}
					}.start();
					break;					
				case 4:
					// setText(int) looks curFurit up as a string resource id, so the guide shows
					// the fruit's text. The "40" reply tells the sender the round started.
					isSelect = false;
					if (curFurit != 0) {
						guide.setText(curFurit);
					}
					SendPack("40");
					break;	
				case 40:
					isSelect = false;
					if (curFurit != 0) {
						guide.setText(curFurit);
					}
					break;					
				case 7:
					if (FruitResult.fruitResult != null) {
						FruitResult.fruitResult.finish();
					}
	        		// Result 10 is the same code onActivityResult uses to close this screen,
	        		// passed on to whoever started this activity.
	        		setResult(10);
	        		finish();
					break;
			
				case 6:
					// The heartbeat reply goes back at once, so the peer's 2-second check sees
					// isArc set.
					SendPack("60");
					break;
				case 60:
					isArc=true;
					break;					
	
				default:  
				break;  
	
			}  
		}
	}
	
	
		
}
