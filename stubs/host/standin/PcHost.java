/*
 * Stand-in for the PC host program that the app connects to, which cannot be had here. It speaks
 * the protocol as the app's communication package reads and writes it, and computes every answer
 * from the request:
 * - UDP: answers each calling card (KMDa) with its own (KMDz: uuid, name, version, needs-password)
 *   and logs each touch ("tuch") and key ("kybd") packet that arrives.
 * - TCP: reads CRLF command lines (HELLO, GET, PACKET, DISCONNECT) and logs each, and each close. A GET whose KEY is not the
 *   SHA-256 of the salted password gets error 101; REQUEST_NAME gets the host information,
 *   TOUCH_INFO the touch information; IMAGE=false gets an image header without pixels, any other
 *   GET a JPEG of this host's own screen picture, cut to RECT and scaled to VIEW, then the cursor.
 * Run on its own: java stubs/host/standin/PcHost.java [--address 127.0.0.2] [--name NAME]
 *   [--password PASSWORD] [--no-touch] [--version 304]
 * Tests start it in-process. It binds only the given address (loopback by default).
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GradientPaint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class PcHost {
	public static final int PORT = 53453;
	/** The salt ProjectorImpl puts before the password when it hashes it. */
	private static final String SALT = "SALT_PLACEHOLDER";
	private static final int FIXED_STRING_SIZE = 240;
	private static final int INCORRECT_PASSWORD_ERROR = 101;
	private static final int CODEC_JPG = 3;
	private static final int TOUCH_AVAILABLE = 4;
	private static final int TOUCH_UNAVAILABLE_NOT_SUPPORT = 1;
	private static final int OS_WINDOWS = 1;
	private static final int CURSOR_ID = 1;
	private static final int CURSOR_SIZE = 16;

	private final InetAddress address;
	private final String name;
	private final String password;
	private final boolean touch;
	private final int version;
	private final UUID uuid = UUID.randomUUID();
	private final BufferedImage screen;
	private final byte[] cursorPng;
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
	private boolean framesPaused = false;
	private Map<String, String> pendingGet;
	private OutputStream pendingOut;
	private DatagramSocket udp;
	private DatagramSocket broadcast;
	private ServerSocket server;

	public PcHost(InetAddress address, String name, String password, boolean touch, int version) throws IOException {
		this.address = address;
		this.name = name;
		this.password = password;
		this.touch = touch;
		this.version = version;
		this.screen = drawScreen(1280, 800);
		BufferedImage cursor = new BufferedImage(CURSOR_SIZE, CURSOR_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = cursor.createGraphics();
		g.setColor(Color.WHITE);
		g.fillPolygon(new int[] {0, 0, 11}, new int[] {0, 15, 10}, 3);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(cursor, "png", png);
		this.cursorPng = png.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--no-touch")) {
				options.put("touch", "false");
			} else if (args[i].startsWith("--") && i + 1 < args.length) {
				options.put(args[i].substring(2), args[++i]);
			}
		}
		PcHost host = new PcHost(InetAddress.getByName(options.getOrDefault("address", "127.0.0.2")),
				options.getOrDefault("name", "Stand-in PC"), options.get("password"),
				Boolean.parseBoolean(options.getOrDefault("touch", "true")),
				Integer.parseInt(options.getOrDefault("version", "304")));
		host.start();
		System.out.println("PC host stand-in on " + host.address.getHostAddress() + ":" + PORT + ", Ctrl-C ends it");
		while (true) {
			Thread.sleep(1000);
			synchronized (host.log) {
				for (String line : host.log) {
					System.out.println(line);
				}
				host.log.clear();
			}
		}
	}

	public UUID getUuid() {
		return uuid;
	}

	/** What arrived: one line for each command, touch and key packet. */
	public List<String> getLog() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** While paused, GET requests are read but not answered; the last one is answered on resume. */
	public void setFramesPaused(boolean paused) throws IOException {
		Map<String, String> fields;
		OutputStream out;
		synchronized (this) {
			framesPaused = paused;
			fields = pendingGet;
			out = pendingOut;
			pendingGet = null;
		}
		if (!paused && fields != null) {
			answerGet(fields, out);
		}
	}

	public void start() throws IOException {
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(address, PORT));
		byte[] bytes = address.getAddress();
		bytes[1] = bytes[2] = bytes[3] = (byte) 255;
		broadcast = new DatagramSocket(null);
		broadcast.setReuseAddress(true);
		broadcast.bind(new InetSocketAddress(InetAddress.getByAddress(bytes), PORT));
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, PORT));
		startThread("udp", () -> receiveUdp(udp));
		startThread("broadcast", () -> receiveUdp(broadcast));
		startThread("accept", this::accept);
	}

	public void stop() {
		udp.close();
		broadcast.close();
		try {
			server.close();
		} catch (IOException e) {
		}
		synchronized (clients) {
			for (Socket client : clients) {
				try {
					client.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static void startThread(String name, Runnable runnable) {
		Thread thread = new Thread(runnable, "pc-host-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	private void receiveUdp(DatagramSocket socket) {
		byte[] buffer = new byte[65536];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				ByteBuffer data = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
				String kind = new String(buffer, 0, 4, StandardCharsets.US_ASCII);
				if (kind.equals("KMDa")) {
					byte[] card = callingCard();
					udp.send(new DatagramPacket(card, card.length, packet.getSocketAddress()));
				} else if (packet.getLength() >= 32) {
					String type = new String(buffer, 28, 4, StandardCharsets.US_ASCII);
					data.position(32);
					if (type.equals("tuch")) {
						log.add("touch " + touches(data));
					} else if (type.equals("kybd")) {
						data.getLong();
						log.add("key type=" + data.getInt() + " reserved=" + data.getInt()
								+ " code=" + data.getInt() + " state=" + data.getInt());
					}
				}
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	/** Each touch that is not None, as "id:status@x,y", then the range and the view size. */
	private static String touches(ByteBuffer data) {
		data.getLong();
		StringBuilder sb = new StringBuilder();
		float[] range = {data.getFloat(), data.getFloat(), data.getFloat(), data.getFloat()};
		float viewWidth = data.getFloat();
		float viewHeight = data.getFloat();
		for (int i = 0; i < 10; i++) {
			short id = data.getShort();
			short status = data.getShort();
			float x = data.getFloat();
			float y = data.getFloat();
			data.getFloat();
			data.getFloat();
			if (status != 0) {
				sb.append(id).append(':').append(status).append('@').append(x).append(',').append(y).append(' ');
			}
		}
		return sb.append("range=").append(range[0]).append(',').append(range[1]).append(',').append(range[2])
				.append(',').append(range[3]).append(" view=").append(viewWidth).append('x').append(viewHeight).toString();
	}

	private byte[] callingCard() {
		ByteBuffer out = ByteBuffer.allocate(272);
		out.put("KMDz".getBytes(StandardCharsets.US_ASCII));
		out.putInt(272);
		out.putInt(version);
		putUuid(out);
		putString(out, name);
		out.putInt(password != null ? 1 : 0);
		return out.array();
	}

	private void accept() {
		try {
			while (true) {
				Socket client = server.accept();
				clients.add(client);
				startThread("client", () -> serve(client));
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				if (c != '\n') {
					line.append((char) c);
					continue;
				}
				String command = line.toString().trim();
				line.setLength(0);
				Map<String, String> fields = new HashMap<>();
				String[] parts = command.split("/");
				for (int i = 1; i < parts.length; i++) {
					int eq = parts[i].indexOf('=');
					if (eq > 0) {
						fields.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
					}
				}
				log.add(parts[0] + " " + command.substring(parts[0].length()));
				if (parts[0].equals("GET")) {
					answerGet(fields, out);
				} else if (parts[0].equals("DISCONNECT")) {
					break;
				}
			}
		} catch (IOException e) {
			// the app closed the connection
		} finally {
			clients.remove(client);
			log.add("CLOSED");
		}
	}

	private void answerGet(Map<String, String> fields, OutputStream out) throws IOException {
		if (password != null && !hashHex(password).equals(fields.get("KEY"))) {
			ByteBuffer error = header("erro", 8);
			error.putInt(INCORRECT_PASSWORD_ERROR);
			error.putInt(0);
			write(out, error);
			return;
		}
		synchronized (this) {
			if (framesPaused) {
				pendingGet = fields;
				pendingOut = out;
				return;
			}
		}
		if ("true".equals(fields.get("REQUEST_NAME"))) {
			ByteBuffer info = header("name", 272);
			putString(info, name);
			int[] values = {version / 100, version % 100, 0, 0, OS_WINDOWS, 10, 0, 0};
			for (int value : values) {
				info.putInt(value);
			}
			write(out, info);
		}
		if ("true".equals(fields.get("TOUCH_INFO"))) {
			ByteBuffer info = header("tchi", 12);
			info.putInt(1);
			info.putInt(touch ? 2 : 0);
			info.putInt(touch ? TOUCH_AVAILABLE : TOUCH_UNAVAILABLE_NOT_SUPPORT);
			write(out, info);
		}
		int[] view = rect(fields.get("VIEW"));
		int[] whole = {0, 0, screen.getWidth(), screen.getHeight()};
		int[] transfer = fields.containsKey("RECT") ? rect(fields.get("RECT")) : whole;
		byte[] jpeg = "false".equals(fields.get("IMAGE")) ? new byte[0] : jpeg(transfer, view);
		int headerSize = touch ? 84 : 76;
		ByteBuffer image = header(touch ? "img3" : "img2", headerSize + jpeg.length);
		int[] values = {Integer.parseInt(fields.getOrDefault("REQUEST_ID", "0")), CODEC_JPG};
		for (int value : values) {
			image.putInt(value);
		}
		for (int[] r : new int[][] {whole, view, whole, view}) {
			for (int value : r) {
				image.putInt(value);
			}
		}
		image.putInt(jpeg.length);
		if (touch) {
			image.putInt(0);
			image.putInt(TOUCH_AVAILABLE);
		}
		image.put(jpeg);
		write(out, image);
		if (jpeg.length > 0) {
			ByteBuffer cursor = header("curs", 48 + cursorPng.length);
			cursor.putLong(CURSOR_ID);
			int x = screen.getWidth() / 2;
			int y = screen.getHeight() / 2;
			int[] cursorValues = {x, y, x + CURSOR_SIZE, y + CURSOR_SIZE, 1, 1, 0, 0, cursorPng.length, 0};
			for (int value : cursorValues) {
				cursor.putInt(value);
			}
			cursor.put(cursorPng);
			write(out, cursor);
		}
	}

	/** The part of the screen in source (host pixels), scaled to the size of view. */
	private byte[] jpeg(int[] source, int[] view) throws IOException {
		int width = Math.max(1, view[2] - view[0]);
		int height = Math.max(1, view[3] - view[1]);
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(screen, 0, 0, width, height, source[0], source[1], source[2], source[3], null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(scaled, "jpg", bytes);
		return bytes.toByteArray();
	}

	private static int[] rect(String value) {
		String[] parts = value.split(",");
		int[] rect = new int[4];
		for (int i = 0; i < 4; i++) {
			rect[i] = Integer.parseInt(parts[i].trim());
		}
		return rect;
	}

	/** The 32-byte host header followed by room for size more bytes. */
	private ByteBuffer header(String type, int size) {
		ByteBuffer buffer = ByteBuffer.allocate(32 + size);
		buffer.put("kmdC".getBytes(StandardCharsets.US_ASCII));
		buffer.putInt(32 + size);
		buffer.putInt(version);
		putUuid(buffer);
		buffer.put(type.getBytes(StandardCharsets.US_ASCII));
		return buffer;
	}

	private void putUuid(ByteBuffer out) {
		out.putLong(uuid.getMostSignificantBits());
		out.putLong(uuid.getLeastSignificantBits());
	}

	private static void putString(ByteBuffer out, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.put(bytes, 0, Math.min(bytes.length, FIXED_STRING_SIZE));
		out.position(out.position() + FIXED_STRING_SIZE - Math.min(bytes.length, FIXED_STRING_SIZE));
	}

	private static void write(OutputStream out, ByteBuffer buffer) throws IOException {
		synchronized (out) {
			out.write(buffer.array(), 0, buffer.position());
			out.flush();
		}
	}

	/** Lower-case hex of SHA-256 over the salt and the password, as the app sends it in KEY. */
	public static String hashHex(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((SALT + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A desktop: a blue gradient, a title bar and a few coloured windows. */
	private static BufferedImage drawScreen(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(0x1E, 0x3A, 0x8A), width, height, new Color(0x38, 0xBD, 0xF8)));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0x11, 0x18, 0x27));
		g.fillRect(0, height - 40, width, 40);
		g.setColor(new Color(0xF9, 0xFA, 0xFB));
		g.fillRect(120, 100, 520, 360);
		g.setColor(new Color(0xF5, 0x9E, 0x0B));
		g.fillRect(700, 220, 420, 300);
		g.dispose();
		return image;
	}
}
