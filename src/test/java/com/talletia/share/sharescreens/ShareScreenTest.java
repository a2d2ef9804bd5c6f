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
import com.talletia.share.util.ASapplication;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
		ContentValues unknownArtist = new ContentValues();
		unknownArtist.put("artist", "<unknown>");
		File song = Phone.media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", 3000, unknownArtist);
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
		assertEquals("[song.mp3, Unknown artist, 2.93KB]", Phone.visibleTexts(songs.getChildAt(0)).toString());
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		Phone.idle();
		assertEquals(0.2f, songs.getChildAt(0).getAlpha(), 0f);

		view(share, "zas_share_tab_pic").performClick();
		Phone.idle();
		ListView folders = view(share, "zas_main_listview_pic");
		assertEquals("[Camera,   (2)]", Phone.visibleTexts(folders.getChildAt(0)).toString());
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		Phone.idle();
		GridView pictures = view(share, "zas_main_gridview_pic_type");
		assertEquals(2, pictures.getChildCount());
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		view(share, "zas_pic_backward").performClick();
		Phone.idle();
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
		waitFor("six history rows", () -> history.getAdapter().getCount() == 6);
		List<String> rows = Phone.rows(history);
		Collections.sort(rows);
		assertEquals("[in Camera, in a.jpg, in song.mp3, out Camera, out a.jpg, out song.mp3]", rows.toString());

		// Disconnect, confirm: the phone leaves the group and the screen closes.
		view(share, "zas_home_ic_disconnect").performClick();
		Intent exit = shadowOf(share).getNextStartedActivity();
		assertEquals(ShareExitActivity.class.getName(), exit.getComponent().getClassName());
		shadowOf(share).receiveResult(exit, 100, null);
		ASserviceAgent agent = ASapplication.getASserviceAgent();
		assertTrue(share.isFinishing());
		assertTrue(agent.getNodeList().isEmpty());
		assertFalse(agent.isWifiNetworkEstablished());
	}
}
