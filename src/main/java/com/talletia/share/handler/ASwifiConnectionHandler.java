/*
 * Turns four Wi-Fi state codes (connected, disconnected, enabled, disabled) into observer
 * callbacks on the Looper thread the handler was created on, logging each one. Each code goes
 * through its own private process method, which holds the null check on the observer, so
 * handleMessage stays a plain dispatch. The observer's two scan callbacks are never called here;
 * the scan result handler calls them.
 */
package com.talletia.share.handler;

import android.os.Handler;
import android.os.Message;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;

public class ASwifiConnectionHandler extends Handler
{
    private static final String TAG = "ASwifiConnectionHandler";
    
    private ASwifiConnectionObserver wifi_connection_observer = null;
    
    /**
     * The observer may be null; each process method then returns without a callback.
     */
    public ASwifiConnectionHandler(ASwifiConnectionObserver observer)
    {
        wifi_connection_observer = observer;
    }
    
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            case ASconstant.MSG_WIFI_CONNECTED:                         //wifi连接成功消息
                ASlog.i(TAG, "wifi connected!");
                processWifiConnectSuccess();
                break;
            case ASconstant.MSG_WIFI_DISCONNECTED:                           //wifi断开连接
                ASlog.i(TAG, "wifi disconnected!");
                processWifiDisconnected();
                break;
            case ASconstant.MSG_WIFI_ENABLED:                           //wifi使能
                ASlog.i(TAG, "wifi enabled!");
                processWifiEnabled();
                break;
            case ASconstant.MSG_WIFI_DISABLED:                           //wifi禁用
                ASlog.i(TAG, "wifi disabled!");
                processWifiDisabled();
                break;
            default: break;
        }
        // The default Handler.handleMessage is empty, so calling it after the switch adds no
        // behaviour.
        super.handleMessage(msg);
    }
    
    private void processWifiConnectSuccess()
    {
        if(null != wifi_connection_observer)
        {
            wifi_connection_observer.onWifiConnectSuccess();
        }
    }
    
    private void processWifiDisconnected()
    {
        if(null != wifi_connection_observer)
        {
            wifi_connection_observer.onWifiDisconnected();
        }
    }
    
    private void processWifiEnabled()
    {
        if(null != wifi_connection_observer)
        {
            wifi_connection_observer.onWifiEnabled();
        }
    }

    private void processWifiDisabled()
    {
        if(null != wifi_connection_observer)
        {
            wifi_connection_observer.onWifiDisabled();
        }
    }
}
