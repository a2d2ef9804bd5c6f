/*
 * Runs the app kind of the phone move against a live RootHelperServer whose Installer callback
 * decides what an install does. Each test mounts storage and starts the helper, then stops it in a
 * finally block so a failed assertion does not leave it running. Composers are driven by run,
 * which calls init, onStart, compose and onEnd in that order on a worker thread. It then drains
 * the main looper so the reporter's messages land in a list, and endResult reads the outcome from
 * that list. The success path checks the copied APK, the data archive and the unpacked data
 * folder. The other two tests cover an installer that refuses and data that cannot be packed.
 */
package com.talletia.share.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.ComposerFactory;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.composer.app.AppBackupComposer;
import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.reporter.ProgressReporter;
import com.talletia.share.HostDevice;
import com.talletia.share.activity.HomeActivity;
import com.talletia.share.cmd.AScmdHandshake;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.stub.RootHelperServer;
import com.talletia.share.util.ASapplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Apps move to the new phone through the root helper: APK and data backed up, then installed and unpacked. */
@RunWith(RobolectricTestRunner.class)
public class AppMoveTest {

	@Test
	public void appApkAndDataMoveThroughTheRootHelper() throws Exception {
		HostDevice.mountStorage();
		// The shadow environment's state is set separately from the host mount, so
		// Environment.getExternalStorageState reports MEDIA_MOUNTED to code that checks it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		File apk = TestPackage.buildApk();
		File oldData = Files.createTempDirectory("old-data").toFile();
		// The old data holds files, shared_prefs and lib. The last assertion expects the first two
		// to reach the new phone and lib not to.
		write(new File(oldData, "files/notes.txt"), "buy milk");
		write(new File(oldData, "shared_prefs/notes.xml"), "<map/>");
		write(new File(oldData, "lib/libnotes.so"), "native");
		TestPackage.install(context, apk, oldData);

		// newData is the data folder the Installer gives the package it installs, so the restored
		// files are looked for there.
		final File newData = new File(Files.createTempDirectory("new-data").toFile(), TestPackage.NAME);
		final List<File> handedToInstaller = new ArrayList<File>();
		// Each file handed over is recorded and then installed into the shadow package manager
		// with newData as its data folder. Returning true accepts the install.
		RootHelperServer helper = new RootHelperServer(context, new RootHelperServer.Installer() {
			@Override
			public boolean install(File file) {
				handedToInstaller.add(file);
				TestPackage.install(RuntimeEnvironment.getApplication(), file, newData);
				return true;
			}
		});
		helper.start();
		try {
			Robolectric.buildActivity(HomeActivity.class).setup();
			// Setting up HomeActivity starts the capability check. Because isSupportBackupApp
			// becomes true off this thread, it is polled every 20 ms for up to 10 s before being
			// asserted.
			long end = System.currentTimeMillis() + 10000;
			while (!ASapplication.isSupportBackupApp() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertTrue(ASapplication.isSupportBackupApp());
			assertTrue(CommonFunctions.isSupportDataType(DataType.APPS, context));
			assertTrue(new AScmdHandshake().makeCmdData().contains("\"supportAppBackup\":true"));

			// The old phone backs up the app chosen in the list.
			String sendRoot = ASlocalInfo.getStoragePath() + ".change";
			// The composer writes under sendRoot. The selection limits it to the single test
			// package, so getTotalNum must be 1.
			AppBackupComposer backup = (AppBackupComposer) ComposerFactory.createBackupComposerEntity(DataType.APPS,
					context, sendRoot);
			backup.setBackupPakageNames(Arrays.asList(TestPackage.NAME));
			List<int[]> shown = run(backup);
			assertEquals(1, backup.getTotalNum());
			File app = new File(sendRoot, "App");
			// The APK under App must match the built APK byte for byte, and the app data must
			// arrive as a non-empty .tar beside it.
			assertArrayEquals(Files.readAllBytes(apk.toPath()),
					Files.readAllBytes(new File(app, TestPackage.NAME + ".apk").toPath()));
			assertTrue(new File(app, TestPackage.NAME + ".tar").length() > 0);
			// 8193 is the end result this success path expects. The failure tests below expect
			// 8194 instead.
			assertEquals(8193, endResult(shown));

			// The new phone lacks the app; the folder arrives where the transfer puts it.
			shadowOf(context.getPackageManager()).removePackage(TestPackage.NAME);
			// With the package removed, the restore meets an app that is not installed. The send
			// folder is renamed to folder/.change under storage before the restore composer is
			// pointed at it.
			File receiveRoot = new File(ASlocalInfo.getStoragePath() + "folder/.change");
			receiveRoot.getParentFile().mkdirs();
			// renameTo reports failure only by returning false, so it is asserted here rather than
			// surfacing later as an odd restore result.
			assertTrue(new File(sendRoot).renameTo(receiveRoot));
			Composer restore = ComposerFactory.createRestoreComposerEntity(DataType.APPS, context, receiveRoot.getPath());
			shown = run(restore);
			assertEquals(8193, endResult(shown));

			// Exactly one file, the received APK, must reach the installer.
			assertEquals(Arrays.asList(new File(receiveRoot, "App/" + TestPackage.NAME + ".apk")), handedToInstaller);
			assertEquals(newData.getPath(),
					context.getPackageManager().getApplicationInfo(TestPackage.NAME, 0).dataDir);
			assertEquals("buy milk", read(new File(newData, "files/notes.txt")));
			assertEquals("<map/>", read(new File(newData, "shared_prefs/notes.xml")));
			// The native library folder from the old data must not be unpacked onto the new phone.
			assertFalse(new File(newData, "lib").exists());
		} finally {
			helper.stop();
		}
	}

	/**
	 * Only an APK is placed under App. The Installer returns false, so the end result must be 8194
	 * and the package must not appear among installed packages.
	 */
	@Test
	public void anAppTheInstallerRefusesIsReportedFailed() throws Exception {
		HostDevice.mountStorage();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		File root = new File(ASlocalInfo.getStoragePath() + "folder/.change");
		File app = new File(root, "App");
		app.mkdirs();
		Files.copy(TestPackage.buildApk().toPath(), new File(app, TestPackage.NAME + ".apk").toPath());
		RootHelperServer helper = new RootHelperServer(context, new RootHelperServer.Installer() {
			@Override
			public boolean install(File file) {
				return false;
			}
		});
		helper.start();
		try {
			List<int[]> shown = run(ComposerFactory.createRestoreComposerEntity(DataType.APPS, context, root.getPath()));
			assertEquals(8194, endResult(shown));
			assertTrue(context.getPackageManager().getInstalledPackages(0).stream()
					.noneMatch(p -> p.packageName.equals(TestPackage.NAME)));
		} finally {
			helper.stop();
		}
	}

	@Test
	public void anAppWhoseDataTheHelperCannotPackIsReportedFailed() throws Exception {
		HostDevice.mountStorage();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		File apk = TestPackage.buildApk();
		File missingData = Files.createTempDirectory("old-data").toFile();
		TestPackage.install(context, apk, missingData);
		// File.delete removes only an empty folder. This one was created empty, so the package
		// keeps a data path with nothing behind it, and the helper cannot pack it.
		assertTrue(missingData.delete());
		RootHelperServer helper = new RootHelperServer(context, null);
		helper.start();
		try {
			String sendRoot = ASlocalInfo.getStoragePath() + ".change";
			AppBackupComposer backup = (AppBackupComposer) ComposerFactory.createBackupComposerEntity(DataType.APPS,
					context, sendRoot);
			backup.setBackupPakageNames(Arrays.asList(TestPackage.NAME));
			run(backup);
			assertTrue(new File(sendRoot, "App/" + TestPackage.NAME + ".apk").exists());
			// The APK is still copied, but getAttached must report 8194.
			assertEquals(8194, backup.getAttached());
		} finally {
			helper.stop();
		}
	}

	/** Runs one task as the change-phone threads do; returns the messages the reporter posted. */
	private static List<int[]> run(final Composer task) throws Exception {
		// The Handler posts to the main looper, which the worker thread never runs. Messages stay
		// queued until idle is called after join, and only then are they recorded as {what, arg1,
		// arg2}.
		final List<int[]> shown = new ArrayList<int[]>();
		ProgressReporter reporter = new ProgressReporter(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				shown.add(new int[] { msg.what, msg.arg1, msg.arg2 });
			}
		});
		task.setReporter(reporter);
		Thread thread = new Thread() {
			@Override
			public void run() {
				task.init();
				task.onStart();
				task.onEnd(task.compose());
			}
		};
		thread.start();
		// The join waits at most 20 s. If the thread is still running, the looper is drained
		// anyway and callers assert on whatever messages came so far.
		thread.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	/**
	 * Returns arg2 of the first message whose what is 2. With no such message it returns -1, which
	 * matches no expected result, so a missing end fails the assertion.
	 */
	private static int endResult(List<int[]> shown) {
		for (int[] msg : shown) {
			if (msg[0] == 2) {
				return msg[2];
			}
		}
		return -1;
	}

	private static void write(File file, String text) throws Exception {
		// Parent folders are created first, since the paths passed in include subfolders such as
		// files and shared_prefs.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}
}
