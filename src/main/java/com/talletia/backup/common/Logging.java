package com.talletia.backup.common;

import android.util.Log;

/**
 * Log calls of the backup code under one tag. A null message is logged as "null", since
 * android.util.Log refuses null.
 */
public class Logging {

	private static final String TAG = "Backup";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
