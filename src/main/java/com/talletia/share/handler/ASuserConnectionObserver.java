/*
 * Receives user connection events; onUserConnectionFail gets the message's arg1 as its reason.
 */
package com.talletia.share.handler;

public interface ASuserConnectionObserver
{
    public void onUserInfoChanged();
    
    public void onUserOnline();
    
    public void onUserOffline();

    public void onUserConnectionFail(int reason);

    public void onUserKick();
}
