/*
 * Receives Wi-Fi state changes from the connection handler and filtered, name-sorted access point
 * lists from the scan result handler.
 */
package com.talletia.share.handler;

import com.talletia.share.platform.ASap;

import java.util.List;

public interface ASwifiConnectionObserver
{
    public void onWifiConnectSuccess();
    
    public void onWifiDisconnected();
    
    public void onWifiEnabled();

    public void onWifiDisabled();
    
    public void onWifiScanResult(List<ASap> ap_list);
    
    public void onWifiFindNewAps(List<ASap> ap_list);
}
