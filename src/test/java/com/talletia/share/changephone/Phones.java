package com.talletia.share.changephone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.talletia.share.HostDevice;
import com.talletia.share.activity.GuideActivity;
import com.talletia.share.control.ASserviceAgent;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host around the change-phone screens. One engine plays both phones and talks to itself at
 * 127.0.0.1; the test sends what a phone's radio would (Wi-Fi broadcasts, scan results, the joined
 * network) and owns the storage volume.
 */
final class Phones {

	final Context context = RuntimeEnvironment.getApplication();
	final File storage;
	final Activity home;

	/** A set-up user ("Robin", avatar 2) starts the app from the launcher and lands on Home. */
	Phones() throws Exception {
		storage = HostDevice.mountStorage();
		ASsharedPre.setFirsGuide(false);
		ASsharedPre.update(true, "Robin", 2);
		ASsharedPre.setNeverRemind(true);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.talletia.share.overseas");
		home = next(Robolectric.buildActivity(GuideActivity.class, launch).setup().get());
		awaitCommandServer();
	}

	/** Home's change-phone entry. */
	Activity openChangePhone() {
		click(home, "zas_home_change_phone");
		return next(home);
	}

	/** The screen the given one started last, built and shown. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		try {
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(screen, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static View view(Activity screen, String id) {
		View view = screen.findViewById(ASresourceUtil.getId(screen, id));
		assertNotNull(id, view);
		return view;
	}

	static void click(Activity screen, String id) {
		view(screen, id).performClick();
		idle();
	}

	static boolean shown(Activity screen, String id) {
		return view(screen, id).getVisibility() == View.VISIBLE;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The radio reports Wi-Fi on or off (WifiManager.WIFI_STATE_ENABLED / _DISABLED). */
	void wifiState(int state) {
		context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				state));
		idle();
	}

	/** The hotspot reports itself up (13, WIFI_AP_STATE_ENABLED). */
	void hotspotUp() {
		context.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
		idle();
	}

	/** The name the new phone's change-phone hotspot (type 4) goes on air with. */
	static String changePhoneHotspot() {
		return ASapplication.getASWifiDevClient().mWifiAPAdmin.generateApConfiguration(4).SSID;
	}

	/**
	 * A scan finds the hotspot. The app scans again after every result, so the results are taken
	 * off the air once the screen has shown what it found.
	 */
	void scanFinds(String ssid, Callable<Boolean> shownOnScreen) throws Exception {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:04",
				"[ESS]", -40, 2437)));
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		for (int tasks = 0; !shownOnScreen.call(); tasks++) {
			if (tasks == 1000) {
				fail("the scan result was not shown");
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		shadowOf(wifi).setScanResults(Collections.emptyList());
		idle();
	}

	/** The phone has joined the network: connection info and NETWORK_STATE_CHANGED (connected). */
	void joined(String ssid) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"" + ssid + "\"");
		shadowOf(info).setNetworkId(1);
		shadowOf(wifi).setConnectionInfo(info);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
				WifiManager.EXTRA_NETWORK_INFO, connected));
		idle();
	}

	/** Runs the main looper while the engine's threads work, until the condition holds (20 s at most). */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting: " + what);
			}
			Thread.sleep(10);
		}
	}

	/** The screen's handler that the engine reports transfer progress to now. */
	static Handler transferReportsGoTo() throws Exception {
		return (Handler) slot().get(ASapplication.getASserviceAgent());
	}

	/**
	 * One engine playing both phones has one slot for transfer reports. On two phones the old
	 * phone's engine reports sending (769 progress, 771 done) to its screen and the new phone's
	 * engine reports receiving (770 progress, 772 done) to its own; this splits the slot that way.
	 */
	static void splitTransferReports(final Handler oldPhone, final Handler newPhone) {
		ASapplication.getASserviceAgent().registerTSProgressHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Handler to = (msg.what == 769 || msg.what == 771) ? oldPhone : newPhone;
				to.dispatchMessage(Message.obtain(msg));
			}
		});
	}

	private static Field slot() throws Exception {
		Field field = ASserviceAgent.class.getDeclaredField("tsProgressHandler");
		field.setAccessible(true);
		return field;
	}

	private static void awaitCommandServer() throws Exception {
		for (int tries = 0; ; tries++) {
			try {
				new Socket("127.0.0.1", 23456).close();
				return;
			} catch (IOException e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}
}
