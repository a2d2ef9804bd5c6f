/*
 * Builds an earlier session of history records, two files and two lines of talk, and opens the
 * History screen over them. The tests check how the rows are shown, opening a received file, and
 * the selection mode. A long press starts selection, check boxes or "all" change the count, and
 * delete removes either the records alone or the records and their files. A row whose transfer is
 * still running cannot start selection and keeps updating its progress.
 */
package com.talletia.share.sharescreens;

import static com.talletia.share.sharescreens.Phone.text;
import static com.talletia.share.sharescreens.Phone.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.talletia.share.activity.HistoryActivity;
import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.provide.AShistoryRecordProvider;
import com.talletia.share.util.AScustomViewPager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the history of earlier sessions (files and talk), and its multi-select delete. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {

	/**
	 * Set by earlierSession; kept so tests can check whether delete removed the file on disk.
	 */
	private File received;
	private File sent;

	@Test
	public void showsEarlierFilesAndTalkAndOpensAReceivedFile() throws Exception {
		Phone.mountStorage();
		earlierSession();
		Activity home = Phone.openHome();
		view(home, "zas_home_history").performClick();
		Activity history = Phone.next(home);
		assertEquals(HistoryActivity.class, history.getClass());
		// The save path shown is the storage root followed by "/AliveShare/".
		assertEquals(Phone.storage + "/AliveShare/", text(history, "zas_history_save_path"));

		ListView files = filePage(history);
		// Rows follow record order: id 1000 (received) comes before id 2000 (sent).
		assertEquals(Arrays.asList("in beach.jpg", "out notes.txt"), Phone.rows(files));
		// 4000 bytes / 1024 = 3.906, shown as "3.91KB"; the status of a finished incoming file
		// reads "Received".
		assertEquals("[Kim, beach.jpg, 3.91KB, Received]", Phone.visibleTexts(view(Phone.shownRow(files, 0), "zas_history_item_file_receive_layout")).toString());
		// Below 1 KB the size stays in bytes with one decimal: 500 gives "500.0B".
		assertEquals("[Kim, notes.txt, 500.0B, Sent]", Phone.visibleTexts(view(Phone.shownRow(files, 1), "zas_history_item_file_send_layout")).toString());

		view(history, "zas_history_select_tab_chat").performClick();
		Phone.idle();
		// The chat tab moves the pager to page 1.
		assertEquals(1, ((AScustomViewPager) view(history, "zas_history_select_viewPager")).getCurrentItem());
		assertEquals(Arrays.asList("in hi Robin", "out hi Kim"), Phone.rows(chatPage(history)));

		view(history, "zas_history_select_tab_file").performClick();
		Phone.idle();
		// Tapping a finished received file opens it in a viewer with its file Uri and MIME type.
		view(Phone.shownRow(files, 0), "zas_history_item_file_receive_layout").performClick();
		Intent open = shadowOf(history).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(received), open.getData());
		assertEquals("image/jpeg", open.getType());
	}

	@Test
	public void selectAllThenDeleteRecordsAndFilesEmptiesTheFilePage() throws Exception {
		Activity history = openHistory();
		ListView files = filePage(history);
		View bar = view(history, "zas_history_select_bar");

		// The long press is consumed and turns on selection with that row ticked.
		assertTrue(view(Phone.shownRow(files, 1), "zas_history_item_file_send_layout").performLongClick());
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("1 selected", text(bar, "zas_select_title"));
		Phone.idle();
		// While selecting, back is not clickable and the pager does not scroll, so the page cannot
		// change.
		assertFalse(view(history, "zas_history_back").isClickable());
		assertFalse(((AScustomViewPager) view(history, "zas_history_select_viewPager")).getScanScroll());

		view(bar, "zas_check_all").performClick();
		// "All" ticks both file rows.
		assertEquals("2 selected", text(bar, "zas_select_title"));
		// This button also deletes the files on disk, as the exists() checks below show.
		view(bar, "zas_file_select_delete_record_and_file").performClick();

		assertEquals(View.GONE, bar.getVisibility());
		Phone.idle();
		// Leaving selection makes back clickable again.
		assertTrue(view(history, "zas_history_back").isClickable());
		assertTrue(Phone.rows(files).isEmpty());
		assertFalse(received.exists());
		assertFalse(sent.exists());
	}

	@Test
	public void rowsTickedOneByOneLoseOnlyTheirRecords() throws Exception {
		Activity history = openHistory();
		ListView files = filePage(history);
		View bar = view(history, "zas_history_select_bar");
		CheckBox all = view(bar, "zas_check_all");

		view(Phone.shownRow(files, 0), "zas_history_item_file_receive_layout").performLongClick();
		Phone.idle();
		// Ticking the second row selects 2 of 2, which turns the "all" box on by itself.
		view(Phone.shownRow(files, 1), "zas_history_item_file_send_checkbox").performClick();
		assertEquals("2 selected", text(bar, "zas_select_title"));
		assertTrue(all.isChecked());
		// Unticking one row leaves 1, which turns "all" off again.
		view(Phone.shownRow(files, 0), "zas_history_item_file_receive_checkbox").performClick();
		assertEquals("1 selected", text(bar, "zas_select_title"));
		assertFalse(all.isChecked());

		// Deletes records only: the notes.txt row goes, but its file stays on disk.
		view(bar, "zas_file_select_delete_record").performClick();
		Phone.idle();
		assertEquals(Arrays.asList("in beach.jpg"), Phone.rows(files));
		assertTrue(sent.exists());
		// After selection ends, the remaining row hides its check box again.
		assertEquals(View.INVISIBLE, view(Phone.shownRow(files, 0), "zas_history_item_file_receive_checkbox").getVisibility());
	}

	@Test
	public void aSelectedLineOfTalkIsDeleted() throws Exception {
		Activity history = openHistory();
		view(history, "zas_history_select_tab_chat").performClick();
		Phone.idle();
		ListView talk = chatPage(history);
		View bar = view(history, "zas_history_select_bar_chat");

		// Row 0 on the talk page is the received "hi Robin".
		view(Phone.shownRow(talk, 0), "zas_history_chat_receive_layout").performLongClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("1 selected", text(bar, "zas_chat_select_title"));
		view(bar, "zas_chat_select_delete_btn").performClick();

		assertEquals(View.GONE, bar.getVisibility());
		Phone.idle();
		// Only the sent line is left.
		assertEquals(Arrays.asList("out hi Kim"), Phone.rows(talk));
	}

	@Test
	public void aLongPressOnARunningTransferLeavesTheListUpdating() throws Exception {
		Activity history = openHistory();
		ListView files = filePage(history);
		// A transfer of the session that just ended still reports progress.
		File video = Phone.file("AliveShare/video/trip.mp4", 8000);
		// record() marks the transfer complete, so the next update turns it back into a running
		// one.
		record(3000L, video, 0, "in");
		AShistoryRecordProvider.initHistoryDB(RuntimeEnvironment.getApplication());
		// 2000 of 8000 bytes received is shown as 25%; 8000 / 1024 = 7.81 gives "7.81KB".
		AShistoryRecordProvider.updateOneRecordStatus(3000L, video.length(), 2000);
		Phone.idle();
		// It is the third record (id 3000), so it is row 2.
		View running = view(Phone.shownRow(files, 2), "zas_history_item_file_receive_layout");
		assertEquals("[Kim, trip.mp4, 7.81KB, 25%]", Phone.visibleTexts(running).toString());

		// A long press on a running transfer is not consumed and does not open the select bar.
		assertFalse(running.performLongClick());
		assertEquals(View.GONE, view(history, "zas_history_select_bar").getVisibility());
		// Finishing the transfer turns 25% into "Received", so the list still updates after the
		// refused long press.
		AShistoryRecordProvider.updateOneRecordStatus(3000L, video.length(), video.length());
		Phone.idle();
		assertEquals("[Kim, trip.mp4, 7.81KB, Received]",
				Phone.visibleTexts(view(Phone.shownRow(files, 2), "zas_history_item_file_receive_layout")).toString());
	}

	/** History of an earlier session, as the app keeps it when the session ends, then History. */
	private Activity openHistory() throws Exception {
		Phone.mountStorage();
		earlierSession();
		// Called after the records are written and before History starts.
		AShistoryRecordProvider.initHistoryDB(RuntimeEnvironment.getApplication());
		return Phone.start(HistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
	}

	/** Kim sent a picture and received a note, and the two said hello. */
	private void earlierSession() throws Exception {
		received = Phone.file("AliveShare/photo/beach.jpg", 4000);
		sent = Phone.file("Documents/notes.txt", 500);
		record(1000L, received, 3, "in");
		record(2000L, sent, 0, "out");
		// The last two arguments are the speaker's nickname and avatar number; the phone's own
		// line uses NICK and AVATAR.
		AShistoryRecordProvider.insertOneNewTalk("hi Robin", "in", "Kim", 4);
		AShistoryRecordProvider.insertOneNewTalk("hi Kim", "out", Phone.NICK, Phone.AVATAR);
	}

	private static void record(long id, File file, int mimeType, String direction) {
		ASTSFileInfo info = new ASTSFileInfo();
		info.setId(id);
		info.setFilename(file.getName());
		info.setFilePath(file.getPath());
		info.setMimeType(mimeType);
		info.setSize(file.length());
		AShistoryRecordProvider.insertOneNewRecord(info, "192.168.43.2", direction, "Kim", 4);
		AShistoryRecordProvider.updateOneRecordStatus(id, file.length(), file.length());
	}

	/**
	 * The file page is pager page 0.
	 */
	private static ListView filePage(Activity history) {
		return pageList(history, 0);
	}

	private static ListView chatPage(Activity history) {
		return pageList(history, 1);
	}

	/** The list of a history page (both pages come from one layout, so ids repeat). */
	private static ListView pageList(Activity history, int page) {
		AScustomViewPager pager = view(history, "zas_history_select_viewPager");
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			boolean savePathShown = view(child, "zas_history_save_path_content").getVisibility() == View.VISIBLE;
			// A true comparison with page == 0 picks the file page, a false one the talk page.
			if (savePathShown == (page == 0)) {
				return view(child, "zas_history_chat_send_receive_content_list");
			}
		}
		throw new AssertionError("page " + page + " not shown");
	}
}
