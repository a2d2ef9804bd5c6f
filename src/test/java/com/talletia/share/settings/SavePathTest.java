/*
 * Robolectric tests of the save-path screen, reached from Home through Settings. The first test
 * walks to the screen, checks that only the phone-storage row is offered with its path and free
 * space, then taps it and checks the stored choice, that the screen finishes and that the
 * AliveShare subfolders are created. The second test builds the screen directly after
 * HostDevice.setFreeSpace and checks the free-space label. With 4096-byte blocks, 250000 blocks
 * are 1,024,000,000 bytes, or 976.5625 MiB, shown as "976.56M".
 */
package com.talletia.share.settings;

import static com.talletia.share.settings.Screens.tap;
import static com.talletia.share.settings.Screens.text;
import static com.talletia.share.settings.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.talletia.share.HostDevice;
import com.talletia.share.activity.HomeActivity;
import com.talletia.share.activity.SettingActivity;
import com.talletia.share.activity.SettingSavePathActivity;
import com.talletia.share.db.ASsharedPre;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: choosing where received files are saved. */
@RunWith(RobolectricTestRunner.class)
public class SavePathTest {

	private File storage;
	private HomeActivity home;

	@Before
	public void mount() throws Exception {
		storage = HostDevice.mountStorage();
		home = Screens.openHome();
	}

	@After
	public void leave() {
		Screens.closeHome();
	}

	@Test
	public void phoneStorageIsChosenAndItsFoldersMade() {
		// Starts from stored value 0 so that the tap's change to 1 can be seen.
		ASsharedPre.setSavePath(0);
		tap(home, "zas_home_setting");
		SettingActivity settings = Screens.open(home, SettingActivity.class).get();
		tap(settings, "zas_setting_save");
		Activity savePath = Screens.open(settings, SettingSavePathActivity.class).get();

		// The removable card row is never offered on Android 4.4 and later.
		assertEquals(View.GONE, view(savePath, "zas_setting_save_path_sd_card").getVisibility());
		// The path shown is the mounted storage root followed by "AliveShare/".
		assertEquals(storage.getPath() + "/AliveShare/", text(savePath, "zas_setting_save_path_phone_save_path"));
		// The default free space of the mounted storage is shown as 4.00G.
		assertEquals("Free: 4.00G", text(savePath, "zas_setting_save_path_phone_empty_size"));
		// With a single place there is nothing to choose, so its box is hidden.
		assertEquals(View.GONE, view(savePath, "zas_setting_save_path_phone_check_box").getVisibility());
		assertFalse(((CheckBox) view(savePath, "zas_setting_save_path_phone_check_box")).isChecked());

		tap(savePath, "zas_setting_save_path_phone");

		// Choosing phone storage stores 1 and closes the screen.
		assertEquals(1, ASsharedPre.getSavePath());
		assertTrue(savePath.isFinishing());
		// Every one of these subfolders must exist under AliveShare after the choice.
		for (String folder : new String[] { "app", "photo", "music", "video", "other", "backup", "folder" }) {
			assertTrue(folder, new File(storage, "AliveShare/" + folder).isDirectory());
		}
	}

	@Test
	public void freeSpaceIsShownInTheLargestWholeUnit() {
		assertEquals("Free: 976.56M", freeSpaceShown(250000));
		// One 4096-byte block is exactly 4.00K; zero blocks show "0B" with no decimals.
		assertEquals("Free: 4.00K", freeSpaceShown(1));
		assertEquals("Free: 0B", freeSpaceShown(0));
	}

	/**
	 * Builds the screen on its own after setting the free block count, so the label is computed
	 * from that count.
	 */
	private String freeSpaceShown(int freeBlocks) {
		HostDevice.setFreeSpace(storage, freeBlocks);
		Activity savePath = Robolectric.buildActivity(SettingSavePathActivity.class).setup().get();
		return text(savePath, "zas_setting_save_path_phone_empty_size");
	}
}
