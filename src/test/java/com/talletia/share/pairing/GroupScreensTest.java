/*
 * Exercises ChooseGroupActivity and the screens it starts for a result. Taps go through tap, which
 * clicks a grid position and returns the intent started for a result, or null. The test then opens
 * that intent itself and drives Radio until the started screen finishes. It hands the result code
 * back with receiveResult to see whether the chooser closes. Position 0 is always create;
 * positions from 1 hold the current Wi-Fi or the groups found. The end state is read from the
 * service agent's member mode, network flag and node list.
 */
package com.talletia.share.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.share.activity.ChooseGroupActivity;
import com.talletia.share.activity.CreateGroupActivity;
import com.talletia.share.activity.JoinGroupActivity;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.game.HotspotWifiManager;
import com.talletia.share.platform.ASap;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Finding a group: the grid of ChooseGroupActivity (create, the current Wi-Fi, the groups found),
 * creating a group on a hotspot of kind 2 and joining one. ChatGuide and GameGuide open this screen
 * with "find a group"; here it is opened directly once Home has started the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

	private final Engine engine = new Engine();

	@Before
	public void setUp() throws Exception {
		engine.start();
	}

	@After
	public void tearDown() {
		engine.stop();
	}

	private static ChooseGroupActivity chooseGroup() {
		return Robolectric.buildActivity(ChooseGroupActivity.class).setup().get();
	}

	@Test
	public void createGroupOpensTheHotspotAndReturns100() throws Exception {
		ChooseGroupActivity choose = chooseGroup();
		assertEquals("Create my group", cellText(choose, 0));
		// Position 0 starts CreateGroupActivity for a result, under request code 1192227.
		ShadowActivity.IntentForResult started = tap(choose, 0);
		assertEquals(CreateGroupActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1192227, started.requestCode);

		CreateGroupActivity create = Radio.open(started.intent);
		assertEquals("Create my group...", text(create, "zas_create_group_tip"));
		// Wi-Fi must be off while the hotspot starts. After wifiSettles and hotspotUp the screen
		// finishes with 100, mode 21 and the network flag set.
		assertFalse(Radio.wifi().isWifiEnabled());
		Radio.wifiSettles();
		Radio.hotspotUp();
		assertTrue(create.isFinishing());
		assertEquals(100, shadowOf(create).getResultCode());
		assertEquals(21, ASapplication.getASserviceAgent().getMemberMode());
		assertTrue(ASapplication.getASserviceAgent().isWifiNetworkEstablished());

		// A result of 100 closes the chooser too.
		shadowOf(choose).receiveResult(started.intent, 100, null);
		assertTrue(choose.isFinishing());
	}

	@Test
	@Config(shadows = HotspotWifiManager.class)
	public void createGroupOpensItsHotspotWhenAHotspotWithNoStoredConfigurationIsOn() throws Exception {
		// The Config shadow replaces the hotspot manager for this test, and its static state
		// starts as ON. The finally block sets OFF again even if an assertion fails, so later
		// tests start from OFF.
		HotspotWifiManager.state = HotspotWifiManager.ON;
		try {
			ChooseGroupActivity choose = chooseGroup();
			CreateGroupActivity create = Radio.open(tap(choose, 0).intent);
			Radio.wifiSettles();
			Radio.hotspotUp();
			assertTrue(create.isFinishing());
			assertEquals(100, shadowOf(create).getResultCode());
			assertEquals(21, ASapplication.getASserviceAgent().getMemberMode());
		} finally {
			HotspotWifiManager.state = HotspotWifiManager.OFF;
		}
	}

	@Test
	public void aHotspotThatNeverComesUpGives102AndTheListSearchesOn() throws Exception {
		ChooseGroupActivity choose = chooseGroup();
		ShadowActivity.IntentForResult started = tap(choose, 0);
		CreateGroupActivity create = Radio.open(started.intent);
		Radio.wifiSettles();
		// Without hotspotUp, idling thirty seconds lets the create screen time out: it finishes
		// with 102 and no network.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(create.isFinishing());
		assertEquals(102, shadowOf(create).getResultCode());
		assertFalse(ASapplication.getASserviceAgent().isWifiNetworkEstablished());

		// A result of 102 keeps the chooser open, and later scans still fill it; here one group
		// lands at position 1.
		shadowOf(choose).receiveResult(started.intent, 102, null);
		assertFalse(choose.isFinishing());
		Radio.scanFinds(Radio.network(Radio.hotspotName("g_", "Ann", 5)));
		assertEquals("Share with Ann", cellText(choose, 1));
		Radio.scanFindsNothing();
	}

	@Test
	public void joinGroupJoinsTheTappedGroupAndReturns100WhenTheMasterAnswers() throws Exception {
		ChooseGroupActivity choose = chooseGroup();
		String ann = Radio.hotspotName("g_", "Ann", 5);
		// Four networks give three cells: create plus the two g_ groups, sorted by nickname so Ann
		// is at 1 and Bob at 2. The z_ network and the plain one are not listed.
		Radio.scanFinds(Radio.network(Radio.hotspotName("g_", "Bob", 1)), Radio.network(ann),
				Radio.network(Radio.hotspotName("z_", "Cid", 3)), Radio.network("HomeNet"));
		GridView grid = (GridView) view(choose, "zas_choose_group_gridview");
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Share with Ann", cellText(choose, 1));
		assertEquals("Share with Bob", cellText(choose, 2));
		// Ann's avatar is mUserIcon at index 5, the index passed to hotspotName for her.
		assertEquals(ASconstant.mUserIcon[5], resourceOf(((ImageView) cell(choose, 1).findViewById(
				ASresourceUtil.getId(choose, "zas_item_group_avatar"))).getDrawable()));

		// Tapping Ann's cell starts JoinGroupActivity with her ASap as the ASAP extra. Opening
		// that screen must enable her network, whose SSID is stored in quotes.
		ShadowActivity.IntentForResult started = tap(choose, 1);
		Radio.scanFindsNothing();
		assertEquals(JoinGroupActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("Ann", ((ASap) started.intent.getSerializableExtra("ASAP")).getNickName());
		final JoinGroupActivity join = Radio.open(started.intent);
		assertEquals("Share with Ann...", text(join, "zas_join_group_tip"));
		assertEquals("\"" + ann + "\"", lastJoined().SSID);

		// Connecting lets the master answer; the join screen then finishes with 100 in mode 22.
		Radio.connectTo(ann);
		Radio.waitFor("the master's answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return join.isFinishing();
			}
		});
		assertEquals(100, shadowOf(join).getResultCode());
		assertEquals(22, ASapplication.getASserviceAgent().getMemberMode());
		assertTrue(ASapplication.getASserviceAgent().isWifiNetworkEstablished());
		shadowOf(choose).receiveResult(started.intent, 100, null);
		assertTrue(choose.isFinishing());
	}

	@Test
	public void backWhileJoiningLeavesTheNetworkAndGives102() throws Exception {
		ChooseGroupActivity choose = chooseGroup();
		String ann = Radio.hotspotName("g_", "Ann", 5);
		Radio.scanFinds(Radio.network(ann));
		ShadowActivity.IntentForResult started = tap(choose, 1);
		Radio.scanFindsNothing();
		JoinGroupActivity join = Radio.open(started.intent);
		// The network id is saved before back, because back must remove that configuration:
		// afterwards looking it up gives null, and the result is 102.
		int network = shadowOf(Radio.wifi()).getLastEnabledNetwork().first;
		join.onBackPressed();
		assertTrue(join.isFinishing());
		assertEquals(102, shadowOf(join).getResultCode());
		assertNull(shadowOf(Radio.wifi()).getWifiConfiguration(network));
		shadowOf(choose).receiveResult(started.intent, 102, null);
		assertFalse(choose.isFinishing());
	}

	@Test
	public void theCurrentWifiCellSharesOnThatNetworkInMode23() throws Exception {
		// Being on a plain Wi-Fi before the chooser opens puts that network at position 1, shown
		// with the Wi-Fi icon.
		Radio.connectTo("HomeNet");
		ChooseGroupActivity choose = chooseGroup();
		assertEquals("Share with HomeNet", cellText(choose, 1));
		assertEquals(ASresourceUtil.getDrawableId(choose, "zas_ic_wifi"), resourceOf(((ImageView) cell(choose, 1)
				.findViewById(ASresourceUtil.getId(choose, "zas_item_group_avatar"))).getDrawable()));
		// This cell starts no screen: the chooser finishes at once, sets mode 23 and marks the
		// network established.
		tap(choose, 1);
		assertTrue(choose.isFinishing());
		assertEquals(23, ASapplication.getASserviceAgent().getMemberMode());
		assertTrue(ASapplication.getASserviceAgent().isWifiNetworkEstablished());
		// The phones listening on the same Wi-Fi answer the speak.
		Radio.waitFor("a phone on the same Wi-Fi", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !ASapplication.getASserviceAgent().getNodeList().isEmpty();
			}
		});
	}

	@Test
	public void withNoWifiAndNoGroupTheSecondCellAsksToWait() throws Exception {
		ChooseGroupActivity choose = chooseGroup();
		// With no current Wi-Fi and no group, the grid has only two cells. Tapping the second
		// starts nothing, so tap returns null, and a toast shows the wait hint.
		assertEquals(2, ((GridView) view(choose, "zas_choose_group_gridview")).getAdapter().getCount());
		assertEquals("Share with a friend", cellText(choose, 1));
		assertNull(tap(choose, 1));
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals(choose.getString(ASresourceUtil.getStringId(choose, "zas_guide_group_wait")),
				((TextView) toast.findViewById(ASresourceUtil.getId(choose, "zas_newtoast_textview"))).getText().toString());
	}

	private static WifiConfiguration lastJoined() {
		// The pair from getLastEnabledNetwork holds the network id first, and that id looks up the
		// shadow's stored configuration.
		return shadowOf(Radio.wifi()).getWifiConfiguration(shadowOf(Radio.wifi()).getLastEnabledNetwork().first);
	}

	private static View cell(ChooseGroupActivity choose, int position) {
		GridView grid = (GridView) view(choose, "zas_choose_group_gridview");
		// Grid children are only the laid-out cells, indexed from the first visible position; for
		// example, position 2 with first visible 0 is child 2. If the cell is not laid out, the
		// adapter builds a detached view for that position instead.
		View shown = grid.getChildAt(position - grid.getFirstVisiblePosition());
		return shown != null ? shown : grid.getAdapter().getView(position, null, grid);
	}

	private static String cellText(ChooseGroupActivity choose, int position) {
		return ((TextView) cell(choose, position).findViewById(ASresourceUtil.getId(choose, "zas_item_group_name")))
				.getText().toString();
	}

	private static ShadowActivity.IntentForResult tap(ChooseGroupActivity choose, int position) {
		GridView grid = (GridView) view(choose, "zas_choose_group_gridview");
		// The position is passed both as position and as id. The shadow then gives the next intent
		// started for a result, or null if the tap started none.
		grid.performItemClick(cell(choose, position), position, position);
		return shadowOf(choose).getNextStartedActivityForResult();
	}

	private static int resourceOf(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static View view(Activity screen, String id) {
		return screen.findViewById(ASresourceUtil.getId(screen, id));
	}

	private static String text(Activity screen, String id) {
		return ((TextView) view(screen, id)).getText().toString();
	}
}
