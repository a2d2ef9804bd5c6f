/*
 * Receives the file handler's new-file and no-storage callbacks.
 */
package com.talletia.share.handler;

public interface ASnewFileObserver
{
    public void onNewFile();
    
    public void onNoStorage();
}
