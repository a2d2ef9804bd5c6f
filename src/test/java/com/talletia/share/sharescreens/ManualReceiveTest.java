/*
 * With automatic receiving off, checks that a song the phone offers to itself shows up as an
 * incoming row with Receive buttons. Tapping Receive hides the buttons and fetches the file: the
 * row ends as "Received", the sent row as "Sent", and the 3000-byte song is saved under
 * AliveShare/music.
 */
package com.talletia.share.sharescreens;

import static com.talletia.share.sharescreens.Phone.view;
import static com.talletia.share.sharescreens.Phone.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.talletia.share.db.ASsharedPre;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: with automatic receiving off, the Receive button fetches the offered file. */
@RunWith(RobolectricTestRunner.class)
public class ManualReceiveTest {

	@Test
	public void receiveFetchesTheOfferedFile() throws Exception {
		Activity home = Phone.openHome();
		// Turned off after Home opens and before the offer arrives, so the offer waits for the
		// button instead of being fetched at once.
		ASsharedPre.setRecieveMode(false);
		ListView history = Phone.offerASongToItself(home);
		Phone.idle();
		// The position is looked up by title, so the test does not depend on whether the offer is
		// row 0 or row 1.
		int offer = Phone.rows(history).indexOf("in song.mp3");
		View incoming = Phone.shownRow(history, offer);

		view(incoming, "zas_history_item_file_receive_btn_receive").performClick();
		// The buttons are hidden at once on the click, before the transfer ends.
		assertEquals(View.GONE, view(incoming, "zas_history_item_file_receive_btns").getVisibility());
		waitFor("the file", () -> Phone.visibleTexts(Phone.shownRow(history, offer)).contains("Received"));
		// 3000 bytes / 1024 = 2.93 gives "2.93KB"; the list holds two rows, so 1 - offer is the
		// sent row.
		assertEquals("[Robin, song.mp3, 2.93KB, Received]",
				Phone.visibleTexts(view(Phone.shownRow(history, offer), "zas_history_item_file_receive_layout")).toString());
		assertEquals("[Robin, song.mp3, 2.93KB, Sent]",
				Phone.visibleTexts(view(Phone.shownRow(history, 1 - offer), "zas_history_item_file_send_layout")).toString());
		// The whole song arrives: the saved file has all 3000 bytes.
		assertEquals(3000, new File(Phone.storage, "AliveShare/music/song.mp3").length());
	}
}
