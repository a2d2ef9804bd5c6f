/*
 * Drives the choose-role screen with Robolectric, starting from a Home screen that Engine.start
 * builds from a stored profile. Each test reaches the screen through chooseRole, taps receive or
 * send, and then feeds simulated Wi-Fi events through Radio: Wi-Fi settling, scan results, a peer
 * speaking and a connection. The checks cover views looked up by resource name, the next started
 * intent, and the service agent's member mode, network flag and node list. tearDown calls
 * Engine.stop after every test, so the next test can start its own engine.
 */
package com.talletia.share.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.TextView;

import com.talletia.share.activity.ChooseRoleActivity;
import com.talletia.share.activity.HomeActivity;
import com.talletia.share.activity.InviteActivity;
import com.talletia.share.activity.ShareActivity;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Pairing two phones for a file transfer: one receives (hotspot of kind 1), the other sends. */
@RunWith(RobolectricTestRunner.class)
public class ChooseRoleTest {

	private final Engine engine = new Engine();
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		home = engine.start();
	}

	@After
	public void tearDown() {
		engine.stop();
	}

	/**
	 * Taps the transfer button on Home and opens the intent Home started, so every test gets a
	 * screen built from the intent Home would really send.
	 */
	private ChooseRoleActivity chooseRole() throws Exception {
		view(home, "zas_home_transfer_file").performClick();
		return Radio.open(Radio.next(home));
	}

	@Test
	public void receiverClosesWifiWaitsAndSharesWhenTheSenderComesOnline() throws Exception {
		final ChooseRoleActivity role = chooseRole();
		// Choosing receive must turn Wi-Fi off at once; wifiSettles then lets that state change
		// finish before the guide text and the cancel bar are read.
		view(role, "zas_choose_role_btn_receive").performClick();
		assertFalse(Radio.wifi().isWifiEnabled());
		Radio.wifiSettles();
		assertEquals(role.getString(ASresourceUtil.getStringId(role, "zas_guide_search_send")), text(role, "zas_choose_role_guide"));
		assertEquals("Robin", text(role, "zas_choose_role_user_name_receive"));
		assertEquals(View.VISIBLE, view(role, "zas_choose_role_bottom_cancel").getVisibility());

		// After a peer speaks, the screen must finish on its own and start ShareActivity with
		// ChooseRole set to yes. The node list then holds one entry with the nickname that
		// Engine.start stored.
		Radio.peerSpeaks();
		Radio.waitFor("the sender online", finishing(role));
		Intent share = Radio.next(role);
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("yes", share.getStringExtra("ChooseRole"));
		assertEquals(11, ASapplication.getASserviceAgent().getMemberMode());
		assertTrue(ASapplication.getASserviceAgent().isWifiNetworkEstablished());
		assertEquals("Robin", ASapplication.getASserviceAgent().getNodeList().get(0).getNickName());
	}

	@Test
	public void senderSeesSixReceiversJoinsTheTappedOneAndShares() throws Exception {
		final ChooseRoleActivity role = chooseRole();
		view(role, "zas_choose_role_btn_send").performClick();
		assertTrue(Radio.wifi().isWifiEnabled());
		// Nine networks: seven with the z_ prefix, one with g_ and one plain. Only z_ hotspots may
		// fill the six slots, sorted by nickname. The scan order here is not alphabetical, so Ann
		// through Fay prove the sorting, and Gus, the seventh, gets no slot.
		String ann = Radio.hotspotName("z_", "Ann", 5);
		Radio.scanFinds(Radio.network(Radio.hotspotName("z_", "Gus", 0)), Radio.network(Radio.hotspotName("z_", "Fay", 1)),
				Radio.network(ann), Radio.network(Radio.hotspotName("z_", "Eve", 3)),
				Radio.network(Radio.hotspotName("z_", "Dan", 4)), Radio.network(Radio.hotspotName("z_", "Cid", 6)),
				Radio.network(Radio.hotspotName("z_", "Bob", 7)), Radio.network(Radio.hotspotName("g_", "Abe", 2)),
				Radio.network("HomeNet"));
		assertEquals(role.getString(ASresourceUtil.getStringId(role, "zas_guide_search_receive")), text(role, "zas_choose_role_guide"));
		String[] shown = { "Ann", "Bob", "Cid", "Dan", "Eve", "Fay" };
		// Slot ids are built by appending the number to a prefix, so slot 1 gives
		// zas_choose_role_user01 and zas_choose_role_user_name01.
		for (int slot = 1; slot <= 6; slot++) {
			assertEquals(View.VISIBLE, view(role, "zas_choose_role_user0" + slot).getVisibility());
			assertEquals(shown[slot - 1], text(role, "zas_choose_role_user_name0" + slot));
		}

		// Tapping slot 1 must enable Ann's network. Its configuration is read back through the
		// last enabled network id, and its SSID carries the surrounding quotes that Android
		// stores.
		view(role, "zas_choose_role_user01").performClick();
		Radio.scanFindsNothing();
		WifiConfiguration joined = shadowOf(Radio.wifi()).getWifiConfiguration(shadowOf(Radio.wifi()).getLastEnabledNetwork().first);
		assertEquals("\"" + ann + "\"", joined.SSID);

		// Connecting to that hotspot lets the receiver answer. The screen then hands off to
		// ShareActivity as on the receiver path, with mode 12 expected.
		Radio.connectTo(ann);
		Radio.waitFor("the receiver online", finishing(role));
		Intent share = Radio.next(role);
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("yes", share.getStringExtra("ChooseRole"));
		assertEquals(12, ASapplication.getASserviceAgent().getMemberMode());
	}

	@Test
	public void aReceiverThatNeverAnswersSendsTheSenderBackToSearchingAfterThirtySeconds() throws Exception {
		ChooseRoleActivity role = chooseRole();
		view(role, "zas_choose_role_btn_send").performClick();
		String ann = Radio.hotspotName("z_", "Ann", 5);
		Radio.scanFinds(Radio.network(ann));
		view(role, "zas_choose_role_user01").performClick();
		Radio.scanFindsNothing();
		// runDue runs the pending main-thread work of the tap, which hides the guide while the
		// connection is attempted.
		Radio.runDue();
		assertEquals(View.INVISIBLE, view(role, "zas_choose_role_guide").getVisibility());

		// Advancing the main looper clock by thirty seconds fires the connection timeout. The
		// guide comes back, a new scan fills slot 1 again and the screen stays open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(View.VISIBLE, view(role, "zas_choose_role_guide").getVisibility());
		Radio.scanFinds(Radio.network(ann));
		assertEquals(View.VISIBLE, view(role, "zas_choose_role_user01").getVisibility());
		assertFalse(role.isFinishing());
	}

	@Test
	public void backWhileConnectingStopsTheTimerSoALaterReceiverKeepsWifiOff() throws Exception {
		view(home, "zas_home_transfer_file").performClick();
		// The screen is built through an ActivityController instead of chooseRole, so the test can
		// take it through pause, stop and destroy after back.
		ActivityController<ChooseRoleActivity> sender = Robolectric.buildActivity(ChooseRoleActivity.class, Radio.next(home)).setup();
		view(sender.get(), "zas_choose_role_btn_send").performClick();
		Radio.scanFinds(Radio.network(Radio.hotspotName("z_", "Ann", 5)));
		view(sender.get(), "zas_choose_role_user01").performClick();
		Radio.scanFindsNothing();
		sender.get().onBackPressed();
		sender.pause().stop().destroy();

		ChooseRoleActivity receiver = chooseRole();
		view(receiver, "zas_choose_role_btn_receive").performClick();
		Radio.wifiSettles();
		// If back had left the old screen's timer scheduled, this idle would fire it and turn
		// Wi-Fi on under the new receiver.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse("the left screen's timer turned Wi-Fi back on", Radio.wifi().isWifiEnabled());
	}

	@Test
	public void cancelReturnsToTheChoiceAndNoSenderIsAcceptedAnyMore() throws Exception {
		ChooseRoleActivity role = chooseRole();
		view(role, "zas_choose_role_btn_receive").performClick();
		Radio.wifiSettles();
		view(role, "zas_choose_role_bottom_cancel_btn").performClick();
		assertEquals(View.VISIBLE, view(role, "zas_choose_role_btn_receive").getVisibility());
		assertEquals(View.VISIBLE, view(role, "zas_choose_role_btn_send").getVisibility());
		assertEquals(View.GONE, view(role, "zas_choose_role_bottom_cancel").getVisibility());

		Radio.peerSpeaks();
		// The half-second sleep gives the peer's message time to arrive off the main thread before
		// runDue flushes it. The empty node list therefore shows the message was ignored, not
		// merely unhandled yet.
		Thread.sleep(500);
		Radio.runDue();
		assertTrue(ASapplication.getASserviceAgent().getNodeList().isEmpty());
		assertFalse(role.isFinishing());
	}

	@Test
	public void theInviteBoxOpensTheInviteScreen() throws Exception {
		ChooseRoleActivity role = chooseRole();
		view(role, "zas_choose_role_open_invite").performClick();
		assertEquals(InviteActivity.class.getName(), Radio.next(role).getComponent().getClassName());
	}

	/**
	 * Condition for Radio.waitFor: it is true once the screen has called finish, which marks the
	 * hand-off to the next screen.
	 */
	private static Callable<Boolean> finishing(final Activity screen) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		};
	}

	private static View view(Activity screen, String id) {
		return screen.findViewById(ASresourceUtil.getId(screen, id));
	}

	/**
	 * Casts to TextView, so it fits only text views and their subclasses.
	 */
	private static String text(Activity screen, String id) {
		return ((TextView) view(screen, id)).getText().toString();
	}
}
