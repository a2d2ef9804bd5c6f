package com.talletia.share.changephone;

import static com.talletia.share.changephone.Phones.click;
import static com.talletia.share.changephone.Phones.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talletia.share.HostDevice;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Before backing up, the old phone checks its free space: too little stops the move before it starts. */
@RunWith(RobolectricTestRunner.class)
public class StorageSpaceTest {

	@Test
	public void tooLittleSpaceStopsTheBackup() throws Exception {
		Phones phones = new Phones();
		Providers.emptyPhone();
		// A message backup reserves 512 KiB and 2 KiB a message; 100 blocks of 4 KiB are too few.
		Providers.sms("+8613800000001", "Hello", 1);
		Providers.sms("10086", "sent one", 2);
		Activity oldShare = phones.oldPhoneJoins();
		Phones.awaitCounted();
		HostDevice.setFreeSpace(phones.storage, 100);

		click(oldShare, "zas_change_phone_share_btn_connect");

		assertTrue(shown(oldShare, "zas_change_phone_share_tips"));
		assertEquals("Not enough storage space. Free up some space and try again.",
				Phones.text(oldShare, "zas_change_phone_share_tips"));
		assertTrue(shown(oldShare, "zas_change_phone_share_btn_finish"));
		assertFalse(shown(oldShare, "zas_change_phone_share_btn_connect"));
		assertFalse(shown(oldShare, "zas_change_phone_share_progress"));
		assertFalse(shown(oldShare, "zas_change_phone_share_data_list"));
		// the folder the backup would have filled is gone
		assertFalse(new File(phones.storage, "AliveShare/.change").exists());
	}
}
