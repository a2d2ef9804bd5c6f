/*
 * Checks four rules of the share app that the start relies on: the numeric type codes that file
 * names map to, which Wi-Fi broadcasts reach which registered handler, how the built-in HTTP
 * handler answers a request for the app's own package, and how a resource name resolves to an id.
 * The download test drives a real loopback socket pair with the handler on its own thread. The
 * Wi-Fi test has to idle the main looper before it reads what the handlers recorded.
 */
package com.talletia.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talletia.backup.utils.ResourceUtil;
import com.talletia.share.service.ASWifiAdmin;
import com.talletia.share.util.AShttpRequestHandler;
import com.talletia.share.util.ASfileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Rules the start rests on: file types, Wi-Fi messages, the APK download answer, resource lookup. */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

	@Test
	public void fileTypesGiveTheCodesTheReceiverSortsBy() {
		// A full path with an upper-case extension is accepted, and the codes are compared as
		// plain numbers.
		assertEquals(3, ASfileType.getObjectTypeFromFilename("/sdcard/DCIM/a.JPG"));
		assertEquals(2, ASfileType.getObjectTypeFromFileExt("mp3"));
		assertEquals(4, ASfileType.getObjectTypeFromFileExt("mp4"));
		assertEquals(6, ASfileType.getObjectTypeFromFileExt("apk"));
		assertEquals(1, ASfileType.getObjectTypeFromFileExt("vcf"));
		assertEquals(5, ASfileType.getObjectTypeFromFileExt("vcs"));
		// An extension with no known type gives 0.
		assertEquals(0, ASfileType.getObjectTypeFromFileExt("qqq"));
		// A name with no dot has no extension, and a file of unknown type is opened with the
		// wildcard MIME type.
		assertNull(ASfileType.getFileExtension("README"));
		assertEquals("*/*", ASfileType.openFile(new File("/sdcard/a.qqq")).getType());
	}

	@Test
	public void wifiBroadcastsReachTheRegisteredHandlers() {
		Context context = RuntimeEnvironment.getApplication();
		// Both handlers are registered before registerService, and all broadcasts are sent after
		// it.
		ASWifiAdmin admin = new ASWifiAdmin(context, (WifiManager) context.getSystemService(Context.WIFI_SERVICE));
		final List<Integer> connection = new ArrayList<Integer>();
		final List<Integer> scan = new ArrayList<Integer>();
		admin.registerWifiConnectionHandler(recorder(connection));
		admin.registerWifiScanResultHandler(recorder(scan));
		admin.registerService();

		// Four state broadcasts go to the connection handler: Wi-Fi enabled, then disabled, then a
		// connected and a disconnected network built by the NetworkInfo shadow.
		context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, false,
						NetworkInfo.State.DISCONNECTED)));
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Broadcast delivery and the handlers' messages both run on the main looper, so it is
		// idled before the lists are checked; otherwise the lists may still be empty.
		ShadowLooper.idleMainLooper();

		// Expects one code per connection broadcast in the order they were sent, and a single code
		// from the scan broadcast.
		assertEquals(java.util.Arrays.asList(262, 263, 259, 258), connection);
		assertEquals(java.util.Arrays.asList(257), scan);
	}

	private static Handler recorder(final List<Integer> seen) {
		// The handler is bound to the main looper, so it runs on the test thread when that looper
		// is idled, and it records only each message's what code.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				seen.add(msg.what);
			}
		};
	}

	@Test
	public void downloadServerAnswersGetWithTheOwnApkAndOtherPathsWith404() throws Exception {
		File apk = File.createTempFile("own", ".apk");
		Files.write(apk.toPath(), "PK-apk-bytes".getBytes(StandardCharsets.US_ASCII));
		// The temporary file becomes the app's publicSourceDir, whose bytes the test expects as
		// the response body.
		RuntimeEnvironment.getApplication().getApplicationInfo().publicSourceDir = apk.getPath();

		String answer = get("/share.apk");
		assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
		assertTrue(answer.contains("application/vnd.android.package-archive"));
		// The body follows the blank line that ends the headers, byte for byte; the root path
		// serves the same package.
		assertTrue(answer.endsWith("\r\n\r\nPK-apk-bytes"));
		assertTrue(get("/").endsWith("PK-apk-bytes"));
		assertTrue(get("/other").startsWith("HTTP/1.1 404"));
	}

	private static String get(String path) throws Exception {
		// Port 0 takes any free port; the client connects before accept is called, so accept
		// returns at once from the backlog on this thread.
		ServerSocket server = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		Thread handler = new Thread(new AShttpRequestHandler(server.accept(), ""));
		handler.start();
		OutputStream out = client.getOutputStream();
		out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		InputStream in = client.getInputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 only at end of stream, so the loop ends when the handler closes the
		// connection, and the headers and body are collected together.
		for (int n; (n = in.read(buffer)) > 0;) {
			answer.write(buffer, 0, n);
		}
		client.close();
		server.close();
		return answer.toString("US-ASCII");
	}

	@Test
	public void backupResourceLookupGivesMinusOneWhenAbsent() {
		Context context = RuntimeEnvironment.getApplication();
		// A name with no matching resource gives -1, and an existing raw resource gives a positive
		// id.
		assertEquals(-1, ResourceUtil.getResID(context, "R.raw.libjniapp6939"));
		assertTrue(ResourceUtil.getResID(context, "R.raw.zas_ding") > 0);
	}
}
