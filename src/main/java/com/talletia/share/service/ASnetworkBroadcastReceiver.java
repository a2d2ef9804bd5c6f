/*
 * Runs ASstatistics.statisticsInfo on every broadcast it receives, whatever the intent's action or
 * extras.
 */
package com.talletia.share.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talletia.share.util.ASstatistics;

public class ASnetworkBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ASstatistics.statisticsInfo(context);
    }
}
