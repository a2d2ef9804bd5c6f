/*
 * Runs backup and restore of single data kinds on a Robolectric device through the PhoneChange
 * helper. Each test seeds content providers, backs up into change.senderRoot, checks the written
 * vMessage, vCalendar or XML text, then calls transfer, newPhone and restore and compares provider
 * rows. change keeps the sender and receiver folders across those steps, and newPhone runs before
 * the restore so the later checks see only restored rows. Rows are compared as the sorted strings
 * that rows() returns, and runs as their result codes.
 */
package com.talletia.backup;

import static com.talletia.backup.PhoneChange.insert;
import static com.talletia.backup.PhoneChange.newPhone;
import static com.talletia.backup.PhoneChange.resolver;
import static com.talletia.backup.PhoneChange.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.talletia.backup.composer.DataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the data kinds' backup files and restores rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataKindRulesTest {

	private PhoneChange change;

	/**
	 * Each test gets its own PhoneChange and starts from newPhone before seeding its own rows.
	 */
	@Before
	public void setUp() throws Exception {
		change = new PhoneChange();
		newPhone();
	}

	@Test
	public void smsBodyIsWrittenAsUtf8QuotedPrintable() throws Exception {
		// The body mixes three-byte Chinese characters, a four-byte emoji and a literal '=', which
		// quoted-printable must escape, so the round trip checks both the UTF-8 encoding and the
		// escaping.
		String body = "会议改到周五下午三点, reply OK = yes 😀";
		insert("content://sms/", "address", "+8613800000001", "body", body, "date", 1500000000000L, "type", 1,
				"read", 1);

		change.backup(DataType.SMS);
		byte[] file = Files.readAllBytes(new File(change.senderRoot, "Sms/sms.vmsg").toPath());
		// Java bytes are signed, so b >= 0 means every byte is below 0x80 and the whole file is
		// 7-bit ASCII.
		for (byte b : file) {
			assertTrue("only ASCII in the file", b >= 0);
		}
		List<String> subject = new ArrayList<String>();
		for (String line : new String(file, StandardCharsets.US_ASCII).split("\r\n")) {
			// Once the Subject line is found, later lines that begin with '=' are taken as its
			// soft-wrapped continuation; other lines are skipped.
			if (line.startsWith("Subject") || (!subject.isEmpty() && line.startsWith("="))) {
				subject.add(line);
			}
		}
		// "会" is e4 bc 9a; long text goes on over soft line breaks ("=" at the end of a line)
		assertTrue(subject.get(0).startsWith("Subject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=e4=bc=9a"));
		// More than two lines means the encoded subject was wrapped at least twice, and every
		// piece except the last must end with the soft-break '='.
		assertTrue(subject.size() > 2);
		for (int i = 0; i < subject.size() - 1; i++) {
			assertTrue(subject.get(i).endsWith("="));
		}
		// The restore reads from the receiver side, so the backup is transferred before newPhone
		// resets the providers.
		change.transfer();
		newPhone();
		change.restore(DataType.SMS);

		// A single row whose body equals the original, emoji included, proves that decoding
		// reverses the encoding.
		assertEquals("[body=" + body + "]", rows("content://sms/", null, "body").toString());
	}

	@Test
	public void mmsPartBytesTravelAsBase64() throws Exception {
		// 300 bytes counting 0 to 255 and then 0 to 43, so every byte value, including ones that
		// are invalid as UTF-8 text, has to survive the trip.
		byte[] picture = new byte[300];
		for (int i = 0; i < picture.length; i++) {
			picture[i] = (byte) i;
		}
		long id = ContentUris.parseId(insert("content://mms/", "msg_box", 1, "m_type", 132, "date", 1500000200L,
				"read", 1, "ct_t", "application/vnd.wap.multipart.related", "tr_id", "T1"));
		insert("content://mms/" + id + "/addr", "address", "+8613800000002", "type", 137);
		Uri part = insert("content://mms/" + id + "/part", "seq", 0, "ct", "image/jpeg", "name", "pic.jpg");
		OutputStream out = resolver().openOutputStream(Uri.parse("content://mms/part/" + ContentUris.parseId(part)));
		out.write(picture);
		out.close();

		change.backup(DataType.MMS);
		String file = new String(Files.readAllBytes(new File(change.senderRoot, "Mms/mms.vmsg").toPath()),
				StandardCharsets.UTF_8);
		// Only the start of the Base64 value is matched; 300 bytes encode to 400 characters.
		assertTrue(file.contains("X-MMS-PART-DATA:AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8g"));
		change.transfer();
		newPhone();
		change.restore(DataType.MMS);

		Cursor message = resolver().query(Uri.parse("content://mms/inbox"), new String[] { "_id" }, null, null, null);
		assertTrue(message.moveToFirst());
		Cursor parts = resolver().query(Uri.parse("content://mms/" + message.getLong(0) + "/part"),
				new String[] { "_id", "ct" }, null, null, null);
		assertTrue(parts.moveToFirst());
		assertEquals("image/jpeg", parts.getString(1));
		// Comparing every byte catches any text conversion in the copy of the part data.
		assertArrayEquals(picture, read(Uri.parse("content://mms/part/" + parts.getLong(0))));
		message.close();
		parts.close();
	}

	@Test
	public void repeatingEventKeepsItsRuleAndReminders() throws Exception {
		// Events point at a calendar by calendar_id, so a local calendar is inserted first and
		// takes id 1.
		insert("content://com.android.calendar/calendars", "account_name", "Phone", "account_type", "LOCAL");
		Uri event = insert("content://com.android.calendar/events", "calendar_id", 1, "title", "Yoga", "dtstart",
				1500001200000L, "duration", "P3600S", "eventTimezone", TimeZone.getDefault().getID(), "rrule",
				"FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE", "hasAlarm", 1);
		insert("content://com.android.calendar/reminders", "event_id", ContentUris.parseId(event), "minutes", 10,
				"method", 1);
		insert("content://com.android.calendar/reminders", "event_id", ContentUris.parseId(event), "minutes", 30,
				"method", 1);
		String[] columns = { "title", "dtstart", "dtend", "duration", "rrule", "hasAlarm" };
		// Event rows are read before the backup so the restored events can be compared column by
		// column, including dtend and duration as inserted.
		TreeSet<String> events = rows("content://com.android.calendar/events", null, columns);

		change.backup(DataType.CALENDAR);
		String file = new String(Files.readAllBytes(new File(change.senderRoot, "Calendar/calendar.vcs").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(file.contains("\r\nRRULE:FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE\r\n"));
		// Each reminder gets its own TRIGGER line, with minutes written as a negative duration
		// before the start: 10 gives -PT10M.
		assertTrue(file.contains("\r\nTRIGGER;RELATED=\"START\":-PT10M\r\n"));
		assertTrue(file.contains("\r\nTRIGGER;RELATED=\"START\":-PT30M\r\n"));
		change.transfer();
		newPhone();
		// The new phone needs a local calendar as well, just as the old one had, before events are
		// restored into it.
		insert("content://com.android.calendar/calendars", "account_name", "Phone", "account_type", "LOCAL");
		change.restore(DataType.CALENDAR);

		assertEquals(events, rows("content://com.android.calendar/events", null, columns));
		Cursor restored = resolver().query(Uri.parse("content://com.android.calendar/events"), new String[] { "_id" },
				null, null, null);
		assertTrue(restored.moveToFirst());
		// Both reminders must point at the restored event's new _id and keep their minutes and
		// method.
		assertEquals("[event_id=" + restored.getLong(0) + "|minutes=10|method=1, event_id=" + restored.getLong(0)
				+ "|minutes=30|method=1]", rows("content://com.android.calendar/reminders", null, "event_id", "minutes",
						"method").toString());
		restored.close();
	}

	@Test
	public void vCalendar10EventsWithABareMonthlyRuleOrAnEmptyRuleAreRestored() throws Exception {
		insert("content://com.android.calendar/calendars", "account_name", "Phone", "account_type", "LOCAL");
		File vcs = new File(change.receiverRoot, "Calendar/calendar.vcs");
		vcs.getParentFile().mkdirs();
		// A vCalendar 1.0 event template whose title and RRULE are filled in by String.format;
		// DTSTART is in UTC.
		String event = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n"
				+ "SUMMARY;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:%s\r\nDTSTART:20170714T120000Z\r\n"
				+ "DURATION:P3600S\r\nRRULE:%s\r\nTZ:+00:00\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		// No backup runs here: two events, one with the bare rule MP1 and one with an empty RRULE,
		// are written straight into receiverRoot.
		Files.write(vcs.toPath(), (String.format(event, "Rent", "MP1") + String.format(event, "Gym", ""))
				.getBytes(StandardCharsets.UTF_8));

		PhoneChange.Run restore = change.restore(DataType.CALENDAR);

		assertEquals(8193, restore.endResult(DataType.CALENDAR));
		// DTSTART 20170714 is the second Friday of July 2017, so MP1 becomes a monthly rule on
		// 2FR, while the empty rule gives a null rrule and the run still ends with code 8193.
		assertEquals("[title=Gym|rrule=null, title=Rent|rrule=FREQ=MONTHLY;WKST=SU;BYDAY=2FR]",
				rows("content://com.android.calendar/events", null, "title", "rrule").toString());
	}

	@Test
	public void mmsWithoutAddressesOrExpiryDoesNotTakeThoseOfTheMessageBefore() throws Exception {
		// Two boxes, each with a newer message that has an address (the inbox one also an expiry)
		// and an older one that has neither; if values carried over from one message to the next,
		// a number or the expiry would appear twice.
		long inbox = ContentUris.parseId(insert("content://mms/", "msg_box", 1, "m_type", 132, "date", 1500000300L,
				"read", 1, "locked", 0, "exp", 1500600000L));
		insert("content://mms/" + inbox + "/addr", "address", "+8613800000002", "type", 137);
		insert("content://mms/", "msg_box", 1, "m_type", 132, "date", 1500000200L, "read", 1, "locked", 0);
		long sent = ContentUris.parseId(insert("content://mms/", "msg_box", 2, "m_type", 128, "date", 1500000300L,
				"read", 1, "locked", 0));
		insert("content://mms/" + sent + "/addr", "address", "+8613800000003", "type", 151);
		insert("content://mms/", "msg_box", 2, "m_type", 128, "date", 1500000200L, "read", 1, "locked", 0);

		change.backup(DataType.MMS);

		String file = new String(Files.readAllBytes(new File(change.senderRoot, "Mms/mms.vmsg").toPath()),
				StandardCharsets.UTF_8);
		// Splitting and subtracting one counts occurrences: four messages, each number once and
		// one expiry; passing the file as the message shows it on failure.
		assertEquals(file, 4, file.split("BEGIN:VMSG").length - 1);
		assertEquals(file, 1, file.split("TEL:\\+8613800000002").length - 1);
		assertEquals(file, 1, file.split("TEL:\\+8613800000003").length - 1);
		assertEquals(file, 1, file.split("X-MMS-EXPIRY:").length - 1);
	}

	@Test
	public void restoreSkipsACallAlreadyThere() throws Exception {
		// Two calls are backed up, and the second one is inserted again on the new phone before
		// the restore.
		insert("content://call_log/calls", "number", "+8613800000005", "date", 1500000000000L, "duration", 65,
				"type", 1);
		insert("content://call_log/calls", "number", "10010", "date", 1500000300000L, "duration", 0, "type", 3);
		change.backup(DataType.CALLHISTORY);
		change.transfer();
		newPhone();
		insert("content://call_log/calls", "number", "10010", "date", 1500000300000L, "duration", 0, "type", 3);

		PhoneChange.Run restore = change.restore(DataType.CALLHISTORY);

		assertEquals(8193, restore.endResult(DataType.CALLHISTORY));
		// Progress reaches 2, so both calls were handled, while the rows show the duplicate was
		// not inserted a second time.
		assertEquals(2, restore.lastProgress(DataType.CALLHISTORY));
		assertEquals("[number=+8613800000005|date=1500000000000, number=10010|date=1500000300000]",
				rows("content://call_log/calls", null, "number", "date").toString());
	}

	@Test
	public void backupXmlListsTheKindsBackedUpAndTheRestoreReadsTheirCounts() throws Exception {
		insert("content://sms/", "address", "10086", "body", "Hi", "date", 1500000000000L, "type", 1, "read", 1);
		insert("content://call_log/calls", "number", "10010", "date", 1500000000000L, "duration", 5, "type", 1);
		insert("content://call_log/calls", "number", "10011", "date", 1500000100000L, "duration", 6, "type", 2);
		insert("content://talletia.com.cn.provider.NotePad/notes", "title", "A", "note", "a");
		// no events: the calendar has nothing to back up

		PhoneChange.Run backup = change.backup(DataType.SMS, DataType.CALENDAR, DataType.CALLHISTORY, DataType.NOTES);

		// One result per kind in call order; the calendar, which has no events, gets 8197 instead
		// of 8193 and gets neither a folder nor an entry in backup.xml.
		assertEquals("[8193, 8197, 8193, 8193]", backup.results.toString());
		// 1 SMS, 2 calls and 1 note give 4; the empty calendar adds nothing.
		assertEquals(4, backup.totalCount());
		assertFalse(new File(change.senderRoot, "Calendar").exists());
		String xml = new String(Files.readAllBytes(new File(change.senderRoot, "backup.xml").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<component name=\"sms\" id=\"sms\">"));
		assertTrue(xml, xml.contains("<component name=\"callHistory\" id=\"callHistory\">"));
		assertFalse(xml, xml.contains("calendar"));
		change.transfer();
		newPhone();

		PhoneChange.Run restore = change.restore(DataType.SMS, DataType.CALLHISTORY, DataType.NOTES);

		// Tasks follow the order of the kinds passed to restore, so the counts are 1, 2 and 1,
		// matching what backup.xml recorded.
		assertEquals(1, restore.tasks.get(0).getTotalNum());
		assertEquals(2, restore.tasks.get(1).getTotalNum());
		assertEquals(1, restore.tasks.get(2).getTotalNum());
		assertEquals(4, restore.totalCount());
		assertEquals("[8193, 8193, 8193]", restore.results.toString());
	}

	@Test
	public void callLogRestoresFromAU960S3Zip() throws Exception {
		insert("content://call_log/calls", "number", "+8613800000005", "date", 1500000000000L, "duration", 65,
				"type", 1);
		change.backup(DataType.CALLHISTORY);
		// The zip stores the normal backup's call database under callHistory/CallHistory.db.
		File zip = new File(change.senderRoot, "U960S3.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("callHistory/CallHistory.db"));
		out.write(Files.readAllBytes(new File(change.senderRoot, "CallHistory/CallHistory.db").toPath()));
		out.closeEntry();
		out.close();
		// No transfer here: restoreFrom is given the zip path directly.
		newPhone();

		PhoneChange.Run restore = change.restoreFrom(zip.getPath(), DataType.CALLHISTORY);

		assertEquals(8193, restore.endResult(DataType.CALLHISTORY));
		assertEquals("[number=+8613800000005|date=1500000000000|duration=65|type=1]",
				rows("content://call_log/calls", null, "number", "date", "duration", "type").toString());
		// the database was taken out of the zip next to it and removed after the restore
		assertFalse(new File(change.senderRoot, "CallHistory.db").exists());
	}

	@Test
	public void smsOfTheSecondCardKeepsItsCardWhenOnlyTheSmsTableHasPhoneId() throws Exception {
		insert("content://sms/", "address", "10086", "body", "Card two", "date", 1500000000000L, "type", 1, "read", 1,
				"phone_id", 1);

		change.backup(DataType.SMS);

		String file = new String(Files.readAllBytes(new File(change.senderRoot, "Sms/sms.vmsg").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(file, file.contains("\r\nX-SIMID:2\r\n"));
		change.transfer();
		newPhone();
		// a dual-card phone: its messages table has phone_id (made by a message that was deleted)
		resolver().delete(insert("content://sms/", "address", "1", "body", "x", "date", 1, "type", 1, "phone_id", 0),
				null, null);
		change.restore(DataType.SMS);
		Cursor restored = resolver().query(Uri.parse("content://sms/"), new String[] { "phone_id" }, null, null, null);
		assertTrue(restored.moveToFirst());
		// A non-null phone_id shows the card was written back into the new phone's messages table.
		assertFalse(restored.isNull(0));
		restored.close();
	}

	/**
	 * Reads the whole content stream into a byte array in 100-byte chunks, for byte-for-byte
	 * comparison.
	 */
	private static byte[] read(Uri uri) throws Exception {
		InputStream in = resolver().openInputStream(uri);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[100];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
