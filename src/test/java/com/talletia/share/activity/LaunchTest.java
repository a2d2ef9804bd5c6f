/*
 * Checks the app's start screens under Robolectric: where the guide sends a first-time user and a
 * returning one, that the profile screen stores its values and shows them again, what Home starts
 * and what leaving it does, and that a shared file and text are queued. Each test starts with a
 * freshly mounted volume. Screens are not chained; each transition is checked through the next
 * intent the screen started, which next takes and requires to be present.
 */
package com.talletia.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.talletia.share.HostDevice;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/** The start: the launcher's routing, the profile screen, Home and the share target. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		HostDevice.mountStorage();
	}

	private static Intent next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		return intent;
	}

	@Test
	public void firstRunShowsTheGuideThenTheProfileScreen() {
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertTrue(!guide.isFinishing());
		ViewPager pager = (ViewPager) guide.findViewById(ASresourceUtil.getId(guide, "zas_guide_viewpager"));
		// The begin button is on the fourth page; idling lets the pager add that page before the
		// click.
		pager.setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		guide.findViewById(ASresourceUtil.getId(guide, "zas_guide4_begin_to_use")).performClick();
		assertEquals(SettingUserInfoActivity.class.getName(), next(guide).getComponent().getClassName());
		assertTrue(guide.isFinishing());
		// After the click the test expects the first-guide flag to be cleared.
		assertTrue(!ASsharedPre.getFirstGuide());
	}

	@Test
	public void returningUserGoesStraightHome() {
		// A cleared guide flag and a saved profile are both set before launch; the guide then
		// opens Home with the reorder-to-front flag and finishes.
		ASsharedPre.setFirsGuide(false);
		ASsharedPre.update(true, "Robin", 2);
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		Intent home = next(guide);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void profileIsSavedReadBackAndLeadsHome() {
		Activity profile = Robolectric.buildActivity(SettingUserInfoActivity.class).setup().get();
		((EditText) profile.findViewById(ASresourceUtil.getId(profile, "zas_setting_user_info_edit_name")))
				.setText("Robin");
		// Clicking the third avatar stores image id 2, as asserted below.
		profile.findViewById(ASresourceUtil.getId(profile, "zas_setting_user_info_avatar3")).performClick();
		profile.findViewById(ASresourceUtil.getId(profile, "zas_setting_user_info_btn_save")).performClick();
		assertEquals(HomeActivity.class.getName(), next(profile).getComponent().getClassName());
		assertEquals("Robin", ASsharedPre.getNickname());
		assertEquals(2, ASsharedPre.getImageID());
		assertTrue(ASsharedPre.getAlreadySetted());

		// A second profile screen fills its name field from the saved nickname.
		Activity again = Robolectric.buildActivity(SettingUserInfoActivity.class).setup().get();
		assertEquals("Robin", ((EditText) again.findViewById(
				ASresourceUtil.getId(again, "zas_setting_user_info_edit_name"))).getText().toString());
	}

	@Test
	public void homeStartsTheEngineExplainsAndCancelLeavesTheApp() throws Exception {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The command server listens once the engine runs.
		for (int tries = 0; ; tries++) {
			try {
				new Socket("127.0.0.1", 23456).close();
				break;
			} catch (IOException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		Intent explain = next(home);
		assertEquals(FirstExplainActivity.class.getName(), explain.getComponent().getClassName());
		// Result code 0, the canceled code, coming back from the explanation makes Home finish.
		shadowOf(home).receiveResult(explain, 0, null);
		assertTrue(home.isFinishing());
	}

	@Test
	public void backOnHomeLeavesNoNoticeAndTheBackgroundPostsOne() {
		ASsharedPre.setNeverRemind(true);
		NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Sending Home to the background posts exactly one notification.
		home.pause().stop();
		assertEquals(1, shadowOf(notices).size());

		notices.cancelAll();
		// After the notices are cleared, pressing back and then stopping must post none, so
		// leaving through back is told apart from going to the background.
		home.restart().resume();
		home.get().onBackPressed();
		home.pause().stop();
		assertEquals(0, shadowOf(notices).size());
	}

	@Test
	public void homeEntriesOpenTheirScreens() {
		ASsharedPre.setNeverRemind(true);
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Each click starts one screen, and next takes that intent off before the following click.
		home.findViewById(ASresourceUtil.getId(home, "zas_home_setting")).performClick();
		assertEquals(SettingActivity.class.getName(), next(home).getComponent().getClassName());
		home.findViewById(ASresourceUtil.getId(home, "zas_home_history")).performClick();
		assertEquals(HistoryActivity.class.getName(), next(home).getComponent().getClassName());
	}

	@Test
	public void sharedFileAndTextAreQueuedFromActionSend() {
		Uri picture = Uri.parse("file:///sdcard/DCIM/a.jpg");
		// A single shared stream and a text go to the guide, which is expected to queue the stream
		// as a one-element file list and the text unchanged.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, picture).putExtra(Intent.EXTRA_TEXT, "look");
		Robolectric.buildActivity(GuideActivity.class, send).setup();
		assertEquals(new ArrayList<Uri>(java.util.Collections.singletonList(picture)), ASapplication.getFileListToSend());
		assertEquals("look", ASapplication.getTextToSend());
	}
}
