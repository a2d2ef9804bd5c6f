/*
 * Runs a data server and a data client in one test and sends a single file over loopback from one
 * to the other. It checks that every header field the client sets comes back equal on the server
 * side and that the file's bytes arrive. An observer on the server collects each item that
 * finishes with result 0, and the test polls that list. The server has to accept connections on
 * its port before the client sends.
 */
package com.talletia.share.engine;

import static org.junit.Assert.assertEquals;

import com.talletia.share.HostDevice;
import com.talletia.share.data.ASdataClient;
import com.talletia.share.data.ASdataClientObserver;
import com.talletia.share.data.ASdataServer;
import com.talletia.share.data.ASdataServerObserver;
import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.util.ASapplication;

import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the data client writes into an item's header is what the data server reads back. */
@RunWith(RobolectricTestRunner.class)
public class DataHeaderTest {

	@Test
	public void theHeaderCarriesTheItemAcross() throws Exception {
		// Storage is mounted before the app's storage folder is set up, because the received file
		// is expected under the mounted root.
		File root = HostDevice.mountStorage();
		ASapplication.initStorageFolder();
		// A thread-safe list lets the server callback add items while the test thread polls the
		// list for them.
		final List<ASTSFileInfo> received = new CopyOnWriteArrayList<ASTSFileInfo>();
		ASdataServer server = new ASdataServer();
		server.setOnDataObserver(new ASdataServerObserver() {
			public void notifyDataServerProgress(ASTSFileInfo fileInfo, long total) {
			}

			public void onDataServerOver(ASTSFileInfo fileInfo, int result) {
				// Keeps only items reported with result 0, so a failed transfer leaves the list
				// empty and the wait below times out.
				if (fileInfo != null && result == 0) {
					received.add(new ASTSFileInfo(fileInfo));
				}
			}

			public void onDataServerPathChange(long id, ASTSFileInfo fileInfo) {
			}
		});
		server.startServer();
		// startServer() is not waited on by itself, so the test polls until a connection to the
		// data port succeeds.
		EngineRun.await(() -> listening(), "the data server");
		ASdataClient client = new ASdataClient();
		client.setOnDataObserver(new ASdataClientObserver() {
			public void notifyDataClientProgress(ASTSFileInfo info, long offset) {
			}

			public void onDataClientOver(ASTSFileInfo info, int resultCode) {
			}
		});
		// The peer is this machine, so the client connects to the server started above.
		ASlinkNodeInfo peer = new ASlinkNodeInfo();
		peer.setIP("127.0.0.1");
		File song = EngineRun.file(new File(root, "music"), "Summer song.mp3", "la la la");
		ASTSFileInfo sent = new ASTSFileInfo();
		sent.setId(1718000000123L);
		sent.setFilename("Summer song");
		sent.setFilePath(song.getPath());
		// The MIME type, icon, MD5 and function are set only so the test can check that each one
		// arrives unchanged.
		sent.setMimeType(2);
		sent.setSize(song.length());
		sent.setIcon("zas_icon_music");
		sent.setMd5("5d41402abc4b2a76b9719d911017c592");
		sent.setFunction("changePhone");

		// The client writes the item's header and content to the peer's data port; the result is
		// checked through the server's observer.
		client.sendFile(peer, sent);

		EngineRun.await(() -> !received.isEmpty(), "the item");
		ASTSFileInfo got = received.get(0);
		assertEquals(sent.getId(), got.getId());
		assertEquals(sent.getFilename(), got.getFilename());
		// The receiver chooses the path itself: a music folder under AliveShare on its storage,
		// keeping the file's name on disk rather than the header's filename "Summer song".
		assertEquals(new File(root, "AliveShare/music/Summer song.mp3").getPath(), got.getFilePath());
		assertEquals(sent.getFileType(), got.getFileType());
		assertEquals(sent.getMimeType(), got.getMimeType());
		assertEquals(sent.getSize(), got.getSize());
		assertEquals(sent.getIcon(), got.getIcon());
		assertEquals(sent.getMd5(), got.getMd5());
		assertEquals(sent.getFunction(), got.getFunction());
		// The file's bytes must match as well as the header fields.
		assertEquals("la la la", EngineRun.read(new File(got.getFilePath())));
		// Clears the client's peers and stops the server, so the next test can bind the data port
		// again.
		client.clearNodeList();
		server.stopServer();
	}

	/**
	 * Any failure to connect, such as a refusal before the server listens, counts as not yet
	 * listening.
	 */
	private static boolean listening() {
		try {
			new Socket("127.0.0.1", 23457).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
