/*
 * Runs two delayed timers on the Looper thread the handler is bound to: a one-shot connection
 * timeout reported to the observer, and a speaker timer that calls the device monitor's speak()
 * and re-arms itself each time it fires. Each timer is cancelled only by its matching remove
 * method, so the speaker timer keeps repeating until removeSpeakerTimeover is called.
 */
package com.talletia.share.handler;

import android.os.Handler;
import android.os.Message;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.util.ASapplication;

public class ASconnectionTimerHandler extends Handler
{
    private static final String TAG = "ASconnectionTimerHandler";
    
    private ASconnectionTimerObserver connection_timer_observer = null; 
    /**
     * The implicit Handler() constructor binds to the calling thread's Looper, so this must be
     * built on a thread that has one; a null observer only silences the callbacks, while the
     * speaker timer still calls speak() and re-arms.
     */
    public ASconnectionTimerHandler(ASconnectionTimerObserver observer)
    {
        connection_timer_observer = observer;
    }

    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            case ASconstant.MSG_CONNECT_TIMEOVER:
                if(null != connection_timer_observer)
                {
                    connection_timer_observer.onConnectTimeover();
                }
                break;
            case ASconstant.MSG_SPEAK_TIMEOVER:
                ASapplication.getASserviceAgent().getDeviceMonitor().speak();
                // Re-arming before the callback lets onSpeakTimeover cancel the next firing by
                // calling removeSpeakerTimeover.
                startSpeakerTimeover();
                if(null != connection_timer_observer)
                {
                    connection_timer_observer.onSpeakTimeover();
                }
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
    
    public void startConnectionTimeover()
    {
        Message msg = new Message();
        msg.what = ASconstant.MSG_CONNECT_TIMEOVER;
        // 30 s. Starting twice queues two timeouts, and removeConnectionTimeover
        // drops both.
        this.sendMessageDelayed(msg, ASconstant.WAIT_TIME_BEFORE_CONNECTED);
    }
    
    public void startSpeakerTimeover()
    {
        Message msg = new Message();
        msg.what = ASconstant.MSG_SPEAK_TIMEOVER;
        this.sendMessageDelayed(msg, ASconstant.WAIT_TIME_BEFORE_SPEAK);
    }
    
    public void removeConnectionTimeover()
    {
        this.removeMessages(ASconstant.MSG_CONNECT_TIMEOVER);
    }
    
    public void removeSpeakerTimeover()
    {
        this.removeMessages(ASconstant.MSG_SPEAK_TIMEOVER);
    }
}
