/*
 * Reports app usage through the statistics SDK: each call initializes it, counts one use, and
 * uploads collected data only when a network is available.
 */
package com.talletia.share.util;

import android.content.Context;

import com.talletia.share.platform.ASlocalInfo;
import com.talletia.statistics.sdk.ZTEStatistics;

public class ASstatistics
{
    public static void statisticsInfo(Context context)
    {
        // 1, init
        ZTEStatistics.init(context);
        // 2, 记录次数
        ZTEStatistics.increaseUseTimes();

        boolean isNetworkAvailable = ASlocalInfo.isNetworkAvailable();
        
        // The use is already counted before this check, even offline.
        if (!isNetworkAvailable)
        {
            return;
        }

        SendResult sr = new SendResult();
        // 3, 提交数据到服务器

        ZTEStatistics.sendCollectionInfo(sr);
    }

}
