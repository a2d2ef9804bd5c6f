/*
 * Tests the share screen with one phone grouped with itself, so each item sent also arrives back.
 * Each transfer therefore yields both an outgoing and an incoming history row. The first test taps
 * a song, a picture and a picture folder, checks ASapplication.sendedPath in tap order, checks the
 * badge and the history rows, and then disconnects. The second test browses a real folder made
 * under /mnt, sends a file and a subfolder from it, and removes the folder afterwards.
 */
package com.talletia.share.sharescreens;

import static com.talletia.share.sharescreens.Phone.text;
import static com.talletia.share.sharescreens.Phone.view;
import static com.talletia.share.sharescreens.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.talletia.share.activity.ShareActivity;
import com.talletia.share.activity.ShareExitActivity;
import com.talletia.share.control.ASserviceAgent;
import com.talletia.share.provide.ASfolderProvider;
import com.talletia.share.util.ASapplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the share screen sends what the user taps and lists this session's transfers. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

	@Test
	public void sendsTheTappedSongPictureAndFolderAndListsThem() throws Exception {
		Activity home = Phone.openHome();
		Phone.mediaStore();
		// The media store's "<unknown>" artist must be shown as Unknown artist in the song row.
		ContentValues unknownArtist = new ContentValues();
		unknownArtist.put("artist", "<unknown>");
		File song = Phone.media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", 3000, unknownArtist);
		// a.jpg gets the later datetaken. The grid tap on child 0 below must pick it, as the
		// sendedPath check expects, so the grid lists the newer picture first.
		ContentValues newer = new ContentValues();
		newer.put("datetaken", 2000);
		File picture = Phone.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/a.jpg", 1000, newer);
		ContentValues older = new ContentValues();
		older.put("datetaken", 1000);
		Phone.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/b.jpg", 2000, older);

		// The pairing screen has found the peer and opens the share screen as the sender.
		Phone.groupWithItself(12);
		Activity share = Phone.start(ShareActivity.class, new Intent(home, ShareActivity.class).putExtra("ChooseRole", "yes"));
		assertEquals(Phone.NICK, text(share, "zas_user_name1"));

		view(share, "zas_share_tab_music").performClick();
		Phone.idle();
		ListView songs = view(share, "zas_main_listview_music");
		// 3000 bytes divided by 1024 is 2.9297, which is shown as 2.93KB.
		assertEquals("[song.mp3, Unknown artist, 2.93KB]", Phone.visibleTexts(songs.getChildAt(0)).toString());
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		Phone.idle();
		assertEquals(0.2f, songs.getChildAt(0).getAlpha(), 0f);

		view(share, "zas_share_tab_pic").performClick();
		Phone.idle();
		ListView folders = view(share, "zas_main_listview_pic");
		// The folder row shows the folder name Camera and a count of its two pictures.
		assertEquals("[Camera,   (2)]", Phone.visibleTexts(folders.getChildAt(0)).toString());
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		Phone.idle();
		GridView pictures = view(share, "zas_main_gridview_pic_type");
		assertEquals(2, pictures.getChildCount());
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		view(share, "zas_pic_backward").performClick();
		Phone.idle();
		// The folder is sent from its row's own button after backing out of the grid. The path
		// sent is the picture's parent.
		view(folders.getChildAt(0), "zas_send_pic_folder_img").performClick();
		Phone.idle();
		assertEquals(Arrays.asList(song.getPath(), picture.getPath(), picture.getParent()), ASapplication.sendedPath);

		// The three items also arrive on this phone; the history tab's badge counts them until the
		// tab is opened.
		waitFor("the badge", () -> "3".equals(text(share, "zas_share_new_file_num")));
		view(share, "zas_share_tab_share").performClick();
		assertEquals(View.GONE, view(share, "zas_share_new_file_num").getVisibility());
		assertEquals(View.VISIBLE, view(share, "zas_share_send_receive_content").getVisibility());
		ListView history = view(share, "zas_share_send_receive_content_list");
		// Three items each give an out row and an in row. Their order depends on timing, so the
		// rows are sorted before they are compared.
		waitFor("six history rows", () -> history.getAdapter().getCount() == 6);
		List<String> rows = Phone.rows(history);
		Collections.sort(rows);
		assertEquals("[in Camera, in a.jpg, in song.mp3, out Camera, out a.jpg, out song.mp3]", rows.toString());

		// Disconnect, confirm: the phone leaves the group and the screen closes.
		view(share, "zas_home_ic_disconnect").performClick();
		Intent exit = shadowOf(share).getNextStartedActivity();
		assertEquals(ShareExitActivity.class.getName(), exit.getComponent().getClassName());
		// The exit screen's answer is fed back with result code 100 and no data.
		shadowOf(share).receiveResult(exit, 100, null);
		ASserviceAgent agent = ASapplication.getASserviceAgent();
		assertTrue(share.isFinishing());
		assertTrue(agent.getNodeList().isEmpty());
		assertFalse(agent.isWifiNetworkEstablished());
	}

	@Test
	public void browsesAFolderUnderMntAndSendsAFileAndASubfolder() throws Exception {
		// The file page starts at /mnt and lists only its non-empty "sdcard" folders.
		File folder = new File("/mnt/sdcard-test-" + UUID.randomUUID());
		File note = new File(folder, "note.txt");
		File sub = new File(folder, "sub");
		sub.mkdirs();
		try (FileOutputStream out = new FileOutputStream(note)) {
			out.write(new byte[500]);
		}
		// The folder lives on the real file system, so the finally block removes it even when an
		// assertion fails.
		try {
			Activity home = Phone.openHome();
			Phone.mediaStore();
			Phone.groupWithItself(12);
			Activity share = Phone.start(ShareActivity.class, new Intent(home, ShareActivity.class).putExtra("ChooseRole", "yes"));
			view(share, "zas_share_tab_file").performClick();
			Phone.idle();
			ListView files = view(share, "zas_main_listview_file");
			// The row is looked up by name in the adapter, because its position among the /mnt
			// entries is not fixed.
			int at = position(files, folder.getName());
			View row = Phone.shownRow(files, at);
			// Folders right under /mnt have no send button.
			assertEquals(View.GONE, view(row, "zas_send_folder_img").getVisibility());

			files.performItemClick(row, at, 0);
			Phone.idle();
			assertEquals(View.VISIBLE, view(share, "zas_file_backward").getVisibility());
			assertEquals(folder.getPath(), text(share, "zas_file_path"));
			assertEquals("[sub]", Phone.visibleTexts(files.getChildAt(0)).toString());
			assertEquals("note.txt", text(files.getChildAt(1), "zas_file_name"));
			assertEquals("500.0B", text(files.getChildAt(1), "zas_file_size"));

			// Tapping the file row sends it. The subfolder is sent afterwards from its button,
			// which gives the order note, then sub.
			files.performItemClick(files.getChildAt(1), 1, 0);
			Phone.idle();
			View send = view(files.getChildAt(0), "zas_send_folder_img");
			assertEquals(View.VISIBLE, send.getVisibility());
			send.performClick();
			Phone.idle();
			assertEquals(Arrays.asList(note.getPath(), sub.getPath()), ASapplication.sendedPath);
			assertEquals(0.2f, files.getChildAt(1).getAlpha(), 0f);

			view(share, "zas_file_backward").performClick();
			Phone.idle();
			// Back at /mnt: the bar hides and the folder is listed again.
			assertEquals(View.GONE, view(share, "zas_file_backward").getVisibility());
			// The result is unused: position throws if the folder is missing, so the call itself
			// is the check.
			position(files, folder.getName());

			view(share, "zas_share_tab_share").performClick();
			ListView history = view(share, "zas_share_send_receive_content_list");
			waitFor("four history rows", () -> history.getAdapter().getCount() == 4);
			List<String> rows = Phone.rows(history);
			Collections.sort(rows);
			assertEquals("[in note.txt, in sub, out note.txt, out sub]", rows.toString());
		} finally {
			try (Stream<Path> paths = Files.walk(folder.toPath())) {
				// Reverse path order puts each file and subfolder before its parent, so each
				// directory is already empty when it is deleted.
				paths.sorted(Collections.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	/** The row of the file list that names the given entry. */
	private static int position(ListView files, String name) {
		// Scans the adapter items rather than the laid-out children, comparing the name of each
		// ASfolderInfo. An absent name fails the test with an AssertionError.
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (name.equals(((ASfolderProvider.ASfolderInfo) files.getAdapter().getItem(i)).name)) {
				return i;
			}
		}
		throw new AssertionError(name + " is not listed");
	}
}
