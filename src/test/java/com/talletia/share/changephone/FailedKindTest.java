/*
 * Pairs two phones on one engine with two contacts and one message and sends everything, then
 * gives the new phone providers without contacts before handing it the held reports. The new
 * phone's result must mark contacts as 0 moved and 2 failed, with the wrong mark, while messages
 * still move.
 */
package com.talletia.share.changephone;

import static com.talletia.share.changephone.Phones.await;
import static com.talletia.share.changephone.Phones.click;
import static com.talletia.share.changephone.Phones.shown;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.talletia.share.activity.ChangePhoneActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A kind the new phone can't take is marked failed in its result, with its count; the others still move. */
@RunWith(RobolectricTestRunner.class)
public class FailedKindTest {

	@Test
	public void aKindTheNewPhoneCannotTakeIsMarkedFailed() throws Exception {
		final Phones phones = new Phones();
		Providers.emptyPhone();
		Providers.contact("Li Lei", "+8613800000001");
		Providers.contact("Han Meimei", "+8613800000002");
		Providers.sms("+8613800000001", "Hello", 1);
		ChangePhoneActivity newPhone = phones.newPhoneWaits();
		final Activity oldShare = phones.oldPhoneJoins();
		final Activity newShare = phones.newPhonePaired(newPhone);
		Phones.awaitCounted();

		click(oldShare, "zas_change_phone_share_btn_connect");
		await("the old phone sends", () -> shown(oldShare, "zas_change_phone_share_result") && phones.reports.received());
		// The providers change only after the old phone has finished sending, so the backup still
		// counted both contacts.
		Providers.phoneWithoutContacts();
		phones.reports.deliverToNewPhone();
		await("the new phone restores", () -> shown(newShare, "zas_change_phone_share_result"));

		assertEquals(Arrays.asList("Contacts 0 moved, 2 failed wrong", "Messages 1 moved, 0 failed ok"),
				Phones.resultRows(newShare));
	}
}
