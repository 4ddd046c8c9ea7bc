package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

// Stand-in for the operator's SIP switch, which this project can't have. It reads the app's own settings file and the
// subscribers in stubs/subscribers.txt (number=password), listens where those settings point and answers REGISTER with
// digest authentication (MD5, no qop): 401 with a nonce, then 200 OK for the right password or 403 Forbidden, copying
// Via, From, To, Call-ID and CSeq. It speaks every framing the app speaks: UDP datagrams on SWITCH_PORT; TCP frames
// (header-length prefix, 2-byte length, Base64 payload under tcpEncodeExtension "101") and pseudo-TLS records on
// SWITCH_PORT+1 (+22 in XOR mode); pseudo-RTMP chunks on rtmpPort (+1 in XOR mode); TCP frames on tcpBase64Port when
// set. A PING2U connection with the right password is held as a way down to its phone: the phone's next response goes
// down it when one waits, else back where the request came from.
// Run from the project's root: java stubs/SwitchServer.java
public final class SwitchServer {
	static final String SETTINGS = "src/main/resources/com/elvalio/itelmobiledialer/config/signalling.properties";
	static final String SUBSCRIBERS = "stubs/subscribers.txt";
	static final String REALM = "tolklite";

	// The mode of UDP (and of tcpBase64Port, at start) and the TCP payload encoding: the settings', tests may change them
	public volatile boolean useXorEncoding;
	public volatile String tcpEncodeExtension;
	// Responses sent down a held PING2U connection
	public final AtomicInteger pingDeliveries = new AtomicInteger();

	private final Properties settings = new Properties();
	private final Properties subscribers = new Properties();
	private final byte[] header;
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final Map<String, Queue<Link>> pings = new ConcurrentHashMap<>();
	private final CopyOnWriteArrayList<Closeable> open = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<Thread> listeners = new CopyOnWriteArrayList<>();
	private final Random random = new Random();

	interface Replier {
		void send(String message) throws IOException;
	}

	public SwitchServer() throws IOException {
		try (Reader in = new FileReader(SETTINGS)) {
			settings.load(in);
		}
		try (Reader in = new FileReader(SUBSCRIBERS)) {
			subscribers.load(in);
		}
		String hex = settings.getProperty("HEADER");
		header = new byte[hex.length() / 2];
		for (int i = 0; i < header.length; i++) {
			header[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		useXorEncoding = Boolean.parseBoolean(settings.getProperty("useXorEncoding"));
		tcpEncodeExtension = settings.getProperty("tcpEncodeExtension");
	}

	public void start() throws IOException {
		InetAddress host = InetAddress.getByName(settings.getProperty("SWITCH_IP"));
		int port = Integer.parseInt(settings.getProperty("SWITCH_PORT"));
		int rtmpPort = Integer.parseInt(settings.getProperty("rtmpPort"));
		int base64Port = Integer.parseInt(settings.getProperty("tcpBase64Port"));
		DatagramSocket udp = new DatagramSocket(port, host);
		open.add(udp);
		listeners.add(daemon(() -> serveUdp(udp)));
		listen(host, port + 1, false, false);
		listen(host, port + 22, false, true);
		listen(host, rtmpPort, true, false);
		listen(host, rtmpPort + 1, true, true);
		if (base64Port > 0) {
			listen(host, base64Port, false, useXorEncoding);
		}
	}

	// Closes every port and connection; returns once the ports are free again
	public void stop() throws InterruptedException {
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
		for (Thread listener : listeners) {
			listener.join();
		}
	}

	private static Thread daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private void serveUdp(DatagramSocket udp) {
		byte[] buffer = new byte[4000];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				SocketAddress from = packet.getSocketAddress();
				boolean xor = useXorEncoding;
				handle(deobfuscate(Arrays.copyOf(buffer, packet.getLength()), xor), message -> {
					byte[] reply = obfuscate(message, xor);
					udp.send(new DatagramPacket(reply, reply.length, from));
				});
			} catch (Exception ignored) {
			}
		}
	}

	private void listen(InetAddress host, int port, boolean rtmp, boolean xor) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, host);
		open.add(server);
		listeners.add(daemon(() -> {
			while (!server.isClosed()) {
				try {
					Link link = new Link(server.accept(), rtmp, xor);
					open.add(link.socket);
					daemon(link::serve);
				} catch (IOException ignored) {
				}
			}
		}));
	}

	// One connection from the phone, with the framing of the port it came to (TCP frames or TLS records, or RTMP chunks)
	private final class Link implements Replier {
		final Socket socket;
		final boolean rtmp;
		final boolean xor;
		final DataInputStream in;
		volatile boolean tls;

		Link(Socket socket, boolean rtmp, boolean xor) throws IOException {
			this.socket = socket;
			this.rtmp = rtmp;
			this.xor = xor;
			this.in = new DataInputStream(socket.getInputStream());
		}

		void serve() {
			try {
				while (true) {
					handle(deobfuscate(readFrame(), xor), this);
				}
			} catch (Exception e) {
				close();
			}
		}

		byte[] readFrame() throws IOException {
			if (rtmp) {
				byte[] chunkHeader = new byte[12];
				in.readFully(chunkHeader);
				return readPayload((chunkHeader[4] & 0xFF) << 16 | (chunkHeader[5] & 0xFF) << 8 | chunkHeader[6] & 0xFF);
			}
			int first = in.read();
			if (first < 0) {
				throw new EOFException();
			}
			tls = first == 23;
			byte[] frameHeader = new byte[tls ? 5 : header.length + 2];
			frameHeader[0] = (byte) first;
			in.readFully(frameHeader, 1, frameHeader.length - 1);
			int n = frameHeader.length;
			byte[] payload = readPayload((frameHeader[n - 2] & 0xFF) << 8 | frameHeader[n - 1] & 0xFF);
			return tls || !base64() ? payload : Base64.getDecoder().decode(payload);
		}

		byte[] readPayload(int length) throws IOException {
			byte[] payload = new byte[length];
			in.readFully(payload);
			return payload;
		}

		@Override
		public synchronized void send(String message) throws IOException {
			byte[] payload = obfuscate(message, xor);
			int n = payload.length;
			byte[] frameHeader;
			if (rtmp) {
				frameHeader = new byte[] {3, 0, 0, 0, (byte) (n >> 16), (byte) (n >> 8), (byte) n, 20, 0, 0, 0, 0};
			} else if (tls) {
				frameHeader = new byte[] {23, 3, 3, (byte) (n >> 8), (byte) n};
			} else {
				if (base64()) {
					payload = Base64.getEncoder().encode(payload);
					n = payload.length;
				}
				frameHeader = new byte[header.length + 2];
				random.nextBytes(frameHeader);
				frameHeader[header.length] = (byte) (n >> 8);
				frameHeader[header.length + 1] = (byte) n;
			}
			byte[] frame = Arrays.copyOf(frameHeader, frameHeader.length + n);
			System.arraycopy(payload, 0, frame, frameHeader.length, n);
			OutputStream out = socket.getOutputStream();
			out.write(frame);
			out.flush();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			open.remove(socket);
		}
	}

	private boolean base64() {
		return "101".equals(tcpEncodeExtension);
	}

	private void handle(byte[] data, Replier back) throws IOException {
		String text = new String(data, StandardCharsets.ISO_8859_1);
		if (text.startsWith("PING2U=")) {
			String user = between(text, "PING2U=", "\r\n");
			if (back instanceof Link && between(text, "\r\nP=", "\r\n").equals(subscribers.getProperty(user))) {
				pings.computeIfAbsent(user, u -> new ConcurrentLinkedQueue<>()).add((Link) back);
			} else if (back instanceof Link) {
				((Link) back).close();
			}
			return;
		}
		int end = text.indexOf("\r\n\r\n");
		if (end < 0) {
			return;
		}
		String request = text.substring(0, end + 2);
		String response = answer(request);
		Queue<Link> waiting = pings.get(between(header(request, "From"), "sip:", "@"));
		for (Link ping = waiting == null ? null : waiting.poll(); ping != null; ping = waiting.poll()) {
			try {
				ping.send(response);
				pingDeliveries.incrementAndGet();
				return;
			} catch (IOException e) {
				ping.close();
			}
		}
		back.send(response);
	}

	private String answer(String request) {
		String status;
		String extra = "";
		String authorization = header(request, "Authorization");
		if (!request.startsWith("REGISTER ")) {
			status = "501 Not Implemented";
		} else if (authorization.isEmpty()) {
			String nonce = Long.toHexString(random.nextLong());
			nonces.add(nonce);
			status = "401 Unauthorized";
			extra = "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n";
		} else {
			String user = between(authorization, "username=\"", "\"");
			String nonce = between(authorization, "nonce=\"", "\"");
			String password = subscribers.getProperty(user);
			boolean right = password != null && nonces.contains(nonce)
					&& user.equals(between(header(request, "From"), "sip:", "@"))
					&& between(authorization, "response=\"", "\"").equals(md5(md5(user + ":" + REALM + ":" + password)
							+ ":" + nonce + ":" + md5("REGISTER:" + between(authorization, "uri=\"", "\""))));
			status = right ? "200 OK" : "403 Forbidden";
			if (right) {
				extra = "Contact: " + header(request, "Contact") + ";expires=" + header(request, "Expires") + "\r\n";
			}
		}
		return "SIP/2.0 " + status + "\r\n"
				+ "Via: " + header(request, "Via") + "\r\n"
				+ "From: " + header(request, "From") + "\r\n"
				+ "To: " + header(request, "To") + ";tag=" + Integer.toHexString(random.nextInt()) + "\r\n"
				+ "Call-ID: " + header(request, "Call-ID") + "\r\n"
				+ "CSeq: " + header(request, "CSeq") + "\r\n"
				+ extra
				+ "Content-Length: 0\r\n\r\n";
	}

	private static String header(String request, String name) {
		return between(request, "\r\n" + name + ": ", "\r\n");
	}

	private static String between(String text, String before, String after) {
		int start = text.indexOf(before);
		if (start < 0) {
			return "";
		}
		start += before.length();
		int end = text.indexOf(after, start);
		return text.substring(start, end < 0 ? text.length() : end);
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// The app's obfuscation (when HEADER is set): XOR mode puts a random non-zero key first and XORs the rest with it;
	// else HEADER (byte 3 random) then every byte inverted; random padding after, which readers ignore
	private byte[] obfuscate(String message, boolean xor) {
		byte[] body = message.getBytes(StandardCharsets.ISO_8859_1);
		int h = header.length;
		if (h == 0) {
			return body;
		}
		byte[] packet = new byte[h + body.length + random.nextInt(100)];
		random.nextBytes(packet);
		for (int i = 0; i < body.length; i++) {
			packet[h + i] = xor ? body[i] : (byte) ~body[i];
		}
		if (xor) {
			for (int i = 0; i < h; i++) {
				packet[i] = (byte) (random.nextInt(135) + 1);
			}
			for (int i = h; i < packet.length; i++) {
				packet[i] ^= packet[i % h];
			}
		} else {
			System.arraycopy(header, 0, packet, 0, h);
			if (h > 3) {
				packet[3] = (byte) (random.nextInt(15) + 176);
			}
		}
		return packet;
	}

	private byte[] deobfuscate(byte[] packet, boolean xor) {
		int h = header.length;
		if (h == 0) {
			return packet;
		}
		for (int i = h; i < packet.length; i++) {
			packet[i] = (byte) (xor ? packet[i] ^ packet[i % h] : ~packet[i]);
		}
		return Arrays.copyOfRange(packet, h, packet.length);
	}

	public static void main(String[] args) throws Exception {
		new SwitchServer().start();
		System.out.println("Switch stand-in listening where " + SETTINGS + " points");
		Thread.currentThread().join();
	}
}
