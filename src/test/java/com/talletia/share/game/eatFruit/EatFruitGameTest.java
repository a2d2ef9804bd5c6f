/*
 * Drives EatFruitActivity under Robolectric against Bob, a GamePeer socket peer, and checks both
 * the short message codes the two phones exchange and what the screen shows. Each test opens the
 * activity with a membership value: 21 when the app owns the hotspot, 22 when it joins Bob's. It
 * then plays rounds through helpers that share the field fruit: appAsks or bobAsks records the
 * fruit in play, annFinds taps its cell, and tint reads a cell's colour. tearDown closes Bob,
 * destroys every opened screen and restores the broadcast address and hotspot state, so no test
 * leaks into the next.
 */
package com.talletia.share.game.eatFruit;

import static com.talletia.share.game.GameHost.answer;
import static com.talletia.share.game.GameHost.string;
import static com.talletia.share.game.GameHost.text;
import static com.talletia.share.game.GameHost.view;
import static com.talletia.share.game.GameHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.game.GameHost;
import com.talletia.share.game.GamePeer;
import com.talletia.share.game.HotspotWifiManager;
import com.talletia.share.util.ASresourceUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Eat fruit between two phones: the app under test is one player, a socket peer speaking the eat
 * fruit protocol is the other (GamePeer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HotspotWifiManager.class)
public class EatFruitGameTest {

	/**
	 * Indices into ASconstant.mUserIcon; they appear as the digit ending each hello, as in
	 * "80Ann2", and pick the expected winner avatar.
	 */
	private static final int ANN_ICON = 2;
	private static final int BOB_ICON = 5;

	/**
	 * Every controller built by open, kept so tearDown can pause, stop and destroy each one in
	 * that order.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	/**
	 * Stays null until a test connects Bob, so tearDown closes him only when he exists.
	 */
	private GamePeer bob;
	private EatFruitActivity game;
	/** The fruit asked for now (its name's string id). */
	private int fruit;

	@Before
	public void setUp() {
		GameHost.soundsPlayable();
		GameHost.player("Ann", ANN_ICON);
	}

	@After
	public void tearDown() {
		// The peer is closed before the screens are destroyed.
		if (bob != null) {
			bob.close();
		}
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		// Loopback is restored because the guest tests point the app at GamePeer.ADDRESS to find
		// Bob's host.
		System.setProperty("share.broadcast.address", "127.0.0.1");
		HotspotWifiManager.state = HotspotWifiManager.OFF;
	}

	/**
	 * Membership 21 puts the app on the hotspot side and 22 on the guest side; game always points
	 * at the newest screen, and idling first lets the screen finish its start-up work before views
	 * are read.
	 */
	private void open(int membership) {
		ActivityController<EatFruitActivity> screen = Robolectric.buildActivity(EatFruitActivity.class,
				new Intent().putExtra("GameMembership", membership)).setup();
		screens.add(screen);
		GameHost.idle();
		game = screen.get();
	}

	/** Both phones count the 7 seconds down before a game. */
	private void countDown() {
		// Two seconds into the count the guide shows the waiting text; only its first 8 characters
		// are compared, so the number formatted into it does not matter; five more seconds end the
		// count.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(text(game, "zas_game_fruit_guide").startsWith(string(game, "zas_game_waiting", 5).substring(0, 8)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/** The app asked for a fruit ("04" + the name's string id); Bob's phone acknowledges. */
	private void appAsks(String message) {
		// An ask is "04" plus ten digits, 12 characters in all; the digits are the fruit name's
		// string id and become the shared fruit.
		assertTrue(message, message.startsWith("04") && message.length() == 12);
		fruit = Integer.parseInt(message.substring(2));
		// Bob acknowledges with "40", then the test waits until the guide shows that fruit's name.
		bob.send("40");
		waitFor("the fruit's name", () -> game.getString(fruit).equals(text(game, "zas_game_fruit_guide")));
	}

	/** Bob's phone asks for a fruit not found yet; the app acknowledges and shows its name. */
	private void bobAsks() {
		// Takes the first adapter entry not yet found; if every entry is checked, fruit keeps its
		// previous value.
		for (FruitAdapter.FruitEntity entity : FruitAdapter.FruitItem) {
			if (!entity.check) {
				fruit = entity.fruit_name;
				break;
			}
		}
		bob.send("04" + fruit);
		// The app must answer "40" and update the guide before the test reads again, so no waiting
		// is needed here.
		assertEquals("40", bob.next());
		assertEquals(game.getString(fruit), text(game, "zas_game_fruit_guide"));
	}

	/**
	 * The index in FruitAdapter.FruitItem equals the grid position; a name missing from the list
	 * fails the test.
	 */
	private int cellOf(int name) {
		for (int i = 0; i < FruitAdapter.FruitItem.size(); i++) {
			if (FruitAdapter.FruitItem.get(i).fruit_name == name) {
				return i;
			}
		}
		throw new AssertionError("no cell for " + name);
	}

	/** Ann taps the picture of the fruit asked for. */
	private void annFinds() {
		GridView grid = (GridView) view(game, "zas_game_fruit_fruits");
		int cell = cellOf(fruit);
		// getChildAt counts only visible children, so the first visible position is subtracted; a
		// find must make the app send "05".
		grid.performItemClick(grid.getChildAt(cell - grid.getFirstVisiblePosition()), cell, cell);
		assertEquals("05", bob.next());
	}

	/**
	 * Idles first so the grid redraws after the point lands; the cast assumes the picture's
	 * background is a ColorDrawable.
	 */
	private int tint(int name) {
		GameHost.idle();
		GridView grid = (GridView) view(game, "zas_game_fruit_fruits");
		View cell = grid.getChildAt(cellOf(name) - grid.getFirstVisiblePosition());
		ImageView picture = (ImageView) cell.findViewById(ASresourceUtil.getId(game, "zas_game_fruit_item_img"));
		return ((ColorDrawable) picture.getBackground()).getColor();
	}

	/**
	 * The resource id the drawable was created from, so it can be compared with an
	 * ASconstant.mUserIcon entry.
	 */
	private static int avatarOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void hotspotOwnerStartsAndTheFirstToThirteenWins() throws Exception {
		// With the hotspot on, the app takes the owner's side; the start button stays hidden until
		// a guest joins.
		HotspotWifiManager.state = HotspotWifiManager.ON;
		open(21);
		assertEquals(View.INVISIBLE, view(game, "zas_game_fruit_start").getVisibility());
		bob = GamePeer.joinApp(GamePeer.Game.FRUIT, "Bob", BOB_ICON);
		assertEquals("80Ann" + ANN_ICON, bob.appHello);
		waitFor("Bob on the guest side", () -> "Bob".equals(text(game, "zas_game_fruit_name2")));
		assertEquals("Ann", text(game, "zas_game_fruit_name1"));
		assertEquals(string(game, "zas_guide_wait_game_start"), text(game, "zas_game_fruit_guide"));
		assertEquals(View.VISIBLE, view(game, "zas_game_fruit_start").getVisibility());

		// Pressing start sends "03"; the count begins only after Bob's "30".
		view(game, "zas_game_fruit_start").performClick();
		assertEquals("03", bob.next());
		bob.send("30");
		waitFor("the count down", () -> text(game, "zas_game_fruit_guide").length() > 0
				&& !string(game, "zas_guide_wait_game_start").equals(text(game, "zas_game_fruit_guide")));
		countDown();
		appAsks(bob.next());

		// Ann finds the first fruit: Bob's phone gives the hotspot side the point, the app asks next.
		int first = fruit;
		annFinds();
		// "501" gives the point to the hotspot side, Ann; the app then asks for the next fruit.
		bob.send("501");
		appAsks(bob.next());
		assertEquals("1", text(game, "zas_game_fruit_num1"));
		// The colour of a cell Ann found; a cell Bob found gets the other colour checked below.
		assertEquals(0x80E13D1C, tint(first));
		// Bob finds the rest first: the app gives him the point, and his phone asks next.
		for (int points = 1; points <= 13; points++) {
			int found = fruit;
			bob.send("05");
			assertEquals("500", bob.next());
			assertEquals(String.valueOf(points), text(game, "zas_game_fruit_num2"));
			if (points == 1) {
				assertEquals(0x80A527A1, tint(found));
			}
			if (points < 13) {
				assertNull(shadowOf(game).peekNextStartedActivityForResult());
				bobAsks();
			}
		}
		assertEquals("1", text(game, "zas_game_fruit_num1"));

		// peek leaves the started request in place; the result screen is built from its intent.
		FruitResult result = Robolectric.buildActivity(FruitResult.class,
				shadowOf(game).peekNextStartedActivityForResult().intent).setup().get();
		assertEquals(string(result, "zas_winner", "Bob"), text(result, "zas_game_fruit_popup_result_winner"));
		assertEquals(ASconstant.mUserIcon[BOB_ICON],
				avatarOf((ImageView) view(result, "zas_game_fruit_popup_result_avatar_win")));

		// Again: both phones count down and start from nothing.
		answer(game, FruitResult.class, "zas_game_fruit_popup_result_btn_agian");
		assertEquals("03", bob.next());
		bob.send("30");
		waitFor("the count down", () -> text(game, "zas_game_fruit_guide").startsWith(
				string(game, "zas_game_waiting", 5).substring(0, 8)));
		countDown();
		assertEquals("0", text(game, "zas_game_fruit_num1"));
		assertEquals("0", text(game, "zas_game_fruit_num2"));
		appAsks(bob.next());
	}

	@Test
	public void aHeartbeatAndAStartInOneReadAreBothAnswered() throws Exception {
		// Pointing the broadcast address at GamePeer.ADDRESS lets the guest app (22) reach the
		// host Bob runs.
		System.setProperty("share.broadcast.address", GamePeer.ADDRESS);
		GamePeer.Host host = GamePeer.host(GamePeer.Game.FRUIT);
		open(22);
		bob = host.welcome("Bob", BOB_ICON, "0");
		waitFor("Bob on the hotspot side", () -> "Bob".equals(text(game, "zas_game_fruit_name1")));
		// The app must split the combined read and answer both, in order: "60" to the heartbeat,
		// then "30" to the start.
		bob.send("06" + "03"); // Bob's heartbeat and his start leave in one write
		assertEquals("60", bob.next());
		assertEquals("30", bob.next());
	}

	@Test
	public void guestWaitsForTheHostAndThirteenPointsEndTheGame() throws Exception {
		System.setProperty("share.broadcast.address", GamePeer.ADDRESS);
		GamePeer.Host host = GamePeer.host(GamePeer.Game.FRUIT);
		open(22);
		bob = host.welcome("Bob", BOB_ICON, "0");
		// A guest's hello starts with "09" where the owner's starts with "80".
		assertEquals("09Ann" + ANN_ICON, bob.appHello);
		waitFor("Bob on the hotspot side", () -> "Bob".equals(text(game, "zas_game_fruit_name1")));
		assertEquals("Ann", text(game, "zas_game_fruit_name2"));
		assertEquals(View.INVISIBLE, view(game, "zas_game_fruit_start").getVisibility());

		// Bob, the hotspot owner, starts.
		bob.send("03");
		assertEquals("30", bob.next());
		countDown();
		bobAsks();

		// Bob finds one: Ann's phone gives it to the hotspot side and waits for his next fruit.
		bob.send("05");
		// As guest, the app credits Bob's find to the hotspot side with "501" and then waits for
		// his next ask.
		assertEquals("501", bob.next());
		assertEquals("1", text(game, "zas_game_fruit_num1"));
		bobAsks();
		// Ann finds the rest: Bob's phone gives the guest side the point and the app asks next.
		for (int points = 1; points <= 13; points++) {
			annFinds();
			bob.send("500");
			if (points < 13) {
				appAsks(bob.next());
				assertFalse(shadowOf(game).peekNextStartedActivityForResult() != null);
			} else {
				waitFor("the result", () -> shadowOf(game).peekNextStartedActivityForResult() != null);
				assertTrue("no fruit after the end", bob.quiet());
			}
			assertEquals(String.valueOf(points), text(game, "zas_game_fruit_num2"));
		}

		FruitResult result = Robolectric.buildActivity(FruitResult.class,
				shadowOf(game).peekNextStartedActivityForResult().intent).setup().get();
		assertEquals(string(result, "zas_winner", "Ann"), text(result, "zas_game_fruit_popup_result_winner"));
		assertEquals(ASconstant.mUserIcon[ANN_ICON],
				avatarOf((ImageView) view(result, "zas_game_fruit_popup_result_avatar_win")));

		// Exit from the result tells Bob.
		answer(game, FruitResult.class, "zas_game_fruit_popup_result_btn_exit");
		assertEquals("07", bob.next());
		assertTrue(game.isFinishing());
	}
}
