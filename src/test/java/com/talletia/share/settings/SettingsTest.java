/*
 * Robolectric tests of the settings screen, opened from a Home whose stored profile is Robin with
 * avatar index 2. They check the shown profile, avatar and save path, that the sound and receive
 * switches are stored and read back by a new screen, and that each entry starts its own screen.
 * They also check that profile editing is blocked for member mode 11, and for mode 21 while the
 * Wi-Fi network is flagged as established, and that the version update is refused when every
 * network is down.
 */
package com.talletia.share.settings;

import static com.talletia.share.settings.Screens.tap;
import static com.talletia.share.settings.Screens.text;
import static com.talletia.share.settings.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.talletia.share.HostDevice;
import com.talletia.share.activity.HomeActivity;
import com.talletia.share.activity.SettingAboutActivity;
import com.talletia.share.activity.SettingActivity;
import com.talletia.share.activity.SettingDisclaimerActivity;
import com.talletia.share.activity.SettingSavePathActivity;
import com.talletia.share.activity.SettingUserInfoActivity;
import com.talletia.share.activity.SettingVersionUpdate;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.control.ASserviceAgent;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.util.ASapplication;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the settings screen, reached from Home. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private File storage;
	private SettingActivity settings;

	@Before
	public void openSettings() throws Exception {
		storage = HostDevice.mountStorage();
		HomeActivity home = Screens.openHome();
		tap(home, "zas_home_setting");
		settings = Screens.open(home, SettingActivity.class).get();
	}

	@After
	public void leave() {
		Screens.closeHome();
	}

	@Test
	public void showsTheProfileAndKeepsTheSwitches() {
		assertEquals("Robin", text(settings, "zas_setting_user_name"));
		ImageView avatar = (ImageView) view(settings, "zas_setting_user_avatar");
		// Index 2 matches the avatar value that Screens.openHome stores.
		assertEquals(ASconstant.mUserIcon[2], shadowOf(avatar.getDrawable()).getCreatedFromResId());
		assertEquals("Saved in " + storage.getPath() + "/AliveShare/", text(settings, "zas_setting_save_path"));
		// No new-version marker is shown.
		assertEquals(View.GONE, view(settings, "zas_setting_new_version").getVisibility());

		CheckBox sound = (CheckBox) view(settings, "zas_setting_sound_switch");
		CheckBox receive = (CheckBox) view(settings, "zas_setting_receive_switch");
		assertTrue(sound.isChecked());
		assertTrue(receive.isChecked());
		// Each tap flips a switch that starts checked, and the stored sound and receive settings
		// must become false.
		tap(settings, "zas_setting_sound_switch");
		tap(settings, "zas_setting_receive_switch");
		assertFalse(ASsharedPre.getAudioMode());
		assertFalse(ASsharedPre.getRecieveMode());

		// A second settings screen, built fresh, must show both switches off, which proves the
		// values come from storage and not from the old widgets.
		Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((CheckBox) view(again, "zas_setting_sound_switch")).isChecked());
		assertFalse(((CheckBox) view(again, "zas_setting_receive_switch")).isChecked());
	}

	@Test
	public void entriesOpenTheirScreens() {
		tap(settings, "zas_setting_about");
		Activity about = Screens.open(settings, SettingAboutActivity.class).get();
		assertEquals("Version 1.0", text(about, "zas_setting_about_app_version"));

		tap(settings, "zas_setting_disclaimer");
		// Screens.open alone checks that the disclaimer screen was the one started.
		Screens.open(settings, SettingDisclaimerActivity.class);

		tap(settings, "zas_setting_save");
		// These entries only need the class of the started screen, so nextScreen reads it without
		// building the screen.
		assertEquals(SettingSavePathActivity.class.getName(), nextScreen());

		tap(settings, "zas_setting_lay_edit");
		assertEquals(SettingUserInfoActivity.class.getName(), nextScreen());

		tap(settings, "zas_setting_version_update");
		assertEquals(SettingVersionUpdate.class.getName(), nextScreen());

		tap(settings, "zas_setting_feedback");
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// Feedback starts a SENDTO intent with a mailto address.
		assertEquals("mailto", mail.getData().getScheme());
	}

	@Test
	public void profileCannotBeEditedByAReceiverOrAGroupMasterOnline() {
		ASserviceAgent agent = ASapplication.getASserviceAgent();
		String blocked = Screens.string(settings, "zas_disable_edit");

		agent.setMemberMode(11);
		tap(settings, "zas_setting_lay_edit");
		assertEquals(blocked, Screens.latestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());

		agent.setMemberMode(21);
		agent.setWifiNetworkEstablished(true);
		// Clears the toast from the mode-11 attempt so a missing second toast cannot pass on the
		// old one.
		ShadowToast.reset();
		tap(settings, "zas_setting_lay_edit");
		assertEquals(blocked, Screens.latestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());

		// A member (22) online, or a group master whose network is down, may edit.
		agent.setMemberMode(22);
		tap(settings, "zas_setting_lay_edit");
		assertEquals(SettingUserInfoActivity.class.getName(), nextScreen());
		// Mode 21 becomes editable as soon as the flag is cleared.
		agent.setMemberMode(21);
		agent.setWifiNetworkEstablished(false);
		tap(settings, "zas_setting_lay_edit");
		assertEquals(SettingUserInfoActivity.class.getName(), nextScreen());
	}

	@Test
	public void versionUpdateNeedsANetwork() {
		// Every network the connectivity manager reports is replaced with a disconnected one.
		Screens.dropNetworks(settings);

		tap(settings, "zas_setting_version_update");

		// With no network the screen shows the network-error toast and starts no update screen.
		assertEquals(Screens.string(settings, "zas_soft_update_netError"), Screens.latestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	/**
	 * Returns the class name of the screen the settings screen started last; it throws if none was
	 * started.
	 */
	private String nextScreen() {
		return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
	}
}
