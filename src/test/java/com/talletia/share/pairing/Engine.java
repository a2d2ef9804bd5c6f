package com.talletia.share.pairing;

import com.talletia.share.HostDevice;
import com.talletia.share.activity.HomeActivity;
import com.talletia.share.db.ASsharedPre;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A set-up user on Home, which starts the engine (the speaker monitor and the command server), and
 * leaving Home again, which stops it so that the next test starts a fresh one on the same ports.
 */
final class Engine {

	private ActivityController<HomeActivity> home;

	HomeActivity start() throws Exception {
		HostDevice.mountStorage();
		ASsharedPre.setFirsGuide(false);
		ASsharedPre.update(true, "Robin", 2);
		ASsharedPre.setNeverRemind(true);
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		Radio.waitForEngine();
		return home.get();
	}

	void stop() {
		if (home != null) {
			home.get().finish();
			home.pause().stop().destroy();
		}
	}
}
