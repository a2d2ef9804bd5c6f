/*
 * Sends share intents to GuideActivity before any group exists, then groups the phone with itself
 * and waits for the shared items to turn up. Media items are real files listed in the media store.
 * The contact comes from a stub contacts provider as a vCard Uri, and styled text is expected as a
 * chat line. arrives polls a received file until its content matches, using read, which gives null
 * instead of throwing.
 */
package com.talletia.share.sharescreens;

import static com.talletia.share.sharescreens.Phone.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.widget.ListView;

import com.talletia.share.activity.ChatActivity;
import com.talletia.share.activity.GuideActivity;
import com.talletia.share.activity.ShareActivity;
import com.talletia.share.stub.ContactsProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Items another app shares through the launcher (ACTION_SEND, ACTION_SEND_MULTIPLE) go out once a group forms. */
@RunWith(RobolectricTestRunner.class)
public class SharedFromOtherAppsTest {

	@Test
	public void itemsSharedFromOtherAppsArriveOnceAGroupForms() throws Exception {
		Activity home = Phone.openHome();
		Phone.mediaStore();
		Uri picture = item(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/sea.jpg", "waves");
		Uri song = item(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/tune.mp3", "la la la");
		// A stub contacts provider is registered for the contacts authority so that the vCard Uri
		// built below has a provider behind it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContentResolver resolver = home.getContentResolver();
		// The raw contact's id, parsed from the returned Uri, links the name row and the number
		// row to this contact.
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, raw);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.DISPLAY_NAME, "Ann Lee");
		resolver.insert(Data.CONTENT_URI, name);
		ContentValues number = new ContentValues();
		number.put(Data.RAW_CONTACT_ID, raw);
		number.put(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		number.put(CommonDataKinds.Phone.NUMBER, "555 0100");
		resolver.insert(Data.CONTENT_URI, number);
		Cursor contacts = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, null, null, null);
		contacts.moveToFirst();
		// The first contact's _ID is appended to the vCard Uri, which is shared below.
		Uri contact = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, contacts.getString(0));
		contacts.close();

		// A gallery shares a picture and a song, the contacts app a contact; the group forms later.
		Phone.start(GuideActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(picture, song))));
		Phone.start(GuideActivity.class, new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
				.putExtra(Intent.EXTRA_STREAM, contact));
		Phone.groupWithItself(12);
		Phone.start(ShareActivity.class, new Intent(home, ShareActivity.class).putExtra("ChooseRole", "yes"));

		arrives("photo/sea.jpg", "waves");
		arrives("music/tune.mp3", "la la la");
		// No text is given, so the expected content is the sender's copy in AliveShare named Ann
		// Lee. The vCard is then checked for the name and the number, and is used as the failure
		// message.
		String vcard = arrives("other/Ann Lee", null);
		assertTrue(vcard, vcard.contains("FN:Ann Lee") && vcard.contains(":555 0100"));
	}

	@Test
	public void styledTextSharedFromAnotherAppArrivesAsText() throws Exception {
		Activity home = Phone.openHome();
		Phone.mediaStore();
		// A browser shares a selection as a CharSequence with spans, not a String.
		Phone.start(GuideActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, new SpannableString("see you at noon")));
		Phone.groupWithItself(12);
		Phone.start(ShareActivity.class, new Intent(home, ShareActivity.class).putExtra("ChooseRole", "yes"));

		// Said to every member (here the phone itself), it is heard in the chat.
		ListView talk = Phone.view(Phone.start(ChatActivity.class, new Intent(home, ChatActivity.class)),
				"zas_chat_send_receive_content_list");
		waitFor("the text to arrive", () -> Phone.rows(talk).contains("in see you at noon"));
	}

	/** A media file on the storage volume, listed in the media store; returns its own item Uri. */
	private static Uri item(Uri table, String path, String text) throws Exception {
		File file = new File(Phone.storage, path);
		file.getParentFile().mkdirs();
		// Only _data is set in the media store row. The file holds the given text in UTF-8 so that
		// arrives can compare against it.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		ContentValues values = new ContentValues();
		values.put("_data", file.getPath());
		return RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
	}

	/** Waits until the received file holds the text (null: what the sender sent from its storage folder). */
	private static String arrives(String path, String text) throws Exception {
		File got = new File(Phone.storage, "AliveShare/" + path);
		String sent = text != null ? text : read(new File(Phone.storage, "AliveShare/" + got.getName()));
		waitFor(path, () -> got.isFile() && sent.equals(read(got)));
		return sent;
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
