package com.talletia.share.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.share.activity.HomeActivity;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.util.ASresourceUtil;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Drives the screens of this area the way a user reaches them, starting at Home. */
final class Screens {

	private static ActivityController<HomeActivity> home;

	private Screens() {
	}

	/** Home of a user who has set up the profile "Robin" (avatar 3) and seen the first-use explanation. */
	static HomeActivity openHome() {
		ASsharedPre.update(true, "Robin", 2);
		ASsharedPre.setNeverRemind(true);
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		return home.get();
	}

	/** Leaves Home for good, which stops the engine Home started, so the next test starts afresh. */
	static void closeHome() {
		if (home != null) {
			home.get().finish();
			home.pause().stop().destroy();
			home = null;
		}
	}

	/** Starts the screen the given one asked for last, checking it is the expected one. */
	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started by " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Taps the view of the given id on the screen. */
	static void tap(Activity screen, String id) {
		assertNotNull(id, view(screen, id));
		view(screen, id).performClick();
		idle();
	}

	static View view(Activity screen, String id) {
		return screen.findViewById(ASresourceUtil.getId(screen, id));
	}

	static String text(Activity screen, String id) {
		return ((TextView) view(screen, id)).getText().toString();
	}

	static String string(Activity screen, String name) {
		return screen.getString(ASresourceUtil.getStringId(screen, name));
	}

	/** The visible view showing exactly this text, or null. */
	static View findText(View view, String wanted) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && wanted.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text of the toast shown last (NewToast's layout is a single TextView). */
	static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		assertNotNull("no toast shown", toast);
		return ((TextView) toast.getView()).getText().toString();
	}

	/** Takes every network down, as with no signal and Wi-Fi off. */
	static void dropNetworks(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (work on other threads posts to it). */
	static void idleUntil(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
