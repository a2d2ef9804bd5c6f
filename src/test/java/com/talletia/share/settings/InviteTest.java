/*
 * Robolectric tests that open Home, tap the invite-friends entry and check each invite route from
 * the invite screen. The routes are the zero-traffic screen, which brings up a hotspot and serves
 * the app's own package over HTTP on port 5766, the Bluetooth send intent and which sender
 * component it names, the QR-code and iPhone tip screens, and the two WeChat rows with and without
 * WeChat installed. Before each test, openInvite writes a 100 KiB random file and points the
 * application's public source path at it, so served and sent bytes can be compared with it. After
 * each test, leave closes Home through Screens.closeHome.
 */
package com.talletia.share.settings;

import static com.talletia.share.settings.Screens.tap;
import static com.talletia.share.settings.Screens.text;
import static com.talletia.share.settings.Screens.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import com.talletia.share.HostDevice;
import com.talletia.share.activity.HomeActivity;
import com.talletia.share.activity.InviteActivity;
import com.talletia.share.activity.InviteBluetoothActivity;
import com.talletia.share.activity.InviteIphoneActivity;
import com.talletia.share.activity.InviteQrcodeActivity;
import com.talletia.share.activity.InviteZeroActivity;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASnfShareServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 4: inviting friends to install the app, from Home. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	/**
	 * The content type the download server must report for every successful download.
	 */
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	private Application app;
	private File storage;
	/**
	 * Stands in the application info as the installed package; its bytes are what the downloads
	 * must equal.
	 */
	private File ownApk;
	/**
	 * The invite screen reached from Home; every test starts from it.
	 */
	private Activity invite;

	@Before
	public void openInvite() throws Exception {
		app = RuntimeEnvironment.getApplication();
		storage = HostDevice.mountStorage();
		// The installed app's own package file.
		ownApk = File.createTempFile("base", ".apk");
		byte[] content = new byte[100 * 1024];
		// A fixed seed gives the same 100 KiB on every run, so a failing byte comparison can be
		// reproduced.
		new Random(4).nextBytes(content);
		Files.write(ownApk.toPath(), content);
		// The app reads its own package through this path, so the download server and the
		// Bluetooth intent both use the temp file.
		app.getApplicationInfo().publicSourceDir = ownApk.getPath();

		HomeActivity home = Screens.openHome();
		tap(home, "zas_home_invite_friends");
		// Screens.open asserts that the tap started InviteActivity before building it.
		invite = Screens.open(home, InviteActivity.class).get();
	}

	@After
	public void leave() {
		Screens.closeHome();
	}

	@Test
	public void zeroTrafficInviteServesTheAppFromTheHotspot() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts on so the screen has something to switch off, which the assertFalse below
		// then checks.
		wifi.setWifiEnabled(true);
		tap(invite, "zas_invite_zero");
		ActivityController<InviteZeroActivity> zeroScreen = Screens.open(invite, InviteZeroActivity.class);
		Activity zero = zeroScreen.get();

		// The phone turns Wi-Fi off as asked, then brings up the hotspot the app configures.
		assertFalse(wifi.isWifiEnabled());
		// The shadow Wi-Fi manager changes its state without broadcasting, so the test sends the
		// disabled-state broadcast the screen waits for.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		Screens.idle();
		// Uses the app's own AP admin to build the configuration, so the name the screen reads
		// back is the one the app would have set.
		wifi.setWifiApConfiguration(ASapplication.getASWifiDevClient().mWifiAPAdmin.generateApConfiguration(5));
		// The extra 13 is the hotspot-enabled state that makes the screen look up its address.
		app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
		// The screen waits up to 5 s for the hotspot's address, then falls back to 192.168.43.1.
		Screens.idleUntil("the hotspot's address", 10000, () -> text(zero, "zas_invite_zero_url").length() > 0);

		// The hotspot name is built from the nickname Robin that Screens.openHome stores.
		assertEquals("aliveshare_Robin", text(zero, "zas_invite_zero_wlan_name"));
		String url = text(zero, "zas_invite_zero_url");
		// Any dotted address is accepted, because the screen may show either the hotspot's own
		// address or its fallback.
		assertTrue(url, url.matches("http://[0-9.]+:5766"));
		assertTrue(((ImageView) view(zero, "zas_invite_zero_qr_code")).getDrawable() instanceof BitmapDrawable);

		byte[] apk = Files.readAllBytes(ownApk.toPath());
		// Both "/" and "/share.apk" must return the whole package with the package content type;
		// any other path must get 404.
		assertArrayEquals(apk, download("/"));
		assertArrayEquals(apk, download("/share.apk"));
		assertEquals(404, connect("/other.html").getResponseCode());

		tap(zero, "zas_invite_zero_send_sms");
		// The SMS invite is a VIEW intent of the SMS type whose body names the hotspot and repeats
		// the URL the screen shows.
		Intent sms = shadowOf(zero).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Join the Wi-Fi hotspot aliveshare_Robin, then open " + url
				+ " in the browser to install Share.", sms.getStringExtra("sms_body"));

		// The server thread is taken before the screen is destroyed so the test can join it
		// afterwards.
		Thread server = ASnfShareServer.mNFShareThread;
		zeroScreen.pause().stop().destroy();
		// Closing the listening socket ends its accept thread, and the socket is released with it.
		server.join(5000);
		// Only a ConnectException counts as stopped; any HTTP answer, even an error code, reaches
		// fail.
		try {
			connect("/").getResponseCode();
			fail("the download server still answers after the screen closed");
		} catch (ConnectException expected) {
			// stopped
		}
	}

	/**
	 * The body must match the single sentence exactly, so a repeated sentence after two hotspot-up
	 * broadcasts fails the assertEquals.
	 */
	@Test
	public void smsInviteSaysItOnceWhenTheHotspotComesUpTwice() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		tap(invite, "zas_invite_zero");
		ActivityController<InviteZeroActivity> zeroScreen = Screens.open(invite, InviteZeroActivity.class);
		Activity zero = zeroScreen.get();
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		Screens.idle();
		wifi.setWifiApConfiguration(ASapplication.getASWifiDevClient().mWifiAPAdmin.generateApConfiguration(5));
		// Each time the hotspot reports itself up, the screen shows its address and QR code anew.
		ImageView qr = (ImageView) view(zero, "zas_invite_zero_qr_code");
		for (int i = 0; i < 2; i++) {
			// Each round keeps the drawable shown before the broadcast and waits until a different
			// one is set, which proves that broadcast was handled.
			Drawable shown = qr.getDrawable();
			app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
			Screens.idleUntil("the hotspot's address", 10000, () -> qr.getDrawable() != shown);
		}

		tap(zero, "zas_invite_zero_send_sms");
		// The body and URL are read before teardown, and the comparison runs after it, so the
		// screen and server are closed even when the assertion fails.
		String body = shadowOf(zero).getNextStartedActivity().getStringExtra("sms_body");
		String url = text(zero, "zas_invite_zero_url");
		zeroScreen.pause().stop().destroy();
		assertEquals("Join the Wi-Fi hotspot aliveshare_Robin, then open " + url
				+ " in the browser to install Share.", body);
	}

	@Test
	public void bluetoothSendsTheOwnApkToThePhonesSender() {
		tap(invite, "zas_invite_bluetooth");
		Activity bluetooth = Screens.open(invite, InviteBluetoothActivity.class).get();
		tap(bluetooth, "zas_invite_bluetooth_done");

		// The done button both finishes the screen and starts the send, with the temp package file
		// as its stream.
		assertTrue(bluetooth.isFinishing());
		Intent send = shadowOf(bluetooth).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(ownApk), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// No known Bluetooth sender on this phone: the system offers whatever can send.
		assertNull(send.getComponent());
	}

	@Test
	public void bluetoothSenderOfTheVendorIsPreferred() {
		ComponentName google = new ComponentName("com.android.bluetooth",
				"com.android.bluetooth.opp.BluetoothOppLauncherActivity");
		ComponentName mediatek = new ComponentName("com.mediatek.bluetooth",
				"com.mediatek.bluetooth.BluetoothShareGatewayActivity");
		// Adding the activity to the shadow package manager is what makes that sender visible to
		// the screen.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(google);
		assertEquals(google, bluetoothSender());
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mediatek);
		assertEquals(mediatek, bluetoothSender());
	}

	@Test
	public void qrCodeAndIphoneScreensShowAndClose() {
		tap(invite, "zas_invite_qrcode");
		Activity qrcode = Screens.open(invite, InviteQrcodeActivity.class).get();
		// shownText returns the expected string only after asserting a visible view shows it, so
		// the real check is inside that helper.
		assertEquals(Screens.string(qrcode, "zas_invite_qrcode_tip"), shownText(qrcode, "zas_invite_qrcode_tip"));
		tapClose(qrcode);

		tap(invite, "zas_invite_iphone");
		Activity iphone = Screens.open(invite, InviteIphoneActivity.class).get();
		assertEquals(Screens.string(iphone, "zas_invite_iphone_tip"), shownText(iphone, "zas_invite_iphone_tip"));
		tapClose(iphone);
	}

	@Test
	public void weChatRowsSayWhenWeChatIsMissing() {
		// The same "not installed" toast is expected from both WeChat rows, and neither may start
		// a screen.
		String missing = Screens.string(invite, "zas_invite_friend_weixin_uninstall_tip");
		tap(invite, "zas_invite_weixin");
		assertEquals(missing, Screens.latestToast());
		tap(invite, "zas_invite_pengyouquan");
		assertEquals(missing, Screens.latestToast());
		assertNull(shadowOf(invite).getNextStartedActivity());
	}

	@Test
	public void weChatRowsShareTheTipAndTheQrCode() throws Exception {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		// Registering a package named com.tencent.mm is enough for the screen to treat WeChat as
		// installed.
		shadowOf(app.getPackageManager()).installPackage(weChat);

		tap(invite, "zas_invite_weixin");
		Intent text = shadowOf(invite).getNextStartedActivity();
		assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), text.getComponent());
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals(Screens.string(invite, "zas_invite_friend_weixin_tip_content") + "link: http://share.example/",
				text.getStringExtra(Intent.EXTRA_TEXT));

		tap(invite, "zas_invite_pengyouquan");
		Intent moments = shadowOf(invite).getNextStartedActivity();
		// The timeline share sends an image file that the screen writes to AliveShare/share.png on
		// the mounted storage.
		File shared = new File(storage, "AliveShare/share.png");
		assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"),
				moments.getComponent());
		assertEquals("image/*", moments.getType());
		assertEquals(Uri.fromFile(shared), moments.getParcelableExtra(Intent.EXTRA_STREAM));
		try (InputStream asset = app.getAssets().open("zas_qr_code.png")) {
			// The file written must be byte-for-byte the bundled zas_qr_code.png asset.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(shared.toPath()));
		}
	}

	/**
	 * Builds the Bluetooth screen directly rather than through Home, taps done and returns the
	 * component of the send intent, or null when the intent names none.
	 */
	private ComponentName bluetoothSender() {
		Activity bluetooth = Robolectric.buildActivity(InviteBluetoothActivity.class).setup().get();
		tap(bluetooth, "zas_invite_bluetooth_done");
		return shadowOf(bluetooth).getNextStartedActivity().getComponent();
	}

	/**
	 * Returns the string resource only if some visible TextView shows exactly that text; otherwise
	 * the assertNotNull fails with the resource name.
	 */
	private static String shownText(Activity screen, String name) {
		String wanted = Screens.string(screen, name);
		assertNotNull(name + " not shown", Screens.findText(screen.getWindow().getDecorView(), wanted));
		return wanted;
	}

	/**
	 * Clicks whichever visible view shows the close text; if none shows it, findText returns null
	 * and the click throws.
	 */
	private static void tapClose(Activity screen) {
		Screens.findText(screen.getWindow().getDecorView(), Screens.string(screen, "zas_invite_friend_close"))
				.performClick();
		assertTrue(screen.isFinishing());
	}

	/**
	 * Opening the connection does not contact the server; that happens at getResponseCode, bounded
	 * by the 5 s connect and read timeouts.
	 */
	private static HttpURLConnection connect(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:5766" + path).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection;
	}

	/**
	 * Fails unless the answer is 200 with the package content type, then returns the whole body.
	 */
	private static byte[] download(String path) throws IOException {
		HttpURLConnection connection = connect(path);
		assertEquals(200, connection.getResponseCode());
		assertEquals(APK_TYPE, connection.getContentType());
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
