/*
 * Logs each message it receives on its Looper thread and forwards the network-established and
 * network-quit codes to the observer; any other code is only logged.
 */
package com.talletia.share.handler;

import android.os.Handler;
import android.os.Message;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;

public class ASnetworkEstablishedHandler extends Handler
{
    private static final String TAG = "ASnetworkEstablishedHandler";
    
    private ASnetworkEstablishedObserver observer = null;
    
    /**
     * Handler() binds to the constructing thread's Looper; a null observer makes both cases
     * log-only.
     */
    public ASnetworkEstablishedHandler(ASnetworkEstablishedObserver observer)
    {
        this.observer = observer;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        ASlog.i(TAG, "[handleMessage] msg.what = " + msg.what);
        // Handler's default handleMessage does nothing, so calling it before the switch does not
        // change dispatch.
        super.handleMessage(msg);
        switch(msg.what)
        {
            case ASconstant.MSG_NETWORK_ESTABLISHED:                           //接收通知ap建立成功消息
                if(null==observer)
                {
                    break;
                }
                observer.onNetworkEstablished();
                break;
            case ASconstant.MSG_NETWORK_QUIT:                           //接收网络退出消息
                if(null == observer)
                {
                    break;
                }
                observer.onNetworkQuit();
                break;
            default: 
                break;
        }
    }
}
