package com.talletia.share.engine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talletia.share.HostDevice;
import com.talletia.share.activity.HomeActivity;
import com.talletia.share.control.ASserviceAgent;
import com.talletia.share.db.ASProviderConstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.provide.AShistoryRecordProvider;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.AShistoryRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * One phone under Robolectric whose sharing engine is started by HomeActivity and talks to itself
 * over 127.0.0.1. Collects what the engine tells the screens through the agent's handlers.
 */
final class EngineRun {

	/** One message a handler got: what, arg1 and obj. */
	static final class Note {
		final int what;
		final int arg1;
		final Object obj;

		Note(Message msg) {
			what = msg.what;
			arg1 = msg.arg1;
			obj = msg.obj;
		}
	}

	final File storage;
	final ASserviceAgent agent;
	final List<Note> notes = new ArrayList<Note>();
	private final ActivityController<HomeActivity> home;

	/** Mounts the storage, sets up the user "Robin" with avatar 2 and starts HomeActivity. */
	EngineRun() throws Exception {
		storage = HostDevice.mountStorage();
		ASsharedPre.update(true, "Robin", 2);
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		agent = ASapplication.getASserviceAgent();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				notes.add(new Note(msg));
			}
		};
		agent.registerUserStateChangeHandler(handler);
		agent.registerNewFileHandler(handler);
		agent.registerNewChatHandler(handler);
	}

	/** Leaves the group and closes Home, which stops the engine. */
	void stop() {
		agent.setWifiNetworkEstablished(false);
		agent.clearNodeList();
		home.get().finish();
		home.pause().stop().destroy();
	}

	/** Joins as a member does once the network is up: speaks, and waits for the node to come online. */
	ASlinkNodeInfo join() {
		agent.setWifiNetworkEstablished(true);
		agent.getDeviceMonitor().speak();
		return (ASlinkNodeInfo) await(513).obj;
	}

	Note await(final int what) {
		await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return find(what) != null;
			}
		}, "message " + what);
		return find(what);
	}

	Note find(int what) {
		for (Note note : notes) {
			if (note.what == what) {
				return note;
			}
		}
		return null;
	}

	int count(int what) {
		int n = 0;
		for (Note note : notes) {
			if (note.what == what) {
				n++;
			}
		}
		return n;
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	static void await(BooleanSupplier condition, String what) {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The history rows of one transfer (both ends share its file id here), as the history list reads them. */
	static List<AShistoryRecord> rows(long fileID) {
		return query("fileID = ?", String.valueOf(fileID));
	}

	/** Every history row that is not a talk line, oldest first. */
	static List<AShistoryRecord> fileRows() {
		return query("fileType != ?", "talk");
	}

	static List<AShistoryRecord> query(String selection, String arg) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				ASProviderConstant.TableInfo.CONTENT_URI, null, selection, new String[] { arg }, "_id");
		return new ArrayList<AShistoryRecord>(
				AShistoryRecordProvider.getHistoryRecordInfoList(new ArrayList<AShistoryRecord>(), cursor));
	}

	/** Waits until every row of the newest transfer has the status, and returns those rows. */
	static List<AShistoryRecord> awaitStatus(final int status) {
		final List<List<AShistoryRecord>> last = new ArrayList<List<AShistoryRecord>>();
		await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				List<AShistoryRecord> all = fileRows();
				if (all.isEmpty()) {
					return false;
				}
				List<AShistoryRecord> newest = rows(all.get(all.size() - 1).getFileID());
				last.clear();
				last.add(newest);
				for (AShistoryRecord row : newest) {
					if (row.getStatus() != status) {
						return false;
					}
				}
				return true;
			}
		}, "status " + status);
		return last.get(0);
	}

	/** A file with the given text, outside the receive folders. */
	static File file(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Waits until the receiver has finished a file: a received file is handed to the media scanner. */
	static void awaitScanned(final File... files) {
		await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				try {
					List<String> scanned = new ArrayList<String>(ShadowMediaScannerConnection.getSavedPaths());
					for (File file : files) {
						if (!scanned.contains(file.getPath())) {
							return false;
						}
					}
					return true;
				} catch (ConcurrentModificationException e) {
					return false; // the receiver is adding a path right now
				}
			}
		}, "the media scan of " + Arrays.toString(files));
	}

	/** Waits until the file holds the text (folders get no media scan). */
	static void awaitContent(final File file, final String text) {
		await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				try {
					return file.isFile() && read(file).equals(text);
				} catch (Exception e) {
					return false;
				}
			}
		}, text + " in " + file);
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	File received(String kind, String name) {
		return new File(storage, "AliveShare/" + kind + "/" + name);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static Activity start(Class<? extends Activity> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
