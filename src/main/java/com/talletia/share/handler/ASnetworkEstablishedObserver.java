/*
 * Receives the network handler's established and quit notifications.
 */
package com.talletia.share.handler;

public interface ASnetworkEstablishedObserver
{
    public void onNetworkEstablished();
    
    public void onNetworkQuit();
}
