/*
 * Logs each incoming message and forwards two codes to the observer on the handler's Looper
 * thread: a new shared file, and a lack of storage.
 */
package com.talletia.share.handler;

import android.os.Handler;
import android.os.Message;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;

public class ASnewFileHandler extends Handler
{
    private static final String TAG = "ASnewFileHandler";
    
    private ASnewFileObserver observer = null;
    
    /**
     * A null observer turns both cases into log-only messages.
     */
    public ASnewFileHandler(ASnewFileObserver observer)
    {
        this.observer = observer;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        ASlog.i(TAG, "[handleMessage] msg.what = " + msg.what);
        super.handleMessage(msg);
        switch(msg.what)
        {
            case ASconstant.MSG_NEW_FILE:                           //收到新的共享文件
                if(null==observer)
                {
                    break;
                }
                observer.onNewFile();
                break;
            // The extra storage log line prints only when an observer is set, because the null
            // check breaks out first.
            case ASconstant.MSG_NO_STORAGE:   
                if(null == observer)
                {
                    break;
                }
                ASlog.i(TAG, "msg.what --> ASconstant.MSG_NO_STORAGE");
                observer.onNoStorage();
                break;
            
            default: break;
        }
    }
}
