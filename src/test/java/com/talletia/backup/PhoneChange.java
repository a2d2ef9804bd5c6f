package com.talletia.backup;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.ComposerFactory;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.reporter.ProgressReporter;
import com.talletia.backup.utils.VersionInfo3G;
import com.talletia.share.HostDevice;
import com.talletia.share.stub.SQLiteTableProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A phone change as ChangePhoneShareActivity runs it: the old phone's BackupThread writes every kind
 * into <storage>/AliveShare/.change, the folder arrives on the new phone as
 * <storage>/AliveShare/folder/.change, and its RestoreThread reads it back. Both threads report
 * through the real ProgressReporter to a Handler, whose messages are kept here.
 */
final class PhoneChange {

	/** What one thread did: the Handler messages (what, arg1, arg2) in order, and each task's result. */
	static final class Run {
		final List<int[]> messages = new ArrayList<int[]>();
		final List<Integer> results = new ArrayList<Integer>();
		final List<Composer> tasks = new ArrayList<Composer>();

		/** The count posted before the first task (what 3). */
		int totalCount() {
			for (int[] m : messages) {
				if (m[0] == 3) {
					return m[1];
				}
			}
			throw new AssertionError("no total count posted");
		}

		/** The last progress count (what 1) reported for a kind. */
		int lastProgress(DataType type) {
			int last = -1;
			for (int[] m : messages) {
				if (m[0] == 1 && m[1] == type.ordinal()) {
					last = m[2];
				}
			}
			return last;
		}

		/** The result the end message (what 2) reported for a kind. */
		int endResult(DataType type) {
			for (int[] m : messages) {
				if (m[0] == 2 && m[1] == type.ordinal()) {
					return m[2];
				}
			}
			throw new AssertionError("no end message for " + type);
		}

		boolean completed() {
			return !messages.isEmpty() && messages.get(messages.size() - 1)[0] == 4;
		}
	}

	final Context context = RuntimeEnvironment.getApplication();
	final String senderRoot;
	final String receiverRoot;

	PhoneChange() throws Exception {
		File storage = HostDevice.mountStorage();
		senderRoot = storage + "/AliveShare/.change";
		receiverRoot = storage + "/AliveShare/folder/.change";
		new File(senderRoot).mkdirs();
	}

	private static SQLiteTableProvider phone;

	/** A phone with empty providers: from now on every authority answers from a new database. */
	static void newPhone() {
		if (phone != null) {
			phone.shutdown();
		}
		phone = Robolectric.setupContentProvider(SQLiteTableProvider.class, SQLiteTableProvider.AUTHORITIES);
	}

	/** BackupThread: init and count every task, post the total, then run them one by one. */
	Run backup(DataType... types) throws Exception {
		final Run run = new Run();
		for (DataType type : types) {
			run.tasks.add(ComposerFactory.createBackupComposerEntity(type, context, senderRoot));
		}
		final ProgressReporter reporter = reporter(run);
		runThread(new Runnable() {
			@Override
			public void run() {
				VersionInfo3G.getInstance3G().clearComponent();
				int total_count = 0;
				for (Composer task : run.tasks) {
					task.setReporter(reporter);
					task.init();
					total_count += task.getTotalNum();
				}
				reporter.postMsgAllComposerDataCount(total_count);
				for (Composer task : run.tasks) {
					task.onStart();
					int result = task.compose();
					task.onEnd(result);
					run.results.add(result);
					if (result == 8193) {
						VersionInfo3G.getInstance3G().addComponent(task);
						VersionInfo3G.getInstance3G().writeVerInfo2Xml(senderRoot);
					} else if (result != 8195) {
						task.clearData();
					}
				}
				reporter.postMsgAllComposerCompleted();
			}
		});
		return run;
	}

	/** The backup folder reaches the new phone. */
	void transfer() throws IOException {
		copy(new File(senderRoot), new File(receiverRoot));
	}

	/** restoreAll and RestoreThread: the version file is read before the tasks are made and again in the thread. */
	Run restore(DataType... types) throws Exception {
		return restoreFrom(receiverRoot, types);
	}

	/** The same restore from another path (a backup folder or file). */
	Run restoreFrom(final String path, DataType... types) throws Exception {
		final Run run = new Run();
		VersionInfo3G.getInstance3G().clearComponent();
		VersionInfo3G.getInstance3G().readVerInfoFromXml(path);
		for (DataType type : types) {
			run.tasks.add(ComposerFactory.createRestoreComposerEntity(type, context, path));
		}
		final ProgressReporter reporter = reporter(run);
		runThread(new Runnable() {
			@Override
			public void run() {
				VersionInfo3G.getInstance3G().clearComponent();
				VersionInfo3G.getInstance3G().readVerInfoFromXml(path);
				int total_count = 0;
				for (Composer task : run.tasks) {
					task.setReporter(reporter);
					task.init();
					total_count += task.getTotalNum();
				}
				reporter.postMsgAllComposerDataCount(total_count);
				for (Composer task : run.tasks) {
					task.onStart();
					int result = task.compose();
					task.onEnd(result);
					run.results.add(result);
				}
				reporter.postMsgAllComposerCompleted();
			}
		});
		return run;
	}

	private static ProgressReporter reporter(final Run run) {
		return new ProgressReporter(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				run.messages.add(new int[] { msg.what, msg.arg1, msg.arg2 });
			}
		});
	}

	private static void runThread(Runnable body) throws InterruptedException {
		Thread thread = new Thread(body);
		thread.start();
		thread.join(60000);
		assertFalse("the thread did not finish", thread.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles()) {
				copy(child, new File(to, child.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	static Uri insert(String uri, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			if (value instanceof byte[]) {
				values.put((String) columnsAndValues[i], (byte[]) value);
			} else {
				values.put((String) columnsAndValues[i], value == null ? null : String.valueOf(value));
			}
		}
		return resolver().insert(Uri.parse(uri), values);
	}

	/** The rows of a uri as "col=value|col=value" strings, sorted, so two phones can be compared. */
	static TreeSet<String> rows(String uri, String selection, String... columns) {
		TreeSet<String> rows = new TreeSet<String>();
		Cursor cursor = resolver().query(Uri.parse(uri), columns, selection, null, null);
		try {
			while (cursor.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < columns.length; i++) {
					row.append(i == 0 ? "" : "|").append(columns[i]).append('=');
					row.append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB
							? Arrays.toString(cursor.getBlob(i)) : cursor.getString(i));
				}
				rows.add(row.toString());
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}
}
