/*
 * Checks the group bar that GroupBarHost hosts, from both sides of a group. A master is made by
 * running CreateGroupActivity until its hotspot is up. A member is made by running
 * JoinGroupActivity for a named group and connecting to that group's hotspot. Each test then
 * builds a GroupBarHost, lets Radio simulate a peer, and waits on the bar's views, the node list
 * and the network flag, with a fresh engine per test.
 */
package com.talletia.share.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.share.activity.CreateGroupActivity;
import com.talletia.share.activity.JoinGroupActivity;
import com.talletia.share.activity.ShareExitActivity;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.platform.ASap;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/**
 * The group bar (GroupFriendsLayout) of the share, chat and game screens: the members with avatar
 * and name, the master's long-press kick, and disconnect through ShareExitActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupBarTest {

	private final Engine engine = new Engine();

	@Before
	public void setUp() throws Exception {
		engine.start();
	}

	@After
	public void tearDown() {
		engine.stop();
	}

	/** This phone is the master of a group of its own, as CreateGroupActivity leaves it. */
	private static void createGroup() throws Exception {
		// Building the screen starts the hotspot request; wifiSettles and hotspotUp let it
		// complete, and the screen must then finish.
		CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
		Radio.wifiSettles();
		Radio.hotspotUp();
		assertTrue(create.isFinishing());
	}

	private static GroupBarHost groupScreen() {
		// setup runs create, start and resume, so the bar is registered and its show has run
		// before the test reads it.
		return Robolectric.buildActivity(GroupBarHost.class).setup().get();
	}

	@Test
	public void theMasterSeesTheMemberAndKicksItWithALongPress() throws Exception {
		createGroup();
		final GroupBarHost screen = groupScreen();
		assertEquals("Group: Robin", text(screen, "zas_home_group_info"));
		assertEquals("Friends can now join the group of Robin", text(screen, "zas_friends_tip"));
		assertEquals(View.GONE, view(screen, "zas_user01").getVisibility());

		// The member slot appears only after the peer's message is handled off the main thread, so
		// the test polls for it. The expected name and avatar index 2 are the ones Engine.start
		// stores.
		Radio.peerSpeaks();
		Radio.waitFor("the member in the bar", visible(screen, "zas_user01"));
		assertEquals("Robin", text(screen, "zas_user_name1"));
		assertEquals(ASconstant.mUserIcon[2], resourceOf(screen, "zas_user_avatar1"));
		assertEquals(ASresourceUtil.getDrawableId(screen, "zas_ic_android"), resourceOf(screen, "zas_user_type1"));
		assertEquals(View.GONE, view(screen, "zas_friends_tip").getVisibility());
		assertEquals(View.GONE, view(screen, "zas_user02").getVisibility());

		// On the master's screen a long press reveals the delete mark. Clicking it must clear both
		// the slot and the node list; these change asynchronously, so one combined condition is
		// awaited.
		view(screen, "zas_user01").performLongClick();
		assertEquals(View.VISIBLE, view(screen, "zas_delete1").getVisibility());
		view(screen, "zas_delete1").performClick();
		Radio.waitFor("the kicked member gone", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view(screen, "zas_user01").getVisibility() == View.GONE
						&& ASapplication.getASserviceAgent().getNodeList().isEmpty();
			}
		});
		assertEquals("Nobody is in the group now", text(screen, "zas_friends_tip"));
	}

	@Test
	public void aMemberSeesTheMastersGroupAndCannotKick() throws Exception {
		String ann = Radio.hotspotName("g_", "Ann", 5);
		ASap group = new ASap();
		group.setNickName("Ann");
		group.setHeadIconIndex(5);
		group.setSsid(ann);
		final JoinGroupActivity join = Robolectric.buildActivity(JoinGroupActivity.class,
				new Intent().putExtra("ASAP", group)).setup().get();
		Radio.connectTo(ann);
		Radio.waitFor("the master's answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return join.isFinishing();
			}
		});

		GroupBarHost screen = groupScreen();
		assertEquals("Group: Ann", text(screen, "zas_home_group_info"));
		assertEquals(View.VISIBLE, view(screen, "zas_user01").getVisibility());
		// On a member's screen the long press is still consumed and returns true, but no delete
		// mark appears.
		assertTrue(view(screen, "zas_user01").performLongClick());
		assertEquals(View.GONE, view(screen, "zas_delete1").getVisibility());
	}

	@Test
	public void disconnectAsksFirstThenLeavesTheGroup() throws Exception {
		createGroup();
		final GroupBarHost screen = groupScreen();
		Radio.peerSpeaks();
		Radio.waitFor("the member in the bar", visible(screen, "zas_user01"));

		view(screen, "zas_home_ic_disconnect").performClick();
		// Disconnect must start ShareExitActivity for a result, under the request code that
		// GroupBarHost.onActivityResult checks.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ShareExitActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(288576887, started.requestCode);
		ShareExitActivity exit = Radio.open(started.intent);
		assertEquals("Close the group of Robin? Everyone in it will be disconnected.", text(exit, "zas_share_exit_notice_info"));
		view(exit, "zas_share_exit_confirm").performClick();
		assertTrue(exit.isFinishing());
		assertEquals(100, shadowOf(exit).getResultCode());

		// Returning 100 under that request code runs GroupBarHost's quit path, which leaves the
		// group and finishes. The node list must then be empty and the network flag cleared.
		shadowOf(screen).receiveResult(started.intent, 100, null);
		assertTrue(screen.isFinishing());
		assertTrue(ASapplication.getASserviceAgent().getNodeList().isEmpty());
		assertFalse(ASapplication.getASserviceAgent().isWifiNetworkEstablished());
	}

	/**
	 * Condition for Radio.waitFor: it is true once the named view is VISIBLE.
	 */
	private static Callable<Boolean> visible(final Activity screen, final String id) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view(screen, id).getVisibility() == View.VISIBLE;
			}
		};
	}

	/**
	 * Reads, through the Robolectric shadow, the resource id the ImageView's drawable was loaded
	 * from, so avatars are compared by resource.
	 */
	private static int resourceOf(Activity screen, String id) {
		return shadowOf(((ImageView) view(screen, id)).getDrawable()).getCreatedFromResId();
	}

	private static View view(Activity screen, String id) {
		return screen.findViewById(ASresourceUtil.getId(screen, id));
	}

	private static String text(Activity screen, String id) {
		return ((TextView) view(screen, id)).getText().toString();
	}
}
