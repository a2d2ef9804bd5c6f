/*
 * Starts ChangePhoneActivity as another app would, with a "type" extra of sms, and pairs it as the
 * old phone. Once counting ends, every kind still shows its count, but only Messages is checked.
 */
package com.talletia.share.changephone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.talletia.share.activity.ChangePhoneActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Another app starts the change phone with a "type": the old phone's list checks only that kind. */
@RunWith(RobolectricTestRunner.class)
public class OuterLaunchTest {

	@Test
	public void anotherAppsTypeChecksOnlyThatKind() throws Exception {
		Phones phones = new Phones();
		Providers.oldPhone();
		Intent outside = new Intent().setClassName("com.talletia.share.overseas", ChangePhoneActivity.class.getName())
				.putExtra("type", "sms");

		Activity oldShare = phones.oldPhoneJoins(Robolectric.buildActivity(ChangePhoneActivity.class, outside).setup().get());

		Phones.awaitCounted();
		assertEquals(Arrays.asList("Contacts (2) unchecked", "Call log (2) unchecked", "Messages (2) checked",
				"Multimedia messages (1) unchecked", "Notes (1) unchecked", "Calendar (1) unchecked",
				"Alarms (1) unchecked"), Phones.dataRows(oldShare));
	}
}
