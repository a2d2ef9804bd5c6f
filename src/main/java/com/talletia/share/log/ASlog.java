package com.talletia.share.log;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. A null message is logged as "null".
 */
public class ASlog
{
    public static void i(String tag, String msg)
    {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg)
    {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg)
    {
        Log.e(tag, String.valueOf(msg));
    }
}
