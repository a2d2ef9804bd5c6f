/*
 * Tests pairing rules below the screens, with the app objects set up by ASapplication.init but no
 * engine running. Scan filtering is checked by running an ASwifiScanResultHandler of a given kind
 * over Radio's scan list, with Seen recording what the handler reports. The exit screen is checked
 * for its text and buttons under a set member mode and Wi-Fi connection. The update tip is checked
 * against a local ServerSocket on the port the tip sends its request to.
 */
package com.talletia.share.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talletia.share.activity.ShareExitActivity;
import com.talletia.share.activity.UpdateTipAfterConnectedActivity;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.handler.ASwifiConnectionObserver;
import com.talletia.share.handler.ASwifiScanResultHandler;
import com.talletia.share.platform.ASap;
import com.talletia.share.service.ASWifiAPAdmin;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules the pairing screens rest on: which hotspots a scan keeps, the exit warnings, the update request. */
@RunWith(RobolectricTestRunner.class)
public class PairingRulesTest {

	/** The app's Wi-Fi and engine objects for this run, as Home makes them (without starting the engine). */
	@Before
	public void setUp() {
		ASapplication.init();
	}

	/** Records what a scan handler reports, as a screen would show it. */
	private static class Seen implements ASwifiConnectionObserver {
		/**
		 * Each result replaces the list, so found holds only the latest scan, as nickname plus
		 * icon index; for example, Ann with index 5 gives Ann5.
		 */
		final List<String> found = new ArrayList<String>();
		/**
		 * Counts onWifiFindNewAps calls; one scan of a fresh handler is expected to give exactly
		 * one.
		 */
		int newRounds;

		@Override
		public void onWifiScanResult(List<ASap> list) {
			found.clear();
			for (ASap ap : list) {
				found.add(ap.getNickName() + ap.getHeadIconIndex());
			}
		}

		@Override
		public void onWifiFindNewAps(List<ASap> list) {
			newRounds++;
		}

		@Override
		public void onWifiConnectSuccess() {
		}

		@Override
		public void onWifiDisconnected() {
		}

		@Override
		public void onWifiEnabled() {
		}

		@Override
		public void onWifiDisabled() {
		}
	}

	private static Seen scanWith(int kind) {
		Seen seen = new Seen();
		ASwifiScanResultHandler handler = new ASwifiScanResultHandler(kind, seen);
		// Sending message 257 and then running due main-looper tasks makes the handler process the
		// current scan list before Seen is returned.
		handler.sendEmptyMessage(257);
		Radio.runDue();
		return seen;
	}

	@Test
	public void aScanKeepsOnlyTheHotspotsOfItsKindSortedByNickWithTheirAvatar() {
		ASsharedPre.update(true, "Robin", 2);
		ASWifiAPAdmin hotspot = ASapplication.getASWifiDevClient().mWifiAPAdmin;
		// The names this phone would give its hotspots of kinds 1 and 2 must equal hotspotName
		// with the z_ and g_ prefixes, the stored nickname and icon index 2.
		String myReceiver = hotspot.generateApConfiguration(1).SSID;
		String myGroup = hotspot.generateApConfiguration(2).SSID;
		assertEquals(Radio.hotspotName("z_", "Robin", 2), myReceiver);
		assertEquals(Radio.hotspotName("g_", "Robin", 2), myGroup);

		// Seven networks: this phone's own z_ and g_ names, another z_, a p_, a plain name and two
		// other shapes. Kind 1 keeps the two z_ hotspots sorted by nickname, kind 2 keeps only the
		// g_ one and kind 4 only the p_ one. Each of the three kinds drops the rest.
		Radio.scanFinds(Radio.network(myReceiver), Radio.network(Radio.hotspotName("z_", "Ann", 5)),
				Radio.network(myGroup), Radio.network(Radio.hotspotName("p_", "Pat", 1)), Radio.network("HomeNet"),
				Radio.network("AS_!!!!"), Radio.network("aliveshare_Zed"));
		Seen receivers = scanWith(1);
		assertEquals(Arrays.asList("Ann5", "Robin2"), receivers.found);
		assertEquals(1, receivers.newRounds);
		assertEquals(Arrays.asList("Robin2"), scanWith(2).found);
		assertEquals(Arrays.asList("Pat1"), scanWith(4).found);
		Radio.scanFindsNothing();
	}

	@Test
	public void aHotspotWhoseNameEndsInNoDigitDoesNotHideTheValidReceivers() {
		// A name with the AS_ prefix and Base64 text that ends in no icon digit must be skipped,
		// and the valid receiver found beside it must still be listed.
		String odd = "AS_" + Base64.encodeToString("z_Oddball".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
		Radio.scanFinds(Radio.network(odd), Radio.network(Radio.hotspotName("z_", "Ann", 5)));
		assertEquals(Arrays.asList("Ann5"), scanWith(1).found);
		Radio.scanFindsNothing();
	}

	@Test
	public void leavingAMastersGroupNamesTheMasterAndCancelGives101() throws Exception {
		// In mode 22 on a g_ hotspot, the exit text names that hotspot's nickname, and cancel
		// finishes with 101.
		ASapplication.getASserviceAgent().setMemberMode(22);
		Radio.connectTo(Radio.hotspotName("g_", "Ann", 5));
		ShareExitActivity exit = Robolectric.buildActivity(ShareExitActivity.class).setup().get();
		assertEquals("Leave the group of Ann?", text(exit, "zas_share_exit_notice_info"));
		exit.findViewById(ASresourceUtil.getId(exit, "zas_share_exit_cancel")).performClick();
		assertTrue(exit.isFinishing());
		assertEquals(101, shadowOf(exit).getResultCode());
	}

	@Test
	public void aMemberNoLongerOnTheGroupsHotspotCanOnlyConfirm() throws Exception {
		ASapplication.getASserviceAgent().setMemberMode(22);
		// In the same mode but on a plain network, the text says the group is gone and cancel is
		// hidden, so confirming is the only choice.
		Radio.connectTo("HomeNet");
		ShareExitActivity exit = Robolectric.buildActivity(ShareExitActivity.class).setup().get();
		assertEquals("You are no longer in the group.", text(exit, "zas_share_exit_notice_info"));
		assertEquals(View.GONE, exit.findViewById(ASresourceUtil.getId(exit, "zas_share_exit_cancel")).getVisibility());
	}

	@Test
	public void theUpdateTipAsksThePeerForItsAppOnlyWhenTheUserAgrees() throws Exception {
		// The peer's command port; the engine of this phone is not running in this test.
		ServerSocket peer = new ServerSocket(23456, 1, InetAddress.getByName("127.0.0.1"));
		// With a 300 ms accept timeout, accept after cancel must throw SocketTimeoutException. Any
		// connection instead reaches the AssertionError, which the catch does not swallow.
		peer.setSoTimeout(300);
		try {
			Intent tip = new Intent().putExtra("nickName", "Ann").putExtra("ip", "127.0.0.1");
			Activity later = Robolectric.buildActivity(UpdateTipAfterConnectedActivity.class, tip).setup().get();
			assertEquals("Ann has a newer Share. Get it now?", text(later, "zas_update_tip_after_connected_tip_1"));
			button(later, "zas_cancel").performClick();
			assertTrue(later.isFinishing());
			try {
				peer.accept().close();
				throw new AssertionError("an update request was sent");
			} catch (SocketTimeoutException expected) {
				// nothing asked
			}

			Activity now = Robolectric.buildActivity(UpdateTipAfterConnectedActivity.class, tip).setup().get();
			button(now, "zas_done").performClick();
			assertTrue(now.isFinishing());
			// Agreeing must connect, so both the accept and the read now wait up to five seconds.
			peer.setSoTimeout(5000);
			Socket asked = peer.accept();
			asked.setSoTimeout(5000);
			// The request is read up to the ASCMDEND marker and must contain cmdType 99; the full
			// request text is the assertion's failure message.
			String request = readUntil(asked.getInputStream(), "ASCMDEND");
			asked.close();
			assertTrue(request, request.contains("\"cmdType\":99"));
		} finally {
			peer.close();
		}
	}

	/**
	 * Decodes everything read so far after each read and stops once the marker appears. On end of
	 * stream it returns what it has, so a request without the marker reaches the caller's
	 * assertion incomplete.
	 */
	private static String readUntil(InputStream in, String end) throws Exception {
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		while (!seen.toString("UTF-8").contains(end)) {
			int n = in.read(buffer);
			if (n < 0) {
				break;
			}
			seen.write(buffer, 0, n);
		}
		return new String(seen.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Finds a button by its shown label, the localised string for the given resource name, and
	 * fails naming that name if no button matches.
	 */
	private static Button button(Activity screen, String label) {
		Button found = find((ViewGroup) screen.getWindow().getDecorView(),
				screen.getString(ASresourceUtil.getStringId(screen, label)));
		if (found == null) {
			throw new AssertionError("no button " + label);
		}
		return found;
	}

	private static Button find(ViewGroup group, String label) {
		// Searches depth-first in child order, so if two buttons share a label, the first one met
		// in the tree is returned.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
				return (Button) child;
			}
			if (child instanceof ViewGroup) {
				Button inner = find((ViewGroup) child, label);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	private static String text(Activity screen, String id) {
		return ((TextView) screen.findViewById(ASresourceUtil.getId(screen, id))).getText().toString();
	}
}
