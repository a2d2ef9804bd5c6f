/*
 * Checks four plug-in game screens: each shows a download button, fetches its APK over HTTP into
 * AliveShare/app under the mounted storage while the button shows percent progress, and then hands
 * the file to the package installer with an ACTION_VIEW intent. The PLUG_INS table ties each
 * screen to its view-id prefix, saved file name and URL, and every test opens a screen with the
 * extra which set to its table index plus two. Failure tests cover no network and a connection
 * reset after 16 KiB, where the button must return to its download text and no APK may remain.
 * tearDown closes any file server and empties the save folder.
 */
package com.talletia.share.game;

import static com.talletia.share.game.GameHost.string;
import static com.talletia.share.game.GameHost.text;
import static com.talletia.share.game.GameHost.view;
import static com.talletia.share.game.GameHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talletia.gamehost.GameFileServer;
import com.talletia.share.HostDevice;
import com.talletia.share.game.doudizhu.LandlordPlugInActivity;
import com.talletia.share.game.game2048publish.Game2048PublishActivity;
import com.talletia.share.game.hotpotatoes.HotPotatoesActivity;
import com.talletia.share.game.netblackwhite.NetBlackWhiteActivity;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The plug-in game screens: download the game's APK (from the stand-in file server the download
 * hosts' names point at), then hand it to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlugInGamesTest {

	private File storage;
	private GameFileServer server;

	@Before
	public void setUp() throws Exception {
		storage = HostDevice.mountStorage();
	}

	@After
	public void tearDown() throws Exception {
		// Only the first test starts a file server; the others leave the field null.
		if (server != null) {
			server.close();
		}
		// The downloader remembers the last save folder for the process: leave nothing behind there.
		for (File apk : saved("").listFiles() == null ? new File[0] : saved("").listFiles()) {
			apk.delete();
		}
	}

	/** One plug-in game: its screen, the prefix of its view ids, its APK name and its download URL. */
	private static final class PlugIn {
		final Class<? extends Activity> screen;
		final String ids;
		final String apk;
		final String url;

		PlugIn(Class<? extends Activity> screen, String ids, String apk, String url) {
			this.screen = screen;
			this.ids = ids;
			this.apk = apk;
			this.url = url;
		}
	}

	private static final PlugIn[] PLUG_INS = {
			new PlugIn(LandlordPlugInActivity.class, "zas_game_landlord", "ddz.apk",
					"http://games.example/downloads/games/ddz_wifi.apk"),
			new PlugIn(HotPotatoesActivity.class, "zas_game_hotpotatoes", "hotpotatoes.apk",
					"http://shouji.360tpcdn.com/140731/3b39d036a27d87530cad0270a0478743/com.littlebuddy.hotpotatoes_126.apk"),
			new PlugIn(Game2048PublishActivity.class, "zas_game_game2048publish", "Game2048Publish.apk",
					"http://games.example/downloads/games/Game2048.apk"),
			new PlugIn(NetBlackWhiteActivity.class, "zas_game_netblackwhite", "NetBlackWhiteForWdj.apk",
					"http://apk.mumayi.com/2014/10/17/83/835628/duizhanheibaiqi_V1.0.3_mumayi_6b444.apk"),
	};

	private Activity open(PlugIn game, int which) {
		// setup runs the whole start-up cycle, so the button text read right after reflects
		// whether the APK was already saved.
		return Robolectric.buildActivity(game.screen, new Intent().putExtra("which", which)).setup().get();
	}

	private File saved(String apk) {
		return new File(storage, "AliveShare/app/" + apk);
	}

	private static TextView button(Activity screen, PlugIn game) {
		return (TextView) view(screen, game.ids + "_btn_down");
	}

	/** Taps install and checks the APK goes to the package installer and the screen closes. */
	private void install(Activity screen, PlugIn game) {
		// The button that downloaded now installs; the installer intent must carry
		// FLAG_ACTIVITY_NEW_TASK and the screen must finish right after.
		button(screen, game).performClick();
		Intent installer = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.parse("file://" + saved(game.apk)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void eachPlugInDownloadsWithProgressThenGoesToTheInstaller() throws Exception {
		File site = Files.createTempDirectory("site").toFile();
		List<byte[]> apks = new ArrayList<byte[]>();
		for (PlugIn game : PLUG_INS) {
			byte[] apk = new byte[48 * 1024];
			// Seeding with the APK name's hash gives each game its own repeatable 48 KiB (49152
			// bytes) of content, so a mix-up between games would fail the byte comparison.
			new Random(game.apk.hashCode()).nextBytes(apk);
			// The URL's path becomes the file's relative path under the site folder.
			File file = new File(site, Uri.parse(game.url).getPath());
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), apk);
			apks.add(apk);
		}
		server = new GameFileServer(site, 80);

		for (int i = 0; i < PLUG_INS.length; i++) {
			PlugIn game = PLUG_INS[i];
			Activity screen = open(game, i + 2);
			TextView download = button(screen, game);
			assertEquals(string(screen, "zas_download"), download.getText().toString());
			assertTrue(text(screen, game.ids + "_file_size").startsWith("Size: "));
			assertFalse(text(screen, game.ids + "_apk_detail").isEmpty());

			download.performClick();
			// The button is disabled as soon as the download starts, and must be enabled again
			// once it ends.
			assertFalse(download.isClickable());
			assertEquals(View.GONE, view(screen, game.ids + "_pop_tip").getVisibility());
			// Each message of the download, as the button shows it.
			List<String> shown = new ArrayList<String>();
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			String install = string(screen, "zas_install");
			long end = System.currentTimeMillis() + 10000;
			// Runs one task at a time and records the button text after each: a plain idle would
			// run every queued progress message in a row and only the last text would be seen.
			// Sleeps while the looper is idle, since the download runs on another thread, and
			// gives up after 10 s.
			while (!install.equals(download.getText().toString()) && System.currentTimeMillis() < end) {
				if (main.isIdle()) {
					Thread.sleep(5);
				} else {
					main.runOneTask();
					shown.add(download.getText().toString());
				}
			}
			assertEquals(install, download.getText().toString());
			boolean underWay = false;
			// Proves at least one in-between progress text from 1 to 98 percent was shown, not
			// just the end state; the recorded list is printed if none was.
			for (int percent = 1; percent < 99; percent++) {
				underWay |= shown.contains(string(screen, "zas_downloading", percent));
			}
			assertTrue(shown.toString(), underWay);
			assertTrue(download.isClickable());
			assertArrayEquals(apks.get(i), Files.readAllBytes(saved(game.apk).toPath()));

			install(screen, game);
		}
	}

	@Test
	public void anApkAlreadyThereInstallsAtOnce() throws Exception {
		PlugIn game = PLUG_INS[1];
		saved(game.apk).getParentFile().mkdirs();
		// A two-byte file is enough for the screen to offer install without downloading.
		Files.write(saved(game.apk).toPath(), new byte[] { 'P', 'K' });
		Activity screen = open(game, 3);
		assertEquals(string(screen, "zas_install"), button(screen, game).getText().toString());
		install(screen, game);
	}

	@Test
	public void withoutNetworkTheDownloadSaysSoAndCanBeTriedAgain() {
		PlugIn game = PLUG_INS[2];
		Activity screen = open(game, 4);
		// Marks the default network inactive before the tap; the download must then give up with
		// the network-error toast and save nothing.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		TextView download = button(screen, game);
		download.performClick();
		assertFalse(download.isClickable());
		waitFor("the download to give up", download::isClickable);
		assertEquals(string(screen, "zas_download"), download.getText().toString());
		TextView toast = (TextView) ShadowToast.getLatestToast().getView()
				.findViewById(ASresourceUtil.getId(screen, "zas_newtoast_textview"));
		assertEquals(string(screen, "zas_soft_download_netError"), toast.getText().toString());
		assertFalse(saved(game.apk).exists());
	}

	@Test
	public void aDownloadCutOffMidwayLeavesNoApkAndCanBeTriedAgain() throws Exception {
		PlugIn game = PLUG_INS[0];
		Activity screen = open(game, 2);
		TextView download = button(screen, game);
		// The test itself plays the server on local port 80 with a backlog of one; the 10 s
		// timeout makes accept fail instead of hanging if the app never connects.
		try (ServerSocket site = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
			site.setSoTimeout(10000);
			download.performClick();
			try (Socket client = site.accept()) {
				InputStream in = client.getInputStream();
				// Counts consecutive CR or LF bytes and stops at four, the \r\n\r\n ending the
				// request headers; any other byte resets the count to zero.
				for (int c = 0, got = 0; got < 4 && (c = in.read()) != -1;) {
					got = c == '\r' || c == '\n' ? got + 1 : 0; // up to the blank line
				}
				// Promises 49152 bytes (48 KiB) but sends only 16384, so the body ends a third of
				// the way through.
				client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 49152\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
				client.getOutputStream().write(new byte[16 * 1024]);
				// Waits until all 16384 bytes reach the disk, so the break comes mid-download
				// rather than before any data.
				waitFor("part of the APK", () -> saved(game.apk).length() == 16 * 1024);
				ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle()); // its progress handled
				// A zero linger makes the close send a reset instead of a normal end of stream.
				client.setSoLinger(true, 0); // the connection breaks
			}
		}
		waitFor("the download to give up", download::isClickable);
		assertEquals(string(screen, "zas_download"), download.getText().toString());
		// The partial 16 KiB file must have been removed when the download failed.
		assertFalse(saved(game.apk).exists());
	}
}
