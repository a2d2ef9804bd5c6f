/*
 * Drives the whole move through Phones with one engine acting as both phones. It checks the old
 * phone's list, percent and send result, then the new phone's result rows and restored provider
 * contents. The @After hook closes Home through the phones field so the next test's engine starts
 * afresh. The last test checks that a screen destroyed while connecting does not later undo a
 * pairing made by a new screen.
 */
package com.talletia.share.changephone;

import static com.talletia.share.changephone.Phones.await;
import static com.talletia.share.changephone.Phones.click;
import static com.talletia.share.changephone.Phones.shown;
import static com.talletia.share.changephone.Phones.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talletia.share.activity.ChangePhoneActivity;
import com.talletia.share.control.ASserviceAgent;
import com.talletia.share.util.ASapplication;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The whole phone move through the screens: pair, choose, back up, send, receive, restore, result. */
@RunWith(RobolectricTestRunner.class)
public class PhoneMoveTest {

	private Phones phones;

	@After
	public void leaveTheApp() {
		// phones stays null if a test fails before creating it, and then there is nothing to
		// close.
		if (phones != null) {
			phones.close();
		}
	}

	@Test
	public void everyOfferedKindMovesToTheNewPhone() throws Exception {
		phones = new Phones();
		Providers.oldPhone();
		// These are the old phone's provider rows, to be compared with the new phone's after
		// restore.
		Map<String, List<String>> before = Providers.contents();

		ChangePhoneActivity newPhone = phones.newPhoneWaits();
		final Activity oldShare = phones.oldPhoneJoins();
		final Activity newShare = phones.newPhonePaired(newPhone);
		assertTrue(shown(newShare, "zas_change_phone_share_waiting"));

		// The old phone lists every kind with its count, checked; it backs up and sends.
		Phones.awaitCounted();
		assertEquals(Arrays.asList("Contacts (2) checked", "Call log (2) checked", "Messages (2) checked",
				"Multimedia messages (1) checked", "Notes (1) checked", "Calendar (1) checked", "Alarms (1) checked"),
				Phones.dataRows(oldShare));
		click(oldShare, "zas_change_phone_share_btn_connect");
		await("the old phone backs up and sends", () -> shown(oldShare, "zas_change_phone_share_result")
				&& phones.reports.received());
		assertEquals("100%", text(oldShare, "zas_change_phone_share_percent"));
		assertEquals(Arrays.asList("Contacts 2 moved, 0 failed ok", "Call log 2 moved, 0 failed ok",
				"Messages 2 moved, 0 failed ok", "Multimedia messages 1 moved, 0 failed ok", "Notes 1 moved, 0 failed ok",
				"Calendar 1 moved, 0 failed ok", "Alarms 1 moved, 0 failed ok"), Phones.resultRows(oldShare));

		// The new phone, whose providers are its own and empty, restores what it received.
		Providers.emptyPhone();
		// The providers are emptied before the held reports are delivered, so restore writes into
		// empty providers and the final comparison sees only restored rows.
		phones.reports.deliverToNewPhone();
		await("the new phone restores", () -> shown(newShare, "zas_change_phone_share_result"));

		List<String> result = Phones.resultRows(newShare);
		Map<String, List<String>> restored = Providers.contents();
		// The printed lists only aid reading the test log. The assertions below decide the
		// outcome.
		System.out.println("== New phone: result list");
		result.forEach(row -> System.out.println("   " + row));
		System.out.println("== New phone: restored rows");
		restored.forEach((kind, rows) -> rows.forEach(row -> System.out.println("   " + kind + " " + row)));
		// The new phone lists the kinds in a different order from the old phone's list, and that
		// order is asserted as shown.
		assertEquals(Arrays.asList("Contacts 2 moved, 0 failed ok", "Messages 2 moved, 0 failed ok",
				"Call log 2 moved, 0 failed ok", "Alarms 1 moved, 0 failed ok", "Calendar 1 moved, 0 failed ok",
				"Notes 1 moved, 0 failed ok", "Multimedia messages 1 moved, 0 failed ok"), result);
		assertEquals(before, restored);
		// After restoring, the received folder under folder/.change must be gone.
		assertFalse(new File(phones.storage, "AliveShare/folder/.change").exists());
	}

	@Test
	public void theOldPhonesListShowsItsSectionTitleAndSelectAll() throws Exception {
		phones = new Phones();
		Providers.oldPhone();
		Activity oldShare = phones.oldPhoneJoins();
		Phones.awaitCounted();
		assertEquals(Arrays.asList("Basic data", "Select all"), Phones.sectionRows(oldShare));
	}

	@Test
	public void aScreenLeftWhileConnectingDoesNotDropTheNextPairing() throws Exception {
		phones = new Phones();
		Providers.oldPhone();
		// This screen taps the hotspot and is destroyed before any pairing completes.
		ActivityController<ChangePhoneActivity> left = Robolectric.buildActivity(ChangePhoneActivity.class).setup();
		phones.oldPhoneTapsNewPhone(left.get());
		left.pause().stop().destroy();

		ChangePhoneActivity newPhone = phones.newPhoneWaits();
		phones.oldPhoneJoins();
		phones.newPhonePaired(newPhone);
		ASserviceAgent agent = ASapplication.getASserviceAgent();
		// The pairing's node count is recorded so it can be compared after the left screen's timer
		// would have fired.
		int paired = agent.getNodeList().size();
		assertTrue(paired > 0);

		// The left screen's 30 s connection timer would have run out by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(paired, agent.getNodeList().size());
	}
}
