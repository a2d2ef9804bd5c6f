/*
 * Callback for the statistics upload that only logs whether sending succeeded.
 */
package com.talletia.share.util;

import com.talletia.share.log.ASlog;
import com.talletia.statistics.sdk.CollectionSendResult;

class SendResult implements CollectionSendResult
{
    /**
     * Shares the ASstatistics tag, so results log under their caller.
     */
    private static final String TAG = "ASstatistics";

    @Override
    public void result(boolean isSuccess)
    {
        ASlog.i(TAG, "The result of statistics is " + isSuccess);
    }
}
