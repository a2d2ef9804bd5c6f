/*
 * Checks three share-screen rules. A tap while nobody has joined sends nothing and records
 * nothing. The app page lists only launchable apps that are user-installed or updated system apps.
 * The video page formats each video's duration and date. The install helper registers fake
 * packages with Robolectric's shadow package manager, which gives the app page something to
 * filter.
 */
package com.talletia.share.sharescreens;

import static com.talletia.share.sharescreens.Phone.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.talletia.share.activity.ShareActivity;
import com.talletia.share.provide.AShistoryRecordProvider;
import com.talletia.share.util.ASapplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the share screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

	@Test
	public void aTapWithNobodyInTheGroupSendsNothing() throws Exception {
		Phone.mountStorage();
		Phone.mediaStore();
		Phone.media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", 3000, new ContentValues());
		Activity share = Phone.start(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class));

		view(share, "zas_share_tab_music").performClick();
		Phone.idle();
		ListView songs = view(share, "zas_main_listview_music");
		// Tapping a song row sends it once a group exists; with no group the tap must end in a
		// toast instead.
		songs.performItemClick(songs.getChildAt(0), 0, 0);

		assertEquals("Nobody has joined yet, so there is no one to send to", Phone.lastToast());
		assertTrue(ASapplication.sendedPath.isEmpty());
		// Alpha stays 1. A sent row is dimmed to 0.2, so an undimmed row shows that nothing was
		// marked as sent.
		assertEquals(1f, songs.getChildAt(0).getAlpha(), 0f);
		assertTrue(AShistoryRecordProvider.getHistoryRecordInfoListOfFileCurr().isEmpty());
	}

	@Test
	public void theAppPageListsLaunchableAppsTheUserInstalledOrUpdated() throws Exception {
		Phone.mountStorage();
		Phone.mediaStore();
		// Four cases: Notes is a plain user app, Maps is an updated system app, Clock is a system
		// app that was never updated, and Sync has no launcher entry. Of these, only Notes and
		// Maps may appear.
		install("com.example.notes", "Notes", 0, true);
		install("com.example.maps", "Maps", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, true);
		install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, true);
		install("com.example.sync", "Sync", 0, false);
		Activity share = Phone.start(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class));

		GridView apps = view(share, "zas_main_gridview_app");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < apps.getChildCount(); i++) {
			names.add(Phone.text(apps.getChildAt(i), "zas_app_name"));
		}
		// Sorted by name, last first; this app is one of the user's apps too.
		assertEquals("[Share, Notes, Maps]", names.toString());
	}

	@Test
	public void theVideoPageShowsEachVideosNameDateAndLength() throws Exception {
		Phone.mountStorage();
		Phone.mediaStore();
		ContentValues clip = new ContentValues();
		// The duration is in milliseconds: 3725000 ms is 3725 s, which is 1 h 2 min 5 s and is
		// shown as 01:02:05.
		clip.put("duration", 3725000);
		clip.put("date_added", 1700000000);
		Phone.media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/trip.mp4", 8000, clip);
		Activity share = Phone.start(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class));

		view(share, "zas_share_tab_video").performClick();
		Phone.idle();
		ListView videos = view(share, "zas_main_listview_video");
		assertEquals(1, videos.getChildCount());
		assertEquals("trip.mp4", Phone.text(videos.getChildAt(0), "zas_video_name"));
		assertEquals("01:02:05", Phone.text(videos.getChildAt(0), "zas_video_size"));
		// date_added is in seconds. Only the prefix is checked, so the day digit may differ with
		// the time zone of the machine running the test.
		assertTrue(Phone.text(videos.getChildAt(0), "zas_video_date").startsWith("2023-11-1"));
	}

	/** Installs an app with code; with a launcher entry when asked. */
	private static void install(String name, String label, int flags, boolean launchable) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.nonLocalizedLabel = label;
		// FLAG_HAS_CODE is added to every app, whatever flags the caller passes.
		info.applicationInfo.flags = flags | ApplicationInfo.FLAG_HAS_CODE;
		File apk = Phone.file("apps/" + name + ".apk", 5000);
		// Both source paths point at the file that Phone.file returns for apps/<name>.apk.
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).installPackage(info);
		// A launcher query finds an activity with an ACTION_MAIN and CATEGORY_LAUNCHER filter.
		// Sync gets no such activity, so it must not be listed.
		if (launchable) {
			ComponentName main = new ComponentName(name, name + ".Main");
			shadowOf(pm).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(pm).addIntentFilterForActivity(main, filter);
		}
	}
}
