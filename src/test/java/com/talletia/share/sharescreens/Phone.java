package com.talletia.share.sharescreens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.providers.media.MediaProvider;
import com.talletia.share.HostDevice;
import com.talletia.share.activity.GuideActivity;
import com.talletia.share.activity.ShareActivity;
import com.talletia.share.control.ASserviceAgent;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * One phone under Robolectric, as the share, chat and history tests use it: a returning user opens
 * the app (launcher, then Home, which starts the engine), screens are started the way the app starts
 * them, and the engine's single agent forms a group with itself at 127.0.0.1, so whatever it sends or says
 * also arrives on the same phone.
 */
final class Phone {

	static final String NICK = "Robin";
	static final int AVATAR = 2;

	/** Root of the mounted storage volume. */
	static File storage;

	private Phone() {
	}

	/** Mounts the phone's storage volume (a fresh one for each test). */
	static File mountStorage() throws Exception {
		storage = HostDevice.mountStorage();
		return storage;
	}

	/** A user who has set up a profile opens the app from the launcher and lands on Home. */
	static Activity openHome() throws Exception {
		if (ASlocalInfo.getStoragePath() == null) {
			mountStorage();
		}
		ASsharedPre.update(true, NICK, AVATAR);
		ASsharedPre.setFirsGuide(false);
		ASsharedPre.setNeverRemind(true);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.talletia.share.overseas");
		Activity guide = start(GuideActivity.class, launch);
		return next(guide);
	}

	/**
	 * The group network comes up in the given member mode (11/12 pair, 21/22/23 group) and the
	 * phone's own agent is discovered at 127.0.0.1, as a speaking peer would be; returns once it is
	 * the group's one member.
	 */
	static void groupWithItself(int memberMode) {
		ASserviceAgent agent = ASapplication.getASserviceAgent();
		agent.setMemberMode(memberMode);
		agent.setWifiNetworkEstablished(true);
		agent.onMonitor("127.0.0.1", "");
		waitFor("the phone to join its own group", () -> agent.getNodeList().size() == 1);
	}

	/**
	 * In a pair with itself (sender side), the user taps a song on the share screen and opens the
	 * history tab; returns its list once both the sent row and the received offer are there.
	 */
	static ListView offerASongToItself(Activity home) throws Exception {
		mediaStore();
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", 3000, new ContentValues());
		groupWithItself(12);
		Activity share = start(ShareActivity.class, new Intent(home, ShareActivity.class).putExtra("ChooseRole", "yes"));
		view(share, "zas_share_tab_music").performClick();
		idle();
		ListView songs = view(share, "zas_main_listview_music");
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		view(share, "zas_share_tab_share").performClick();
		ListView history = view(share, "zas_share_send_receive_content_list");
		waitFor("the offer to arrive", () -> history.getAdapter().getCount() == 2);
		return history;
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen the given one started last. */
	static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return start(screen, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper (and its clock) until the condition holds, for at most 15 s. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	static <V extends View> V view(Activity screen, String id) {
		return screen.findViewById(ASresourceUtil.getId(screen, id));
	}

	static <V extends View> V view(View parent, String id) {
		return parent.findViewById(ASresourceUtil.getId(parent.getContext(), id));
	}

	static String text(Activity screen, String id) {
		return ((TextView) view(screen, id)).getText().toString();
	}

	static String text(View parent, String id) {
		return ((TextView) view(parent, id)).getText().toString();
	}

	/** The texts of every visible TextView under a view, in layout order. */
	static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** The text of the last toast shown (the app's toasts carry their text in a custom view). */
	static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : text(toast.getView(), "zas_newtoast_textview");
	}

	/**
	 * The rows a history list shows, each as its visible side and title, e.g. "out song.mp3" or
	 * "in hello" (file rows from HistoryAdapter, talk rows from ChatAdapter).
	 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(row(list, i));
		}
		return rows;
	}

	static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		for (String side : new String[] { "send", "receive" }) {
			View part = row.findViewById(ASresourceUtil.getId(list.getContext(), "zas_history_item_file_" + side));
			String title = "zas_history_item_file_" + side + "_file_title";
			if (part == null) {
				part = row.findViewById(ASresourceUtil.getId(list.getContext(), "zas_history_item_chat_" + side));
				title = "zas_history_chat_" + side + "_text";
			}
			if (part.getVisibility() == View.VISIBLE) {
				return (side.equals("send") ? "out " : "in ") + text(part, title);
			}
		}
		throw new AssertionError("row " + position + " shows neither side");
	}

	/** The row view a list shows for a position, laid out on screen (the list scrolls to it). */
	static View shownRow(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Registers the media store stand-in; files added later are listed through MediaStore. */
	static void mediaStore() {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/** Writes a file of the given size on the storage volume. */
	static File file(String path, int size) throws Exception {
		File file = new File(storage, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	/** Writes a media file and lists it in the media store table of the given content Uri. */
	static File media(Uri table, String path, int size, ContentValues extra) throws Exception {
		File file = file(path, size);
		ContentValues values = new ContentValues(extra);
		values.put("_data", file.getPath());
		values.put("_size", size);
		RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
		return file;
	}
}
