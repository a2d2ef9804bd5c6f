package com.talletia.share.changephone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The old phone's list: a kind with rows starts checked, a kind with none starts unchecked and stays so. */
@RunWith(RobolectricTestRunner.class)
public class KindsWithNoRowsTest {

	@Test
	public void kindsWithNoRowsStartUncheckedAndCannotBeChosen() throws Exception {
		Phones phones = new Phones();
		Providers.emptyPhone();
		Providers.contact("Li Lei", "+8613800000001");
		Providers.note("Shopping", "Milk");

		Activity oldShare = phones.oldPhoneJoins();
		Phones.awaitCounted();
		assertEquals(Arrays.asList("Contacts (1) checked", "Call log (0) unchecked", "Messages (0) unchecked",
				"Multimedia messages (0) unchecked", "Notes (1) checked", "Calendar (0) unchecked",
				"Alarms (0) unchecked"), Phones.dataRows(oldShare));

		// Tapping Messages (no rows) leaves it unchecked; tapping Contacts unchecks it. The kinds' rows
		// follow the section's title and select-all rows: Contacts is row 2, Messages row 4.
		ListView list = (ListView) Phones.view(oldShare, "zas_change_phone_share_data_list");
		list.performItemClick(null, 4, 4);
		list.performItemClick(null, 2, 2);
		assertEquals(Arrays.asList("Contacts (1) unchecked", "Call log (0) unchecked", "Messages (0) unchecked",
				"Multimedia messages (0) unchecked", "Notes (1) checked", "Calendar (0) unchecked",
				"Alarms (0) unchecked"), Phones.dataRows(oldShare));
	}
}
