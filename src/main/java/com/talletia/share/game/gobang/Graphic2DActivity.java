/*
 * Runs a two-player gobang match between two devices, normally over Wi-Fi. The host side, chosen
 * by the GameMembership extra, answers UDP "01" probes on port 6666 with its nickname and icon and
 * accepts one TCP game connection on port 6666. The joining side broadcasts probes, connects to
 * the first host that answers, and sends a "02" request. Once linked, a reader thread splits the
 * incoming bytes into short text commands, each a two-digit code followed by fixed single-digit
 * parameters. DealCommunicaton turns each command into a Message that MyHandler applies on the
 * main thread, while outgoing commands leave through SendPack. Dialog activities report their
 * outcome to onActivityResult, which sends the matching reply command.
 */
package com.talletia.share.game.gobang;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Graphic2DActivity extends BaseActivity
{
    private static final String TAG = "Graphic2DActivity";
    /**
     * Loop condition for the discovery, UDP server, TCP listen and Wi-Fi reader threads; onCreate
     * sets it and onDestroy clears it, so those loops end at their next check.
     */
    static boolean noExit = true;
    /**
     * Set by onResume to record whether this instance started the host threads (true) or the
     * discovery thread (false).
     */
    static boolean isAp = true;
    /**
     * The running activity, stored in onCreate and used as the Context for dialog intents and
     * string lookups made from the handler.
     */
    public static Context thisContext = null;
    /**
     * Keeps the heartbeat thread started in onCreate looping; onDestroy clears it.
     */
    public static boolean thread_on = true;
    /**
     * Set only in onCreate from the GameMembership extra, with the same test that chooses
     * isServer.
     */
    public static boolean is_link_master;
    /**
     * Language code of the current locale, filled in onCreate; it holds "zh" until then.
     */
    public static String sysLanguage = "zh";
    private RelativeLayout ll_restart;
    private TextView tip;
    private ImageView chess_black;
    private ImageView chess_white;
    /**
     * Own nickname and the peer's nickname; both are formatted into the "who goes first" tip, and
     * yourName is only known once the connect message has been handled.
     */
    private String myName;
    private String yourName;

    /**
     * A peer found by discovery. FindWifiServerThread fills only the Wi-Fi fields and passes null
     * for the Bluetooth device. ConnectToWifiDev uses m_netAddr, then forwards m_sName and
     * m_imageID to the handler so the peer's name and avatar can be shown.
     */
    class RemoteDevice
    {
        RemoteDevice(boolean isWifiDev, InetAddress netAddr, BluetoothDevice btDev, String sName,int imageID)
        {
            m_isWifiDev = isWifiDev;
            m_netAddr = netAddr;
            m_btDev = btDev;
            m_sName = sName;
            m_imageID = imageID;
        }

        boolean m_isWifiDev; // 是否为WIFI设备
        InetAddress m_netAddr; // 网络地址
        BluetoothDevice m_btDev; // 蓝牙设备
        String m_sName; // 设备名称
        int m_imageID; // 设备头像id
    }

    /**
     * Name and avatar views for the black and white sides. Which side shows this player depends on
     * whether the Wi-Fi hotspot is enabled: the hotspot owner takes black and the other device
     * takes white.
     */
    TextView name_black = null;
    TextView name_white = null;
    ImageView avatar_white = null;
    ImageView avatar_black = null;

    private Graphic2DView view = null;
    WifiManager wifiMgr = null;
    /**
     * The one TCP game connection. The client sets it in ConnectToWifiDev and the host sets it
     * when the listener accepts a game. WifiSendPack and WifiCommunicateThread both use it, and
     * the reader nulls it when the stream ends, after which SendPack returns false.
     */
    Socket WifiSock = null;
    /**
     * UDP discovery socket bound to port 6666. It is shared by the discovery threads, StopComm and
     * onDestroy, and closing it makes a blocked receive throw, which ends the thread using it.
     */
    DatagramSocket dsock = null;
    /**
     * Host-side TCP listener and the most recently accepted connection; onDestroy closes both.
     */
    ServerSocket svrSock = null;
    Socket sock = null;
    /**
     * Indexes into ASconstant.mUserIcon for this player's and the peer's avatar. The peer's index
     * is range-checked in MyHandler before use.
     */
    int MyIconId = 0;
    int YourIconId = 0;
    /**
     * Own nickname; the host appends it to its discovery reply.
     */
    String strModle = null;
    boolean isServer = true;
    /**
     * True once a game connection exists. While it is set, the listen threads answer any further
     * "02" request with "22" and close that socket; StopComm clears it.
     */
    boolean isConnected = false;
    /**
     * Chooses the transport in SendPack and StartCommunicationThread; it starts as true, so Wi-Fi
     * is used unless it is changed.
     */
    boolean isUsedWifi = true;
    /**
     * The host sends "0" in its "20" reply when this is true, and passes wParam 1 to its own
     * handler, which makes the host move first.
     */
    boolean meFirst = true;
    /**
     * Makes onResume start networking only once per activity instance.
     */
    boolean isTry = false;
    /**
     * Cleared after the first host reply is handled, which stops the discovery loop whether or not
     * the connect succeeded.
     */
    boolean noFind = true;
    InetAddress RemoteAddr = null;
    /**
     * Created at the end of onCreate; every background thread posts to it so that view and dialog
     * work runs on the main thread.
     */
    MyHandler myHandler = null;
    Thread CommThread = null;

    // 蓝牙模块使用数据据
    BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Fixed service UUID under which the Bluetooth server listens; the two devices must use the
     * same value for RFCOMM to pair them.
     */
    UUID MY_UUID = null;
    BluetoothDevice RemoteBtDevice = null;
    BluetoothSocket BtSock = null;
    /**
     * Heartbeat switch; MyHandler sets it once a connection message arrives, and the heartbeat
     * thread does nothing before that.
     */
    private boolean isheat = false;//是否开启心跳检测
    /**
     * Cleared before each heartbeat ping and set by MyHandler when a "10" reply arrives; if it is
     * still false after the wait, the link is treated as lost.
     */
    private boolean isArc = false;//是否在规定时间内收到心跳回应
    /**
     * Monitor and mailbox for replies. DealCommunicaton stores "30", "40x" or "50x" in it and
     * calls notifyAll while holding its lock.
     */
    private Token token = null;
    /**
     * Who starts after a restart this player requested: 0 means this player, 1 means the peer, and
     * -1 means none (cancelled or refused). MyHandler's cmd 50 branch uses it to choose the name
     * in the tip.
     */
    private int whoFirst = -1;
    /**
     * Copy of the wParam of the last message MyHandler handled, passed to RestartAsk as the "temp"
     * extra.
     */
    private int temp = 0;
    // Wi-Fi socket writes leave here, off the main thread, one at a time in the order they were sent
    private ExecutorService sendThread = Executors.newSingleThreadExecutor();

    /**
     * Static accessor for thisContext; it returns null before the first onCreate.
     */
    public static Context getThisContext()
    {
        return thisContext;
    }

    @Override
    public void initClass()
    {
        setClass(Graphic2DActivity.class);
    }

    /**
     * Builds the screen, reads this device's role, starts the heartbeat thread, creates the board
     * view, fills in this player's name and avatar, then creates the token, the handler and the
     * Bluetooth fields. The network threads are started later, in onResume.
     */
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        thisContext = this;
        setContentView(ASresourceUtil.getLayoutId(this, "zas_game_gobang_activity"));
        noExit = true;
        isheat = false;
        isArc = false;
        thread_on = true;

        ll_restart = (RelativeLayout)findViewById(
                ASresourceUtil.getId(this,"zas_game_gobang_chess_area"));
        tip = (TextView)findViewById(
                ASresourceUtil.getId(this,"zas_game_gobang_tip"));
        chess_black = (ImageView)findViewById(
                ASresourceUtil.getId(this,"zas_game_gobang_chess_black"));
        chess_white = (ImageView)findViewById(
                ASresourceUtil.getId(this,"zas_game_gobang_chess_white"));

        // GameMembership defaults to 21. A value of 21 or 11 makes this device the host; any other
        // value, for example 12, makes it join.
        int member_ship = getIntent().getIntExtra("GameMembership", 21);
        if ((21 == member_ship) ||
                (11 == member_ship))
        {
            isServer = true;
            is_link_master = true;
        }
        else
        {
            isServer = false;
            is_link_master = false;
        }

        // Heartbeat loop. While thread_on is set and isheat is on, it sends "01", waits 2 s, and
        // if no "10" reply set isArc it posts cmd 7, which closes the game as if the peer had
        // quit. With the extra 2 s sleep, one ping goes out about every 4 s. The thread starts
        // before myHandler is assigned, but it only uses the handler after isheat turns on, and
        // isheat is set inside the handler.
        new Thread()
        {
            @Override
            public void run()
            {
                while (thread_on)
                {
                    if (isheat)
                    {
                        // Cleared before the ping so that only a reply to this round counts.
                        isArc = false;
                        SendPack("01");
                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        // No heartbeat reply within the wait, so post the same cmd 7 a peer exit
                        // would produce; MyHandler then sets result 10 and finishes the activity.
                        if (!isArc)
                        {
                            Message msg = myHandler.obtainMessage();
                            Bundle b = new Bundle();
                            b.putInt("cmd", 7);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                    }
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

        // 判断系统语言
        sysLanguage = thisContext.getResources().getConfiguration().locale.getLanguage();

        // Keeps the view's buttons hidden until a connection message turns them on.
        Graphic2DView.btnVisable = false;
        // 创建游戏View
        view = new Graphic2DView(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        ll_restart.addView(view);

        wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Own icon index and nickname come from preferences; the nickname is also used as myName
        // in tips.
        MyIconId = ASsharedPre.getImageID();
        strModle = ASsharedPre.getNickname();
        myName = strModle;

        name_black = (TextView)findViewById(ASresourceUtil.getId(this, "zas_game_gobang_name_black"));
        name_white = (TextView)findViewById(ASresourceUtil.getId(this, "zas_game_gobang_name_white"));
        avatar_white = (ImageView)findViewById(ASresourceUtil.getId(this, "zas_game_gobang_avatar_white"));
        avatar_black = (ImageView)findViewById(ASresourceUtil.getId(this, "zas_game_gobang_avatar_black"));

        avatar_black.setVisibility(View.INVISIBLE);
        avatar_white.setVisibility(View.INVISIBLE);

        // The waiting text stays in place until MyHandler handles the connect message.
        tip.setText(ASresourceUtil.getStringId(this, "zas_guide_wait_friend_in"));
        // The hotspot owner takes the black seat. MyHandler makes the same test the other way
        // round, so the peer appears in the opposite seat.
        if(ASapplication.getASWifiDevClient().mWifiAPAdmin.isWifiAPEnabled()){
            name_black.setText(strModle);
            avatar_black.setVisibility(View.VISIBLE);
            avatar_black.setImageResource(ASconstant.mUserIcon[MyIconId]);
            chess_black.setVisibility(View.VISIBLE);
        }else{
            name_white.setText(strModle);
            avatar_white.setVisibility(View.VISIBLE);
            avatar_white.setImageResource(ASconstant.mUserIcon[MyIconId]);
            chess_white.setVisibility(View.VISIBLE);
        }

        token = new Token();

        myHandler = new MyHandler();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MY_UUID = UUID.fromString("f229aa88-f24f-4ba0-8c7c-a724286ce9f0");
        // 获取蓝牙适配器
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Starts networking for this device's role: StopComm drops leftovers, then the host starts
     * WifiServerThread and the client starts FindWifiServerThread.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // 建立WIFI连接
        if (isTry)
        {
            return;
        }

        int member_ship = getIntent().getIntExtra("GameMembership", 21);
        if ((21 == member_ship) ||
                (11 == member_ship))
        {
            isServer = true;
        }
        else
        {
            isServer = false;
        }

        // Closes any earlier UDP or Bluetooth socket and clears isConnected before new threads
        // bind port 6666.
        StopComm();

        if (isServer)
        {
            CommThread = new WifiServerThread();
            CommThread.start(); // 启动后台线程
            ASlog.d(TAG, "new WifiServerThread()");
            isAp = true;
        }
        else
        {
            isAp = false;
            ASlog.d(TAG, "启动查找sever线程");
            new FindWifiServerThread().start(); // 启动查找线程
        }

        // Marks networking as started so later resumes return early.
        isTry = true;
    }

    @Override
    public void finish()
    {
        ASlog.d(TAG, "finish");
        super.finish();
    }

    /**
     * Tear-down order: the heartbeat is stopped and the media player released, then the loops are
     * stopped and every socket is closed. Closing a socket makes a thread blocked in accept,
     * receive or read throw, which ends that thread. The executor shutdown still runs writes
     * queued earlier; these fail once their socket is closed, and the error is only printed.
     */
    @Override
    protected void onDestroy()
    {
        thread_on = false;
        // stop and release on the view's media player may throw IllegalStateException when the
        // player is not in a valid state; it is caught so the sockets below still get closed.
        try
        {
            view.mediaPlayer.stop();
            view.mediaPlayer.release();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        if (CommThread != null)
        {
            ASlog.d(TAG, "杀之前线程");
            CommThread.interrupt();
            CommThread = null;
        }
        // Cleared before the sockets are closed, so a loop woken by the close sees false and
        // exits.
        noExit = false;
        if (dsock != null)
        {
            dsock.close();
            dsock = null;
        }
        if (svrSock != null)
        {
            try
            {
                svrSock.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            svrSock = null;
        }
        if (sock != null)
        {
            try
            {
                // shutdownInput and shutdownOutput throw if the stream is already shut down, so
                // each call is made only when still needed.
                if (!sock.isInputShutdown())
                {
                    sock.shutdownInput();
                }
                if (!sock.isOutputShutdown())
                {
                    sock.shutdownOutput();
                }
                sock.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            sock = null;
        }
        if (WifiSock != null)
        {
            try
            {
                if (!WifiSock.isInputShutdown())
                {
                    WifiSock.shutdownInput();
                }
                if (WifiSock != null)
                {
                    if (!WifiSock.isOutputShutdown())
                    {
                        WifiSock.shutdownOutput();
                    }
                }
                if (WifiSock != null)
                {
                    WifiSock.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            WifiSock = null;
        }
        // Only stops new tasks; queued sends are not dropped.
        sendThread.shutdown();
        super.onDestroy();
    }

    /**
     * The back key does not leave the game directly. It opens the Exit dialog with request 7; on
     * result 10 onActivityResult sends "07" to the peer and finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean result = false;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent it = new Intent(thisContext,Exit.class);
            startActivityForResult(it,7);
            result = true;
        }else{
           result = super.onKeyDown(keyCode, keyEvent);
        }
        return result;
    }

    /**
     * Routes each dialog's outcome to a reply command. Request 3 is the result screen, 4 the
     * restart chooser, 5 the answer to a peer's restart request, 6 the answer to a peer's undo
     * request, and 7 the exit dialog. Requests not listed here only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                return;
            }
        }
        else if (requestCode == 3)
        {
            if (resultCode == 10)
            {
                // "06" makes the peer close its own result screen before this side starts the
                // restart chooser.
                SendPack("06");
                RestartChess();
            }
            else if (resultCode == 11)
            {
                // "07" tells the peer to close its game too.
                SendPack("07");
                finish();
            }
        }
        else if (requestCode == 4)
        {
            if (resultCode == 10)
            {
                // Restart request with parameter 0: the requester moves first. The peer logs re 0
                // as "the other side first" and shows RestartAsk; whoFirst 0 lets the later "50"
                // reply put myName in the tip.
                SendPack("050");
                whoFirst = 0;
            }
            else
            {
                if (resultCode == 11)
                {
                    // Parameter 1 asks for the peer to move first, so whoFirst 1 makes the tip
                    // show yourName once the peer agrees.
                    SendPack("051");
                    whoFirst = 1;
                }
                else
                {
                    if (resultCode == 12)
                    {
                        // Chooser cancelled. RestartChess had hidden the buttons on both sides
                        // with "08", so they are shown again locally and "09" asks the peer to
                        // show its own.
                        Graphic2DView.btnVisable = true;
                        SendPack("09");
                        whoFirst = -1;
                    }
                }
            }
        }
        else if (requestCode == 5)
        {
            // The peer asked for a restart. RestartAsk.temp chooses this side's colour, and the
            // reply carries the opposite flag. For example, temp 1 leads to view.Start(false) and
            // "5010"; the peer reads re 1 and re2 0 and calls view.Start(true).
            Graphic2DView.btnVisable = true;
            if (resultCode == 10)
            {

                view.Start(RestartAsk.temp != 1);
                String strDatas = "";
                if(RestartAsk.temp ==1)
                {
                    strDatas = "0";
                }
                else
                {
                    strDatas = "1";
                }
                SendPack("501" + strDatas);
                // RestartAsk.wParam decides whose name the tip shows as the first player.
                if(RestartAsk.wParam == 1)
                {
                    tip.setText(String.format(
                            getResources().getString(ASresourceUtil.getStringId(this, "zas_guide_who_first")), myName));
                }
                else
                {
                    tip.setText(String.format(
                            getResources().getString(ASresourceUtil.getStringId(this, "zas_guide_who_first")), yourName));
                }
            }
            else if (resultCode == 11)
            {
                String strDatas = "";
                if(RestartAsk.temp ==1)
                {
                    strDatas = "0";
                }
                else
                {
                    strDatas = "1";
                }
                // Refusal still carries the colour flag so the reply keeps the four-byte "50"
                // layout that CommandLength expects.
                SendPack("500" + strDatas);
            }
        }
        else if (requestCode == 6)
        {
            // Answer to the peer's undo request: on agree the last move is undone here first and
            // "401" makes the peer undo too; "400" makes the peer show the refusal toast.
            if (resultCode == 10)
            {
                view.BackStep();
                SendPack("401");
            }
            else if (resultCode == 11)
            {
                SendPack("400");
            }
        }
        else if (requestCode == 7)
        {
            // Only result 10 from the exit dialog quits; any other result keeps the game running.
            if(resultCode == 10){
                SendPack("07");
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Closes the UDP discovery socket, which wakes a discovery thread blocked in receive, and the
     * Bluetooth socket, then clears isConnected. The TCP listener and WifiSock are left open.
     */
    public void StopComm()
    {
        ASlog.d(TAG, "停止之前的连接，关socket");
        if (dsock != null)
        {
            dsock.close();
            dsock = null;
        }
        if (BtSock != null)
        {
            try
            {
                BtSock.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            BtSock = null;
        }
        isConnected = false;
        ASlog.d(TAG, "结束联机");
    }

    /**
     * Opens the result screen for requests code 3. It passes the winning colour as "white" or
     * "black", the type unchanged, and the winner's icon.
     */
    public void startResult(boolean WhiteChess, int type)
    {
        Intent intent = new Intent(thisContext, GobangResult.class);
        if (WhiteChess)
        {
            intent.putExtra("win", "white");
        }
        else
        {
            intent.putExtra("win", "black");
        }
        intent.putExtra("type", type);
        // The winner's avatar: mine when the winning colour is my own (view.meFirst).
        intent.putExtra("iconId", WhiteChess == view.meFirst ? MyIconId : YourIconId);
        startActivityForResult(intent, 3);
    }

    /**
     * Hides this side's buttons and, via "08", the peer's, then opens the restart chooser with
     * both icons; its choice returns as request 4.
     */
    public void RestartChess()
    {
        Graphic2DView.btnVisable = false;
        SendPack("08");
        Intent intent = new Intent(thisContext, Restart.class);
        intent.putExtra("MyIconId", MyIconId);
        intent.putExtra("YourIconId", YourIconId);
        startActivityForResult(intent, 4);
    }

    /**
     * Sends the undo request "04" and hides the buttons until the answer arrives as cmd 40, which
     * shows them again. It always returns true; the SendPack result is not checked.
     */
    public boolean BackStep()
    {
        SendPack("04");
        Graphic2DView.btnVisable = false;
        return true;
    }

    /**
     * A move is "03" followed by x and y in decimal. The receiver reads exactly one character for
     * each coordinate, so both must be single digits; for example, (3,7) becomes "0337". Returns
     * false only when SendPack reports that there is no socket.
     */
    public boolean PutChess(int x, int y)
    {
        String str = "03" + x + y;
        ASlog.d(TAG, "发送棋步：" + str);
        if (!SendPack(str))
        {
            ASlog.d(TAG, "发送棋步失败");
            return false;
        }
        return true;
    }

    /**
     * Called from MyHandler on the main thread to place the peer's stone on the board.
     */
    public void GetChess(int x, int y)
    {
        view.RemotePutChess(x, y);
    }

    /**
     * Chooses the transport from isUsedWifi. With Wi-Fi, true means the packet was queued, not
     * that it was written.
     */
    public boolean SendPack(String strContent)
    {
        if (isUsedWifi)
        {
            return WifiSendPack(strContent);
        }
        else
        {
            return BluetoothSendPack(strContent);
        }
    }

    /**
     * Copies WifiSock into a final local so that the queued task writes to the socket current at
     * call time, even if the reader nulls the field later. A null socket returns false at once.
     * The single-thread executor keeps packets in call order, and write errors are only printed
     * after the caller has already received true.
     */
    public boolean WifiSendPack(final String strContent)
    {
        final Socket wifiSock = WifiSock;
        if (wifiSock == null)
        {
            return false;
        }
        sendThread.execute(new Runnable()
        {
            @Override
            public void run()
            {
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

    /**
     * Writes on the calling thread, which may be the main thread. IOExceptions are printed and
     * true is still returned; only a missing socket gives false.
     */
    public boolean BluetoothSendPack(String strContent)
    {
        if (BtSock == null)
        {
            return false;
        }
        try
        {
            OutputStream oStream = BtSock.getOutputStream();
            oStream.write(strContent.getBytes());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 处理网络、蓝牙接收到的数据包
     */
    private void DealCommunicaton(byte[] buf)
    {
        // The command is the first two bytes; parameters are single ASCII digits at fixed offsets
        // 2 and 3. Each known command is turned into a Message for MyHandler, because this runs on
        // a reader thread that must not touch views. Unknown codes are ignored.
        String cmd = new String(buf, 0, 2);
        if (cmd.equals("03"))// 对方将棋
        {
            // For "0337", x is 3 and y is 7.
            int x = Integer.parseInt(new String(buf, 2, 1));
            int y = Integer.parseInt(new String(buf, 3, 1));

            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("cmd", 3);
            b.putInt("wParam", x);
            b.putInt("lParam", y);
            msg.setData(b);
            msg.sendToTarget();
        }
        else if (cmd.equals("30"))// 棋步传送成功响应
        {
            // "30" is the receiver's acknowledgement of a move, sent from MyHandler's cmd 3
            // branch; it is only recorded in token, not posted.
            synchronized (token)
            {
                token.setFlag("30");
                token.notifyAll();
            }
        }
        else if (cmd.equals("04"))// 悔棋请求包
        {
            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("cmd", 4);
            b.putInt("wParam", 0);
            b.putInt("lParam", 0);
            msg.setData(b);
            msg.sendToTarget();
        }
        else if (cmd.equals("40"))// 悔棋请求响应包
        {
            // re 1 means the peer agreed to the undo and 0 means it refused. It is stored in token
            // as "401" or "400" and also posted as cmd 40.
            int re = Integer.parseInt(new String(buf, 2, 1));

            synchronized (token)
            {
                token.setFlag("40" + re);
                token.notifyAll();
            }

            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("cmd", 40);
            b.putInt("wParam", re);
            b.putInt("lParam", 0);
            msg.setData(b);
            msg.sendToTarget();
        }
        else if (cmd.equals("05"))// 重新开局请求包
        {
            // Parameter as the requester chose it: 0 means the requester moves first and 1 means
            // this side does, as the log line shows.
            int re = Integer.parseInt(new String(buf, 2, 1));

            ASlog.d(TAG, "对方请求重新开局:" + (re == 1 ? "我先下" : "对方先下"));

            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("cmd", 5);
            b.putInt("wParam", re);
            b.putInt("lParam", 0);
            msg.setData(b);
            msg.sendToTarget();
        }
        else if (cmd.equals("50"))// 重新开局响应包
        {
            // re is agree (1) or refuse (0), and re2 is the colour flag. For example, "5010" gives
            // re 1 and lParam 0, so MyHandler calls view.Start(true).
            int re = Integer.parseInt(new String(buf, 2, 1));
            int re2 = Integer.parseInt(new String(buf, 3, 1));
            ASlog.d(TAG, "对方重新开局应答：" + (re == 1 ? "同意" : "拒绝"));
            synchronized (token)
            {
                token.setFlag("50" + re);
                token.notifyAll();
            }

            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("cmd", 50);
            b.putInt("wParam", re);
            b.putInt("lParam", re2);
            msg.setData(b);
            msg.sendToTarget();
        }
        else if (cmd.equals("06"))// 游戏对局一轮结束请求包
        {
            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("cmd", 6);
            msg.setData(b);
            msg.sendToTarget();
        }
        else if (cmd.equals("07"))// 退出
        {
            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("cmd", 7);
            msg.setData(b);
            msg.sendToTarget();
        }
        else if (cmd.equals("08"))// 隐藏按钮
        {
            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("cmd", 8);
            msg.setData(b);
            msg.sendToTarget();
        }
        else if (cmd.equals("09"))// 显示按钮
        {
            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("cmd", 9);
            msg.setData(b);
            msg.sendToTarget();
        }
        else if (cmd.equals("01"))// 心跳
        {
            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("cmd", 1);
            msg.setData(b);
            msg.sendToTarget();
        }
        else if (cmd.equals("10"))// 心跳回应
        {
            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("cmd", 10);
            msg.setData(b);
            msg.sendToTarget();
        }
    }

    /**
     * Bytes taken by the command at the start of buf (fixed per command, as DealCommunicaton reads them);
     * an unknown command takes the rest of the read
     */
    private static int CommandLength(byte[] buf)
    {
        // Lengths match the offsets DealCommunicaton reads: "03" and "50" take 4 bytes, "40" and
        // "05" take 3, and the other known codes take 2. For example, a read of "010337" is split
        // into "01" and then "0337".
        String cmd = new String(buf, 0, 2);
        if (cmd.equals("03") || cmd.equals("50"))
        {
            return 4;
        }
        else if (cmd.equals("40") || cmd.equals("05"))
        {
            return 3;
        }
        else if (cmd.equals("30") || cmd.equals("04") || cmd.equals("06") || cmd.equals("07")
                || cmd.equals("08") || cmd.equals("09") || cmd.equals("01") || cmd.equals("10"))
        {
            return 2;
        }
        // An unknown code returns the buffer length, which is at least the remaining byte count,
        // so the caller's split loop stops there.
        return buf.length;
    }

    /**
     * 连接设备
     */
    public boolean ConnectToDev(RemoteDevice dev)
    {
        // The reader thread starts only after the handshake succeeded, so it always finds WifiSock
        // set.
        if (ConnectToWifiDev(dev))
        {
            StartCommunicationThread();
            return true;
        }
        return false;
    }

    /**
     * 连接到WIFI设备
     */
    public boolean ConnectToWifiDev(RemoteDevice dev)
    {
        // Client handshake. It connects to the host on TCP port 6666, sends "02" followed by the
        // nickname and icon digit, and blocks for one reply. A reply starting "20" posts cmd 20
        // with the discovered name and icon and keeps the socket. Any other reply, such as "22"
        // when the host is busy, or an empty read closes everything and returns false.
        try
        {
            WifiSock = new Socket(dev.m_netAddr, 6666);
            if (WifiSock != null)
            {
                if (WifiSock.isConnected())
                {
                    InputStream iStream = WifiSock.getInputStream();
                    OutputStream oStream = WifiSock.getOutputStream();
                    int iconId = ASsharedPre.getImageID();
                    String name = ASsharedPre.getNickname();
                    // The receiver takes the last byte as the icon and everything between as the
                    // name; for example, nickname "abc" with icon 4 gives "02abc4".
                    String str = "02" + name + iconId;
                    oStream.write(str.getBytes());

                    ASlog.d(TAG, "Wifi客户端发送连接请求");

                    byte[] buf = new byte[100];
                    int nLen = iStream.read(buf);
                    if (nLen > 0)
                    {
                        String strHead = new String(buf, 0, 2);
                        if (strHead.equals("20"))
                        {
                            // The host's first-move flag: "0" means the host starts. That 0
                            // becomes wParam, so this side calls view.Start(true) while the host,
                            // with wParam 1, calls view.Start(false).
                            int re = Integer.parseInt(new String(buf, 2, 1));
                            Message msg = myHandler.obtainMessage();
                            Bundle b = new Bundle();
                            b.putInt("cmd", 20);
                            b.putInt("wParam", re);
                            b.putInt("lParam", 0);
                            b.putString("name", dev.m_sName);
                            b.putInt("id", dev.m_imageID);
                            msg.setData(b);
                            msg.sendToTarget();

                            return true;
                        }
                    }
                    // 通信异常关闭流
                    WifiSock.shutdownInput();
                    WifiSock.shutdownOutput();
                    iStream.close();
                    oStream.close();
                    WifiSock.close();
                }
                else
                {
                    ASlog.d(TAG, "Wifi客户端连接失败");
                }
            }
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

    /**
     * Starts the reader for the transport chosen by isUsedWifi; it expects the matching socket
     * field to be set already.
     */
    public void StartCommunicationThread()
    {
        if (isUsedWifi)
        {
            new WifiCommunicateThread().start();
        }
        else
        {
            new BluetoothCommunicateThread().start();
        }
    }

    /**
     * 查找有效设备的线程
     */
    class FindWifiServerThread extends Thread
    {
        @Override
        public void run()
        {
            // Client discovery: it broadcasts "01" to ASconstant's broadcast address on port 6666,
            // then waits for up to two replies of 3 s each. The first "10" reply is used to
            // connect, and the search stops whatever the result. With no answer, a new broadcast
            // goes out about every 6 s until noExit is cleared or dsock is closed.
            ASlog.d(TAG, "进入查找wifi设备线程");
            ASlog.d(TAG, "Wifi启动完成");

            try
            {
                if (dsock == null)
                {
                    // Created unbound so that SO_REUSEADDR can be set before bind, because the
                    // option has to be set before the socket is bound.
                    dsock = new DatagramSocket(null);
                    dsock.setReuseAddress(true);
                    dsock.bind(new InetSocketAddress(6666));
                    if (dsock == null)
                    {
                        ASlog.d(TAG, "dsock 套接字打开失败");
                        return;
                    }
                }

                ASlog.d(TAG, "Wifi客户端：开始查找Wifi设备");

                // 查找Wifi设备
                byte[] buf = new byte[100];
                InetAddress bradcastAddr = InetAddress.getByName(ASconstant.getBroadcastAddress());
                while (noExit && noFind)
                {

                    if (dsock == null)
                    {
                        ASlog.d(TAG, "dsock 套接字被关闭");
                        return;
                    }

                    String str = "01";
                    DatagramPacket dspack = new DatagramPacket(str.getBytes(), str.getBytes().length,
                            bradcastAddr, 6666);
                    ASlog.d(TAG, "Wifi客户端：准备发送组播数据包");
                    dsock.send(dspack);
                    ASlog.d(TAG, "Wifi客户端：发送01广播包查找Wifi设备");
                    // The 3 s timeout keeps receive from blocking forever; a timeout throws, which
                    // is caught below as isTimeout.
                    dsock.setSoTimeout(3 * 1000);
                    for (int i = 0; i < 2 && noExit && noFind; i++)
                    {
                        DatagramPacket dpack = new DatagramPacket(buf, buf.length);
                        boolean isTimeout = false;
                        try
                        {
                            dsock.receive(dpack);
                        }
                        catch (IOException e)
                        {
                            isTimeout = true;
                            ASlog.d(TAG, "接收应答失败:" + e.toString());
                        }

                        // Packets that do not start with "10" are skipped and the next receive is
                        // tried.
                        if (dpack.getLength() > 0 && !isTimeout)
                        {
                            String strHead = new String(buf, 0, 2);
                            if (strHead.equals("10"))
                            {
                                String whole = new String(buf, 0, dpack.getLength());
                                ASlog.d(TAG,"查找到Wifi设备:"+whole);
                                // The reply is "10", then the name, then one icon digit; for
                                // example, "10abc4" of length 6 gives name "abc" and icon 4.
                                String sName = new String(buf, 2, dpack.getLength() - 2 - 1);// 查找到，最后一位存储头像信息
                                ASlog.d(TAG, "查找到Wifi设备:" + sName);
                                int imageId = Integer.valueOf(
                                        new String(buf, dpack.getLength() - 1, 1));
                                RemoteDevice dev = new RemoteDevice(
                                        true, dpack.getAddress(), null, sName, imageId);
                                isConnected = ConnectToDev(dev);
                                // Cleared after the first reply even if ConnectToDev failed, so
                                // there is only one connect attempt per search.
                                noFind = false;
                            }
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

            // The socket is closed on every way out, and the field is nulled so StopComm and
            // onDestroy skip it.
            if (dsock != null)
            {
                dsock.close();
                dsock = null;
            }
            ASlog.d(TAG, "Wifi设备搜索结束");
        }
    }

    /**
     * Wifi查找可用设备线程，服务端启动
     */
    class WifiServerThread extends Thread
    {
        @Override
        public void run()
        {
            // Host side: it turns Wi-Fi on if it is off or turning off, starts the TCP listener,
            // and answers each UDP "01" probe with "10" plus nickname and icon digit. It runs
            // until noExit is cleared, the socket reports closed, or closing dsock makes receive
            // throw.
            ASlog.d(TAG, "准备建立wifi服务器线程");

            // 尝试打开wifi
            int wifiState = wifiMgr.getWifiState();
            ASlog.d(TAG, "目前wifi状态为：" + wifiState);
            if (wifiState == WifiManager.WIFI_STATE_DISABLING
                    || wifiState == WifiManager.WIFI_STATE_DISABLED)
            {
                wifiMgr.setWifiEnabled(true);
            }
            ASlog.d(TAG, "Wifi启动完成,开始等待客户端连接");

            try
            {
                // 启动监听设备连接线程
                new WifiListenThread().start();

                // 开启UDP监听
                dsock = new DatagramSocket(null);
                dsock.setReuseAddress(true);
                dsock.bind(new InetSocketAddress(6666));
                ASlog.d(TAG, "监听启动完成,开始等待客户端连接");

                byte[] buf = new byte[100];
                // 侦听数据包
                while (noExit)
                {
                    if (dsock.isClosed())
                    {
                        ASlog.d("myDebug", "Socket 关闭，服务端接收线程退出");
                        return;
                    }

                    DatagramPacket dpack = new DatagramPacket(buf, buf.length);
                    dsock.receive(dpack);
                    String str = new String(buf, 0, 2);
                    // 对方查询
                    if (str.equals("01"))
                    {
                        ASlog.d(TAG, "对方查询");
                        // 预备好查询应答包，发送过去
                        str = "10" + strModle + MyIconId;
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

    /**
     * Wifi监听线程，服务器启动，等待客户端连接
     */
    class WifiListenThread extends Thread
    {
        @Override
        public void run()
        {
            // Accepts TCP connections one after another. For each one it makes a single read, and
            // a "02" request gets "20" (accepted) or "22" (busy) followed by the first-move flag,
            // "0" when the host moves first. The first accepted request becomes the game
            // connection with its own reader thread; later requests are answered "22" and closed.
            try
            {
                svrSock = new ServerSocket(6666);
                if (svrSock != null)
                {
                    while (noExit)
                    {
                        sock = svrSock.accept();
                        if (sock == null)
                        {
                            return;
                        }
                        InputStream iStream = sock.getInputStream();
                        OutputStream oStream = sock.getOutputStream();
                        byte[] buf = new byte[100];
                        int nLen = iStream.read(buf);
                        if (nLen > 0)
                        {
                            String str = new String(buf, 0, 2);
                            // 对方请求开局
                            if (str.equals("02"))
                            {

                                // 预备好应答包，发送过去
                                String sName = new String(buf, 2, nLen - 2 - 1);// 最后一位存储用户头像信息
                                // Same trailing-digit rule as the client's request: for example,
                                // "02abc4" with nLen 6 gives name "abc" and icon 4.
                                int imageid = Integer.valueOf(new String(buf, nLen - 1, 1));
                                if (isConnected)
                                {
                                    str = "22";
                                }
                                else
                                {
                                    str = "20";
                                }

                                String strMeFirst = "";
                                if (meFirst)
                                {
                                    strMeFirst = "0";
                                }
                                else
                                {
                                    strMeFirst = "1";
                                }
                                oStream.write((str + strMeFirst).getBytes());
                                ASlog.d(TAG, "收到 ‘ " + sName + " ’ 的开局请求，" + (isConnected ? "拒绝开局" : "同意开局"));
                                // isConnected is set here on the listener thread before the
                                // handler runs, so a second request arriving right after is
                                // already answered "22".
                                if (isConnected == false)
                                {
                                    isConnected = true;
                                    Message msg = myHandler.obtainMessage();
                                    Bundle b = new Bundle();
                                    b.putInt("cmd", 2);
                                    b.putInt("wParam", meFirst ? 1 : 0);
                                    b.putInt("lParam", 0);
                                    b.putString("Extend", sName);
                                    b.putString("name", sName);
                                    b.putInt("id", imageid);
                                    msg.setData(b);
                                    msg.sendToTarget();
                                    // The accepted socket becomes the shared game connection used
                                    // by SendPack; sock still refers to it, so onDestroy closes it
                                    // through both fields.
                                    WifiSock = sock;  // 交给WifiSock管理套接字
                                    new WifiCommunicateThread().start();
                                }
                                else
                                {
                                    // 已在对局中，关闭连接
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
                            // 通信异常关闭流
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

    /**
     * Wifi数据通信线程，接收并处理数据包
     */
    class WifiCommunicateThread extends Thread
    {
        @Override
        public void run()
        {
            // Reads from WifiSock until the peer closes the stream (read returns -1) or noExit is
            // cleared, splitting each read into commands. Afterwards it shuts down and closes the
            // socket and nulls WifiSock, so later sends return false.
            ASlog.d(TAG, "Wifi通信线程启动 ");
            try
            {
                InputStream iStream = WifiSock.getInputStream();
                OutputStream oStream = WifiSock.getOutputStream();
                byte[] buf = new byte[100];
                while (noExit)
                {
                    int nLen = iStream.read(buf);
                    if (nLen > 0)
                    {
                        // One read may hold several commands: hand on each one, from the start of its own buffer
                        for (int off = 0; off < nLen; )
                        {
                            // copyOfRange pads with zeros past the end of buf, so each copy begins
                            // at the command's first byte while DealCommunicaton's offsets 0 to 3
                            // stay valid. For example, with "010337", offset 0 handles "01" and
                            // offset 2 handles "0337".
                            byte[] cmd = Arrays.copyOfRange(buf, off, off + buf.length);
                            DealCommunicaton(cmd);
                            // An unknown code advances the offset by the whole buffer length,
                            // which ends the loop for this read.
                            off += CommandLength(cmd);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                if (WifiSock != null)
                {
                    try
                    {
                        if (!WifiSock.isInputShutdown())
                        {
                            WifiSock.shutdownInput();
                        }
                        if (!WifiSock.isOutputShutdown())
                        {
                            WifiSock.shutdownOutput();
                        }
                        iStream.close();
                        oStream.close();
                        if (WifiSock != null)
                        {
                            WifiSock.close();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    // Nulled even if closing failed, so WifiSendPack stops queueing writes to this
                    // socket.
                    WifiSock = null;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 蓝牙数据通信线程，接收并处理数据包
     */
    class BluetoothCommunicateThread extends Thread
    {
        @Override
        public void run()
        {
            // Bluetooth reader: each read is passed whole to DealCommunicaton without splitting,
            // so only the first command in a read is handled. When the stream ends it closes the
            // streams and socket and nulls BtSock.
            try
            {
                InputStream iStream = BtSock.getInputStream();
                OutputStream oStream = BtSock.getOutputStream();
                byte[] buf = new byte[100];
                while (true)
                {
                    int nLen = iStream.read(buf);
                    if (nLen > 0)
                    {
                        DealCommunicaton(buf);
                    }
                    else
                    {
                        break;
                    }
                }
                iStream.close();
                oStream.close();
                BtSock.close();
                BtSock = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bluetooth host. It turns the adapter on, polls every 100 ms until it reports STATE_ON, asks
     * the user for 120 seconds of discoverability, then accepts RFCOMM connections under MY_UUID.
     * It uses the same "02" / "20" / "22" handshake as the Wi-Fi listener, but the request carries
     * no icon, and the posted message has no "name" or "id". MyHandler therefore reads icon 0 and
     * no name.
     */
    class BluetoothServerThread extends Thread
    {
        @Override
        public void run()
        {
            if (!mBluetoothAdapter.isEnabled())
            {
                // 打开蓝牙
                ASlog.d(TAG, "蓝牙服务：打开蓝牙");
                mBluetoothAdapter.enable();
            }

            // 蓝牙处于可用状态才继续执行
            while (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // 被蓝牙发现
            ASlog.d(TAG, "蓝牙服务：对附近蓝牙设备可见");
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Discoverability is requested for 120 seconds; the user may still decline in the
            // system prompt.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
            startActivity(discoverableIntent);

            try
            {
                ASlog.d(TAG, "蓝牙服务：等待其他蓝牙设备连接");
                BluetoothServerSocket svrSock = mBluetoothAdapter
                        .listenUsingRfcommWithServiceRecord("xiaomi one plus", MY_UUID);
                while (true)
                {
                    // accept操作是阻塞操作
                    BluetoothSocket sock = svrSock.accept();
                    if (sock == null)
                    {
                        return;
                    }
                    InputStream iStream = sock.getInputStream();
                    OutputStream oStream = sock.getOutputStream();
                    byte[] buf = new byte[100];
                    int nLen = iStream.read(buf);
                    if (nLen > 0)
                    {
                        String str = new String(buf, 0, 2);
                        if (str.equals("02"))
                        {
                            // Everything after "02" is taken as the name; unlike the Wi-Fi
                            // request, no icon digit is split off.
                            String sName = new String(buf, 2, nLen - 2);
                            if (isConnected)
                            {
                                str = "22";
                            }
                            else
                            {
                                str = "20";
                            }

                            String strMeFirst = "";
                            if (meFirst)
                            {
                                strMeFirst = "0";
                            }
                            else
                            {
                                strMeFirst = "1";
                            }

                            oStream.write((str + strMeFirst).getBytes());
                            ASlog.d(TAG,
                                    "收到 ‘ " + sName + " ’ 的开局请求，" + (isConnected ? "拒绝开局" : "同意开局"));

                            if (isConnected == false)
                            {
                                isConnected = true;
                                Message msg = myHandler.obtainMessage();
                                Bundle b = new Bundle();
                                b.putInt("cmd", 2);
                                b.putInt("wParam", meFirst ? 1 : 0);
                                b.putInt("lParam", 0);
                                b.putString("Extend", sName);
                                msg.setData(b);
                                msg.sendToTarget();
                                // The accepted socket becomes BtSock, which BluetoothSendPack and
                                // the new reader thread use.
                                BtSock = sock;
                                new BluetoothCommunicateThread().start();
                            }
                            else
                            {
                                // 已在对局中，关闭连接
                                iStream.close();
                                oStream.close();
                                sock.close();
                            }
                        }
                    }
                    else
                    {
                        // 通信异常关闭流
                        iStream.close();
                        oStream.close();
                        sock.close();
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理数据包
     */
    class MyHandler extends Handler
    {
        @SuppressLint("HandlerLeak")
        public MyHandler()
        {
        }

        /**
         * Runs on the main thread, because the handler was created there without an explicit
         * Looper. It applies each posted command: 3 is the peer's move, 2 or 20 a connection made,
         * 4 or 40 an undo request or its answer, 5 or 50 a restart request or its answer, 6 closes
         * the result screen, 7 exits, 8 or 9 hide or show the buttons, and 1 or 10 are the
         * heartbeat. Bundle.getInt returns 0 for keys that were not set.
         */
        @Override
        public void handleMessage(Message msg)
        {
            Bundle b = msg.getData();
            int cmd = b.getInt("cmd");
            int wParam = b.getInt("wParam");
            int lParam = b.getInt("lParam");

            // Every message overwrites temp, including those with no wParam, which read as 0. In
            // the cmd 5 branch, temp therefore equals that message's wParam.
            temp = wParam;
            if (cmd == 3)
            {
                ASlog.d(TAG, "对方下棋：x = " + wParam + ",y = " + lParam);
                // 告诉界面，对方将棋，下一步走己方
                GetChess(wParam, lParam);
                // Acknowledges the move with "30" after placing it.
                SendPack("30");
            }
            else if (cmd == 2 || cmd == 20)
            {
                // 连接建立
                int id = b.getInt("id");
                // Any icon index outside the mUserIcon array falls back to 0, which matters for
                // the Bluetooth path that sends no id.
                if (id < 0 || id >= ASconstant.mUserIcon.length)
                {
                    id = 0;
                }
                YourIconId = id;
                String name = b.getString("name");
                yourName = name;
                Graphic2DView.btnVisable = true;
                // Heartbeats start only once a game connection exists.
                isheat = true;
                // The peer takes the seat this device did not take in onCreate: black when the
                // hotspot is off, white when it is on.
                if(!ASapplication.getASWifiDevClient().mWifiAPAdmin.isWifiAPEnabled()){
                    name_black.setText(name);
                    avatar_black.setVisibility(View.VISIBLE);
                    avatar_black.setImageResource(ASconstant.mUserIcon[id]);
                }else{
                    name_white.setText(name);
                    avatar_white.setVisibility(View.VISIBLE);
                    avatar_white.setImageResource(ASconstant.mUserIcon[id]);
                }
                ASlog.d(TAG, "开始下棋：" + (wParam == 1 ? "我先下" : "对方先下"));
                // wParam 1 means this side moves first, so the tip names this player and
                // view.Start receives false.
                if(wParam == 1)
                {
                    tip.setText(String.format(
                            getResources().getString(ASresourceUtil.getStringId(thisContext, "zas_guide_who_first")), myName));
                }
                else
                {
                    tip.setText(String.format(
                            getResources().getString(ASresourceUtil.getStringId(thisContext, "zas_guide_who_first")), yourName));
                }

                // 连接成功，开始下棋
                view.Start(wParam != 1);

                Toast toast =
                        Toast.makeText(Graphic2DActivity.this, ASresourceUtil.getStringId(thisContext, "zas_toast_game_connected"),
                                Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else if (cmd == 4)// 悔棋
            {
                // 对方请求悔棋
                Intent intent = new Intent(thisContext, Redo.class);
                // Shows the undo prompt; the answer comes back to onActivityResult as request 6.
                startActivityForResult(intent, 6);
            }
            else if (cmd == 40)// 收到悔棋结果
            {
                // Buttons hidden by BackStep are shown again whatever the answer.
                Graphic2DView.btnVisable = true;
                if (wParam == 0)
                {
                    // 悔棋请求被拒

                    Toast toast =
                            Toast.makeText(thisContext, ASresourceUtil.getStringId(thisContext, "zas_toast_reject_redo"),
                                    Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else
                {
                    view.BackStep();
                }
            }
            else if (cmd == 5)// 重新开局请求
            {
                // 重新开局请求
                Intent intent = new Intent(thisContext, RestartAsk.class);
                // Both extras carry the same value: temp was set from this message's wParam at the
                // top of the method.
                intent.putExtra("temp", temp);
                intent.putExtra("wParam", wParam);
                startActivityForResult(intent, 5);
            }
            else if (cmd == 50)// 重新开局结果
            {
                // A refusal resets whoFirst. An agreement starts the board from the colour flag in
                // lParam, then uses whoFirst, recorded when the request was sent, to name the
                // first player in the tip.
                Graphic2DView.btnVisable = true;
                if (wParam == 0)
                {
                    // 重新开局请求被拒
                    whoFirst = -1;
                    Toast toast =
                            Toast.makeText(Graphic2DActivity.this, ASresourceUtil.getStringId(thisContext, "zas_toast_reject_restart"),
                                    Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else
                {
                    // 重新开局请求被同意
                    view.Start(lParam != 1);
                    if(whoFirst == 0)
                    {
                        tip.setText(String.format(
                                getResources().getString(ASresourceUtil.getStringId(thisContext, "zas_guide_who_first")), myName));
                    }
                    else
                    {
                        tip.setText(String.format(
                                getResources().getString(ASresourceUtil.getStringId(thisContext, "zas_guide_who_first")), yourName));
                    }

                    Toast toast =
                            Toast.makeText(Graphic2DActivity.this, ASresourceUtil.getStringId(thisContext, "zas_toast_agree_restart"),
                                    Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
            }
            else if (cmd == 6)// 重新开局
            {
                // The peer chose "play again", so this side's result screen is closed if one is
                // showing.
                if (GobangResult.gobangResult != null)
                {
                    // 结束上一句的GobangResult Activity
                    GobangResult.gobangResult.finish();
                }
            }
            else if (cmd == 7)// 退出
            {
                // Reached both for the peer's "07" and for a heartbeat timeout; any open result
                // screen is closed before this activity sets result 10 and finishes.
                if (GobangResult.gobangResult != null) {
                    // 结束上一句的GobangResult Activity
                    GobangResult.gobangResult.finish();
                }

                setResult(10);
                finish();
            }
            else if (cmd == 8)// 隐藏按钮
            {
                // The peer opened its restart chooser; "09" or the end of a restart exchange shows
                // the buttons again.
                Graphic2DView.btnVisable = false;
            }
            else if (cmd == 9)// 显示按钮
            {
                Graphic2DView.btnVisable = true;
            }
            else if (cmd == 1)
            {
                // Answers a heartbeat ping so the peer's heartbeat thread sees isArc set.
                SendPack("10");
            }
            else if (cmd == 10)
            {
                // Heartbeat reply received inside the 2 s window.
                isArc = true;
            }
        }
    }

    /**
     * 数字锁类（线程同步中使用）
     */
    private class Token
    {
        /**
         * A new token starts with no flag until a response is recorded.
         */
        public Token()
        {
            setFlag(null);
        }

        public void setFlag(String flag)
        {
            this.sFlag = flag;
        }

        public String getFlag()
        {
            return sFlag;
        }

        /**
         * Last response code recorded by DealCommunicaton: "30", "400", "401", "500" or "501".
         */
        private String sFlag;
    }
}
