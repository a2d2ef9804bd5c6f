package com.talletia.share.pairing;

import android.os.StrictMode;

import com.talletia.share.HostDevice;
import com.talletia.share.activity.HomeActivity;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.util.ASapplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A set-up user on Home, which starts the engine (the speaker monitor and the command server), and
 * leaving Home again, which stops it so that the next test starts a fresh one on the same ports.
 */
final class Engine {

	private ActivityController<HomeActivity> home;

	HomeActivity start() throws Exception {
		// Home's backup probe sets a process-wide StrictMode policy that kills the process on a
		// leaked closable. Between tests Robolectric drops the history provider without closing its
		// database (on a phone the provider lives as long as the process), and that database's
		// finalizer would then kill the test JVM. So what earlier tests left is finalized under the
		// normal policy, and the policy is reset once this test's probe is done.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		System.gc();
		System.runFinalization();
		HostDevice.mountStorage();
		ASsharedPre.setFirsGuide(false);
		ASsharedPre.update(true, "Robin", 2);
		ASsharedPre.setNeverRemind(true);
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		Radio.waitForEngine();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof ASapplication.CheckBackupAppCapabilityThread) {
				thread.join(5000);
			}
		}
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		return home.get();
	}

	void stop() {
		if (home != null) {
			home.get().finish();
			home.pause().stop().destroy();
		}
	}
}
