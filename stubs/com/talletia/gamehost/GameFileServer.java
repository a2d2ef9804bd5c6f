/*
 * Stands in for the download hosts of the plug-in games (games.example, shouji.360tpcdn.com,
 * apk.mumayi.com), which can't be had: a small HTTP file server serving the files of a folder,
 * GET /<path> answering <folder>/<path>. Runs point the hosts' names at this machine (the JVM's
 * jdk.net.hosts.file) and start it on the port of the URLs (80).
 */
package com.talletia.gamehost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GameFileServer implements AutoCloseable {

	private final File folder;
	private final ServerSocket server;

	public GameFileServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(port));
		Thread thread = new Thread(this::serve, "game-file-server");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket client = server.accept()) {
				answer(client);
			} catch (IOException e) {
				// closed, or the client went away
			}
		}
	}

	private void answer(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		StringBuilder head = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			head.append((char) c);
			if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
				break;
			}
		}
		String[] request = head.toString().split(" ");
		OutputStream out = client.getOutputStream();
		File file = request.length > 1 && request[0].equals("GET") && !request[1].contains("..")
				? new File(folder, request[1].split("\\?")[0]) : null;
		if (file == null || !file.isFile()) {
			out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
					.getBytes(StandardCharsets.US_ASCII));
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/vnd.android.package-archive\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
