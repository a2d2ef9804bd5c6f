/*
 * Tests the engine's limits and checks against misuse, using the same EngineRun setup as the job
 * tests. Some tests act as extra peers with raw sockets bound to other loopback addresses. These
 * connect to the command port and send a framed handshake, so the engine sees more than one node.
 * Others write hand-built headers straight to the data port and read the outcome from message 772
 * on a progress handler. Results are read from engine notes, history rows, received files and node
 * lists.
 */
package com.talletia.share.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talletia.share.HostDevice;
import com.talletia.share.cmd.AScmdHandshake;
import com.talletia.share.cmd.AScmdTSFileResp;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.util.AShistoryRecord;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the engine's jobs rest on, on the engine HomeActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

	@Rule
	public TemporaryFolder phone = new TemporaryFolder();

	private EngineRun run;

	@Before
	public void startHome() throws Exception {
		run = new EngineRun();
	}

	@After
	public void closeHome() {
		run.stop();
	}

	@Test
	public void aFullGroupAnswersConnectFail() {
		run.join();
		// The share mode is lowered after joining, so the group that already has this one node
		// counts as full.
		run.agent.setShareMode(1);

		// Speaking again makes the node ask to join a full group; note 515 must answer with arg1 1
		// and the node list must not grow.
		run.agent.getDeviceMonitor().speak();

		assertEquals(1, run.await(515).arg1);
		assertEquals(1, run.agent.getNodeList().size());
	}

	@Test
	public void aGroupAboveALoweredLimitTurnsANewPeerAway() throws Exception {
		run.join();
		// The second peer joins before the limit is lowered, so the group is already above the new
		// limit when the third peer comes.
		Socket second = peer("127.0.0.2");
		EngineRun.await(() -> peerNote(513) != null, "the second peer online");
		run.agent.setShareMode(1);

		Socket third = peer("127.0.0.3");

		// Waits for whichever comes first, a refusal note or a third node, so a wrong answer fails
		// the assertions instead of a timeout.
		EngineRun.await(() -> run.find(515) != null || run.agent.getNodeList().size() > 2,
				"an answer to the third peer");
		assertEquals(2, run.agent.getNodeList().size());
		assertEquals(1, run.await(515).arg1);
		second.close();
		third.close();
	}

	@Test
	public void withoutSpaceTheFileIsRefused() throws Exception {
		run.join();
		// With no free space the receiver refuses: note 1026, status 1 and no file.
		HostDevice.setFreeSpace(run.storage, 0);
		File notes = EngineRun.file(phone.getRoot(), "notes.txt", "milk, eggs");

		run.agent.sendfile(notes.getPath(), null);

		run.await(1026);
		EngineRun.awaitStatus(1);
		assertFalse(run.received("other", "notes.txt").exists());
	}

	@Test
	public void aReplyOnlyAnswersTheSendersOwnRequest() throws Exception {
		// With automatic receiving off the request waits, so the test can answer it by hand with a
		// chosen id.
		ASsharedPre.setRecieveMode(false);
		run.join();
		File notes = EngineRun.file(phone.getRoot(), "notes.txt", "milk, eggs");
		File secret = EngineRun.file(phone.getRoot(), "secret.txt", "pin 1234");
		run.agent.sendfile(notes.getPath(), null);
		run.await(1024);
		long id = EngineRun.fileRows().get(0).getFileID();

		// The reply with a wrong id must change nothing, and the one with the right id must fetch
		// the offered file rather than the file the reply names.
		reply(id + 1, secret); // no request has this id
		reply(id, secret);

		File got = run.received("other", "notes.txt");
		EngineRun.awaitScanned(got);
		assertEquals("milk, eggs", EngineRun.read(got));
		assertFalse(run.received("other", "secret.txt").exists());
	}

	@Test
	public void aSecondCopyGetsANewName() throws Exception {
		run.join();
		File notes = EngineRun.file(phone.getRoot(), "notes.txt", "milk, eggs");
		run.agent.sendfile(notes.getPath(), null);
		EngineRun.awaitScanned(run.received("other", "notes.txt"));

		run.agent.sendfile(notes.getPath(), null);

		// The second copy of a name that exists already gets a "_1" suffix before its extension,
		// and the history row records that new path.
		File second = run.received("other", "notes_1.txt");
		EngineRun.awaitScanned(second);
		assertEquals("milk, eggs", EngineRun.read(second));
		List<AShistoryRecord> rows = EngineRun.awaitStatus(3);
		assertEquals(second.getPath(), rows.get(0).getFilePath());
	}

	@Test
	public void aNodeWhoseHeartbeatsStopIsDropped() throws Exception {
		// Marks the network as established without joining, so only the raw peer below is in the
		// group.
		run.agent.setWifiNetworkEstablished(true);
		Socket peer = peer("127.0.0.2"); // shakes hands, then stays silent
		EngineRun.await(() -> peerNote(513) != null, "the peer online");

		// Its connection stays open, so only the heartbeat check (not the 15 s read timeout) drops it.
		EngineRun.await(() -> peerNote(514) != null, "the silent peer dropped");
		peer.close();
	}

	/** A peer at the given loopback address that connects to the command port and shakes hands. */
	private static Socket peer(String ip) throws Exception {
		Socket peer = new Socket();
		// Binding to the given loopback address on an ephemeral port makes the engine see the peer
		// at that IP.
		peer.bind(new InetSocketAddress(InetAddress.getByName(ip), 0));
		peer.connect(new InetSocketAddress("127.0.0.1", 23456));
		// The handshake goes between start and end marker lines, UTF-8 encoded; the socket stays
		// open for the caller to close.
		peer.getOutputStream().write(("\r\nASCMDSTART\r\n" + new AScmdHandshake().makeCmdData() + "\r\nASCMDEND\r\n")
				.getBytes(StandardCharsets.UTF_8));
		return peer;
	}

	private EngineRun.Note peerNote(int what) {
		for (EngineRun.Note note : run.notes) {
			if (note.what == what && ((ASlinkNodeInfo) note.obj).getIP().equals("127.0.0.2")) {
				return note;
			}
		}
		return null;
	}

	@Test
	public void aFailedReceiveIsReportedOnce() throws Exception {
		// The result handler is registered before any connection, so the result can't arrive
		// unseen.
		List<Integer> over = receiveResults();
		Socket sender = new Socket("127.0.0.1", 23457);
		OutputStream out = sender.getOutputStream();
		// A folder header first, and then a file whose path climbs out of that folder with "..".
		out.write(header("00", "/phone/backup", "folder"));
		out.write(header("02", "/phone/backup/../../../escape.txt", "file"));
		// Closing the output side ends the stream, so the receiver reaches end of input and
		// finishes.
		sender.shutdownOutput();

		InputStream in = sender.getInputStream();
		assertEquals(-1, in.read()); // the receiver is done with the connection
		sender.close();
		EngineRun.await(() -> !over.isEmpty(), "the result");

		// The failed receive is reported exactly once, with result 2.
		assertEquals(1, over.size());
		assertEquals(2, (int) over.get(0)); // RESULT_FILE
	}

	@Test
	public void aStreamEndingBeforeTheFileSizeIsNoSuccess() throws Exception {
		List<Integer> over = receiveResults();
		Socket sender = new Socket("127.0.0.1", 23457);
		OutputStream out = sender.getOutputStream();
		out.write(header("02", "/phone/notes.txt", "file")); // announces 1 byte
		// The same shape as a header, a two-character kind and a twelve-digit length, ends the
		// stream here with no bytes after it.
		out.write("08000000000001".getBytes(StandardCharsets.UTF_8)); // whose content never comes
		sender.shutdownOutput();

		assertEquals(-1, sender.getInputStream().read());
		sender.close();
		EngineRun.await(() -> !over.isEmpty(), "the result");

		assertEquals(Arrays.asList(3), over); // RESULT_STREAM
	}

	/** The results (arg1 of message 772) of what the data server receives, as the progress screen gets them. */
	private List<Integer> receiveResults() {
		final List<Integer> over = new ArrayList<Integer>();
		// The handler runs on the main looper and records arg1 of every message 772, in order of
		// arrival.
		run.agent.registerTSProgressHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 772) {
					over.add(msg.arg1);
				}
			}
		});
		return over;
	}

	/** Answers "yes" to the given id, naming another file than the one offered. */
	private void reply(long id, File other) {
		ASTSFileInfo info = new ASTSFileInfo();
		info.setId(id);
		info.setFilePath(other.getPath());
		info.setFilename(other.getName());
		info.setSize(other.length());
		// The reply accepts with "yes" and names the other file's path, name and size.
		info.setAccept("yes");
		AScmdTSFileResp resp = new AScmdTSFileResp();
		resp.setFileInfo(info);
		resp.setRemoteIP("127.0.0.1");
		run.agent.getCmdClient().sendCMD(resp);
	}

	/** A data-channel header of a change-phone transfer as a sender writes it. */
	private static byte[] header(String kind, String path, String type) throws Exception {
		JSONObject json = new JSONObject();
		json.put("id", 7).put("filename", new File(path).getName()).put("filePath", path).put("fileType", type)
				.put("mimeType", 0).put("size", 1).put("icon", "").put("md5", "").put("function", "changePhone")
				.put("nickName", "Robin").put("nickImage", 2);
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		// The frame is the kind, the body's UTF-8 byte length padded to twelve digits, then the
		// JSON, e.g. a 123-byte body of kind "02" begins "02000000000123".
		return (kind + String.format("%012d", body.length) + json).getBytes(StandardCharsets.UTF_8);
	}
}
