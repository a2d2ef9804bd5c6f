/*
 * Runs one phone through a refused transfer. The phone offers a song to itself, and the test
 * cancels the incoming offer. It then checks that the sending row shows a refused state with a
 * Resend button, and taps Resend to get a second offer.
 */
package com.talletia.share.sharescreens;

import static com.talletia.share.sharescreens.Phone.view;
import static com.talletia.share.sharescreens.Phone.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.talletia.share.db.ASsharedPre;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: a file the receiver refuses can be sent again from its history row. */
@RunWith(RobolectricTestRunner.class)
public class RefusedFileTest {

	@Test
	public void aRefusedFileShowsResendWhichSendsItAgain() throws Exception {
		Activity home = Phone.openHome();
		ASsharedPre.setRecieveMode(false);
		ListView history = Phone.offerASongToItself(home);
		Phone.idle();
		int offer = Phone.rows(history).indexOf("in song.mp3");
		// The history holds exactly two rows here, so the sending row is the other index: offer 0
		// gives sending 1, and offer 1 gives 0.
		int sending = 1 - offer;
		View incoming = Phone.shownRow(history, offer);
		assertEquals("[Robin, song.mp3, 2.93KB, Waiting to receive, Receive, Cancel]",
				Phone.visibleTexts(view(incoming, "zas_history_item_file_receive_layout")).toString());

		view(incoming, "zas_history_item_file_receive_btn_cancel").performClick();
		assertEquals(View.GONE, view(incoming, "zas_history_item_file_receive_btns").getVisibility());
		// The refusal reaches the sending row only later, so the test polls until Resend appears
		// before reading that row.
		waitFor("the refusal", () -> Phone.visibleTexts(Phone.shownRow(history, sending)).contains("Resend"));
		assertEquals("[Robin, song.mp3, Refused by the receiver, Resend]",
				Phone.visibleTexts(view(Phone.shownRow(history, sending), "zas_history_item_file_send_layout")).toString());
		assertEquals("[Robin, song.mp3, Refused]",
				Phone.visibleTexts(view(Phone.shownRow(history, offer), "zas_history_item_file_receive_layout")).toString());

		view(Phone.shownRow(history, sending), "zas_history_item_file_send_btn_resend").performClick();
		// Resend adds a third row. The final list has two incoming rows but still only one
		// outgoing row.
		waitFor("the second offer", () -> history.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("in song.mp3", "out song.mp3", "in song.mp3"), Phone.rows(history));
	}
}
