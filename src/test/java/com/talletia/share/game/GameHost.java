package com.talletia.share.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talletia.share.db.ASsharedPre;
import com.talletia.share.util.ASresourceUtil;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part of a game phone under Robolectric, and the steps a player takes on dialogs. */
public final class GameHost {

	private GameHost() {
	}

	/** The phone can play the raw sounds (the games play music and effects from res/raw). */
	public static void soundsPlayable() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** The local player, as the profile screen saves it. */
	public static void player(String nick, int icon) {
		ASsharedPre.setNickName(nick);
		ASsharedPre.setImageID(icon);
	}

	/** Runs what is due on the main looper (where the games' socket threads post their messages). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 10 s for a condition, running the main looper meanwhile. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle();
			GamePeer.sleep(5);
		}
	}

	/**
	 * Opens the dialog the parent started for a result, taps one of its buttons and returns the
	 * dialog's result to the parent, as the system would.
	 */
	public static <T extends Activity> T answer(Activity parent, Class<T> dialog, String button) {
		waitFor(dialog.getSimpleName(), () -> shadowOf(parent).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(dialog.getName(), started.intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(dialog, started.intent).setup().get();
		screen.findViewById(ASresourceUtil.getId(screen, button)).performClick();
		assertTrue(screen.isFinishing());
		shadowOf(parent).receiveResult(started.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		return screen;
	}

	/** The intent of the dialog the parent started for a result, left unanswered. */
	public static Intent started(Activity parent) {
		return shadowOf(parent).getNextStartedActivityForResult().intent;
	}

	public static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	public static View view(Activity activity, String id) {
		return activity.findViewById(ASresourceUtil.getId(activity, id));
	}

	public static String text(View parent, String id) {
		return ((TextView) view(parent, id)).getText().toString();
	}

	public static View view(View parent, String id) {
		return parent.findViewById(ASresourceUtil.getId(parent.getContext(), id));
	}

	public static String string(Activity activity, String name, Object... args) {
		return activity.getString(ASresourceUtil.getStringId(activity, name), args);
	}
}
