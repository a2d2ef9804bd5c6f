/*
 * Stands in for the maker's software update server (http://update.example:10003/appupgrade/multiupdate,
 * ASupdateManager), which can't be had. A small real HTTP server speaking what ASupdateManager sends
 * and reads: the check is a POST whose body is a Java-serialized String of JSON holding the asking
 * app's "versionCode"; the answer is a Java-serialized String of a JSON array with one object,
 * {"hasUpdate": false} or {"hasUpdate": true, "ZTE_AutoUpdate_Url", "versionName", "size", "summary"}.
 * It offers one APK file with its version and serves that file at the download URL it hands out.
 * Runs reach it under the name update.example through a hosts setting (jdk.net.hosts.file), so the
 * URL in the app stays as it is.
 *
 * Run: java com.talletia.share.stub.UpdateServer <port> <apk file> <versionCode> <versionName> <summary>
 */
package com.talletia.share.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {
	public static final String CHECK_PATH = "/appupgrade/multiupdate";
	public static final String DOWNLOAD_PATH = "/appupgrade/download/share.apk";

	private final HttpServer server;
	private final File apk;
	private final int versionCode;
	private final String versionName;
	private final String summary;

	/**
	 * @param port        port to listen on (the app calls 10003)
	 * @param apk         the APK offered
	 * @param versionCode its version code; apps asking with a lower one are told to update
	 * @param versionName its version name, shown to the user
	 * @param summary     what is new in it
	 */
	public UpdateServer(int port, File apk, int versionCode, String versionName, String summary)
			throws IOException {
		this.apk = apk;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.summary = summary;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext(CHECK_PATH, new CheckHandler());
		server.createContext(DOWNLOAD_PATH, new DownloadHandler());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Answers a check with the offered version when it is newer than the one asked about. */
	private class CheckHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				int askedVersion;
				try {
					askedVersion = new JSONObject(readRequest(exchange.getRequestBody())).getInt("versionCode");
				} catch (JSONException | ClassNotFoundException | IOException e) {
					send(exchange, 400, "text/plain", new byte[0]);
					return;
				}
				JSONObject answer = new JSONObject();
				try {
					answer.put("hasUpdate", versionCode > askedVersion);
					if (versionCode > askedVersion) {
						answer.put("ZTE_AutoUpdate_Url", "http://" + exchange.getRequestHeaders().getFirst("Host")
								+ DOWNLOAD_PATH);
						answer.put("versionName", versionName);
						answer.put("size", apk.length());
						answer.put("summary", summary);
					}
				} catch (JSONException e) {
					throw new IOException(e);
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(body);
				out.writeObject(new JSONArray().put(answer).toString());
				out.close();
				send(exchange, 200, "application/octet-stream", body.toByteArray());
			} finally {
				exchange.close();
			}
		}
	}

	/** Serves the offered APK. */
	private class DownloadHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
				exchange.sendResponseHeaders(200, apk.length());
				OutputStream out = exchange.getResponseBody();
				InputStream in = new FileInputStream(apk);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				out.close();
			} finally {
				exchange.close();
			}
		}
	}

	/** The posted String; nothing but a String is accepted. */
	private static String readRequest(InputStream body) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(body) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected class in request");
				}
				return super.resolveClass(desc);
			}
		};
		return (String) in.readObject();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 5) {
			System.err.println("usage: UpdateServer <port> <apk file> <versionCode> <versionName> <summary>");
			System.exit(2);
		}
		new UpdateServer(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]), args[3], args[4])
				.start();
	}
}
