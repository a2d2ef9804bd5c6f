/*
 * Stands in for the phone's root helper, a privileged service of the phone that can't be had. The
 * backup code (RootRestoreClient) reaches it on TCP port 6939 of the local host address and sends
 * one line "src;des;uid;flag" per connection (flags as CommDefine SOCKET_FLAG_*); it answers with
 * one line holding the result code, 0 for success (for "3", the size in bytes). This plain version
 * does the file work with the rights of this process: it packs and unpacks a folder as a ustar
 * archive, copies, removes and measures files, takes a change of owner as done, and hands an APK
 * to the installer it is given. A path under /data/data/<package> is taken to mean that installed
 * package's data folder; a command naming one of another package fails.
 */
package com.talletia.share.stub;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RootHelperServer {

	/** Installs an APK file on the device, as the package installer does. */
	public interface Installer {
		boolean install(File apk);
	}

	public static final int PORT = 6939;

	private static final String APP_DATA = "/data/data/";
	private static final int OK = 0;
	private static final int FAIL = -1;

	private final Context context;
	private final Installer installer;
	private ServerSocket server;

	public RootHelperServer(Context context, Installer installer) {
		this.context = context;
		this.installer = installer;
	}

	/** Listens on port 6939 of the local host address and serves connections one at a time. */
	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLocalHost(), PORT));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "RootHelperServer");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
						StandardCharsets.UTF_8));
				String command = in.readLine();
				if (command != null) {
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
					out.println(execute(command));
				}
			} catch (IOException e) {
				// the server was closed, or the client went away
			}
		}
	}

	private int execute(String command) {
		String[] parts = command.split(";", -1);
		if (parts.length != 4) {
			return FAIL;
		}
		File src = resolve(parts[0]);
		File des = resolve(parts[1]);
		if (src == null || des == null) {
			return FAIL;
		}
		try {
			switch (parts[3]) {
			case "0": // install
				return src.isFile() && installer.install(src) ? OK : FAIL;
			case "1": // pack a folder
				return pack(src, des, false);
			case "4": // pack a folder without its lib folder
				return pack(src, des, true);
			case "2": // unpack into a folder
				return unpack(src, des);
			case "3": // size
				return src.exists() ? (int) size(src) : FAIL;
			case "5": // copy, into des when it is a folder
				if (!src.exists()) {
					return FAIL;
				}
				if (parts[1].endsWith("/") || des.isDirectory()) {
					des = resolve(parts[1] + (parts[1].endsWith("/") ? "" : "/") + src.getName());
				}
				if (des == null) {
					return FAIL;
				}
				copy(src, des);
				return OK;
			case "6": // remove
				remove(src);
				return src.exists() ? FAIL : OK;
			case "7": // change owner: one user owns every file on this host
				return OK;
			default:
				return FAIL;
			}
		} catch (IOException e) {
			return FAIL;
		}
	}

	/**
	 * A path under /data/data/<package> points into the data folder of that installed package; null
	 * when no installed package has one there.
	 */
	private File resolve(String path) {
		if (!path.startsWith(APP_DATA)) {
			return new File(path);
		}
		String rest = path.substring(APP_DATA.length());
		int slash = rest.indexOf('/');
		String pkg = slash < 0 ? rest : rest.substring(0, slash);
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
			if (info.dataDir != null) {
				return new File(info.dataDir + (slash < 0 ? "" : rest.substring(slash)));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// not installed
		}
		return null;
	}

	private int pack(File folder, File tar, boolean withoutLib) throws IOException {
		if (!folder.isDirectory()) {
			return FAIL;
		}
		try (OutputStream out = new FileOutputStream(tar)) {
			File[] children = folder.listFiles();
			for (File child : children) {
				if (!(withoutLib && child.getName().equals("lib"))) {
					writeEntries(out, child, child.getName());
				}
			}
			out.write(new byte[1024]);
		}
		return OK;
	}

	private void writeEntries(OutputStream out, File file, String name) throws IOException {
		if (file.isDirectory()) {
			writeHeader(out, name + "/", 0, '5', file.lastModified());
			for (File child : file.listFiles()) {
				writeEntries(out, child, name + "/" + child.getName());
			}
		} else {
			writeHeader(out, name, file.length(), '0', file.lastModified());
			try (InputStream in = new FileInputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			}
			int rest = (int) (file.length() % 512);
			if (rest != 0) {
				out.write(new byte[512 - rest]);
			}
		}
	}

	/** One ustar header block; a name longer than 100 bytes is split into prefix and name at a slash. */
	private void writeHeader(OutputStream out, String name, long size, char type, long mtime) throws IOException {
		byte[] header = new byte[512];
		byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		int split = 0;
		if (bytes.length > 100) {
			split = name.lastIndexOf('/', name.length() - 2);
			byte[] prefix = name.substring(0, split).getBytes(StandardCharsets.UTF_8);
			System.arraycopy(prefix, 0, header, 345, prefix.length);
			bytes = name.substring(split + 1).getBytes(StandardCharsets.UTF_8);
		}
		System.arraycopy(bytes, 0, header, 0, bytes.length);
		octal(header, 100, 8, type == '5' ? 0755 : 0644);
		octal(header, 108, 8, 0);
		octal(header, 116, 8, 0);
		octal(header, 124, 12, size);
		octal(header, 136, 12, mtime / 1000);
		header[156] = (byte) type;
		System.arraycopy("ustar\u000000".getBytes(StandardCharsets.US_ASCII), 0, header, 257, 8);
		for (int i = 148; i < 156; i++) {
			header[i] = ' ';
		}
		long sum = 0;
		for (byte b : header) {
			sum += b & 0xff;
		}
		octal(header, 148, 8, sum);
		out.write(header);
	}

	private static void octal(byte[] header, int offset, int length, long value) {
		String text = Long.toOctalString(value);
		while (text.length() < length - 1) {
			text = "0" + text;
		}
		System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, header, offset, length - 1);
	}

	private int unpack(File tar, File folder) throws IOException {
		if (!tar.isFile()) {
			return FAIL;
		}
		folder.mkdirs();
		try (InputStream in = new FileInputStream(tar)) {
			byte[] header = new byte[512];
			while (readFully(in, header) && header[0] != 0) {
				String name = text(header, 0, 100);
				String prefix = text(header, 345, 155);
				if (!prefix.isEmpty()) {
					name = prefix + "/" + name;
				}
				long size = Long.parseLong(text(header, 124, 12).trim(), 8);
				File target = new File(folder, name);
				if (header[156] == '5') {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					byte[] buffer = new byte[8192];
					long left = size;
					while (left > 0) {
						int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
						if (n < 0) {
							return FAIL;
						}
						out.write(buffer, 0, n);
						left -= n;
					}
				}
				if (size % 512 != 0) {
					readFully(in, new byte[(int) (512 - size % 512)]);
				}
			}
		}
		return OK;
	}

	private static boolean readFully(InputStream in, byte[] block) throws IOException {
		int read = 0;
		while (read < block.length) {
			int n = in.read(block, read, block.length - read);
			if (n < 0) {
				return false;
			}
			read += n;
		}
		return true;
	}

	private static String text(byte[] header, int offset, int length) {
		int end = offset;
		while (end < offset + length && header[end] != 0) {
			end++;
		}
		return new String(header, offset, end - offset, StandardCharsets.UTF_8);
	}

	private static long size(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long total = 0;
		for (File child : file.listFiles()) {
			total += size(child);
		}
		return total;
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles()) {
				copy(child, new File(to, child.getName()));
			}
			return;
		}
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}

	private static void remove(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				remove(child);
			}
		}
		file.delete();
	}
}
