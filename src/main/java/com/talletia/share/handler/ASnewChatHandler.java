/*
 * Logs each incoming message and turns the new-chat code into an onNewChat callback on the Looper
 * thread the handler was built on.
 */
package com.talletia.share.handler;

import android.os.Handler;
import android.os.Message;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;

public class ASnewChatHandler extends Handler
{
    private static final String TAG = "ASnewChatHandler";
    
    private ASnewChatObserver observer = null;
    
    public ASnewChatHandler(ASnewChatObserver observer)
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
            case ASconstant.MSG_NEW_CHAT:                           //收到新的聊天信息
                // A null observer drops the message after it is logged; codes other than
                // MSG_NEW_CHAT are likewise only logged.
                if(null==observer)
                {
                    break;
                }
                observer.onNewChat();
                break;
            default: break;
        }
    }
}
