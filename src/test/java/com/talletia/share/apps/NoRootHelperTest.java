/*
 * Checks that when no RootHelperServer is running, the capability check leaves app backup off.
 * ASapplication, CommonFunctions and the handshake must all report it unsupported, while phonebook
 * and SMS stay supported. Polling for a false flag could pass before the check ran, so the test
 * waits for the check's thread to end instead.
 */
package com.talletia.share.apps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.DataType;
import com.talletia.share.HostDevice;
import com.talletia.share.activity.HomeActivity;
import com.talletia.share.cmd.AScmdHandshake;
import com.talletia.share.util.ASapplication;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without the root helper, apps are not offered for the move; the other data kinds still are. */
@RunWith(RobolectricTestRunner.class)
public class NoRootHelperTest {

	@Test
	public void appsAreNotOfferedWithoutTheRootHelper() throws Exception {
		HostDevice.mountStorage();
		Context context = RuntimeEnvironment.getApplication();
		// A package with a data folder is installed so apps exist to offer, and the negative
		// result cannot come from an empty app list.
		TestPackage.install(context, TestPackage.buildApk(), Files.createTempDirectory("data").toFile());

		Robolectric.buildActivity(HomeActivity.class).setup();
		awaitProbe();

		assertFalse(ASapplication.isSupportBackupApp());
		assertFalse(CommonFunctions.isSupportDataType(DataType.APPS, context));
		assertTrue(new AScmdHandshake().makeCmdData().contains("\"supportAppBackup\":false"));
		assertTrue(CommonFunctions.isSupportDataType(DataType.PHONEBOOK, context));
		assertTrue(CommonFunctions.isSupportDataType(DataType.SMS, context));
	}

	/** Waits for the capability probe HomeActivity started to finish. */
	private static void awaitProbe() throws Exception {
		// Each pass rescans all live threads and clears running first, so it ends on the first
		// pass that finds no capability thread. After 10 s the assertion below fails if one is
		// still alive.
		long end = System.currentTimeMillis() + 10000;
		boolean running = true;
		while (running && System.currentTimeMillis() < end) {
			running = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				running |= thread instanceof ASapplication.CheckBackupAppCapabilityThread;
			}
			Thread.sleep(20);
		}
		assertFalse(running);
	}
}
