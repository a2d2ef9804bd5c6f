/*
 * Runs each job of the sharing engine end to end with one phone that is both sender and receiver.
 * A fresh EngineRun is made before each test and stopped after it. run.join() brings the phone's
 * own node into the group. The tests then call the agent and wait for engine notes by number
 * (run.await, run.find), for files under the received folders, and for history rows
 * (EngineRun.awaitStatus, query). History buttons are pressed through HistoryAdapter's own
 * listener classes, and screens are started as activities and tapped like a user would.
 */
package com.talletia.share.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.providers.media.MediaProvider;
import com.talletia.share.activity.SettingUserInfoActivity;
import com.talletia.share.activity.UpdateTipAfterConnectedActivity;
import com.talletia.share.adapter.HistoryAdapter;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.provide.AShistoryRecordProvider;
import com.talletia.share.util.AShistoryRecord;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each job of the sharing engine, run by one phone talking to itself as HomeActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

	/**
	 * The sending side's files live in this temporary folder, apart from the storage where
	 * received files land.
	 */
	@Rule
	public TemporaryFolder phone = new TemporaryFolder();

	private EngineRun run;

	/**
	 * Each test gets its own engine, so notes, nodes and history rows from one test can't satisfy
	 * another's waits.
	 */
	@Before
	public void startHome() throws Exception {
		run = new EngineRun();
	}

	/**
	 * Stops the engine after every test, including failed ones, so later tests can start theirs.
	 */
	@After
	public void closeHome() {
		run.stop();
	}

	@Test
	public void speakFindsItselfAndTheHandshakeAddsTheNode() {
		// The node found is this phone itself, so its address is the loopback address and its
		// fields match this device.
		ASlinkNodeInfo node = run.join();

		assertEquals("127.0.0.1", node.getIP());
		assertEquals("Robin", node.getNickName());
		assertEquals(2, node.getIconIndex());
		assertEquals(Build.MODEL, node.getModel());
		assertEquals("1.0", node.getAppVersion());
		assertEquals(1, node.getAppVersionCode());
		assertEquals(1, run.agent.getNodeList().size());
	}

	@Test
	public void talkArrivesAsAnInTalkRow() {
		ASlinkNodeInfo node = run.join();

		run.agent.talk("see you at six", node);

		// Waits for note 1025 before querying, so the talk row has been written.
		run.await(1025);
		List<AShistoryRecord> talk = EngineRun.query("fileType = ?", "talk");
		assertEquals(1, talk.size());
		assertEquals("in", talk.get(0).getDirection());
		assertEquals("see you at six", talk.get(0).getFilename());
		assertEquals("Robin", talk.get(0).getNickName());
	}

	@Test
	public void aFileLandsInItsKindFolder() throws Exception {
		run.join();
		File notes = EngineRun.file(phone.getRoot(), "notes.txt", "milk, eggs");

		run.agent.sendfile(notes.getPath(), null);

		// A .txt file goes to the "other" folder; the path is checked once the media scan reports
		// the file.
		File got = run.received("other", "notes.txt");
		EngineRun.awaitScanned(got);
		List<AShistoryRecord> rows = EngineRun.awaitStatus(3);
		assertEquals("milk, eggs", EngineRun.read(got));
		// Two rows, because the same phone records both the outgoing and the incoming side of the
		// transfer.
		assertEquals(2, rows.size());
		for (AShistoryRecord row : rows) {
			// 10 is the length of "milk, eggs", so each row shows the whole file transferred.
			assertEquals(10, row.getCurrentBytes());
			assertEquals(got.getPath(), row.getFilePath());
		}
		// Note 1024 must have been posted for this transfer as well.
		assertNotNull(run.find(1024));
	}

	@Test
	public void aFolderLandsWithItsTree() throws Exception {
		run.join();
		File trip = new File(phone.getRoot(), "trip");
		EngineRun.file(trip, "plan.txt", "day one");
		EngineRun.file(new File(trip, "maps"), "route.txt", "north");

		run.agent.sendfile(trip.getPath(), null);

		// A folder keeps its subfolder layout under the received "folder" directory, one level
		// deep here.
		EngineRun.awaitContent(run.received("folder", "trip/plan.txt"), "day one");
		EngineRun.awaitContent(run.received("folder", "trip/maps/route.txt"), "north");
		assertEquals("folder", EngineRun.awaitStatus(3).get(0).getFileType());
	}

	@Test
	public void anEmptyFolderLandsEmpty() throws Exception {
		run.join();
		File empty = phone.newFolder("empty");

		run.agent.sendfile(empty.getPath(), null);

		final File got = run.received("folder", "empty");
		EngineRun.await(() -> got.isDirectory(), got.getPath());
		// An empty folder is recorded as "onlyFolder" rather than "folder", and it arrives with no
		// entries.
		assertEquals("onlyFolder", EngineRun.awaitStatus(3).get(0).getFileType());
		assertEquals(0, got.list().length);
	}

	@Test
	public void aPictureGroupSendsItsPictures() throws Exception {
		run.join();
		// The third and fourth arguments below name the group and ask for the picture-group job
		// instead of a plain folder send.
		File camera = pictureGroup();

		run.agent.sendfile(camera.getPath(), "Camera", "sendPictureGroup");

		assertPictureGroupReceived();
	}

	@Test
	public void receiveFromTheHistoryAcceptsByHand() throws Exception {
		// With automatic receiving off, an incoming transfer waits in the history until the user
		// answers it.
		ASsharedPre.setRecieveMode(false);
		run.join();
		File camera = pictureGroup();

		run.agent.sendfile(camera.getPath(), "Camera", "sendPictureGroup");
		run.await(1024);
		AShistoryRecord in = historyRow("in");
		// Status 0 and no folder yet show that nothing was received before the tap.
		assertEquals(0, in.getStatus());
		assertFalse(run.received("folder", "Camera").exists());

		// Pressing the history item's receive button makes the transfer arrive just as it would
		// with automatic receiving.
		click("ReceiveClickListener", in);

		assertPictureGroupReceived();
	}

	@Test
	public void cancelRefusesAndResendSendsAgain() throws Exception {
		ASsharedPre.setRecieveMode(false);
		run.join();
		File notes = EngineRun.file(phone.getRoot(), "notes.txt", "milk, eggs");
		run.agent.sendfile(notes.getPath(), null);
		run.await(1024);

		// The listener hides the row that holds its button, so the returned row shows whether the
		// buttons went away.
		View buttons = click("CancelClickListener", historyRow("in"));

		assertEquals(View.GONE, buttons.getVisibility());
		EngineRun.awaitStatus(1);
		assertFalse(run.received("other", "notes.txt").exists());

		// Automatic receiving is turned back on so that the resent file is accepted without
		// another tap.
		ASsharedPre.setRecieveMode(true);
		AShistoryRecord refused = historyRow("out");
		// Resend acts on the sender's refused "out" row.
		click("ResendClickListener", refused);

		EngineRun.awaitScanned(run.received("other", "notes.txt"));
		EngineRun.awaitStatus(3);
		assertEquals("milk, eggs", EngineRun.read(run.received("other", "notes.txt")));
		// No file row keeps the refused row's id, so the resend made a new record rather than
		// reusing the old one.
		for (AShistoryRecord row : EngineRun.fileRows()) {
			assertFalse(row.getId() == refused.getId());
		}
	}

	@Test
	public void aKickedMemberLeaves() {
		run.join();

		run.agent.sendKickPersonInfo("127.0.0.1");

		// Note 516 carries the agent and note 514 carries the dropped node; both must be posted
		// for the kick.
		assertTrue(run.await(516).obj == run.agent);
		assertEquals("127.0.0.1", ((ASlinkNodeInfo) run.await(514).obj).getIP());
		assertTrue(run.agent.getNodeList().isEmpty());
	}

	@Test
	public void leavingDropsTheNode() {
		run.join();

		run.agent.sendLeaveMessage();

		assertEquals("127.0.0.1", ((ASlinkNodeInfo) run.await(514).obj).getIP());
		assertTrue(run.agent.getNodeList().isEmpty());
	}

	@Test
	public void savingTheProfileUpdatesThePeers() {
		run.join();
		// The profile screen is started directly, as the engine that is already joined will be
		// told about the change.
		Activity profile = EngineRun.start(SettingUserInfoActivity.class,
				new Intent(EngineRun.app(), SettingUserInfoActivity.class));

		((EditText) profile.findViewById(ASresourceUtil.getId(profile, "zas_setting_user_info_edit_name")))
				.setText("Robin Hood");
		profile.findViewById(ASresourceUtil.getId(profile, "zas_setting_user_info_avatar6")).performClick();
		profile.findViewById(ASresourceUtil.getId(profile, "zas_setting_user_info_btn_save")).performClick();

		// Note 511 carries this phone's node with the saved profile; the sixth avatar gives icon
		// index 5.
		ASlinkNodeInfo node = (ASlinkNodeInfo) run.await(511).obj;
		assertEquals("Robin Hood", node.getNickName());
		assertEquals(5, node.getIconIndex());
	}

	@Test
	public void anUpdateFromAPeerIsHandedToTheInstaller() throws Exception {
		File apk = EngineRun.file(phone.getRoot(), "base.apk", "PK the app itself");
		PackageManager pm = EngineRun.app().getPackageManager();
		// The installed package is pointed at the temporary apk and given a signature, so that
		// package is what gets sent.
		PackageInfo installed = shadowOf(pm).getInternalMutablePackageInfo("com.talletia.share.overseas");
		installed.applicationInfo.publicSourceDir = apk.getPath();
		installed.signatures = new Signature[] { new Signature("30820122") };
		File got = run.received("app", "base.apk");
		// Archive info with the same package name and signature is registered for the path where
		// the copy will land.
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.talletia.share.overseas";
		archive.signatures = new Signature[] { new Signature("30820122") };
		shadowOf(pm).setPackageArchiveInfo(got.getPath(), archive);
		run.join();
		Activity tip = EngineRun.start(UpdateTipAfterConnectedActivity.class,
				new Intent(EngineRun.app(), UpdateTipAfterConnectedActivity.class).putExtra("ip", "127.0.0.1"));

		button(tip, ASresourceUtil.getStringId(tip, "zas_done")).performClick();

		// A one-element array lets the polling lambda keep the install intent it finds.
		final Intent[] install = new Intent[1];
		EngineRun.await(() -> {
			Intent next;
			// Each poll drains every started activity and keeps the ACTION_VIEW one, skipping any
			// others started in the meantime.
			while ((next = shadowOf(EngineRun.app()).getNextStartedActivity()) != null) {
				if (Intent.ACTION_VIEW.equals(next.getAction())) {
					install[0] = next;
				}
			}
			return install[0] != null;
		}, "the installer");
		// The installer gets the received file as a file uri with the package-archive MIME type,
		// started as a new task.
		assertEquals("file://" + got.getPath(), install[0].getDataString());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertTrue((install[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("PK the app itself", EngineRun.read(got));
		assertEquals("updateMyself", EngineRun.awaitStatus(3).get(0).getFunction());
	}

	@Test
	public void anInstallRequestForAFileThatIsNotThisAppStartsNoInstaller() throws Exception {
		File other = EngineRun.file(phone.getRoot(), "game.apk", "PK some other app");

		// Sends the broadcast the engine listens on for installing itself, with a file whose
		// package is not this app.
		EngineRun.app().sendBroadcast(
				new Intent("com.talletia.share.install.myself").putExtra("path", other.getPath()));

		// Running the main looper delivers the broadcast before the started activities are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(EngineRun.app()).getNextStartedActivity()) != null) {
			assertFalse(next.toString(), Intent.ACTION_VIEW.equals(next.getAction()));
		}
	}

	/** Camera/ holds two pictures the media store knows, and a note it does not. */
	private File pictureGroup() throws Exception {
		File camera = new File(phone.getRoot(), "Camera");
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		// Registers a media provider under the media store authority, so the inserts below have a
		// provider to reach.
		Robolectric.buildContentProvider(MediaProvider.class).create(info);
		int id = 0;
		for (String name : Arrays.asList("beach.jpg", "dune.jpg")) {
			File picture = EngineRun.file(camera, name, "picture " + name);
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, picture.getPath());
			row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			row.put(MediaStore.Images.Media.SIZE, picture.length());
			// Both pictures share one bucket id and bucket name, "Camera", and have distinct
			// DATE_TAKEN values 1 and 2.
			row.put(MediaStore.Images.Media.BUCKET_ID, 77);
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
			row.put(MediaStore.Images.Media.DATE_TAKEN, ++id);
			EngineRun.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
		// The note sits in the same folder but has no media row, so it must not be part of the
		// group that is sent.
		EngineRun.file(camera, "todo.txt", "not a picture");
		return camera;
	}

	/** Only the group's pictures arrive, and (as for a picture group only) each is handed to the media scanner. */
	private void assertPictureGroupReceived() throws Exception {
		File got = run.received("folder", "Camera");
		EngineRun.awaitScanned(new File(got, "beach.jpg"), new File(got, "dune.jpg"));
		EngineRun.awaitStatus(3);
		// Exactly the two pictures arrive, so the note in the source folder was left out.
		assertEquals(Arrays.asList("beach.jpg", "dune.jpg"), sorted(got.list()));
		assertEquals("picture beach.jpg", EngineRun.read(new File(got, "beach.jpg")));
		assertEquals("picture dune.jpg", EngineRun.read(new File(got, "dune.jpg")));
	}

	private static List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	/** The row of the newest transfer in the given direction, as the history list shows it. */
	private static AShistoryRecord historyRow(String direction) {
		AShistoryRecord found = null;
		// Later matches replace earlier ones, so the last row in the provider's list order is
		// returned.
		for (AShistoryRecord row : AShistoryRecordProvider.getHistoryRecordInfoListOfFileCurr()) {
			if (row.getDirection().equals(direction)) {
				found = row;
			}
		}
		// Fails the test when no row has that direction.
		assertNotNull(found);
		return found;
	}

	/**
	 * Taps a history item's button with the adapter's own listener for that record. The button sits in
	 * its row of buttons as in the item layout; returns that row.
	 */
	private static View click(String listener, AShistoryRecord record) throws Exception {
		// Loads the adapter's inner listener class by name and uses its (HistoryAdapter,
		// AShistoryRecord) constructor, whatever its access.
		Constructor<?> make = Class.forName(HistoryAdapter.class.getName() + "$" + listener)
				.getDeclaredConstructor(HistoryAdapter.class, AShistoryRecord.class);
		make.setAccessible(true);
		// The button gets a parent row, so a listener that changes the button's parent has a view
		// to work on.
		LinearLayout buttons = new LinearLayout(EngineRun.app());
		Button button = new Button(EngineRun.app());
		buttons.addView(button);
		// The adapter argument is null; only the record is given to the listener.
		button.setOnClickListener((OnClickListener) make.newInstance(null, record));
		button.performClick();
		return buttons;
	}

	private static View button(Activity screen, int text) {
		// Searches the whole window from the decor view for a button with the string's text.
		return find((ViewGroup) screen.getWindow().getDecorView(), screen.getString(text));
	}

	private static View find(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Depth-first search: the first button whose text equals the string is returned,
			// checking each child before its subtree; null if none matches.
			if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
				return child;
			}
			if (child instanceof ViewGroup) {
				View found = find((ViewGroup) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
