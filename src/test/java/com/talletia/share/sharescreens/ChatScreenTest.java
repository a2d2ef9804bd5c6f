package com.talletia.share.sharescreens;

import static com.talletia.share.sharescreens.Phone.view;
import static com.talletia.share.sharescreens.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.talletia.share.activity.ChatActivity;
import com.talletia.share.activity.ChatGuideActivity;
import com.talletia.share.activity.ChooseGroupActivity;
import com.talletia.share.activity.InviteActivity;
import com.talletia.share.provide.AShistoryRecordProvider;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: from the chat guide to a chat where what is typed reaches every member. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

	@Test
	public void waitsForAGroupThenSendsTextToEveryMember() throws Exception {
		Activity home = Phone.openHome();
		view(home, "zas_home_group_chat").performClick();
		Activity guide = Phone.next(home);
		assertEquals(ChatGuideActivity.class, guide.getClass());
		AnimationDrawable wave = (AnimationDrawable) ((ImageView) view(guide, "zas_home_wave")).getDrawable();
		// The guide's wave animation runs while it waits for a group.
		assertTrue(wave.isRunning());

		view(guide, "zas_chat_guide_top_connect").performClick();
		// getNextStartedActivity consumes the intent, so the next check sees only the Invite
		// screen started by the second click.
		assertEquals(ChooseGroupActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		view(guide, "zas_chat_guide_open_invite").performClick();
		assertEquals(InviteActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

		// A group on the current Wi-Fi comes up (as the group screens bring it up): the guide hands over.
		Phone.groupWithItself(23);
		// Mode 23 is one of the group modes; once the group is up, the guide finishes and starts
		// the chat by itself.
		assertTrue(guide.isFinishing());
		Activity chat = Phone.next(guide);
		assertEquals(ChatActivity.class, chat.getClass());
		assertEquals(Phone.NICK, Phone.text(chat, "zas_user_name1"));

		EditText input = view(chat, "zas_chat_input");
		input.setText("hello all");
		view(chat, "zas_chat_send_btn").performClick();
		// A sent text clears the input.
		assertEquals("", input.getText().toString());
		input.setText("second");
		// A down and an up of Enter also send; the input is cleared again below.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("", input.getText().toString());

		// Each text is shown as said, and, said to every member (here the phone itself), as heard.
		ListView talk = view(chat, "zas_chat_send_receive_content_list");
		// Two texts give four rows: each is shown once as sent and once as received from the phone
		// itself.
		waitFor("four chat rows", () -> talk.getAdapter().getCount() == 4);
		List<String> rows = Phone.rows(talk);
		// Sorted so the comparison does not depend on how sent and received rows interleave.
		Collections.sort(rows);
		assertEquals("[in hello all, in second, out hello all, out second]", rows.toString());
		// Looked up in the unsorted rows, because the adapter position is needed to build its
		// view.
		int heard = Phone.rows(talk).indexOf("in hello all");
		// The phone is its own sender, so the received row names the phone's own nickname.
		assertEquals(Phone.NICK, Phone.text(talk.getAdapter().getView(heard, null, talk), "zas_history_chat_receive_opposide_nick"));
		// The open chat has read what arrived.
		assertEquals(0, AShistoryRecordProvider.getUnreadTalkCount());
	}
}
