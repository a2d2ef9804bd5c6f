/*
 * Covers two refusals of the chat send button on a chat screen opened directly, with no group
 * formed. Blank text is refused with a toast, and so is real text when nobody is in the group; in
 * both cases the input keeps its text and the message list stays empty.
 */
package com.talletia.share.sharescreens;

import static com.talletia.share.sharescreens.Phone.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.talletia.share.activity.ChatActivity;
import com.talletia.share.util.ASresourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the chat screen rests on, in a group everybody else has left. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

	@Test
	public void blankTextIsNotSent() throws Exception {
		Activity chat = openChat();
		EditText input = view(chat, "zas_chat_input");
		ImageButton send = view(chat, "zas_chat_send_btn");

		// Three spaces already switch the send icon to its "on" drawable, so the icon alone does
		// not prevent sending blank text.
		input.setText("   ");
		assertEquals(ASresourceUtil.getDrawableId(chat, "zas_ic_send_on"), shadowOf(send.getDrawable()).getCreatedFromResId());
		send.performClick();

		// The check for blank text trims spaces and answers with a toast.
		assertEquals("Type a message first", Phone.lastToast());
		// The refused text is left in the input unchanged.
		assertEquals("   ", input.getText().toString());
		// The list is read only after the looper runs, so a message posted late would still be
		// counted.
		Phone.idle();
		assertEquals(0, ((ListView) view(chat, "zas_chat_send_receive_content_list")).getAdapter().getCount());
		// Only a truly empty input brings back the normal icon.
		input.setText("");
		assertEquals(ASresourceUtil.getDrawableId(chat, "zas_ic_send_normal"), shadowOf(send.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void textWithNobodyToReadItStaysInTheInput() throws Exception {
		Activity chat = openChat();
		EditText input = view(chat, "zas_chat_input");

		input.setText("anyone?");
		view(chat, "zas_chat_send_btn").performClick();

		// Non-blank text is refused only because the group has no member.
		assertEquals("Nobody is in the group to read it", Phone.lastToast());
		assertEquals("anyone?", input.getText().toString());
		Phone.idle();
		assertEquals(0, ((ListView) view(chat, "zas_chat_send_receive_content_list")).getAdapter().getCount());
	}

	private static Activity openChat() throws Exception {
		// ChatActivity is started without openHome, so no group exists, although storage is still
		// mounted first.
		Phone.mountStorage();
		return Phone.start(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
	}
}
