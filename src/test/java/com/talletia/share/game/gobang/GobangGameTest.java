/*
 * Tests Graphic2DActivity in two ways. First, a GamePeer named Bob plays across sockets as the
 * other phone: moves go out as "03" plus column and row and are acknowledged "30", undo uses "04",
 * restart uses "08" and "05", and leaving sends "07". Second, the rule tests feed stones straight
 * into a Graphic2DView on a screen that is created but never resumed. Taps are turned into touch
 * events at intersection coordinates taken from the view's startX, startY and width. tearDown
 * closes Bob, destroys every screen and restores the broadcast address and hotspot state.
 */
package com.talletia.share.game.gobang;

import static com.talletia.share.game.GameHost.answer;
import static com.talletia.share.game.GameHost.string;
import static com.talletia.share.game.GameHost.text;
import static com.talletia.share.game.GameHost.view;
import static com.talletia.share.game.GameHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.game.GameHost;
import com.talletia.share.game.GamePeer;
import com.talletia.share.game.HotspotWifiManager;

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
import org.robolectric.shadows.ShadowToast;

/**
 * Gobang between two phones: the app under test is one player, a socket peer speaking the gobang
 * protocol is the other (GamePeer). Then the board's rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HotspotWifiManager.class)
public class GobangGameTest {

	/**
	 * Indices into ASconstant.mUserIcon, sent as the last digit of each hello and used to check
	 * the winner's avatar.
	 */
	private static final int ANN_ICON = 2;
	private static final int BOB_ICON = 5;

	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	/**
	 * Kept apart from screens because it is only created, so tearDown just destroys it.
	 */
	private ActivityController<Graphic2DActivity> offline;
	private GamePeer bob;

	@Before
	public void setUp() {
		GameHost.soundsPlayable();
		GameHost.player("Ann", ANN_ICON);
	}

	@After
	public void tearDown() {
		if (bob != null) {
			bob.close();
		}
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		// The offline screen was never resumed, so it skips pause and stop.
		if (offline != null) {
			offline.destroy();
		}
		// Loopback is restored since guest tests point the app at GamePeer.ADDRESS.
		System.setProperty("share.broadcast.address", "127.0.0.1");
		HotspotWifiManager.state = HotspotWifiManager.OFF;
	}

	/**
	 * Membership 21 makes the app the hotspot owner and 22 a guest; idling lets start-up work
	 * finish before views are read.
	 */
	private Graphic2DActivity open(int membership) {
		ActivityController<Graphic2DActivity> screen = Robolectric.buildActivity(Graphic2DActivity.class,
				new Intent().putExtra("GameMembership", membership)).setup();
		screens.add(screen);
		GameHost.idle();
		return screen.get();
	}

	/** Ann owns the hotspot (member mode 21) and hosts the game; Bob's phone finds it and joins. */
	private Graphic2DActivity annHostsBobJoins() throws Exception {
		// As owner Ann takes black and moves first, Bob takes white, and the hello starts with
		// "10".
		HotspotWifiManager.state = HotspotWifiManager.ON;
		Graphic2DActivity game = open(21);
		assertEquals(string(game, "zas_guide_wait_friend_in"), text(game, "zas_game_gobang_tip"));
		bob = GamePeer.joinApp(GamePeer.Game.GOBANG, "Bob", BOB_ICON);
		assertEquals("10Ann" + ANN_ICON, bob.appHello);
		waitFor("Bob in the white seat", () -> "Bob".equals(text(game, "zas_game_gobang_name_white")));
		assertEquals("Ann", text(game, "zas_game_gobang_name_black"));
		assertEquals(string(game, "zas_guide_who_first", "Ann"), text(game, "zas_game_gobang_tip"));
		return game;
	}

	/**
	 * The board view is the first child of the chess area container.
	 */
	private static Graphic2DView board(Activity game) {
		return (Graphic2DView) ((ViewGroup) view(game, "zas_game_gobang_chess_area")).getChildAt(0);
	}

	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 40 ms apart make one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The local player taps an intersection of the board. */
	private static void tap(Graphic2DView board, int x, int y) {
		// Intersection (x, y) lies width pixels apart from startX/startY; for example column 2
		// sits at startX + 2 * width.
		touch(board, board.startX + board.width * x, board.startY + board.width * y);
	}

	private static void press(Graphic2DView board, Rect button) {
		touch(board, button.centerX(), button.centerY());
	}

	/**
	 * Ann's stone must appear at once, and the move goes out as "03" plus the two single digits,
	 * so (2, 5) sends "0325".
	 */
	private static void annMoves(Graphic2DView board, GamePeer bob, int x, int y) {
		tap(board, x, y);
		assertNotNull(board.getChessItem(x, y));
		assertEquals("03" + x + y, bob.next());
	}

	/**
	 * The app places Bob's stone and acknowledges with "30".
	 */
	private static void bobMoves(Graphic2DView board, GamePeer bob, int x, int y) {
		bob.send("03" + x + y);
		waitFor("Bob's stone at " + x + "," + y, () -> board.getChessItem(x, y) != null);
		assertEquals("30", bob.next());
	}

	private static int avatarOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void hotspotOwnerAndGuestPlayToFiveInARow() throws Exception {
		Graphic2DActivity game = annHostsBobJoins();
		Graphic2DView board = board(game);
		// Wider than nine spacings, so all intersections from column 0 to column 9 fit on the
		// view.
		assertTrue(board.getWidth() > board.width * 9);

		annMoves(board, bob, 2, 5);
		tap(board, 3, 5); // Bob's turn: the tap is ignored
		assertNull(board.getChessItem(3, 5));
		bobMoves(board, bob, 0, 0);
		tap(board, 0, 0); // an occupied point is ignored
		assertTrue(board.getChessItem(0, 0).m_isWhite);
		// Neither ignored tap sent anything to Bob.
		assertTrue("nothing sent", bob.quiet());
		annMoves(board, bob, 3, 5);
		bobMoves(board, bob, 0, 1);
		annMoves(board, bob, 4, 5);
		bobMoves(board, bob, 0, 2);
		annMoves(board, bob, 5, 5);
		bobMoves(board, bob, 0, 3);
		// Columns 2 to 6 on row 5 make five black stones, which opens the result screen.
		annMoves(board, bob, 6, 5);

		GobangResult result = answerLater(game);
		assertEquals(string(result, "zas_win_black"), text(result, "zas_game_gobang_popup_result_winner"));
		assertEquals(ASconstant.mUserIcon[ANN_ICON],
				avatarOf((ImageView) view(result, "zas_game_gobang_popup_result_avatar_win")));

		// Leaving from the result screen tells Bob.
		answer(game, GobangResult.class, "zas_game_gobang_popup_result_btn_exit");
		assertEquals("07", bob.next());
		assertTrue(game.isFinishing());
	}

	/** Builds the result screen the game opened, leaving the request in place for answer(). */
	private static GobangResult answerLater(Activity game) {
		Intent shown = shadowOf(game).peekNextStartedActivityForResult().intent;
		assertEquals(GobangResult.class.getName(), shown.getComponent().getClassName());
		return Robolectric.buildActivity(GobangResult.class, shown).setup().get();
	}

	@Test
	public void guestSeesTheHostsFiveAndTheWinnersAvatar() throws Exception {
		// As a guest Ann holds white, Bob holds black and moves first, and the hello starts with
		// "02".
		HotspotWifiManager.state = HotspotWifiManager.OFF;
		System.setProperty("share.broadcast.address", GamePeer.ADDRESS);
		GamePeer.Host host = GamePeer.host(GamePeer.Game.GOBANG);
		Graphic2DActivity game = open(22);
		bob = host.welcome("Bob", BOB_ICON, "0");
		assertEquals("02Ann" + ANN_ICON, bob.appHello);
		waitFor("Bob in the black seat", () -> "Bob".equals(text(game, "zas_game_gobang_name_black")));
		assertEquals("Ann", text(game, "zas_game_gobang_name_white"));
		assertEquals(string(game, "zas_guide_who_first", "Bob"), text(game, "zas_game_gobang_tip"));
		Graphic2DView board = board(game);

		tap(board, 0, 9); // Bob moves first
		assertNull(board.getChessItem(0, 9));
		// Bob builds the diagonal (1,1)..(4,4) while Ann plays (0,9)..(3,9); four black stones
		// start nothing.
		for (int i = 1; i <= 4; i++) {
			bobMoves(board, bob, i, i);
			assertFalse(board.getChessItem(i, i).m_isWhite);
			annMoves(board, bob, i - 1, 9);
			assertTrue(board.getChessItem(i - 1, 9).m_isWhite);
		}
		assertNull(shadowOf(game).peekNextStartedActivityForResult());
		// The fifth diagonal stone at (5,5) is still acknowledged "30" before the result opens.
		bob.send("0355");
		assertEquals("30", bob.next());
		waitFor("the result", () -> shadowOf(game).peekNextStartedActivityForResult() != null);

		GobangResult result = answerLater(game);
		assertEquals(string(result, "zas_win_black"), text(result, "zas_game_gobang_popup_result_winner"));
		assertEquals(ASconstant.mUserIcon[BOB_ICON],
				avatarOf((ImageView) view(result, "zas_game_gobang_popup_result_avatar_win")));
		GameHost.started(game);

		// Ann leaves with the back key: the exit dialog, then Bob is told.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		answer(game, Exit.class, "zas_game_gobang_popup_exit_btn_yes");
		assertEquals("07", bob.next());
		assertTrue(game.isFinishing());
	}

	@Test
	public void undoAsksTheOtherPlayerAndARefusedUndoKeepsTheStone() throws Exception {
		Graphic2DActivity game = annHostsBobJoins();
		Graphic2DView board = board(game);
		annMoves(board, bob, 1, 1);
		bobMoves(board, bob, 9, 9);
		annMoves(board, bob, 2, 2);
		bobMoves(board, bob, 9, 8);

		// Bob asks to take his move back; Ann refuses, then agrees.
		bob.send("04");
		answer(game, Redo.class, "zas_game_gobang_popup_redo_btn_cancel");
		assertEquals("400", bob.next());
		assertNotNull(board.getChessItem(9, 8));
		tap(board, 3, 3); // still Ann's turn
		assertEquals("0333", bob.next());
		bobMoves(board, bob, 9, 7);
		bob.send("04");
		answer(game, Redo.class, "zas_game_gobang_popup_redo_btn_yes");
		assertEquals("401", bob.next());
		assertNull(board.getChessItem(9, 7));
		bobMoves(board, bob, 8, 8); // Bob's turn again

		// Ann asks to take her move back; Bob refuses, then agrees.
		annMoves(board, bob, 4, 4);
		// rtBtnBack is the undo button's rectangle on the board; Bob's "400" shows a refusal
		// toast, and "401" removes Ann's stone and returns her turn.
		press(board, board.rtBtnBack);
		assertEquals("04", bob.next());
		bob.send("400");
		waitFor("the refusal", () -> string(game, "zas_toast_reject_redo").equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(board.getChessItem(4, 4));
		press(board, board.rtBtnBack);
		assertEquals("04", bob.next());
		bob.send("401");
		waitFor("the stone taken back", () -> board.getChessItem(4, 4) == null);
		annMoves(board, bob, 4, 5); // Ann's turn again
	}

	@Test
	public void restartAsksTheOtherPlayerWhoMovesFirstAndQuitLeavesBoth() throws Exception {
		Graphic2DActivity game = annHostsBobJoins();
		Graphic2DView board = board(game);
		annMoves(board, bob, 1, 1);
		bobMoves(board, bob, 9, 9);

		// Ann asks to start again with Bob first; Bob refuses and the game goes on.
		press(board, board.rtBtnStart);
		assertEquals("08", bob.next());
		answer(game, Restart.class, "zas_game_gobang_popup_restart_u");
		assertEquals("051", bob.next());
		bob.send("5000");
		waitFor("the refusal", () -> string(game, "zas_toast_reject_restart").equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(board.getChessItem(9, 9));

		// Ann asks again with herself first; Bob agrees and the board is cleared.
		press(board, board.rtBtnStart);
		assertEquals("08", bob.next());
		answer(game, Restart.class, "zas_game_gobang_popup_restart_i");
		assertEquals("050", bob.next());
		bob.send("5011");
		waitFor("the new game", () -> board.getChessItem(9, 9) == null);
		assertEquals(string(game, "zas_guide_who_first", "Ann"), text(game, "zas_game_gobang_tip"));
		annMoves(board, bob, 5, 5);

		// Bob asks to start again moving first; Ann agrees and waits for his move.
		bob.send("050");
		RestartAsk ask = answer(game, RestartAsk.class, "zas_game_gobang_popup_restart_ask_btn_yes");
		assertEquals(string(ask, "zas_guide_restart01"), text(ask, "zas_game_gobang_popup_restart_ask_content"));
		assertEquals("5011", bob.next());
		assertNull(board.getChessItem(5, 5));
		assertEquals(string(game, "zas_guide_who_first", "Bob"), text(game, "zas_game_gobang_tip"));
		tap(board, 5, 5); // Bob's turn
		assertNull(board.getChessItem(5, 5));
		bobMoves(board, bob, 4, 4);

		// Bob leaves: Ann's game closes too.
		bob.send("07");
		waitFor("the game to close", game::isFinishing);
	}

	@Test
	public void aHeartbeatAndAMoveInOneReadBothTakeEffect() throws Exception {
		Graphic2DActivity game = annHostsBobJoins();
		Graphic2DView board = board(game);
		annMoves(board, bob, 2, 5);
		// The app must split the combined read: "10" answers the heartbeat, then the move is
		// placed and acknowledged "30".
		bob.send("01" + "0300"); // Bob's heartbeat and his move leave in one write
		assertEquals("10", bob.next());
		waitFor("Bob's stone at 0,0", () -> board.getChessItem(0, 0) != null);
		assertEquals("30", bob.next());
	}

	// ---- rules of the board ----

	/**
	 * A board without a second player (the screen is created but never resumed, so it opens no
	 * sockets): Ann hosts, holds black and moves first.
	 */
	private Graphic2DView offlineBoard() {
		// Created but never resumed, so no sockets open; Start(false) begins a game in which the
		// first stone is black.
		offline = Robolectric.buildActivity(Graphic2DActivity.class, new Intent().putExtra("GameMembership", 21))
				.create();
		Graphic2DView board = board(offline.get());
		board.Start(false);
		return board;
	}

	/** Plays stones in turn (black, white, black, ...) as they come from the other phone. */
	private static void play(Graphic2DView board, int[][] stones) {
		// RemotePutChess alternates colours, so the order of the pairs decides which side each
		// stone belongs to.
		for (int[] stone : stones) {
			board.RemotePutChess(stone[0], stone[1]);
		}
	}

	@Test
	public void fiveInARowWinsInEachDirection() {
		Graphic2DView board = offlineBoard();
		Activity game = (Activity) board.getContext();
		// Each line's fifth stone completes five; in the horizontal line (3,4) closes the gap
		// between (0..2,4) and (4,4). White's stones at even columns on row 9 never touch each
		// other.
		int[][][] lines = {
				{ { 0, 4 }, { 1, 4 }, { 2, 4 }, { 4, 4 }, { 3, 4 } }, // horizontal, closed in the middle
				{ { 7, 0 }, { 7, 1 }, { 7, 2 }, { 7, 3 }, { 7, 4 } }, // vertical
				{ { 5, 5 }, { 6, 6 }, { 7, 7 }, { 8, 8 }, { 9, 9 } }, // down the diagonal
				{ { 9, 0 }, { 8, 1 }, { 7, 2 }, { 5, 4 }, { 6, 3 } }, // up the other diagonal
		};
		int[][] white = { { 0, 9 }, { 2, 9 }, { 4, 9 }, { 6, 9 } };
		for (int[][] line : lines) {
			board.Start(false);
			for (int i = 0; i < 4; i++) {
				play(board, new int[][] { line[i], white[i] });
			}
			// get consumes the request, so each line checks for a fresh result: win "black", type
			// 0, and the board stops.
			assertNull("four is no win", shadowOf(game).getNextStartedActivityForResult());
			play(board, new int[][] { line[4] });
			Intent won = shadowOf(game).getNextStartedActivityForResult().intent;
			assertEquals(GobangResult.class.getName(), won.getComponent().getClassName());
			assertEquals("black", won.getStringExtra("win"));
			assertEquals(0, won.getIntExtra("type", -1));
			assertFalse(board.isStart);
		}
	}

	@Test
	public void aFullBoardWithoutFiveIsADraw() {
		Graphic2DView board = offlineBoard();
		Activity game = (Activity) board.getContext();
		List<int[]> black = new ArrayList<int[]>();
		List<int[]> white = new ArrayList<int[]>();
		// (x / 2 + y) % 2 colours pairs of columns and flips on each row, so no row, column or
		// diagonal ever holds more than two stones of one colour in a row; row 0 gives black 6 and
		// row 1 gives 4, 50 each overall.
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 10; x++) {
				((x / 2 + y) % 2 == 0 ? black : white).add(new int[] { x, y });
			}
		}
		// No five ever forms, so only the hundredth stone ends the game, as a draw (type 1).
		for (int i = 0; i < 50; i++) {
			play(board, new int[][] { black.get(i), white.get(i) });
			if (i < 49) {
				assertNull(shadowOf(game).getNextStartedActivityForResult());
			}
		}
		Intent draw = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(1, draw.getIntExtra("type", -1));
		GobangResult result = Robolectric.buildActivity(GobangResult.class, draw).setup().get();
		assertEquals(string(result, "zas_win_both"), text(result, "zas_game_gobang_popup_result_winner"));
		// A draw shows zas_win_both and hides the winner's avatar.
		assertEquals(View.GONE, view(result, "zas_game_gobang_popup_result_avatar_win").getVisibility());
	}

	@Test
	public void theMusicStaysOffAfterAWinWhenTheBoardIsRedrawn() throws Exception {
		Graphic2DActivity game = annHostsBobJoins();
		Graphic2DView board = board(game);
		for (int x = 0; x < 4; x++) {
			annMoves(board, bob, x, 5);
			bobMoves(board, bob, x, 0);
		}
		// The music plays during the game and stops once the win opens the result; a redraw must
		// not start it again.
		assertTrue(board.mediaPlayer.isPlaying());
		annMoves(board, bob, 4, 5);
		assertNotNull("the result screen", shadowOf(game).peekNextStartedActivityForResult());
		assertFalse(board.mediaPlayer.isPlaying());
		board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
		assertFalse("music back on at the redraw", board.mediaPlayer.isPlaying());
	}
}
