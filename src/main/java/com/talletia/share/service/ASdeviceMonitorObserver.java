package com.talletia.share.service;

/**
 * The Interface ASdeviceMonitorObserver.
 */
public interface ASdeviceMonitorObserver {

    /**
     * On monitor.
     *
     * @param ip
     *            the ip
     * @param nickName
     *            the nick name
     */
    public void onMonitor(String ip, String nickName);

}
