package com.talletia.share.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The other phone of a two-player game: a plain socket peer at 127.0.0.2 speaking the game's wire
 * protocol on UDP and TCP port 6666, as the game on the other phone would. It answers the
 * heartbeat by itself and hands every other message to the test in order.
 */
public final class GamePeer {

	/** The peer's own address: the app under test keeps the wildcard address of port 6666. */
	public static final String ADDRESS = "127.0.0.2";

	private static final int PORT = 6666;
	private static final String APP = "127.0.0.1";

	/** The wire words of one game: discovery, hello, heartbeat, and the length of each message. */
	public enum Game {
		GOBANG("01", "10", "02", "20", "01", "10"),
		FRUIT("08", "80", "09", "90", "06", "60");

		final String find;
		final String found;
		final String hello;
		final String welcome;
		final String ping;
		final String pong;

		Game(String find, String found, String hello, String welcome, String ping, String pong) {
			this.find = find;
			this.found = found;
			this.hello = hello;
			this.welcome = welcome;
			this.ping = ping;
			this.pong = pong;
		}

		/** Length of the message starting with cmd (TCP carries no framing, so messages may arrive glued). */
		int length(String cmd) {
			if (this == GOBANG) {
				switch (cmd) {
				case "03": return 4;
				case "40": case "05": return 3;
				case "50": return 4;
				default: return 2;
				}
			}
			switch (cmd) {
			case "04": return 12;
			case "50": return 3;
			default: return 2;
			}
		}
	}

	private final Game game;
	private final DatagramSocket udp;
	private final Socket tcp;
	private final BlockingQueue<String> inbox = new LinkedBlockingQueue<String>();
	/** What the app told about itself while finding each other ("10"/"80" + nick + icon digit, or the hello). */
	public final String appHello;

	private GamePeer(Game game, DatagramSocket udp, Socket tcp, String appHello) {
		this.game = game;
		this.udp = udp;
		this.tcp = tcp;
		this.appHello = appHello;
		Thread reader = new Thread(this::read, "game-peer");
		reader.setDaemon(true);
		reader.start();
	}

	private static DatagramSocket udpSocket() throws IOException {
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(ADDRESS, PORT));
		return socket;
	}

	/**
	 * Joins the app's game as the client: broadcasts the discovery word until the app answers, then
	 * connects over TCP with the hello (nick + icon digit) and checks the welcome.
	 */
	public static GamePeer joinApp(Game game, String nick, int icon) throws IOException {
		DatagramSocket udp = udpSocket();
		udp.setSoTimeout(300);
		byte[] buf = new byte[100];
		long end = System.currentTimeMillis() + 10000;
		String found = null;
		while (found == null) {
			if (System.currentTimeMillis() > end) {
				throw new IOException("the app never answered " + game.find);
			}
			udp.send(new DatagramPacket(game.find.getBytes(StandardCharsets.US_ASCII), 2,
					InetAddress.getByName(APP), PORT));
			try {
				DatagramPacket answer = new DatagramPacket(buf, buf.length);
				udp.receive(answer);
				String text = new String(buf, 0, answer.getLength(), StandardCharsets.US_ASCII);
				if (text.startsWith(game.found)) {
					found = text;
				}
			} catch (SocketTimeoutException e) {
				// ask again
			}
		}
		Socket tcp = null;
		while (tcp == null) {
			try {
				tcp = new Socket(InetAddress.getByName(APP), PORT, InetAddress.getByName(ADDRESS), 0);
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				sleep(50);
			}
		}
		tcp.getOutputStream().write((game.hello + nick + icon).getBytes(StandardCharsets.UTF_8));
		tcp.setSoTimeout(10000);
		int n = tcp.getInputStream().read(buf);
		String welcome = new String(buf, 0, n, StandardCharsets.US_ASCII);
		if (!welcome.startsWith(game.welcome)) {
			throw new IOException("refused: " + welcome);
		}
		tcp.setSoTimeout(0);
		return new GamePeer(game, udp, tcp, found);
	}

	/**
	 * Opens the host's sockets before the app starts looking (the app's first discovery broadcast
	 * must find them); {@link Host#welcome} then answers it.
	 */
	public static Host host(Game game) throws IOException {
		return new Host(game);
	}

	/** The peer hosting the game for the app, on the address the test points the app's broadcast at. */
	public static final class Host {
		private final Game game;
		private final DatagramSocket udp;
		private final ServerSocket server;

		private Host(Game game) throws IOException {
			this.game = game;
			udp = udpSocket();
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(ADDRESS, PORT));
		}

		/**
		 * Answers the app's discovery broadcast with nick + icon digit, accepts its TCP hello and
		 * welcomes it; for gobang, welcome "0" means the host moves first.
		 */
		public GamePeer welcome(String nick, int icon, String welcome) throws IOException {
			try {
				udp.setSoTimeout(10000);
				byte[] buf = new byte[100];
				DatagramPacket ask = new DatagramPacket(buf, buf.length);
				do {
					udp.receive(ask);
				} while (!new String(buf, 0, 2, StandardCharsets.US_ASCII).equals(game.find));
				byte[] answer = (game.found + nick + icon).getBytes(StandardCharsets.UTF_8);
				udp.send(new DatagramPacket(answer, answer.length, ask.getAddress(), PORT));
				server.setSoTimeout(10000);
				Socket tcp = server.accept();
				tcp.setSoTimeout(10000);
				int n = tcp.getInputStream().read(buf);
				String hello = new String(buf, 0, n, StandardCharsets.UTF_8);
				tcp.getOutputStream().write((game.welcome + welcome).getBytes(StandardCharsets.US_ASCII));
				tcp.setSoTimeout(0);
				return new GamePeer(game, udp, tcp, hello);
			} finally {
				server.close();
			}
		}
	}

	private void read() {
		try {
			InputStream in = tcp.getInputStream();
			byte[] buf = new byte[256];
			StringBuilder pending = new StringBuilder();
			int n;
			while ((n = in.read(buf)) > 0) {
				pending.append(new String(buf, 0, n, StandardCharsets.US_ASCII));
				while (pending.length() >= 2 && pending.length() >= game.length(pending.substring(0, 2))) {
					int length = game.length(pending.substring(0, 2));
					String message = pending.substring(0, length);
					pending.delete(0, length);
					if (message.equals(game.ping)) {
						send(game.pong);
					} else {
						inbox.add(message);
					}
				}
			}
		} catch (IOException e) {
			// closed
		}
		inbox.add("closed");
	}

	/**
	 * Sends one message (or several glued into one write). Messages leave one at a time with a pause
	 * after each, so the app gets them in separate reads.
	 */
	public synchronized void send(String message) {
		try {
			OutputStream out = tcp.getOutputStream();
			out.write(message.getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		sleep(60);
	}

	/** The next message from the app (heartbeats aside), running the app's main looper meanwhile. */
	public String next() {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			GameHost.idle();
			String message = inbox.poll();
			if (message != null) {
				return message;
			}
			sleep(5);
		}
		throw new AssertionError("no message from the app");
	}

	/** Whether nothing but heartbeats came from the app in the last half second. */
	public boolean quiet() {
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			GameHost.idle();
			sleep(10);
		}
		return inbox.isEmpty();
	}

	public void close() {
		try {
			tcp.close();
		} catch (IOException e) {
			// closed anyway
		}
		udp.close();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
