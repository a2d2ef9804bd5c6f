/*
 * Drives the in-app update flow end to end against a local UpdateServer on port 10003, whose
 * offered version is 2 (newer) or 1 (current). Each test starts on the settings screen, taps the
 * version check, waits for that screen to finish or show its answer, and then follows the screens
 * it starts: version info, download progress and finally the package installer intent. The tests
 * also cover the shared "have update" flag, the network error toast, a German default locale and a
 * package whose signature differs from the app's.
 */
package com.talletia.share.settings;

import static com.talletia.share.settings.Screens.tap;
import static com.talletia.share.settings.Screens.text;
import static com.talletia.share.settings.Screens.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.widget.ProgressBar;

import com.talletia.share.HostDevice;
import com.talletia.share.activity.HomeActivity;
import com.talletia.share.activity.SettingActivity;
import com.talletia.share.activity.SettingShowVersionInfo;
import com.talletia.share.activity.SettingSoftUpdateProgressActivity;
import com.talletia.share.activity.SettingVersionUpdate;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.stub.UpdateServer;
import com.talletia.share.util.ASapplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 3: the software update, checked against the replacement update server on port 10003, which
 * the tests reach under the app's own name update.example. The installed app is version 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {

	/**
	 * Upper bound handed to every Screens.idleUntil call below; a condition that does not hold by
	 * then fails the test with the given label.
	 */
	private static final long WAIT = 10000;

	/**
	 * Root of the mounted storage volume; the downloaded package is expected at
	 * AliveShare/app/share.apk beneath it.
	 */
	private File storage;
	/**
	 * Package file the server offers; its bytes are compared with the saved download.
	 */
	private File apk;
	/**
	 * Null until serve() runs, and reset to null by a test that stops the server itself, so
	 * leave() stops only a running server.
	 */
	private UpdateServer server;
	/**
	 * Kept as a controller rather than an activity so tests can pause and resume the settings
	 * screen.
	 */
	private ActivityController<SettingActivity> settings;

	@Before
	public void openSettings() throws Exception {
		// A fresh volume for each test, so no saved package from an earlier test is on it.
		storage = HostDevice.mountStorage();
		apk = File.createTempFile("offered", ".apk");
		// 300 KiB is 307200 bytes, which the info screen must show as "0.29M" (307200 / 1048576 =
		// 0.293).
		byte[] content = new byte[300 * 1024];
		// The fixed seed gives the same content on every run.
		new Random(5).nextBytes(content);
		Files.write(apk.toPath(), content);
		HomeActivity home = Screens.openHome();
		tap(home, "zas_home_setting");
		settings = Screens.open(home, SettingActivity.class);
	}

	@After
	public void leave() {
		// Tests that never call serve() leave the server null.
		if (server != null) {
			server.stop();
		}
		Screens.closeHome();
	}

	@Test
	public void newVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// Must run before the download, because it registers archive info for the path where the
		// download will be saved; here the signature matches the app's.
		signOffered("30820122");
		serve(2);
		Activity check = checkForUpdate();
		// When a newer version is found, the check screen closes itself and starts the info
		// screen, so its finishing is the signal to go on.
		Screens.idleUntil("the check", WAIT, check::isFinishing);

		Activity info = Screens.open(check, SettingShowVersionInfo.class).get();
		assertEquals("2.0", text(info, "zas_setting_show_version_info_version_name"));
		assertEquals("0.29M", text(info, "zas_setting_show_version_info_size_info"));
		assertEquals("Faster transfers", text(info, "zas_setting_show_version_info_summary"));
		// "Update now" closes the info screen and starts the progress screen with the download
		// URL.
		tap(info, "zas_setting_show_version_info_now_update");
		assertTrue(info.isFinishing());

		Intent download = shadowOf(info).peekNextStartedActivity();
		// The URL uses the host name update.example and the same port 10003 that serve() listens
		// on.
		assertEquals("http://update.example:10003" + UpdateServer.DOWNLOAD_PATH, download.getStringExtra("apkDownloadUrl"));
		Activity progress = Screens.open(info, SettingSoftUpdateProgressActivity.class).get();
		// The progress screen starts the installer only after the whole file is written and
		// accepted.
		Screens.idleUntil("the installer", WAIT, () -> shadowOf(progress).peekNextStartedActivity() != null);

		Intent install = shadowOf(progress).getNextStartedActivity();
		File saved = new File(storage, "AliveShare/app/share.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + saved.getPath(), install.getDataString());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
		// The bar must have reached at least 99, not exactly 100.
		assertTrue(((ProgressBar) view(progress, "zas_setting_softupdate_progress_progressbar")).getProgress() >= 99);
		// A finished download clears the pending-update flag that a "later" answer sets.
		assertFalse(ASsharedPre.getHaveUpdate());
		assertTrue(progress.isFinishing());
	}

	@Test
	public void laterLeavesTheUpdatePendingAndMarked() throws Exception {
		serve(2);
		Activity check = checkForUpdate();
		Screens.idleUntil("the check", WAIT, check::isFinishing);
		Activity info = Screens.open(check, SettingShowVersionInfo.class).get();

		// "Later" closes the info screen without starting a download.
		tap(info, "zas_setting_show_version_info_later_update");

		assertTrue(info.isFinishing());
		assertNull(shadowOf(info).getNextStartedActivity());
		assertTrue(ASsharedPre.getHaveUpdate());
		// Resuming makes the settings screen redraw, and that shows the new-version mark from the
		// stored flag.
		settings.pause().resume();
		assertEquals(View.VISIBLE, view(settings.get(), "zas_setting_new_version").getVisibility());
	}

	@Test
	public void upToDateShowsSoAndClearsAPendingUpdate() throws Exception {
		// Set beforehand so the test can show that an up-to-date answer clears it.
		ASsharedPre.setHaveUpdate(true);
		// Version code 1 gives version name "1.0", the same as the installed app.
		serve(1);
		Activity check = checkForUpdate();
		// When the app is current, the check screen stays open and shows its result view instead
		// of finishing, so the test waits for that view.
		Screens.idleUntil("the answer", WAIT,
				() -> view(check, "zas_setting_check_version_update_result").getVisibility() == View.VISIBLE);

		assertEquals(View.GONE, view(check, "zas_setting_check_version_update_content").getVisibility());
		assertFalse(check.isFinishing());
		assertFalse(ASsharedPre.getHaveUpdate());
	}

	@Test
	public void serverDownGivesANetworkError() throws Exception {
		// No server was started, so nothing listens on port 10003 and the check fails to connect.
		Activity check = checkForUpdate();
		Screens.idleUntil("the check", WAIT, check::isFinishing);

		assertEquals(Screens.string(check, "zas_soft_update_netError"), Screens.latestToast());
		assertNull(shadowOf(check).getNextStartedActivity());
	}

	@Test
	public void newVersionIsOfferedInALocaleWithADecimalComma() throws Exception {
		Locale before = Locale.getDefault();
		// In this locale the decimal separator is a comma, yet the version name must still read
		// "2.0".
		Locale.setDefault(Locale.GERMANY);
		try {
			serve(2);
			Activity check = checkForUpdate();
			Screens.idleUntil("the check", WAIT, check::isFinishing);

			Activity info = Screens.open(check, SettingShowVersionInfo.class).get();
			assertEquals("2.0", text(info, "zas_setting_show_version_info_version_name"));
		} finally {
			// Restored in finally so the changed default cannot leak into later tests in the same
			// JVM.
			Locale.setDefault(before);
		}
	}

	@Test
	public void failedDownloadSaysSoAndClosesTheProgressScreen() throws Exception {
		serve(2);
		Activity check = checkForUpdate();
		Screens.idleUntil("the check", WAIT, check::isFinishing);
		Activity info = Screens.open(check, SettingShowVersionInfo.class).get();
		tap(info, "zas_setting_show_version_info_now_update");
		// The server goes away before the download starts.
		server.stop();
		// Cleared so that leave() does not stop the server a second time.
		server = null;

		Activity progress = Screens.open(info, SettingSoftUpdateProgressActivity.class).get();
		Screens.idleUntil("the progress screen to close", WAIT, progress::isFinishing);

		assertEquals(Screens.string(progress, "zas_soft_update_netError"), Screens.latestToast());
		assertNull(shadowOf(progress).getNextStartedActivity());
	}

	@Test
	public void aPackageNotSignedLikeTheAppIsNotInstalled() throws Exception {
		// Differs from the app's own signature, so the downloaded file must be rejected even
		// though the download succeeded.
		signOffered("30820999");
		serve(2);
		Activity check = checkForUpdate();
		Screens.idleUntil("the check", WAIT, check::isFinishing);
		Activity info = Screens.open(check, SettingShowVersionInfo.class).get();
		tap(info, "zas_setting_show_version_info_now_update");

		Activity progress = Screens.open(info, SettingSoftUpdateProgressActivity.class).get();
		Screens.idleUntil("the progress screen to close", WAIT, progress::isFinishing);

		// A rejected package gives the same toast as a failed download, and no installer is
		// started.
		assertEquals(Screens.string(progress, "zas_soft_update_netError"), Screens.latestToast());
		assertNull(shadowOf(progress).getNextStartedActivity());
	}

	/** The app is signed with 30820122; the downloaded file reads as this app signed with the given key. */
	private void signOffered(String signature) {
		// The installed package gets a signature, and so does the archive at the save path; the
		// app compares the two.
		PackageManager pm = ASapplication.getAppContext().getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo("com.talletia.share.overseas").signatures = new Signature[] {
				new Signature("30820122") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.talletia.share.overseas";
		archive.signatures = new Signature[] { new Signature(signature) };
		shadowOf(pm).setPackageArchiveInfo(new File(storage, "AliveShare/app/share.apk").getPath(), archive);
	}

	private void serve(int versionCode) throws Exception {
		// The version name is built from the code, so serve(2) offers "2.0" and serve(1) offers
		// "1.0".
		server = new UpdateServer(10003, apk, versionCode, versionCode + ".0", "Faster transfers");
		server.start();
	}

	private Activity checkForUpdate() {
		tap(settings.get(), "zas_setting_version_update");
		// Pauses settings as the new screen would cover it; laterLeavesTheUpdatePendingAndMarked
		// then resumes it.
		settings.pause();
		return Screens.open(settings.get(), SettingVersionUpdate.class).get();
	}
}
