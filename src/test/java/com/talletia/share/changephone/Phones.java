package com.talletia.share.changephone;

import static org.junit.Assert.assertEquals;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.share.HostDevice;
import com.talletia.share.activity.ChangePhoneActivity;
import com.talletia.share.activity.GuideActivity;
import com.talletia.share.control.ASserviceAgent;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
	private final ActivityController<Activity> homeScreen;
	/** The transfer reports split between the two phones' screens (set once both are paired). */
	TransferReports reports;

	/** A set-up user ("Robin", avatar 2) starts the app from the launcher and lands on Home. */
	Phones() throws Exception {
		storage = HostDevice.mountStorage();
		ASsharedPre.setFirsGuide(false);
		ASsharedPre.update(true, "Robin", 2);
		ASsharedPre.setNeverRemind(true);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.talletia.share.overseas");
		homeScreen = nextScreen(Robolectric.buildActivity(GuideActivity.class, launch).setup().get());
		home = homeScreen.get();
		awaitCommandServer();
	}

	/** The user leaves the app from Home and the engine stops, so the next test's phones start afresh. */
	void close() {
		home.finish();
		homeScreen.pause().stop().destroy();
	}

	/** Home's change-phone entry. */
	Activity openChangePhone() {
		click(home, "zas_home_change_phone");
		return next(home);
	}

	/** The new phone: "New phone" turns Wi-Fi off and opens the change-phone hotspot. */
	ChangePhoneActivity newPhoneWaits() {
		ChangePhoneActivity newPhone = (ChangePhoneActivity) openChangePhone();
		boolean wifiWasOn = wifi().isWifiEnabled();
		click(newPhone, "zas_change_phone_new_phone_part");
		if (wifiWasOn) {
			wifiState(WifiManager.WIFI_STATE_DISABLED);
		}
		hotspotUp();
		return newPhone;
	}

	/**
	 * The old phone: "Old phone" turns Wi-Fi on and scans; the new phone's hotspot is found and
	 * tapped, joined, and the phones pair. Returns the old phone's transfer screen.
	 */
	Activity oldPhoneJoins() throws Exception {
		return oldPhoneJoins(openChangePhone());
	}

	/** As oldPhoneJoins(), on a change-phone screen that is already open. */
	Activity oldPhoneJoins(final Activity oldPhone) throws Exception {
		oldPhoneTapsNewPhone(oldPhone);
		joined(changePhoneHotspot());
		await("the phones pair", () -> startedNext(oldPhone));
		return next(oldPhone);
	}

	/** The first half of oldPhoneJoins: the hotspot is found and tapped, and the screen connects. */
	void oldPhoneTapsNewPhone(final Activity oldPhone) throws Exception {
		boolean wifiWasOn = wifi().isWifiEnabled();
		click(oldPhone, "zas_change_phone_old_phone_part");
		if (!wifiWasOn) {
			wifiState(WifiManager.WIFI_STATE_ENABLED);
		}
		scanFinds(changePhoneHotspot(), () -> shown(oldPhone, "zas_change_phone_tip_tap_new_phone"));
		assertEquals(ASsharedPre.getNickname(), text(oldPhone, "zas_change_phone_new_phone"));
		click(oldPhone, "zas_change_phone_new_phone_part");
	}

	/**
	 * The pairing also reaches the new phone. One engine tells only one screen that a user came
	 * online, so the new phone's screen is told here; its transfer screen then opens.
	 */
	Activity newPhonePaired(ChangePhoneActivity newPhone) throws Exception {
		reports = new TransferReports(transferReportsGoTo());
		newPhone.onUserOnline();
		Activity newShare = next(newPhone);
		reports.split(transferReportsGoTo());
		return newShare;
	}

	/** The screen the given one started last, built and shown. */
	static <T extends Activity> T next(Activity from) {
		return Phones.<T> nextScreen(from).get();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> nextScreen(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		try {
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(screen, intent).setup();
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

	static String text(Activity screen, String id) {
		return ((TextView) view(screen, id)).getText().toString();
	}

	/** Whether the screen has started another one (not yet taken with next). */
	static boolean startedNext(Activity screen) {
		return shadowOf(screen).peekNextStartedActivity() != null;
	}

	/** The data-kind rows of the old phone's list as shown: "name (count) checked|unchecked". */
	static List<String> dataRows(Activity share) {
		ListView list = (ListView) view(share, "zas_change_phone_share_data_list");
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (shown(row, "zas_item_change_phone_data")) {
				rows.add(text(row, "zas_item_change_phone_data_name") + " " + text(row, "zas_item_change_phone_data_num")
						+ (((CheckBox) find(row, "zas_item_change_phone_data_check_box")).isChecked() ? " checked"
								: " unchecked"));
			}
		}
		return rows;
	}

	/** The section rows of the old phone's list as shown: each title's text, and the select-all box's. */
	static List<String> sectionRows(Activity share) {
		ListView list = (ListView) view(share, "zas_change_phone_share_data_list");
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (shown(row, "zas_item_change_phone_data_title")) {
				rows.add(text(row, "zas_item_change_phone_data_title_textview"));
			} else if (shown(row, "zas_item_change_phone_data_all_checked")) {
				rows.add(text(row, "zas_item_change_phone_data_all_checked_checkbox"));
			}
		}
		return rows;
	}

	/** The result list as shown: "name counts ok|wrong". */
	static List<String> resultRows(Activity share) {
		ListView list = (ListView) view(share, "zas_change_phone_share_list_result");
		List<String> rows = new ArrayList<String>();
		int ok = ASresourceUtil.getDrawableId(share, "zas_ic_ok");
		int wrong = ASresourceUtil.getDrawableId(share, "zas_ic_wrong");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			int mark = shadowOf(((ImageView) find(row, "zas_item_change_phone_result_status")).getDrawable())
					.getCreatedFromResId();
			rows.add(text(row, "zas_item_change_phone_result_data_name") + " "
					+ text(row, "zas_item_change_phone_result_data_num") + " "
					+ (mark == ok ? "ok" : mark == wrong ? "wrong" : "?"));
		}
		return rows;
	}

	private static View find(View root, String id) {
		View view = root.findViewById(ASresourceUtil.getId(root.getContext(), id));
		assertNotNull(id, view);
		return view;
	}

	private static boolean shown(View root, String id) {
		return find(root, id).getVisibility() == View.VISIBLE;
	}

	private static String text(View root, String id) {
		return ((TextView) find(root, id)).getText().toString();
	}

	static boolean shown(Activity screen, String id) {
		return view(screen, id).getVisibility() == View.VISIBLE;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WifiManager wifi() {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/** The radio reports Wi-Fi on or off (WifiManager.WIFI_STATE_ENABLED / _DISABLED). */
	private void wifiState(int state) {
		context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				state));
		idle();
	}

	/** The hotspot reports itself up (13, WIFI_AP_STATE_ENABLED). */
	private void hotspotUp() {
		context.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
		idle();
	}

	/** The name the new phone's change-phone hotspot (type 4) goes on air with. */
	private static String changePhoneHotspot() {
		return ASapplication.getASWifiDevClient().mWifiAPAdmin.generateApConfiguration(4).SSID;
	}

	/**
	 * A scan finds the hotspot. The app scans again after every result, so the results are taken
	 * off the air once the screen has shown what it found.
	 */
	private void scanFinds(String ssid, Callable<Boolean> shownOnScreen) throws Exception {
		WifiManager wifi = wifi();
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
	private void joined(String ssid) {
		WifiManager wifi = wifi();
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

	/** Waits until the old phone has counted the items of each data kind (its InitBackupItems thread). */
	static void awaitCounted() throws Exception {
		await("the data kinds are counted", () -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().endsWith("ChangePhoneActivity$InitBackupItems")) {
					return false;
				}
			}
			return true;
		});
	}

	/** The screen's handler the engine reports transfer progress to now (its one slot, private). */
	private static Handler transferReportsGoTo() throws Exception {
		Field slot = ASserviceAgent.class.getDeclaredField("tsProgressHandler");
		slot.setAccessible(true);
		return (Handler) slot.get(ASapplication.getASserviceAgent());
	}

	/**
	 * One engine playing both phones has one slot for transfer reports. On two phones the old
	 * phone's engine reports sending (769 progress, 771 done) to its screen and the new phone's
	 * engine reports receiving (770 progress, 772 done) to its own; this splits the slot that way.
	 * The phones run apart, so the new phone's reports are kept until the test hands them over
	 * (after giving the new phone its own providers).
	 */
	static final class TransferReports extends Handler {
		private final Handler oldPhone;
		private Handler newPhone;
		private final List<Message> kept = new ArrayList<Message>();
		private boolean keeping = true;

		TransferReports(Handler oldPhone) {
			super(Looper.getMainLooper());
			this.oldPhone = oldPhone;
		}

		/** Takes the slot once the new phone's screen has registered there. */
		void split(Handler newPhone) {
			this.newPhone = newPhone;
			ASapplication.getASserviceAgent().registerTSProgressHandler(this);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 769 || msg.what == 771) {
				oldPhone.dispatchMessage(Message.obtain(msg));
			} else if (keeping) {
				kept.add(Message.obtain(msg));
			} else {
				newPhone.dispatchMessage(Message.obtain(msg));
			}
		}

		/** Whether the new phone has been told the folder arrived (772). */
		boolean received() {
			for (Message msg : kept) {
				if (msg.what == 772) {
					return true;
				}
			}
			return false;
		}

		/** The new phone's screen gets what its engine reported, and what follows. */
		void deliverToNewPhone() {
			keeping = false;
			for (Message msg : kept) {
				newPhone.dispatchMessage(msg);
			}
			kept.clear();
			idle();
		}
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
