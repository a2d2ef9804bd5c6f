package com.talletia.backup.utils;

import android.content.Context;

import com.talletia.statistics.sdk.ZTEStatistics;

/**
 * Usage statistics of the backup code, handed on to the statistics SDK.
 */
public class UserStatistics {

	public static void init(Context context) {
		ZTEStatistics.init(context);
	}

	public static void addOpenCount() {
		ZTEStatistics.increaseUseTimes();
	}
}
