/*
 * Stands in for com.talletia.statistics.sdk.ZTEStatistics of the phone maker's usage statistics
 * SDK, which can't be had. This plain version only counts uses in SharedPreferences; "sending"
 * records the count as sent and reports success. It makes no network access.
 */
package com.talletia.statistics.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class ZTEStatistics {
    private static final String PREFS_NAME = "zte_statistics";
    private static final String KEY_USE_TIMES = "use_times";
    private static final String KEY_SENT_USE_TIMES = "sent_use_times";

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Adds one to the stored use count.
     */
    public static void increaseUseTimes() {
        SharedPreferences prefs = getPrefs();
        prefs.edit().putInt(KEY_USE_TIMES, prefs.getInt(KEY_USE_TIMES, 0) + 1).apply();
    }

    /**
     * Records the current use count as sent and reports result(true).
     */
    public static void sendCollectionInfo(CollectionSendResult result) {
        SharedPreferences prefs = getPrefs();
        prefs.edit().putInt(KEY_SENT_USE_TIMES, prefs.getInt(KEY_USE_TIMES, 0)).apply();
        result.result(true);
    }

    private static SharedPreferences getPrefs() {
        return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
