package com.talletia.share.pairing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The radio part of the phone under test and the phones around it. Robolectric's Wi-Fi manager
 * changes its state but sends none of the broadcasts a phone sends, so the tests send them here.
 * The other phone of a pair is the app's own engine at 127.0.0.1: its "speak" reaches its own
 * monitor and it shakes hands with itself.
 */
final class Radio {

	private Radio() {
	}

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** What a phone broadcasts once the Wi-Fi radio has reached the state the app asked for. */
	static void wifiSettles() {
		int state = wifi().isWifiEnabled() ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
	}

	/** The hotspot the app opened is up (13 = WIFI_AP_STATE_ENABLED). */
	static void hotspotUp() {
		send(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
	}

	/** The scan now sees these networks. */
	static void scanFinds(ScanResult... found) {
		shadowOf(wifi()).setScanResults(new ArrayList<ScanResult>(Arrays.asList(found)));
		send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	/** The networks around are gone; screens that rescan after every result stop getting results. */
	static void scanFindsNothing() {
		shadowOf(wifi()).setScanResults(Collections.<ScanResult> emptyList());
	}

	static ScanResult network(String ssid) {
		return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:" + String.format("%02x", ssid.hashCode() & 0xff),
				"[ESS]", -50, 2437);
	}

	/**
	 * The hotspot name a phone gives its group: "AS_" and Base64 of the kind prefix ("z_" a receiver,
	 * "g_" a group), the nickname and the avatar digit.
	 */
	static String hotspotName(String prefix, String nick, int avatar) {
		return "AS_" + Base64.encodeToString((prefix + nick + avatar).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/** The phone is on the network: the connection info, the connectivity state and the broadcast. */
	static void connectTo(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(7);
		shadowOf(wifi()).setConnectionInfo(info);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
	}

	/** The other phone, on the same network, announces itself as a joining phone does. */
	static void peerSpeaks() throws Exception {
		byte[] hello = "Hello group".getBytes(StandardCharsets.US_ASCII);
		DatagramSocket socket = new DatagramSocket();
		socket.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("127.0.0.1"), 12345));
		socket.close();
	}

	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		runDue();
	}

	/**
	 * Runs what the main thread has due now. Screens that scan ask for a new scan after every result,
	 * so while networks are in range the main thread is never idle; this stops after a few rounds.
	 */
	static void runDue() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 60 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}

	/** Waits (bounded) for the engine's threads to post what makes the condition true. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			runDue();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the engine Home started listens: UDP 12345 for speakers, TCP 23456 for commands. */
	static void waitForEngine() throws Exception {
		waitFor("the engine's ports", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return listening("tcp", 23456) && listening("udp", 12345);
			}
		});
	}

	private static boolean listening(String protocol, int port) throws Exception {
		String local = String.format(":%04X ", port);
		for (String table : new String[] { protocol, protocol + "6" }) {
			if (!Files.exists(Paths.get("/proc/net/" + table))) {
				continue;
			}
			for (String line : Files.readAllLines(Paths.get("/proc/net/" + table))) {
				String[] columns = line.trim().split("\\s+");
				// local_address is column 1; state 0A is LISTEN for TCP, 07 an open UDP socket.
				if (columns.length > 3 && (columns[1] + " ").endsWith(local)
						&& columns[3].equals(protocol.equals("tcp") ? "0A" : "07")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The screen the activity started last. */
	static Intent next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		return intent;
	}

	/** Builds and shows a started screen, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
