/*
 * Makes 20 backup and 21 restore composers through the factory, then reads back the stored
 * use_times value and the static sendCount.
 */
package com.talletia.backup.composer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComposerFactoryTest {

	/** The use count goes to the statistics for the 1st, 21st and 41st composer made, backup or restore. */
	@Test
	public void statisticsAreSentOnceEveryTwentyComposers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String path = context.getCacheDir().getPath();
		// sendCount is static, so it is reset before counting.
		ComposerFactory.sendCount = 0;
		for (int i = 0; i < 20; i++) {
			ComposerFactory.createBackupComposerEntity(DataType.NOTES, context, path);
		}
		for (int i = 0; i < 21; i++) {
			ComposerFactory.createRestoreComposerEntity(DataType.NOTES, context, path);
		}

		SharedPreferences statistics = context.getSharedPreferences("zte_statistics", Context.MODE_PRIVATE);
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds rather than reading the value once. The 41 composers reach
		// counts 1, 21 and 41, so 3 sends are expected.
		while (statistics.getInt("use_times", 0) < 3 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(3, statistics.getInt("use_times", 0));
		assertEquals(41, ComposerFactory.sendCount);
	}
}
