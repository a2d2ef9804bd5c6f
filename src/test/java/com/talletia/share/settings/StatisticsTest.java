/*
 * Checks that each connectivity-change broadcast counts one use in the "zte_statistics"
 * preferences, and that the use is sent only while a network is up. Sending is judged by the
 * "sent_use_times" count and by a log line under the ASstatistics tag, which the logged helper
 * looks for.
 */
package com.talletia.share.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 5: usage statistics. The receiver declared in the manifest hears every connectivity change
 * and hands the use to the statistics SDK (its stand-in keeps the counts in "zte_statistics").
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void connectivityChangeCountsAUseAndSendsIt() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The receiver's work finishes only after the main looper has run.
		Screens.idle();

		// Online, a single broadcast gives one counted use and one sent use.
		assertEquals(1, counts().getInt("use_times", 0));
		assertEquals(1, counts().getInt("sent_use_times", 0));
		assertTrue(logged("The result of statistics is true"));
	}

	@Test
	public void offlineUseIsCountedButNotSent() {
		// With every network dropped, each of the two broadcasts below still counts a use (2), but
		// none is sent (0).
		Screens.dropNetworks(app);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screens.idle();

		assertEquals(2, counts().getInt("use_times", 0));
		assertEquals(0, counts().getInt("sent_use_times", 0));
		assertFalse(logged("The result of statistics is true"));
	}

	private SharedPreferences counts() {
		return app.getSharedPreferences("zte_statistics", Context.MODE_PRIVATE);
	}

	/**
	 * Exact match on the whole message; any log item with that text under the ASstatistics tag
	 * counts.
	 */
	private static boolean logged(String message) {
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("ASstatistics");
		for (ShadowLog.LogItem item : items) {
			if (message.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}
}
