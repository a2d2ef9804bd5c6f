/*
 * Wraps one WifiManager and relays Wi-Fi system broadcasts to registered Handlers as empty
 * messages. Callers register Handlers, call registerService() to attach the receiver, and then
 * drive the radio with openWifi, startScan and joinNetwork. They react to the messages that
 * follow, and unRegisterService() detaches the receiver again. Both Handler lists are touched only
 * inside methods synchronized on this object, so registration and delivery cannot interleave. The
 * getters query WifiInfo afresh on every call and cache nothing.
 */
package com.talletia.share.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;

import java.util.ArrayList;
import java.util.List;

/**
 * Station-mode Wi-Fi for ASWifiDevClient: radio on/off, scan, join and leave, and the state of the
 * current connection. After registerService() the system broadcasts are passed on as messages:
 * 257 (scan results ready) to the scan handlers, 259 (connected), 258 (disconnected), 262 (Wi-Fi
 * enabled) and 263 (Wi-Fi disabled) to the connection handlers.
 */
public class ASWifiAdmin
{
    private final static String TAG = "ASWifiAdmin";

    /**
     * Supplied by the caller and used for every radio, scan and configuration call; it must not be
     * null.
     */
    private WifiManager mWifiManager = null;

    /**
     * Used for the connectivity service, and through its application context to register the
     * receiver.
     */
    private Context mContext = null;

    /**
     * Built up by register() with the three actions the receiver handles.
     */
    private IntentFilter mIntentFilter = new IntentFilter();

    /**
     * Several screens can be registered at once; each gets every message of its kind.
     */
    private List<Handler> scanResultHandlers = new ArrayList<Handler>();

    /**
     * Receives 258, 259, 262 and 263. Handlers here get nothing from scans.
     */
    private List<Handler> connectionHandlers = new ArrayList<Handler>();

    public ASWifiAdmin(Context ctx, WifiManager wifiManager)
    {
        super();
        mContext = ctx;
        mWifiManager = wifiManager;
    }

    public boolean isWifiEnabled()
    {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * When Wi-Fi is already on no system broadcast follows, so 262 is reported here; otherwise
     * it comes from WIFI_STATE_CHANGED.
     */
    public void openWifi()
    {
        ASlog.i(TAG, "openWifi");
        if (mWifiManager.isWifiEnabled())
        {
            sendConnectionMessage(ASconstant.MSG_WIFI_ENABLED);
        }
        else
        {
            // setWifiEnabled returns at once. The 262 message arrives only later, through the
            // receiver, and only if registerService has been called.
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * When Wi-Fi is already off no system broadcast follows, so 263 is reported here; otherwise
     * it comes from WIFI_STATE_CHANGED.
     */
    public void closeWifi()
    {
        ASlog.i(TAG, "closeWifi");
        if (mWifiManager.isWifiEnabled())
        {
            mWifiManager.setWifiEnabled(false);
        }
        else
        {
            sendConnectionMessage(ASconstant.MSG_WIFI_DISABLED);
        }
    }

    public void startScan()
    {
        // Results arrive later as a SCAN_RESULTS_AVAILABLE broadcast, turned into 257 for the scan
        // handlers. getWifiList is meant to be read after that.
        mWifiManager.startScan();
    }

    public List<ScanResult> getWifiList()
    {
        // The system's last scan list. It can be empty before any scan has finished.
        return mWifiManager.getScanResults();
    }

    /**
     * -1 when there is no current network.
     */
    public int getNetworkId()
    {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // When info exists but no network is joined, WifiInfo itself reports -1 as well.
        return (info == null) ? -1 : info.getNetworkId();
    }

    /**
     * The SSID as WifiInfo gives it, usually in quotes; null without connection info.
     */
    public String getSSID()
    {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return (info == null) ? null : info.getSSID();
    }

    public String getBSSID()
    {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return (info == null) ? null : info.getBSSID();
    }

    public String getMacAddress()
    {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return (info == null) ? null : info.getMacAddress();
    }

    public int getIPAddress()
    {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // 0 both without connection info and when no address is assigned, so callers cannot tell
        // the two apart.
        return (info == null) ? 0 : info.getIpAddress();
    }

    /**
     * 1 connected, 3 connecting, 2 otherwise (ASconstant WIFI_CONNECTED, WIFI_CONNECTING,
     * WIFI_CONNECT_FAILED).
     */
    public int isWifiContected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the Wi-Fi network type only. null means the device reports no such network.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo == null)
        {
            return ASconstant.WIFI_CONNECT_FAILED;
        }
        if (networkInfo.isConnected())
        {
            return ASconstant.WIFI_CONNECTED;
        }
        // Every other state, such as DISCONNECTED, SUSPENDED or UNKNOWN, falls through to
        // WIFI_CONNECT_FAILED.
        if (networkInfo.getState() == NetworkInfo.State.CONNECTING)
        {
            return ASconstant.WIFI_CONNECTING;
        }
        return ASconstant.WIFI_CONNECT_FAILED;
    }

    public void joinNetwork(int networkId)
    {
        ASlog.i(TAG, "joinNetwork networkId = " + networkId);
        // The true flag makes the device drop other networks and attach to this one. The outcome
        // is reported later as 259 or 258, not returned.
        mWifiManager.enableNetwork(networkId, true);
    }

    /**
     * Joins a network without a password (type 17), as the share hotspots are.
     */
    public void joinNetwork(String ssid, int type)
    {
        // The empty password is ignored by createWifiConfiguration for the open type.
        joinNetwork(ssid, "", type);
    }

    /**
     * Adds a configuration for ssid, open (17), WEP (18) or WPA (19) with the given password, and
     * connects to it.
     */
    public void joinNetwork(String ssid, String passwd, int type)
    {
        ASlog.i(TAG, "joinNetwork ssid = " + ssid + " type = " + type);

        WifiConfiguration config = createWifiConfiguration(ssid, passwd, type);
        // Each call adds a new configuration entry, even for an SSID already configured. leaveWifi
        // removes all entries with that SSID, so repeated joins are cleaned up together.
        int networkId = mWifiManager.addNetwork(config);
        ASlog.i(TAG, "joinNetwork addNetwork networkId = " + networkId);

        mWifiManager.enableNetwork(networkId, true);
    }

    /**
     * Disables and removes every configured network with this SSID, which also ends a connection
     * to it.
     */
    public void leaveWifi(String ssid)
    {
        ASlog.i(TAG, "leaveWifi ssid = " + ssid);

        // Can be null, and then there is nothing to remove.
        List<WifiConfiguration> configurations = mWifiManager.getConfiguredNetworks();
        if (configurations == null)
        {
            return;
        }

        // Configured SSIDs are stored in quotes, as createWifiConfiguration writes them, so
        // leaveWifi("share") matches the stored "\"share\"".
        String quotedSSID = "\"" + ssid + "\"";
        for (WifiConfiguration configuration : configurations)
        {
            if (quotedSSID.equals(configuration.SSID))
            {
                mWifiManager.disableNetwork(configuration.networkId);
                // Disabled first so the device leaves the network before its configuration
                // disappears.
                mWifiManager.removeNetwork(configuration.networkId);
            }
        }
    }

    public synchronized void registerWifiScanResultHandler(Handler handler)
    {
        // The contains check keeps one entry per Handler, so registering twice still gives one
        // message per event. A single remove then unregisters it fully.
        if (!scanResultHandlers.contains(handler))
        {
            scanResultHandlers.add(handler);
        }
    }

    public synchronized void unRegisterWifiScanResultHandler(Handler handler)
    {
        scanResultHandlers.remove(handler);
    }

    public synchronized void registerWifiConnectionHandler(Handler handler)
    {
        if (!connectionHandlers.contains(handler))
        {
            connectionHandlers.add(handler);
        }
    }

    public synchronized void unRegisterWifiConnectionHandler(Handler handler)
    {
        connectionHandlers.remove(handler);
    }

    public void registerService()
    {
        // Needed before any broadcast can reach the handlers. Pair each call with
        // unRegisterService.
        register();
    }

    public void unRegisterService()
    {
        unRegister();
    }

    private synchronized void register()
    {
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered on the application context, so the registration is not bound to the lifetime
        // of an activity that happens to be mContext.
        mContext.getApplicationContext().registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    private synchronized void unRegister()
    {
        ASlog.i(TAG, "--------unRegister()--------");
        try
        {
            // unregisterReceiver throws when the receiver is not registered. Calling this without,
            // or twice after, registerService therefore only logs the error.
            mContext.getApplicationContext().unregisterReceiver(mBroadcastReceiver);
        }
        catch (Exception e)
        {
            ASlog.e(TAG, " unRegister " + e.toString());
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
            {
                ASlog.i(TAG, " intent is " + action);
                sendScanResultMessage(ASconstant.MSG_WIFI_SCAN_RESULT_REDAY);
            }
            else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
            {
                // The NetworkInfo extra describes the new state. Without it the event is dropped.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null)
                {
                    return;
                }
                ASlog.i(TAG, " intent is " + action + " state = " + networkInfo.getState());
                // Intermediate states such as CONNECTING or DISCONNECTING send nothing; only
                // connected and DISCONNECTED are passed on.
                if (networkInfo.isConnected())
                {
                    sendConnectionMessage(ASconstant.MSG_WIFI_CONNECTED);
                }
                else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED)
                {
                    sendConnectionMessage(ASconstant.MSG_WIFI_DISCONNECTED);
                }
            }
            else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
            {
                // Defaulting to UNKNOWN means a missing extra sends nothing. ENABLING and
                // DISABLING are likewise ignored until the final state arrives.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                ASlog.i(TAG, " intent is " + action + " wifi state = " + wifiState);
                if (wifiState == WifiManager.WIFI_STATE_ENABLED)
                {
                    sendConnectionMessage(ASconstant.MSG_WIFI_ENABLED);
                }
                else if (wifiState == WifiManager.WIFI_STATE_DISABLED)
                {
                    sendConnectionMessage(ASconstant.MSG_WIFI_DISABLED);
                }
            }
        }
    };

    private WifiConfiguration createWifiConfiguration(String ssid, String passwd, int type)
    {
        WifiConfiguration config = new WifiConfiguration();
        // The platform expects a quoted SSID for a plain-text network name.
        config.SSID = "\"" + ssid + "\"";

        switch (type)
        {
            case ASconstant.WIFI_TYPE_WEP:
                // A quoted WEP key is taken as an ASCII key rather than hex digits.
                config.wepKeys[0] = "\"" + passwd + "\"";
                config.wepTxKeyIndex = 0;
                // Both open and shared authentication are allowed, so either access-point setting
                // works.
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case ASconstant.WIFI_TYPE_WPA:
                // A quoted preSharedKey is an ASCII passphrase; "12345678" is stored as
                // "\"12345678\"".
                config.preSharedKey = "\"" + passwd + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            case ASconstant.WIFI_TYPE_NO_PASSWD:
            // Any unknown type is treated like an open network.
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }

        return config;
    }

    /**
     * Synchronized with the register and unregister methods, so the list cannot change while it is
     * iterated. sendEmptyMessage only queues, and each message is handled later on its Handler's
     * own thread.
     */
    private synchronized void sendScanResultMessage(int what)
    {
        for (Handler handler : scanResultHandlers)
        {
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * Called from the receiver and also directly from openWifi and closeWifi on the caller's
     * thread, so both paths reach the same handlers.
     */
    private synchronized void sendConnectionMessage(int what)
    {
        for (Handler handler : connectionHandlers)
        {
            handler.sendEmptyMessage(what);
        }
    }
}
