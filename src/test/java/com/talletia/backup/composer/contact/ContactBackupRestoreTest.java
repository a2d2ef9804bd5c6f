/*
 * Runs contacts through the composers against the PhoneBook helper. Contacts are added, a backup
 * writes Contact/contact.vcf under a temporary AliveShare/.change folder, PhoneBook.newPhone
 * empties the phone book, and a restore reads the file back. Other tests write contact.vcf by hand
 * to check how restore parses and merges cards. Expected results are built by adding rows to an
 * empty phone book and reading PhoneBook.contents, so every comparison is between two contents
 * maps. run drives a composer in the threads' order, and a main-looper Handler records each
 * message as "what arg1 arg2".
 */
package com.talletia.backup.composer.contact;

import static com.talletia.backup.composer.contact.PhoneBook.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.util.Base64;

import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.ComposerFactory;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.reporter.ProgressReporter;
import com.talletia.backup.utils.VersionInfo3G;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Contacts backup (Contact/contact.vcf) and restore through the composers, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContactBackupRestoreTest {

	/**
	 * A new temporary folder per test, so no contact.vcf carries over.
	 */
	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	private Context context;
	/** The phone-change folder, as ChangePhoneShareActivity's backup_storage_path. */
	private File root;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		root = new File(sdcard.getRoot(), "AliveShare/.change");
		PhoneBook.newPhone();
	}

	@Test
	public void contactsGoThroughContactVcfIntoTheEmptyPhoneBookOfANewPhone() throws Exception {
		long friends = PhoneBook.group("Friends");
		// 3000 bytes from a fixed seed, so the photo is the same on every run, with a fixed
		// four-byte header written over its start.
		byte[] photo = new byte[3000];
		new Random(7).nextBytes(photo);
		System.arraycopy(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, 0, photo, 0, 4);
		// Covers custom labels, a custom IM protocol, a two-line note, a birthday, the photo, the
		// group and a relation on one contact.
		PhoneBook.add(null, null,
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Dr. Anna Maria Berg PhD",
						StructuredName.PREFIX, "Dr.", StructuredName.GIVEN_NAME, "Anna", StructuredName.MIDDLE_NAME, "Maria",
						StructuredName.FAMILY_NAME, "Berg", StructuredName.SUFFIX, "PhD",
						StructuredName.PHONETIC_GIVEN_NAME, "Ana", StructuredName.PHONETIC_FAMILY_NAME, "Berk"),
				row(Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Annie", Nickname.TYPE, Nickname.TYPE_DEFAULT),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+46 70 123 45 67", Phone.TYPE, Phone.TYPE_MOBILE,
						Data.IS_PRIMARY, 1),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "08-123 456", Phone.TYPE, Phone.TYPE_WORK),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0100", Phone.TYPE, Phone.TYPE_CUSTOM, Phone.LABEL, "Boat"),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "anna@example.org", Email.TYPE, Email.TYPE_HOME),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "anna@club.example", Email.TYPE, Email.TYPE_CUSTOM,
						Email.LABEL, "Club"),
				row(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, StructuredPostal.TYPE_HOME,
						StructuredPostal.POBOX, "Box 12", StructuredPostal.STREET, "Storgatan 1",
						StructuredPostal.CITY, "Uppsala", StructuredPostal.REGION, "Uppland",
						StructuredPostal.POSTCODE, "753 20", StructuredPostal.COUNTRY, "Sweden"),
				row(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme AB", Organization.DEPARTMENT, "Research",
						Organization.TITLE, "Chemist", Organization.TYPE, Organization.TYPE_WORK),
				row(Im.CONTENT_ITEM_TYPE, Im.DATA, "anna@jabber.example", Im.PROTOCOL, Im.PROTOCOL_JABBER,
						Im.TYPE, Im.TYPE_HOME),
				row(Im.CONTENT_ITEM_TYPE, Im.DATA, "@anna:example.org", Im.PROTOCOL, Im.PROTOCOL_CUSTOM,
						Im.CUSTOM_PROTOCOL, "Matrix", Im.TYPE, Im.TYPE_OTHER),
				row(Note.CONTENT_ITEM_TYPE, Note.NOTE, "Met at the fair; likes tea, not coffee\nCall after 6"),
				row(Website.CONTENT_ITEM_TYPE, Website.URL, "https://anna.example.org/", Website.TYPE,
						Website.TYPE_HOMEPAGE),
				row(Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1985-04-12", Event.TYPE, Event.TYPE_BIRTHDAY),
				row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, photo),
				row(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, friends),
				row(Relation.CONTENT_ITEM_TYPE, Relation.NAME, "Erik", Relation.TYPE, Relation.TYPE_SPOUSE));
		PhoneBook.add(null, null,
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "王小明", StructuredName.FAMILY_NAME, "王",
						StructuredName.GIVEN_NAME, "小明"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "13800138000", Phone.TYPE, Phone.TYPE_MOBILE),
				row(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "北京贸易公司", Organization.TYPE,
						Organization.TYPE_WORK),
				row(Note.CONTENT_ITEM_TYPE, Note.NOTE, "老朋友"),
				row(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, friends));
		// A contact with only a given name; its key in contents below is "Zoë", so a display name
		// is found without one being set.
		PhoneBook.add(null, null,
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Zoë"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "0701234000", Phone.TYPE, Phone.TYPE_HOME));
		Map<String, List<String>> oldPhone = PhoneBook.contents();
		// The keys come back in sorted order, not in the order the contacts were added.
		assertEquals(Arrays.asList("Dr. Anna Maria Berg PhD", "Zoë", "王小明"), new ArrayList<String>(oldPhone.keySet()));

		List<String> messages = new ArrayList<String>();
		ProgressReporter reporter = new ProgressReporter(recorder(messages));
		// The version file must hold only this task: components are cleared before the backup, and
		// the task is added and written after it succeeds, as the backup thread does.
		VersionInfo3G.getInstance3G().clearComponent();
		Composer backup = ComposerFactory.createBackupComposerEntity(DataType.PHONEBOOK, context, root.getPath());
		int result = run(backup, reporter);
		assertEquals(8193, result);
		VersionInfo3G.getInstance3G().addComponent(backup);
		VersionInfo3G.getInstance3G().writeVerInfo2Xml(root.getPath());
		assertTrue(new File(root, "Contact/contact.vcf").isFile());
		// Three contacts give the message sequence that progress(3, 8193) builds.
		assertEquals(progress(3, 8193), messages);

		PhoneBook.newPhone();
		messages.clear();
		// The version file is read before the restore composer is made, the same order restoreFrom
		// in PhoneChange uses.
		VersionInfo3G.getInstance3G().readVerInfoFromXml(root.getPath());
		Composer restore = ComposerFactory.createRestoreComposerEntity(DataType.PHONEBOOK, context, root.getPath());
		assertEquals(8193, run(restore, reporter));
		assertEquals(progress(3, 8193), messages);
		// The whole map must match, so every field, the photo bytes and the group membership
		// survive the vcf.
		assertEquals(oldPhone, PhoneBook.contents());
	}

	@Test
	public void aVCard30FileIsReadByThe30ParserAfterThe21ParserRefusesIt() throws Exception {
		byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		// A 3.0 card with TYPE= parameters, escaped \n and \, in NOTE, a line folded by a leading
		// space, and a base64 photo; the folded "fol" and " ded line" join into "folded line".
		writeContactVcf("BEGIN:VCARD", "VERSION:3.0", "N:Lind;Eva;;;", "FN:Eva Lind", "TEL;TYPE=CELL:+46 70 555 01 02",
				"EMAIL;TYPE=INTERNET,WORK:eva@work.example", "NOTE:first line\\nsecond line\\, with a comma and a fol",
				" ded line", "PHOTO;ENCODING=b;TYPE=JPEG:" + Base64.encodeToString(photo, Base64.NO_WRAP), "END:VCARD");

		// compose is called without init or a reporter and must still return 8193.
		assertEquals(8193, new ContactRestoreComposer(context, root.getPath()).compose());
		Map<String, List<String>> restored = PhoneBook.contents();
		// TYPE=CELL must become a mobile number and INTERNET,WORK a work email, with the note
		// unescaped.
		assertEquals(onANewPhone(new ContentValues[] {
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Eva Lind",
						StructuredName.GIVEN_NAME, "Eva", StructuredName.FAMILY_NAME, "Lind"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+46 70 555 01 02", Phone.TYPE, Phone.TYPE_MOBILE),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "eva@work.example", Email.TYPE, Email.TYPE_WORK),
				row(Note.CONTENT_ITEM_TYPE, Note.NOTE, "first line\nsecond line, with a comma and a folded line"),
				row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, photo)}), restored);
	}

	@Test
	public void aNestedCardBecomesAContactOfItsOwnAndTheOuterOneKeepsItsFields() throws Exception {
		// Ida's card sits inside Ivar's before his EMAIL line; the expected result has two
		// contacts, and the email stays with Ivar.
		writeContactVcf("BEGIN:VCARD", "VERSION:2.1", "N:Holm;Ivar", "FN:Ivar Holm", "TEL;CELL:0701111111",
				"BEGIN:VCARD", "VERSION:2.1", "N:Holm;Ida", "FN:Ida Holm", "TEL;HOME:0702222222", "END:VCARD",
				"EMAIL;HOME:ivar@example.org", "END:VCARD");

		Composer restore = new ContactRestoreComposer(context, root.getPath());
		assertEquals(8193, restore.compose());
		// Both cards are counted.
		assertEquals(2, restore.getCurNum());
		Map<String, List<String>> restored = PhoneBook.contents();
		assertEquals(onANewPhone(new ContentValues[] {
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ivar Holm",
						StructuredName.GIVEN_NAME, "Ivar", StructuredName.FAMILY_NAME, "Holm"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "0701111111", Phone.TYPE, Phone.TYPE_MOBILE),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "ivar@example.org", Email.TYPE, Email.TYPE_HOME)}, new ContentValues[] {
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ida Holm",
						StructuredName.GIVEN_NAME, "Ida", StructuredName.FAMILY_NAME, "Holm"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "0702222222", Phone.TYPE, Phone.TYPE_HOME)}), restored);
	}

	@Test
	public void aCardMergesIntoThePhonesContactOfTheSameNameButNeverIntoASimContact() throws Exception {
		// The phone holds a local Anna Berg with an old note, and a Dora Sim in a SIM account.
		PhoneBook.add(null, null,
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Anna", StructuredName.FAMILY_NAME, "Berg"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+46 70 123 45 67", Phone.TYPE, Phone.TYPE_MOBILE),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "anna@example.org", Email.TYPE, Email.TYPE_HOME),
				row(Note.CONTENT_ITEM_TYPE, Note.NOTE, "old note"));
		PhoneBook.add("SIM1", "SIM Account",
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Dora", StructuredName.FAMILY_NAME, "Sim"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "0703333333", Phone.TYPE, Phone.TYPE_MOBILE));
		// Anna's card repeats her mobile without spaces and her home email, and adds a work phone,
		// a work email, a new note and a Family category; Dora's card matches the SIM contact.
		writeContactVcf("BEGIN:VCARD", "VERSION:2.1", "N:Berg;Anna;;;", "FN:Anna Berg", "TEL;CELL:+46701234567",
				"TEL;WORK:08-765 432", "EMAIL;HOME:anna@example.org", "EMAIL;WORK:anna@work.example", "NOTE:new note",
				"CATEGORIES:Family", "END:VCARD",
				"BEGIN:VCARD", "VERSION:2.1", "N:Sim;Dora;;;", "FN:Dora Sim", "TEL;CELL:0703333333", "END:VCARD");

		assertEquals(8193, new ContactRestoreComposer(context, root.getPath()).compose());
		// Read before newPhone below, which replaces the phone book under test.
		Map<String, List<String>> merged = PhoneBook.contents();
		PhoneBook.newPhone();
		// The expected phone has one Anna holding the mobile once, both work additions, only the
		// new note and membership of a Family group. It has Dora twice, since her card became a
		// new contact beside the SIM one.
		long family = PhoneBook.group("Family");
		ContentValues[] dora = {
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Dora Sim",
						StructuredName.GIVEN_NAME, "Dora", StructuredName.FAMILY_NAME, "Sim"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "0703333333", Phone.TYPE, Phone.TYPE_MOBILE)};
		PhoneBook.add(null, null,
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Anna", StructuredName.FAMILY_NAME, "Berg"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+46 70 123 45 67", Phone.TYPE, Phone.TYPE_MOBILE),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "08-765 432", Phone.TYPE, Phone.TYPE_WORK),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "anna@example.org", Email.TYPE, Email.TYPE_HOME),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "anna@work.example", Email.TYPE, Email.TYPE_WORK),
				row(Note.CONTENT_ITEM_TYPE, Note.NOTE, "new note"),
				row(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, family));
		PhoneBook.add(null, null, dora);
		PhoneBook.add(null, null, dora);
		assertEquals(PhoneBook.contents(), merged);
	}

	@Test
	public void nothingIsWrittenWhenTheCountBeforeBackupOrImportIsZero() throws Exception {
		// With an empty phone book the total is 0, compose returns 8197 and no file is made.
		Composer backup = new ContactBakcupComposer(context, root.getPath());
		assertEquals(0, backup.getTotalNum());
		assertEquals(8197, backup.compose());
		assertFalse(new File(root, "Contact/contact.vcf").exists());

		// A file without a BEGIN:VCARD line gives the same 8197, and nothing is added.
		writeContactVcf("This file holds no card.", "FN:Nobody");
		assertEquals(8197, new ContactRestoreComposer(context, root.getPath()).compose());
		assertTrue(PhoneBook.contents().isEmpty());
	}

	/** Drives a composer as ChangePhoneShareActivity's BackupThread and RestoreThread do. */
	private static int run(Composer task, ProgressReporter reporter) {
		task.setReporter(reporter);
		task.init();
		reporter.postMsgAllComposerDataCount(task.getTotalNum());
		task.onStart();
		int result = task.compose();
		task.onEnd(result);
		reporter.postMsgAllComposerCompleted();
		// Delivers the messages posted to the main looper, so the list is complete when run
		// returns.
		ShadowLooper.idleMainLooper();
		return result;
	}

	/** The messages the share screen gets for one contacts task of count items ending with result. */
	private static List<String> progress(int count, int result) {
		int type = DataType.PHONEBOOK.ordinal();
		// For count 3 and result 8193 with t the PHONEBOOK ordinal: "3 3 0", "0 t 3", "1 t 1", "1
		// t 2", "1 t 3", "2 t 8193", "4 0 0".
		List<String> messages = new ArrayList<String>(Arrays.asList("3 " + count + " 0", "0 " + type + " " + count));
		for (int i = 1; i <= count; i++) {
			messages.add("1 " + type + " " + i);
		}
		messages.addAll(Arrays.asList("2 " + type + " " + result, "4 0 0"));
		return messages;
	}

	private static Handler recorder(final List<String> messages) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what + " " + msg.arg1 + " " + msg.arg2);
			}
		};
	}

	private void writeContactVcf(String... lines) throws Exception {
		File folder = new File(root, "Contact");
		folder.mkdirs();
		// Lines are joined by CRLF with a final CRLF and written as UTF-8.
		Files.write(new File(folder, "contact.vcf").toPath(), (String.join("\r\n", lines) + "\r\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** What an empty phone book holds once these contacts are added; it takes the place of the one under test. */
	private static Map<String, List<String>> onANewPhone(ContentValues[]... contacts) throws Exception {
		// This empties the phone book under test, so callers read its contents first, as the
		// restored and merged maps show.
		PhoneBook.newPhone();
		for (ContentValues[] rows : contacts) {
			PhoneBook.add(null, null, rows);
		}
		return PhoneBook.contents();
	}
}
