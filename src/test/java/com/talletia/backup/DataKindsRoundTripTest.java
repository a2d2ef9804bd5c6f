/*
 * Checks each backup kind end to end against provider stubs. A test seeds rows with
 * PhoneChange.insert and snapshots them with rows as sorted "col=value" strings. It then backs the
 * kind up on a worker thread, copies the sender folder to the receiver folder, swaps in empty
 * providers, restores, and compares the snapshot with the new phone's rows. The providers sit in a
 * static field of PhoneChange, so newPhone is what separates the two phones and the tests. The
 * helpers must run in the order backupAndTransfer, newPhone, restoreInto, because newPhone drops
 * every old row and the restore reads only the copied folder.
 */
package com.talletia.backup;

import static com.talletia.backup.PhoneChange.insert;
import static com.talletia.backup.PhoneChange.newPhone;
import static com.talletia.backup.PhoneChange.resolver;
import static com.talletia.backup.PhoneChange.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.talletia.backup.composer.DataType;

import java.io.File;
import java.io.OutputStream;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each data kind of the phone change, end to end: rows on the old phone, its backup thread writes
 * the kind's file, the folder reaches a new phone with empty providers, and its restore thread puts
 * the same rows back, with the counts reported through the ProgressReporter on both sides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStaticWallpaper.class)
public class DataKindsRoundTripTest {

	/**
	 * Made anew for every test; its constructor creates the sender folder, and backup, transfer
	 * and restore all work on that folder and its receiver copy.
	 */
	private PhoneChange change;

	@Before
	public void setUp() throws Exception {
		change = new PhoneChange();
		// Shuts down any provider the previous test left in the static field, so each test starts
		// with empty tables.
		newPhone();
	}

	@Test
	public void sms() throws Exception {
		// Three messages: two received from one address that differ only in their read flag, and a
		// sent one that is locked; the mixed-script body checks that text keeps its characters
		// through the vmsg file.
		insert("content://sms/", "address", "+8613800000001", "body", "Hello 你好", "date", 1500000000000L, "type", 1,
				"read", 1, "locked", 0);
		insert("content://sms/", "address", "+8613800000001", "body", "Unread", "date", 1500000050000L, "type", 1,
				"read", 0, "locked", 0);
		insert("content://sms/", "address", "10086", "body", "sent one", "date", 1500000100000L, "type", 2,
				"read", 1, "locked", 1);
		// No _id column is compared, so rows still match if the new phone numbers them
		// differently; read is left out here and checked only through the inbox snapshot.
		String[] columns = { "address", "body", "date", "type", "locked" };
		TreeSet<String> messages = rows("content://sms/", null, columns);
		TreeSet<String> inboxRead = rows("content://sms/inbox", null, "body", "read");

		roundTrip(DataType.SMS, "Sms/sms.vmsg", 3);

		// Both sides are TreeSets of row strings, so row order does not matter, but identical rows
		// would collapse into one; the item counts asserted in the helpers cover how many rows
		// there are.
		assertEquals(messages, rows("content://sms/", null, columns));
		assertEquals(inboxRead, rows("content://sms/inbox", null, "body", "read"));
	}

	@Test
	public void mms() throws Exception {
		// A received message (box 1) with three parts: a presentation part at seq -1, a text part
		// with a charset, and an image part whose data is written separately.
		long received = mms(1, 132, "Photo 照片", "T1001", 1, "+8613800000002", "137");
		insert("content://mms/" + received + "/part", "seq", -1, "ct", "application/smil", "cid", "<smil>",
				"text", "<smil><body><par><img src=\"photo.png\"/></par></body></smil>");
		insert("content://mms/" + received + "/part", "seq", 0, "ct", "text/plain", "chset", 106, "cl", "text.txt",
				"text", "Look 看");
		Uri photo = insert("content://mms/" + received + "/part", "seq", 0, "ct", "image/png", "name", "photo.png",
				"cd", "inline", "fn", "photo.png", "cid", "<photo>", "cl", "photo.png");
		OutputStream out = resolver().openOutputStream(Uri.parse("content://mms/part/" + ContentUris.parseId(photo)));
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 });
		out.close();
		// A sent message (box 2) with no subject, so its sub_cs is null too, and with a second
		// recipient address.
		long sent = mms(2, 128, null, "T1002", 0, "+8613800000003", "151");
		insert("content://mms/" + sent + "/addr", "address", "+8613800000004", "type", 151);
		insert("content://mms/" + sent + "/part", "seq", 0, "ct", "text/plain", "chset", 106, "text", "To you both");
		TreeSet<String> messages = mmsRows();
		TreeSet<String> inboxRead = rows("content://mms/inbox", null, "tr_id", "read");

		// Two items: one per message, whatever the number of parts and addresses.
		roundTrip(DataType.MMS, "Mms/mms.vmsg", 2);

		assertEquals(messages, mmsRows());
		assertEquals(inboxRead, rows("content://mms/inbox", null, "tr_id", "read"));
	}

	@Test
	public void calendar() throws Exception {
		// Inserted first into the empty table so it gets id 1, the calendar_id both events name.
		insert("content://com.android.calendar/calendars", "account_name", "Phone", "account_type", "LOCAL");
		// Events carry the JVM's default zone, which is the same on both phones in this test, so
		// the comparison does not depend on a fixed zone.
		String zone = TimeZone.getDefault().getID();
		insert("content://com.android.calendar/events", "calendar_id", 1, "title", "Dentist 牙医", "eventLocation",
				"Main St. 1", "description", "Bring the card", "dtstart", 1500001200000L, "dtend", 1500004800000L,
				"eventTimezone", zone, "allDay", 0, "hasAlarm", 0);
		// An all-day event of exactly one day: 1500163200000 - 1500076800000 = 86400000 ms, which
		// is 24 hours.
		insert("content://com.android.calendar/events", "calendar_id", 1, "title", "Holiday", "dtstart",
				1500076800000L, "dtend", 1500163200000L, "eventTimezone", zone, "allDay", 1, "hasAlarm", 0);
		// duration and rrule are compared although neither event sets them, so they must stay
		// empty after restore.
		String[] columns = { "title", "eventLocation", "description", "dtstart", "dtend", "duration", "eventTimezone",
				"allDay", "rrule", "hasAlarm" };
		TreeSet<String> events = rows("content://com.android.calendar/events", null, columns);

		newPhoneWithCalendar(DataType.CALENDAR, "Calendar/calendar.vcs", 2);

		assertEquals(events, rows("content://com.android.calendar/events", null, columns));
		// Both restored events give the same string here, so the set has one entry; it shows that
		// both went into calendar 1, which newPhoneWithCalendar inserts.
		assertEquals(rows("content://com.android.calendar/events", null, "calendar_id").toString(), "[calendar_id=1]");
	}

	@Test
	public void callHistory() throws Exception {
		// An incoming call of 65 s with a cached name and country, a missed call (type 3) with
		// zero duration that is still new, and an outgoing call with a custom number label.
		insert("content://call_log/calls", "number", "+8613800000005", "date", 1500000000000L, "duration", 65, "type",
				1, "new", 0, "name", "Li Lei", "numbertype", 2, "countryiso", "CN", "is_read", 1);
		insert("content://call_log/calls", "number", "10010", "date", 1500000300000L, "duration", 0, "type", 3,
				"new", 1, "is_read", 0);
		insert("content://call_log/calls", "number", "+8613800000006", "date", 1500000600000L, "duration", 12,
				"type", 2, "new", 0, "name", "韩梅梅", "numbertype", 1, "numberlabel", "home");
		// presentation is never inserted, so whatever the provider gives it on the old phone must
		// come back the same.
		String[] columns = { "number", "date", "duration", "type", "new", "name", "numbertype", "numberlabel",
				"countryiso", "is_read", "presentation" };
		TreeSet<String> calls = rows("content://call_log/calls", null, columns);

		roundTrip(DataType.CALLHISTORY, "CallHistory/CallHistory.db", 3);

		assertEquals(calls, rows("content://call_log/calls", null, columns));
	}

	@Test
	public void alarm() throws Exception {
		// One enabled alarm with every column set, and a disabled one that leaves alert, snooze,
		// duration and crescendo unset, so unset columns must also survive.
		insert("content://talletia.com.cn.alarmclock/alarm", "hour", 7, "minutes", 30, "daysofweek", 31,
				"alarmtime", 1500010200000L, "enabled", 1, "vibrate", 1, "message", "起床", "alert", "content://alarm/1",
				"snooze", 5, "duration", 10, "crescendo", 0);
		insert("content://talletia.com.cn.alarmclock/alarm", "hour", 22, "minutes", 0, "daysofweek", 0,
				"alarmtime", 0, "enabled", 0, "vibrate", 0, "message", "Sleep");
		String[] columns = { "hour", "minutes", "daysofweek", "alarmtime", "enabled", "vibrate", "message", "alert",
				"snooze", "duration", "crescendo" };
		TreeSet<String> alarms = rows("content://talletia.com.cn.alarmclock/alarm", null, columns);

		roundTrip(DataType.ALARM, "Alarm/alarm.db", 2);

		assertEquals(alarms, rows("content://talletia.com.cn.alarmclock/alarm", null, columns));
	}

	@Test
	public void notes() throws Exception {
		// A body with a line break and mixed script, and a second note whose body is the empty
		// string, which must come back as empty text.
		insert("content://talletia.com.cn.provider.NotePad/notes", "title", "Shopping", "note", "Milk\nBread 面包",
				"created", 1500000000000L, "modified", 1500000500000L);
		insert("content://talletia.com.cn.provider.NotePad/notes", "title", "Ideas", "note", "", "created",
				1500001000000L, "modified", 1500001000000L);
		String[] columns = { "title", "note", "created", "modified" };
		TreeSet<String> notes = rows("content://talletia.com.cn.provider.NotePad/notes", null, columns);

		roundTrip(DataType.NOTES, "Note/note.db", 2);

		assertEquals(notes, rows("content://talletia.com.cn.provider.NotePad/notes", null, columns));
	}

	@Test
	public void browserBookmarks() throws Exception {
		// The favicon is a blob; rows prints blobs through Arrays.toString, so its bytes are
		// compared one by one.
		insert("content://browser/bookmarks", "title", "Example", "url", "http://example.com/", "bookmark", 1,
				"visits", 3, "date", 1500000000000L, "created", 1499000000000L, "favicon", new byte[] { 1, 2, 3 });
		insert("content://browser/bookmarks", "title", "新闻", "url", "http://news.example.com/", "bookmark", 1,
				"visits", 0, "created", 1499000100000L);
		// a history entry, which is no bookmark
		insert("content://browser/bookmarks", "title", "Visited", "url", "http://visited.example.com/", "bookmark",
				0, "visits", 9);
		String[] columns = { "title", "url", "bookmark", "visits", "date", "created", "favicon", "user_entered" };
		// The old phone's snapshot keeps only rows with bookmark = 1, while the new phone's is
		// taken unfiltered. The history entry must therefore stay out of the backup, which gives
		// the count of 2.
		TreeSet<String> bookmarks = rows("content://browser/bookmarks", "bookmark = 1", columns);

		roundTrip(DataType.BROWSER, "Browser/bookmark.db", 2);

		assertEquals(bookmarks, rows("content://browser/bookmarks", null, columns));
	}

	@Test
	public void zteBrowserBookmarks() throws Exception {
		// the browser's own root folder, on every phone
		insert("content://com.ume.browser.bookmark/bookmarks", "title", "Bookmarks", "folder", 1, "parent", 0);
		// A folder under the root, which is row 1 of the empty table; its id, parsed from the
		// returned uri, becomes the parent of the Wiki bookmark.
		Uri work = insert("content://com.ume.browser.bookmark/bookmarks", "title", "Work", "folder", 1, "parent", 1,
				"position", 0, "created", 1499000000000L);
		insert("content://com.ume.browser.bookmark/bookmarks", "title", "Wiki", "url", "http://wiki.example.com/",
				"url_hostname", "wiki.example.com", "folder", 0, "parent", ContentUris.parseId(work), "position", 0,
				"created", 1499000100000L, "modified", 1499000200000L);
		insert("content://com.ume.browser.bookmark/bookmarks", "title", "搜索", "url", "http://search.example.com/",
				"folder", 0, "parent", 1, "position", 1, "created", 1499000300000L);
		// The snapshot names each parent by title rather than by id, so the tree compares equal
		// when ids change.
		TreeSet<String> bookmarks = umeBookmarks();

		// No roundTrip here, because the new phone needs its own root folder before the restore.
		// Three items are counted (Work, Wiki and 搜索), so the root itself is not backed up.
		backupAndTransfer(DataType.ZTEBROWSER, "ZTEBrowser/bookmark.db", 3);
		newPhone();
		insert("content://com.ume.browser.bookmark/bookmarks", "title", "Bookmarks", "folder", 1, "parent", 0);
		restoreInto(DataType.ZTEBROWSER, 3);

		assertEquals(bookmarks, umeBookmarks());
	}

	@Test
	public void zteBookmarkGoesUnderTheLiveFolderNotADeletedOneOfTheSameTitle() throws Exception {
		// The new phone below already holds a folder called Work marked deleted; the restored Wiki
		// must end up under a Work folder with deleted = 0.
		insert("content://com.ume.browser.bookmark/bookmarks", "title", "Bookmarks", "folder", 1, "parent", 0);
		Uri work = insert("content://com.ume.browser.bookmark/bookmarks", "title", "Work", "folder", 1, "parent", 1);
		insert("content://com.ume.browser.bookmark/bookmarks", "title", "Wiki", "url", "http://wiki.example.com/",
				"folder", 0, "parent", ContentUris.parseId(work));
		backupAndTransfer(DataType.ZTEBROWSER, "ZTEBrowser/bookmark.db", 2);
		newPhone();
		insert("content://com.ume.browser.bookmark/bookmarks", "title", "Bookmarks", "folder", 1, "parent", 0);
		insert("content://com.ume.browser.bookmark/bookmarks", "title", "Work", "folder", 1, "parent", 1, "deleted", 1);
		restoreInto(DataType.ZTEBROWSER, 2);

		// Wiki's parent id leads to the folder it was put under, and that row has to be the live
		// one.
		Cursor wiki = resolver().query(Uri.parse("content://com.ume.browser.bookmark/bookmarks"),
				new String[] { "parent" }, "title = 'Wiki'", null, null);
		assertTrue(wiki.moveToFirst());
		assertEquals("[title=Work|deleted=0]", rows("content://com.ume.browser.bookmark/bookmarks/" + wiki.getLong(0),
				null, "title", "deleted").toString());
		wiki.close();
	}

	@Test
	public void settings() throws Exception {
		// Four system keys; the backup is driven by hand because its count of 2 differs from the
		// number of rows.
		insert("content://settings/system", "name", "screen_brightness", "value", "102");
		insert("content://settings/system", "name", "screen_off_timeout", "value", "60000");
		insert("content://settings/system", "name", "speed_number2", "value", "13800000007");
		insert("content://settings/system", "name", "volume_ring", "value", "5");
		PhoneChange.Run backup = change.backup(DataType.SETTINGS);
		assertEquals(8193, backup.endResult(DataType.SETTINGS));
		// one count for the speed-dial keys and one for the display keys
		assertEquals(2, backup.totalCount());
		assertEquals(2, backup.lastProgress(DataType.SETTINGS));
		assertTrue(new File(change.senderRoot, "Setting/settings.db").isFile());
		change.transfer();

		newPhone();
		// The new phone already has brightness 255 and volume_ring 7. After the restore,
		// brightness holds the backed-up 102 and the timeout and speed-dial rows are added.
		// volume_ring keeps 7, so that key is not carried over.
		insert("content://settings/system", "name", "screen_brightness", "value", "255");
		insert("content://settings/system", "name", "volume_ring", "value", "7");
		PhoneChange.Run restore = change.restore(DataType.SETTINGS);

		assertEquals(8193, restore.endResult(DataType.SETTINGS));
		assertEquals(2, restore.lastProgress(DataType.SETTINGS));
		assertEquals("[name=screen_brightness|value=102, name=screen_off_timeout|value=60000,"
				+ " name=speed_number2|value=13800000007, name=volume_ring|value=7]",
				rows("content://settings/system", null, "name", "value").toString());
	}

	@Test
	public void wallpaper() throws Exception {
		WallpaperManager wallpapers = WallpaperManager.getInstance(change.context);
		// A 6x4 picture, blue with one yellow pixel at (2, 1), so the size and that pixel show
		// that the restored bitmap is this one with its layout kept.
		Bitmap picture = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		picture.setPixel(2, 1, Color.YELLOW);
		wallpapers.setBitmap(picture);
		// The wallpaper goes with the FAVORITES kind as Desktop/wallpaper.png and counts as one
		// item.
		backupAndTransfer(DataType.FAVORITES, "Desktop/wallpaper.png", 1);

		// Clears the wallpaper the shadow keeps, to start the new phone; a different 2x2 green one
		// is then set, so the restore must replace an existing wallpaper.
		ShadowStaticWallpaper.reset();
		Bitmap other = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		other.eraseColor(Color.GREEN);
		wallpapers.setBitmap(other);
		restoreInto(DataType.FAVORITES, 1);

		// The shadow's getDrawable wraps its kept copy in a BitmapDrawable, so the cast holds once
		// a wallpaper is set.
		Bitmap restored = ((BitmapDrawable) wallpapers.getDrawable()).getBitmap();
		assertEquals(6, restored.getWidth());
		assertEquals(4, restored.getHeight());
		assertEquals(Color.BLUE, restored.getPixel(0, 0));
		assertEquals(Color.YELLOW, restored.getPixel(2, 1));
	}

	/** Backs a kind up, moves it to a new phone with empty providers and restores it there. */
	private void roundTrip(DataType type, String file, int items) throws Exception {
		backupAndTransfer(type, file, items);
		newPhone();
		restoreInto(type, items);
	}

	/** The calendar is restored into the new phone's own local calendar. */
	private void newPhoneWithCalendar(DataType type, String file, int items) throws Exception {
		backupAndTransfer(type, file, items);
		newPhone();
		// Inserted after newPhone and before the restore, as the first row of the empty table, so
		// the restored events can point to calendar 1.
		insert("content://com.android.calendar/calendars", "account_name", "Phone", "account_type", "LOCAL");
		restoreInto(type, items);
	}

	/**
	 * Asserts the old phone's run: an end message of 8193 for the kind, a total and a last
	 * progress count both equal to items, a final completion message, and the kind's file under
	 * the sender folder. 8193 is the result on which the backup thread records the task in the
	 * version file that the restore reads.
	 */
	private void backupAndTransfer(DataType type, String file, int items) throws Exception {
		PhoneChange.Run backup = change.backup(type);
		assertEquals(8193, backup.endResult(type));
		assertEquals(items, backup.totalCount());
		assertEquals(items, backup.lastProgress(type));
		assertTrue(backup.completed());
		assertTrue(file, new File(change.senderRoot, file).isFile());
		change.transfer();
	}

	/**
	 * Restores from the copied folder and asserts the same end result, counts and completion as
	 * the backup did.
	 */
	private void restoreInto(DataType type, int items) throws Exception {
		PhoneChange.Run restore = change.restore(type);
		assertEquals(8193, restore.endResult(type));
		// the count comes from the old phone's backup.xml
		assertEquals(items, restore.totalCount());
		assertEquals(items, restore.lastProgress(type));
		assertTrue(restore.completed());
	}

	/**
	 * Inserts one MMS row and one address for it and returns the new row's id; the date differs by
	 * box, and sub_cs is 106 only when there is a subject.
	 */
	private static long mms(int box, int type, String subject, String transaction, int read, String address,
			String addressType) {
		Uri uri = insert("content://mms/", "msg_box", box, "m_type", type, "date", 1500000200L + box, "read", read,
				"sub", subject, "sub_cs", subject == null ? null : 106, "ct_t", "application/vnd.wap.multipart.related",
				"m_cls", "personal", "v", 18, "m_size", 2048, "pri", 129, "tr_id", transaction, "rr", 129, "d_rpt", 129,
				"locked", 0, "seen", 1);
		long id = ContentUris.parseId(uri);
		insert("content://mms/" + id + "/addr", "address", address, "type", addressType, "charset", 106);
		return id;
	}

	/** Each MMS with its addresses and parts. */
	private static TreeSet<String> mmsRows() {
		// Each entry joins the message's own row with its address and part rows, each printed as a
		// sorted set; _id stays out of the strings, so messages compare equal across phones.
		TreeSet<String> messages = new TreeSet<String>();
		Cursor cursor = resolver().query(Uri.parse("content://mms/"), new String[] { "_id" }, null, null, null);
		try {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				messages.add("" + rows("content://mms/" + id, null, "msg_box", "date", "sub", "sub_cs", "ct_t", "m_cls",
						"m_type", "v", "m_size", "pri", "tr_id", "rr", "d_rpt", "locked", "exp")
						+ rows("content://mms/" + id + "/addr", null, "address", "type")
						+ rows("content://mms/" + id + "/part", null, "seq", "ct", "name", "chset", "cd", "fn", "cid",
								"cl", "text"));
			}
		} finally {
			cursor.close();
		}
		return messages;
	}

	/** The bookmarks below the root folder, each with the title of its parent. */
	private static TreeSet<String> umeBookmarks() {
		// Skips the root by its title and prints each bookmark's parent by title, so a child of
		// the root reads "in [title=Bookmarks]".
		TreeSet<String> bookmarks = new TreeSet<String>();
		Cursor cursor = resolver().query(Uri.parse("content://com.ume.browser.bookmark/bookmarks"),
				new String[] { "_id", "parent" }, "title != 'Bookmarks'", null, null);
		try {
			while (cursor.moveToNext()) {
				bookmarks.add("" + rows("content://com.ume.browser.bookmark/bookmarks/" + cursor.getString(0), null,
						"title", "url", "url_hostname", "folder", "position", "created", "modified")
						+ " in " + rows("content://com.ume.browser.bookmark/bookmarks/" + cursor.getString(1), null,
								"title"));
			}
		} finally {
			cursor.close();
		}
		return bookmarks;
	}
}
