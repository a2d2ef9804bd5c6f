/*
 * Maps five message codes onto the user connection observer's callbacks, run on the Looper thread
 * the handler was built on: user info changed, user online, user offline, connection failure and
 * kick. Only the failure case carries data, a reason code taken from the message's arg1, and every
 * callback is skipped when no observer is set.
 */
package com.talletia.share.handler;

import android.os.Handler;
import android.os.Message;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;

public class ASuserConnectionHandler extends Handler
{
    private static final String TAG = "ASuserConnectionHandler";
    
    private ASuserConnectionObserver user_connection_observer = null;
    
    public ASuserConnectionHandler(ASuserConnectionObserver observer)
    {
        user_connection_observer = observer;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        // The base Handler implementation is a no-op, so calling it first does not affect
        // dispatch.
        super.handleMessage(msg);
        switch(msg.what)
        {
            case ASconstant.MSG_UPDATE_USER_INFO:
                ASlog.i(TAG, "receive user info update message");
                if(null != user_connection_observer)
                {
                    user_connection_observer.onUserInfoChanged();
                }
                break;
            case ASconstant.MSG_CONNECTION_USER_ONLINE:
                ASlog.i(TAG, "receive user online message");
                if(null != user_connection_observer)
                {
                    user_connection_observer.onUserOnline();
                }
                break;
            case ASconstant.MSG_CONNECTION_USER_OFFLINE:
                if(null == user_connection_observer)
                {
                    break;
                }
                user_connection_observer.onUserOffline();
                break;
            // Code 515 is matched as a literal; whoever sends it must put the failure reason in
            // arg1, which is passed through unchanged.
            case 515 :
                if(null == user_connection_observer)
                {
                    break;
                }
                int reasonCode = msg.arg1;
                user_connection_observer.onUserConnectionFail(reasonCode);
                break;

            case ASconstant.MSG_CONNECTION_USER_KICK:
                if(null == user_connection_observer)
                {
                    break;
                }
                user_connection_observer.onUserKick();
                break;
            default: 
                break;
        }
    } 
}
