/*
 * Holds one snapshot of Wi-Fi and hotspot status, filled by ASWifiDevClient.getCurrNetStatus
 * through its setters and read through its getters. init() sets every field to a known default, so
 * call it before filling. Without it the strings stay null and the ints stay 0 rather than -1.
 */
package com.talletia.share.service;

import android.net.wifi.WifiConfiguration;

public class ASWifiNetworkInfo {
    /** ap是否打开 */
    private boolean isWifiAPEnabled;

    /** wifi是否打开 */
    private boolean isWifiEnabled;

    /** wifi是否在连接网络 */
    private boolean isWifiConnectNetwork;

    /** Ap配置信息 */
    private WifiConfiguration wifiAPcfg;

    /** 本机MAC地址 */
    private String macAddr;

    /** 连接网络的SSID */
    private String SSID;

    /** 连接网络的BSSID */
    private String BSSID;

    /** 本机在所在局域网的IP地址 */
    private int IPAddr;

    /** 网络ID */
    private int networkID;

    /**
     * Defaults: all flags false, no hotspot configuration, empty strings, and -1 for the IP
     * address and network ID. A -1 tells callers that no connection details were filled.
     */
    public void init() {
        this.isWifiAPEnabled = false;
        this.isWifiEnabled = false;
        this.isWifiConnectNetwork = false;
        this.wifiAPcfg = null;
        this.macAddr = "";
        this.SSID = "";
        this.BSSID = "";
        this.IPAddr = -1;
        this.networkID = -1;
    }

    public boolean isWifiAPEnabled() {
        return isWifiAPEnabled;
    }

    public boolean isWifiEnabled() {
        return isWifiEnabled;
    }

    public boolean isWifiConnectNetwork() {
        return isWifiConnectNetwork;
    }

    public WifiConfiguration getWifiAPcfg() {
        return wifiAPcfg;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public String getBSSID() {
        return BSSID;
    }

    public String getSSID() {
        return SSID;
    }

    public int getIPAddr() {
        return IPAddr;
    }

    public int getNetworkID() {
        return networkID;
    }

    public void setWifiAPEnabled(boolean isWifiAPEnabled) {
        this.isWifiAPEnabled = isWifiAPEnabled;
    }

    public void setWifiEnabled(boolean isWifiEnabled) {
        this.isWifiEnabled = isWifiEnabled;
    }

    public void setWifiConnectNetwork(boolean isWifiConnectNetwork) {
        this.isWifiConnectNetwork = isWifiConnectNetwork;
    }

    public void setWifiAPcfg(WifiConfiguration wifiAPcfg) {
        this.wifiAPcfg = wifiAPcfg;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public void setBSSID(String BSSID) {
        this.BSSID = BSSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public void setIPAddr(int iPAddr) {
        IPAddr = iPAddr;
    }

    public void setNetworkID(int networkID) {
        this.networkID = networkID;
    }

}
