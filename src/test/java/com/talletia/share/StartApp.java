/*
 * Walks the app from its launcher entry as a new user would and prints the texts each screen
 * shows; it asserts nothing. The volume is mounted first. The guide's four pager pages are printed
 * one by one, and each later screen is built from the intent the previous screen started, so the
 * steps must run in this order.
 */
package com.talletia.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talletia.share.activity.GuideActivity;
import com.talletia.share.util.ASresourceUtil;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a new user would: the launcher's guide, the profile screen, then Home, printing
 * each screen's visible texts. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		HostDevice.mountStorage();
		// The launcher intent for the app's package is passed to the guide, so the guide starts as
		// it would from the home screen.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.talletia.share.overseas");
		Activity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(ASresourceUtil.getId(guide, "zas_guide_viewpager"));
		for (int page = 0; page < 4; page++) {
			// With no smooth scroll and the looper idled, the pager has added the page's view
			// before pageView looks for it.
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			show("Guide page " + (page + 1), pageView(pager, page));
		}
		// The begin button sits on the fourth page, which the loop shows last.
		guide.findViewById(ASresourceUtil.getId(guide, "zas_guide4_begin_to_use")).performClick();

		Activity profile = next(guide);
		show("Profile", profile.getWindow().getDecorView());
		((EditText) profile.findViewById(ASresourceUtil.getId(profile, "zas_setting_user_info_edit_name")))
				.setText("Robin");
		profile.findViewById(ASresourceUtil.getId(profile, "zas_setting_user_info_avatar3")).performClick();
		profile.findViewById(ASresourceUtil.getId(profile, "zas_setting_user_info_btn_save")).performClick();

		Activity home = next(profile);
		show("Home", home.getWindow().getDecorView());
		Activity explain = next(home);
		show("First use explanation", explain.getWindow().getDecorView());
	}

	/** The page view the pager shows at a position (its layout params know the position). */
	private static View pageView(ViewPager pager, int position) throws Exception {
		// Pager children are not kept in page order, so each child's page is read from the private
		// position field of its layout params.
		Field field = ViewPager.LayoutParams.class.getDeclaredField("position");
		field.setAccessible(true);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (field.getInt(child.getLayoutParams()) == position) {
				return child;
			}
		}
		throw new IllegalStateException("page " + position + " not shown");
	}

	private static Activity next(Activity from) {
		// Takes the newest intent the screen started and builds that class with it; Home starts
		// the explanation screen by itself, and the last step picks that up.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(screen, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void show(String title, View root) {
		System.out.println("== " + title);
		print(root);
	}

	private static void print(View view) {
		// An invisible view hides its whole subtree, so nothing under it is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String value = text.getText().length() > 0 ? text.getText().toString() : "";
			// An empty text view prints its hint in parentheses; a view with neither text nor hint
			// is skipped.
			if (value.isEmpty() && text.getHint() != null) {
				value = "(" + text.getHint() + ")";
			}
			if (!value.isEmpty()) {
				System.out.println("   " + view.getClass().getSimpleName() + ": " + value);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
