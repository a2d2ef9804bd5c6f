/*
 * Drives the game picker under Robolectric: the guide screen reached from Home, and the game
 * screen opened once the agent reports a network. The helpers read the two-cell GridView, turn an
 * adapter position into its visible child, click or long-press it, and pop the next started
 * activity from the shadow's queue, so each assertion consumes one start. Tests set membership and
 * network state on the shared service agent directly, then run the main looper so the screens
 * react.
 */
package com.talletia.share.game;

import static com.talletia.share.game.GameHost.string;
import static com.talletia.share.game.GameHost.text;
import static com.talletia.share.game.GameHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.talletia.share.HostDevice;
import com.talletia.share.activity.ChooseGroupActivity;
import com.talletia.share.activity.GameActivity;
import com.talletia.share.activity.GameGuideActivity;
import com.talletia.share.activity.HomeActivity;
import com.talletia.share.activity.InviteActivity;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.game.eatFruit.EatFruitActivity;
import com.talletia.share.game.gobang.Graphic2DActivity;
import com.talletia.share.util.ASapplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The game picker before and after joining a group, and the games it opens. */
@RunWith(RobolectricTestRunner.class)
public class GameScreensTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from mounted storage and a local player named Ann with icon 2, as the
		// profile screen would save them.
		HostDevice.mountStorage();
		GameHost.player("Ann", 2);
		ASsharedPre.setNeverRemind(true);
	}

	private static GridView grid(Activity screen) {
		// Runs pending main-looper work first, so the adapter has laid out its cells before they
		// are read; the picker must hold exactly the two built-in games.
		GameHost.idle();
		GridView grid = (GridView) view(screen, "zas_game_content_viewpager_gridview");
		assertEquals(2, grid.getAdapter().getCount());
		return grid;
	}

	private static View cell(GridView grid, int position) {
		// getChildAt indexes only the visible children, so the adapter position is shifted by the
		// first visible one; with nothing scrolled, position 1 is child 1.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	private static void tap(GridView grid, int position) {
		grid.performItemClick(cell(grid, position), position, 0);
	}

	private static boolean longPress(GridView grid, int position) {
		// Calls the long-click listener directly and returns whether it reported the press as
		// handled.
		return grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, position), position, 0);
	}

	private static int deleteMark(GridView grid, int position) {
		return view(cell(grid, position), "zas_item_game_delete").getVisibility();
	}

	private static String next(Activity from) {
		// Pops the next started activity off the shadow's queue, so two calls in a row see two
		// different starts; null when nothing was started.
		Intent started = shadowOf(from).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void guideShowsTheGamesUntilAGroupIsMadeThenOpensTheGameScreen() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		view(home, "zas_home_versus_game").performClick();
		Intent toGuide = shadowOf(home).getNextStartedActivity();
		assertEquals(GameGuideActivity.class.getName(), toGuide.getComponent().getClassName());
		GameGuideActivity guide = Robolectric.buildActivity(GameGuideActivity.class, toGuide).setup().get();

		assertTrue(((AnimationDrawable) ((ImageView) view(guide, "zas_home_wave")).getDrawable()).isRunning());
		assertEquals(View.GONE, view(guide, "zas_game_guide_connect_tip").getVisibility());
		GridView grid = grid(guide);
		assertEquals(string(guide, "zas_game_gobang"), text(cell(grid, 0), "zas_item_game_app_name"));
		assertEquals(string(guide, "zas_game_fruit"), text(cell(grid, 1), "zas_item_game_app_name"));

		// Not in a group yet: a game only says to connect first.
		tap(grid, 1);
		assertEquals(View.VISIBLE, view(guide, "zas_game_guide_connect_tip").getVisibility());
		// The tap left the queue empty: no game screen was started.
		assertNull(next(guide));
		// The return value is not checked here; only that no delete mark appears.
		longPress(grid, 0);
		assertEquals(View.GONE, deleteMark(grid, 0));

		view(guide, "zas_game_guide_top_connect").performClick();
		assertEquals(ChooseGroupActivity.class.getName(), next(guide));
		view(guide, "zas_game_guide_open_invite").performClick();
		assertEquals(InviteActivity.class.getName(), next(guide));

		// The group is made (ChooseGroupActivity's job): the engine reports the network.
		ASapplication.getASserviceAgent().setMemberMode(21);
		ASapplication.getASserviceAgent().setWifiNetworkEstablished(true);
		// Delivering the network change lets the guide start the game screen and finish itself.
		GameHost.idle();
		Intent toGame = shadowOf(guide).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), toGame.getComponent().getClassName());
		assertTrue(guide.isFinishing());

		GameActivity game = Robolectric.buildActivity(GameActivity.class, toGame).setup().get();
		assertEquals(View.VISIBLE, view(game, "zas_home_group_info").getVisibility());
		// Ann comes from setUp, so the group line shows the local player.
		assertTrue(text(game, "zas_home_group_info").contains("Ann"));
		assertEquals(View.VISIBLE, view(game, "zas_friends_tip").getVisibility());
	}

	@Test
	public void gameScreenOpensGobangAndEatFruitWithTheMembership() {
		ASapplication.getASserviceAgent().setMemberMode(22);
		ASapplication.getASserviceAgent().setWifiNetworkEstablished(true);
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		GridView grid = grid(game);

		tap(grid, 0);
		ShadowActivity.IntentForResult gobang = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(Graphic2DActivity.class.getName(), gobang.intent.getComponent().getClassName());
		// The member mode set on the agent travels in the intent; the default of 0 would show it
		// missing.
		assertEquals(22, gobang.intent.getIntExtra("GameMembership", 0));
		// Gobang is started for a result with request code 4.
		assertEquals(4, gobang.requestCode);

		tap(grid, 1);
		ShadowActivity.IntentForResult fruit = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(EatFruitActivity.class.getName(), fruit.intent.getComponent().getClassName());
		assertEquals(22, fruit.intent.getIntExtra("GameMembership", 0));

		// The two built-in games offer no delete mark on a long press.
		assertFalse(longPress(grid, 0));
		assertFalse(longPress(grid, 1));
		assertEquals(View.GONE, deleteMark(grid, 0));
		assertEquals(View.GONE, deleteMark(grid, 1));
	}
}
