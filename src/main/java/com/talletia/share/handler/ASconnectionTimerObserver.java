/*
 * Receives the timer handler's connection-timeout and speaker-timer callbacks.
 */
package com.talletia.share.handler;

public interface ASconnectionTimerObserver
{
    public void onConnectTimeover();
    
    public void onSpeakTimeover();
}
